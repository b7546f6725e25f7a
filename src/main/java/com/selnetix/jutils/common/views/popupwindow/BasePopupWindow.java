package com.selnetix.jutils.common.views.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow基类：可获取焦点，点击外部消失
 */
public class BasePopupWindow extends PopupWindow {

	public BasePopupWindow(Context context, View contentView, int width,
			int height) {
		// true makes the window focusable, so it takes key events such as back.
		super(contentView, width, height, true);
		// Outside touches only dismiss the window when it has a background.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTouchable(true);
		setOutsideTouchable(true);
	}
}
