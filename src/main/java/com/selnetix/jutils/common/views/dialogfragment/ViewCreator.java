package com.selnetix.jutils.common.views.dialogfragment;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Builds the parts of the dialog that are made in code.
 */
public class ViewCreator {

	/**
	 * 底部按钮栏：取消(4)、忽略(6)、确定(3)。
	 * A button whose flag is not set gets no view, except that the date view always gets the
	 * positive and negative buttons, because JDialog wires ids 3 and 4 there without a check.
	 */
	public static View createButtonBottom(DialogParams params) {
		// With no button flags set and no date view, the row is empty.
		LinearLayout layout = new LinearLayout(params.mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Adding order fixes the left-to-right order: negative, neutral, positive.
		if (params.mSelectedNegativeButton || params.mIsDateView)
			layout.addView(createButton(params.mContext,
					DialogInterface.ID_NEGATIVEBUTTON, params.mNegativeButtonText));
		if (params.mSelectedNeutralButton)
			layout.addView(createButton(params.mContext,
					DialogInterface.ID_NEUTRALBUTTON, params.mNeutralButtonText));
		if (params.mSelectedPositiveButton || params.mIsDateView)
			layout.addView(createButton(params.mContext,
					DialogInterface.ID_POSITIVEBUTTON, params.mPositiveButtonText));
		return layout;
	}

	/**
	 * The id lets findViewById reach the button, as the date dialog's positive button is reached.
	 */
	private static Button createButton(Context context, int id, String text) {
		Button button = new Button(context);
		// Equal weights share the row evenly between the buttons present.
		LinearLayout.LayoutParams params_button = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		button.setLayoutParams(params_button);
		button.setId(id);
		button.setText(text);
		return button;
	}
}
