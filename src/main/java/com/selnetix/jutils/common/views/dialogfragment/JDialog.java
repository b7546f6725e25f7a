/*
 * Builds configurable Android dialog fragments: the nested Builder fills one DialogParams object
 * whose flags choose the kind of dialog, and JDialog turns those flags into a window.
 * onCreateDialog returns a stock AlertDialog for single-choice, multi-choice or custom-view
 * dialogs. onCreateView builds a hand-made layout for edit/text, plain item-list or date/time
 * dialogs. Widget listeners write the user's choices back into the shared params, and the button
 * handlers pass those values to the caller's listeners. The params are also stored in the saved
 * instance state, so a recreated fragment can rebuild the same dialog.
 */
package com.selnetix.jutils.common.views.dialogfragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selnetix.jutils.common.adapter.SimpleListViewAdapter;
import com.selnetix.jutils.common.utils.TextUtils;
import com.selnetix.jutils.common.utils.TimeUtils;
import com.selnetix.jutils.common.utils.WindowUtils;
import com.selnetix.jutils.common.views.utils.ShapeUtils;
import com.selnetix.jutils.entity.JMap;
import com.selnetix.jutils.entity.JMapUtils;

import static com.selnetix.jutils.common.views.dialogfragment.DialogInterface.ID_EDITTEXT;
import static com.selnetix.jutils.common.views.dialogfragment.DialogInterface.ID_NEGATIVEBUTTON;
import static com.selnetix.jutils.common.views.dialogfragment.DialogInterface.ID_NEUTRALBUTTON;
import static com.selnetix.jutils.common.views.dialogfragment.DialogInterface.ID_POSITIVEBUTTON;
import static com.selnetix.jutils.common.views.dialogfragment.DialogInterface.ID_TEXTVIEW;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The fragment acts as its own click listener for the edit/text buttons and as the item listener
 * for the plain list. The fixed ids let one onClick tell the buttons apart.
 */
public class JDialog extends DialogFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Holds every setting and the live selection state. It comes from the Builder, or is restored
	 * from the saved bundle when the fragment is recreated.
	 */
	private DialogParams mParams;

	/**
	 * The framework calls this public no-argument constructor when it re-creates the fragment.
	 * mParams then stays null until onCreateDialog reads it back from the saved bundle.
	 */
	public JDialog() {
		super();
	}

	/**
	 * Called by Builder.build. The same params object is kept, so later changes made through the
	 * builder still reach this dialog.
	 */
	public JDialog(DialogParams params) {
		mParams = params;
	}

	/**
	 * Stores the params under the key "params", which onCreateDialog reads back after recreation.
	 * When mParams is null, nothing is stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mParams != null)
			outState.putSerializable("params", mParams);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Picks the dialog by flag precedence: single choice first, then multi choice, then a custom
	 * view. Otherwise it falls back to the plain framework dialog, whose content then comes from
	 * onCreateView. For example, params with both mIsSingleChoice and mSetView set produce the
	 * single-choice dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recreated fragment: the params come back from the bundle, and their context is pointed
		// at the current activity so that new views are built against a live context.
		if (mParams == null) {
			mParams = (DialogParams) savedInstanceState
					.getSerializable("params");
			mParams.mContext = getActivity();
		}
		// The style id goes into the style argument; theme 0 leaves the theme to the style.
		setStyle(mParams.mStyleId, 0);
		return mParams.mIsSingleChoice ? createSingleItemDialog(mParams)
				: mParams.mIsMultiChoice ? createMultiItemDialog(mParams)
						: mParams.mSetView ? createViewDialog(mParams) : super
								.onCreateDialog(savedInstanceState);
	}

	/**
	 * A transparent window background lets the rounded shapes drawn by the content layouts show
	 * through. When createView returns null, as it does for the AlertDialog kinds, the dialog
	 * keeps the content it already has.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return createView(mParams);
	}

	/**
	 * Chooses the hand-built layout by flag, checking edit/text first, then the item list, then
	 * the date view. It returns null when none of these flags is set.
	 */
	public View createView(final DialogParams params) {
		return (params.mIsEdit || params.mIsText) ? createEditTextView(params)
				: params.mIsItems ? createItemView(params)
						: params.mIsDateView ? createDateView(params) : null;
	}

	/**
	 * Lays out a vertical column: a label, an optional DatePicker, then either a 24-hour
	 * TimePicker or a morning/afternoon radio pair, and finally the bottom buttons. The pickers
	 * change params.mCalendar in place, so the buttons report whatever the user last chose.
	 */
	@SuppressLint("NewApi")
	private View createDateView(final DialogParams params) {
		LinearLayout layout = new LinearLayout(params.mContext);
		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layout_params);
		// setBackground is only called above JELLY_BEAN. The older setBackgroundDrawable path
		// covers earlier releases.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			layout.setBackground(ShapeUtils.getRoundRectShape());
		else
			layout.setBackgroundDrawable(ShapeUtils.getRoundRectShape());

		final TextView tv_msg = new TextView(params.mContext);
		LinearLayout.LayoutParams params_tv_msg = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params_tv_msg.gravity = Gravity.CENTER_HORIZONTAL;
		params_tv_msg.topMargin = 20;
		// The label shows the title, or a fixed default prompt. Once a picker changes, it is
		// replaced by the formatted selection, and the buttons pass the label's text on.
		if (!TextUtils.isEmpty(mParams.mTitle))
			tv_msg.setText(mParams.mTitle);
		else
			tv_msg.setText("请选择日期或时间...");
		tv_msg.setLayoutParams(params_tv_msg);
		layout.addView(tv_msg);

		// Calendar and DatePicker both count months from 0, so the calendar's fields can be passed
		// straight to init and written back unchanged.
		if (params.mSelectedDate) {
			DatePicker datePicker = new DatePicker(params.mContext);
			LinearLayout.LayoutParams params_datePicker = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params_datePicker.gravity = Gravity.CENTER_HORIZONTAL;
			datePicker.setCalendarViewShown(false);
			// A bound of 0 or less means no limit. The setDateView overloads without bounds pass 0
			// for both.
			if (params.mMinDate > 0)
				datePicker.setMinDate(params.mMinDate);
			if (params.mMaxDate > 0)
				datePicker.setMaxDate(params.mMaxDate);
			datePicker.init(params.mCalendar.get(Calendar.YEAR), params.mCalendar
					.get(Calendar.MONTH), params.mCalendar
					.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Only year, month and day are set. The hour and minute already in the
							// calendar are kept, so the full date-and-time label stays correct.
							params.mCalendar.set(year, monthOfYear, dayOfMonth);
							if (params.mSelectedDate && params.mSelectedTime)
								tv_msg.setText(TimeUtils.format(
										params.mCalendar.getTime(),
										"yyyy-MM-dd HH:mm"));
							// With only the date enabled, the label drops the time of day, for
							// example "yyyy-MM-dd".
							if (params.mSelectedDate && !params.mSelectedTime)
								tv_msg.setText(TimeUtils.format(
										params.mCalendar.getTime(),
										"yyyy-MM-dd"));
						}
					});
			datePicker.setLayoutParams(params_datePicker);
			layout.addView(datePicker);
		}
		// The time picker and the noon radio group never appear together. Builder.setDateView also
		// turns noon off whenever a time picker is requested.
		if (params.mSelectedTime) {
			TimePicker timePicker = new TimePicker(params.mContext);
			LinearLayout.LayoutParams params_timePicker = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params_timePicker.gravity = Gravity.CENTER_HORIZONTAL;
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(params.mCalendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(params.mCalendar.get(Calendar.MINUTE));
			timePicker
					.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

						@Override
						public void onTimeChanged(TimePicker view,
								int hourOfDay, int minute) {
							params.mCalendar.set(Calendar.HOUR_OF_DAY,
									hourOfDay);
							// Seconds are not touched. A time-only label in "HH:mm:ss" therefore
							// shows the seconds of the starting time: picking 9:05 from a start
							// time with 42 seconds shows "09:05:42".
							params.mCalendar.set(Calendar.MINUTE, minute);
							if (params.mSelectedDate && params.mSelectedTime)
								tv_msg.setText(TimeUtils.format(
										params.mCalendar.getTime(),
										"yyyy-MM-dd HH:mm"));
							if (!params.mSelectedDate && params.mSelectedTime)
								tv_msg.setText(TimeUtils.format(
										params.mCalendar.getTime(), "HH:mm:ss"));
						}
					});
			timePicker.setLayoutParams(params_timePicker);
			layout.addView(timePicker);
		} else if (params.mSelectedNoon) {
			// Offers a morning/afternoon choice when the dialog has no time picker. The result is
			// stored as two booleans, not in the calendar.
			final RadioGroup rp_noon = new RadioGroup(params.mContext);
			LinearLayout.LayoutParams params_rp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rp_noon.setOrientation(RadioGroup.HORIZONTAL);
			params_rp.gravity = Gravity.CENTER_HORIZONTAL;
			rp_noon.setLayoutParams(params_rp);
			final RadioButton rb_morning = new RadioButton(params.mContext);
			rb_morning.setText("上午");
			final RadioButton rb_afternoon = new RadioButton(params.mContext);
			rb_afternoon.setText("下午");
			LinearLayout.LayoutParams params_rb = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rp_noon.addView(rb_morning, params_rb);
			rp_noon.addView(rb_afternoon, params_rb);
			rp_noon
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// Both flags are re-read on every change, so at most one of them is
							// true once a button has been checked.
							mParams.mIsMorning = rb_morning.isChecked();
							mParams.mIsAfternoon = rb_afternoon.isChecked();
						}
					});
			layout.addView(rp_noon);
		}

		// The button row comes from ViewCreator. This method assumes it contains the positive and
		// negative buttons, because their listeners are set without null checks.
		View layout_button = ViewCreator.createButtonBottom(params);
		layout.addView(layout_button);

		// These are the positive, negative and neutral buttons made by
		// ViewCreator.createButtonBottom. onClick switches on the same ids.
		layout_button.findViewById(ID_POSITIVEBUTTON).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (params.mPositiveButtonListener != null) {
							// The noon flags are passed as a two-element array of {morning,
							// afternoon}. Both are false when the noon group was not shown or
							// nothing was checked.
							boolean[] noon = new boolean[] {
									params.mIsMorning, params.mIsAfternoon };
							// The listener gets the trimmed label text, the chosen Date, and the
							// noon flags.
							params.mPositiveButtonListener.onClick(
									DialogInterface.BUTTON_POSITIVE, tv_msg
											.getText().toString().trim(),
									params.mCalendar.getTime(), noon);
						}
						getDialog().dismiss();
					}
				});
		layout_button.findViewById(ID_NEGATIVEBUTTON).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (params.mNegativeButtonListener != null) {
							boolean[] noon = new boolean[] {
									params.mIsMorning, params.mIsAfternoon };
							params.mNegativeButtonListener.onClick(
									DialogInterface.BUTTON_NEGATIVE, tv_msg
											.getText().toString().trim(),
									params.mCalendar.getTime(), noon);
						}
						getDialog().dismiss();
					}
				});

		// The neutral button is only wired when it was requested through the Builder.
		if (mParams.mSelectedNeutralButton) {
			layout_button.findViewById(ID_NEUTRALBUTTON).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (params.mNeutralButtonListener != null) {
								boolean[] noon = new boolean[] {
										params.mIsMorning, params.mIsAfternoon };
								params.mNeutralButtonListener.onClick(
										DialogInterface.BUTTON_NEUTRAL, tv_msg
												.getText().toString().trim(),
										params.mCalendar.getTime(), noon);
								getDialog().dismiss();
							}
						}
					});
		}
		return layout;
	}

	/**
	 * Wraps the caller's own view in an AlertDialog with no buttons or title, so any interaction
	 * is left to that view.
	 */
	public AlertDialog createViewDialog(final DialogParams params) {
		AlertDialog.Builder builder = new AlertDialog.Builder(params.mContext)
				.setView(params.mView);
		return builder.create();
	}

	/**
	 * Builds a checkbox list. Each tick is written into params.mSelectedItems, and that same array
	 * is handed to the button listeners.
	 */
	private AlertDialog createMultiItemDialog(final DialogParams params) {
		List<JMap> datas = new ArrayList<JMap>();
		// The string array is sized to the whole list. It is only used when every item is a Number
		// or a String.
		String[] strings = new String[params.mDatas.size()];
		for (int i = 0; i < params.mDatas.size(); i++) {
			if (params.mDatas.get(i) instanceof Number
					|| params.mDatas.get(i) instanceof String) {
				strings[i] = params.mDatas.get(i).toString();
			} else {
				// Any other item is converted with JMapUtils. If the list yields at least one
				// JMap, the labels come only from the JMap values of those converted items.
				JMap map = JMapUtils.getJMap(params.mDatas.get(i));
				datas.add(map);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(params.mContext);
		// Non-primitive items are shown through their JMap values
		builder = builder.setMultiChoiceItems(datas.isEmpty() ? strings
				: JMapUtils.valuesForString(datas), params.mSelectedItems,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// The array is updated in place, so the caller's boolean array passed to
						// setMultiChoiceItems reflects the choices too.
						params.mSelectedItems[which] = isChecked;
					}
				});
		if (params.mSelectedPositiveButton) {
			builder = builder.setPositiveButton(params.mPositiveButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (params.mPositiveButtonListener != null) {
								// Multi-choice listeners receive no text and no object. The
								// selection arrives in the last argument as a boolean array
								// indexed like mDatas.
								params.mPositiveButtonListener
										.onClick(
												DialogInterface.BUTTON_POSITIVE,
												null, null,
												params.mSelectedItems);
							}
						}
					});
		}
		if (params.mSelectedNegativeButton) {
			builder = builder.setNegativeButton(params.mNegativeButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (params.mNegativeButtonListener != null) {
								params.mNegativeButtonListener
										.onClick(
												DialogInterface.BUTTON_NEGATIVE,
												null, null,
												params.mSelectedItems);
							}
						}
					});
		}
		if (params.mSelectedNeutralButton) {
			builder = builder.setNeutralButton(params.mNeutralButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mParams.mNeutralButtonListener != null) {
								params.mNeutralButtonListener
										.onClick(
												DialogInterface.BUTTON_NEUTRAL,
												null, null,
												params.mSelectedItems);
							}
						}
					});
		}
		return builder.create();
	}

	/**
	 * Builds a radio list. The checked index lives in params.mSelectedItem, and the buttons
	 * translate it into the matching data item.
	 */
	private AlertDialog createSingleItemDialog(final DialogParams params) {
		List<JMap> datas = new ArrayList<JMap>();
		String[] strings = new String[params.mDatas.size()];
		for (int i = 0; i < params.mDatas.size(); i++) {
			if (params.mDatas.get(i) instanceof Number
					|| params.mDatas.get(i) instanceof String) {
				strings[i] = params.mDatas.get(i).toString();
			} else {
				JMap map = JMapUtils.getJMap(params.mDatas.get(i));
				datas.add(map);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(params.mContext);
		// Non-primitive items are shown through their JMap values
		builder = builder.setSingleChoiceItems(datas.isEmpty() ? strings
				: JMapUtils.valuesForString(datas), params.mSelectedItem,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						params.mSelectedItem = which;
					}
				});
		if (params.mSelectedPositiveButton) {
			builder = builder.setPositiveButton(params.mPositiveButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (params.mPositiveButtonListener != null) {
								// Any index outside the list, such as the initial -1, gives a null
								// object. For example, with three items and mSelectedItem 1, the
								// listener receives index 1 and mDatas.get(1).
								Object object = ((params.mSelectedItem < 0 || params.mSelectedItem >= params.mDatas
										.size()) ? null : params.mDatas
										.get(params.mSelectedItem));
								// Here the first argument is the selected index rather than a
								// button constant, so the caller tells the buttons apart only by
								// which listener is called.
								params.mPositiveButtonListener
										.onClick(
												params.mSelectedItem,
												null,
												object,
												null);
							}
						}
					});
		}
		if (params.mSelectedNegativeButton) {
			builder = builder.setNegativeButton(params.mNegativeButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (params.mNegativeButtonListener != null) {
								Object object = ((params.mSelectedItem < 0 || params.mSelectedItem >= params.mDatas
										.size()) ? null : params.mDatas
										.get(params.mSelectedItem));
								params.mNegativeButtonListener
										.onClick(
												params.mSelectedItem,
												null,
												object,
												null);
							}
						}
					});
		}
		if (params.mSelectedNeutralButton) {
			builder = builder.setNeutralButton(params.mNeutralButtonText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mParams.mNeutralButtonListener != null) {
								Object object = ((params.mSelectedItem < 0 || params.mSelectedItem >= params.mDatas
										.size()) ? null : params.mDatas
										.get(params.mSelectedItem));
								params.mNeutralButtonListener
										.onClick(
												params.mSelectedItem,
												null,
												object,
												null);
							}
						}
					});
		}
		return builder.create();
	}

	/**
	 * Shows the data in a ListView inside a rounded column. Tapping a row goes to onItemClick,
	 * which reports that row and dismisses.
	 */
	@SuppressLint("NewApi")
	private View createItemView(DialogParams params) {
		LinearLayout layout = new LinearLayout(params.mContext);
		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layout_params);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			layout.setBackground(ShapeUtils.getRoundRectShape());
		else
			layout.setBackgroundDrawable(ShapeUtils.getRoundRectShape());

		ListView listView = new ListView(params.mContext);
		LinearLayout.LayoutParams params_list = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(params_list);
		// Only reached when mIsItems is set, since createView routes here on that flag alone.
		if (params.mIsItems) {
			listView.setAdapter(new SimpleListViewAdapter(
					params.mContext, params.mDatas));
			listView.setOnItemClickListener(this);
			layout.addView(listView);
		}
		return layout;
	}

	/**
	 * Builds either an EditText or a read-only styled TextView above the shared button row. This
	 * fragment's onClick handles the buttons and reads the text back by id.
	 */
	@SuppressLint("NewApi")
	private View createEditTextView(DialogParams params) {
		LinearLayout layout = new LinearLayout(params.mContext);
		LinearLayout.LayoutParams params_layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(params_layout);

		TextView textView = null;
		if (params.mIsEdit) {
			textView = new EditText(params.mContext);
			// A non-editable edit view is disabled, but it still shows the message and still
			// reports its text.
			if (params.mEditable)
				((EditText) textView).setHint("请填写内容...");
			else
				textView.setEnabled(false);
			// The ids let onClick find the edit or text view again from getView() when a button is
			// pressed.
			textView.setId(ID_EDITTEXT);
			// Minimum heights are in pixels, 300 for the edit box and 200 for the text. The text
			// size of 20 is in scaled pixels.
			textView.setMinHeight(300);
			textView.setGravity(Gravity.LEFT);
		} else if (params.mIsText) {
			textView = new TextView(params.mContext);
			textView.setId(ID_TEXTVIEW);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(20);
			textView.setMinHeight(200);
		}

		textView.setLayoutParams(params_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			textView.setBackground(ShapeUtils.get2RoundRectShape());
		else
			textView.setBackgroundDrawable(ShapeUtils.get2RoundRectShape());
		if (!TextUtils.isEmpty(params.mMessage))
			textView.setText(params.mMessage);
		LinearLayout layout_button = (LinearLayout) ViewCreator
				.createButtonBottom(params);

		// ViewCreator may leave out a button, so each one is looked up and only wired when it
		// exists.
		if (layout_button.findViewById(ID_POSITIVEBUTTON) != null)
			layout_button.findViewById(ID_POSITIVEBUTTON).setOnClickListener(this);
		if (layout_button.findViewById(ID_NEGATIVEBUTTON) != null)
			layout_button.findViewById(ID_NEGATIVEBUTTON).setOnClickListener(this);
		if (layout_button.findViewById(ID_NEUTRALBUTTON) != null)
			layout_button.findViewById(ID_NEUTRALBUTTON).setOnClickListener(this);

		if (textView != null)
			layout.addView(textView);
		layout.addView(layout_button);
		return layout;
	}

	/**
	 * Handles the edit/text buttons. Each case hides the soft keyboard first, then reads the
	 * view's trimmed text, calls the matching listener with that text, and dismisses.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_POSITIVEBUTTON:
			WindowUtils.hideSoftInput(getDialog().getContext(), getDialog()
					.getCurrentFocus());
			// The text is read only for edit or text dialogs. With no listener, the dialog just
			// dismisses.
			if (mParams.mPositiveButtonListener != null
					&& (mParams.mIsEdit || mParams.mIsText)) {
				TextView view = null;
				// getView() is the layout returned by onCreateView, so the id lookup finds the
				// view created in createEditTextView.
				if (mParams.mIsEdit)
					view = getView().findViewById(ID_EDITTEXT);
				else if (mParams.mIsText)
					view = getView().findViewById(ID_TEXTVIEW);
				// Edit/text listeners get the button constant and the text. The object and flags
				// arguments are null.
				mParams.mPositiveButtonListener.onClick(
						DialogInterface.BUTTON_POSITIVE, view == null ? null
								: view.getText().toString().trim(), null, null);
			}
			getDialog().dismiss();
			break;
		case ID_NEGATIVEBUTTON:
			WindowUtils.hideSoftInput(getDialog().getContext(), getDialog()
					.getCurrentFocus());
			if (mParams.mNegativeButtonListener != null
					&& (mParams.mIsEdit || mParams.mIsText)) {
				TextView view = null;
				if (mParams.mIsEdit)
					view = getView().findViewById(ID_EDITTEXT);
				else if (mParams.mIsText)
					view = getView().findViewById(ID_TEXTVIEW);
				mParams.mNegativeButtonListener.onClick(
						DialogInterface.BUTTON_NEGATIVE, view == null ? null
								: view.getText().toString().trim(), null, null);
			}
			getDialog().dismiss();
			break;
		case ID_NEUTRALBUTTON:
			WindowUtils.hideSoftInput(getDialog().getContext(), getDialog()
					.getCurrentFocus());
			if (mParams.mNeutralButtonListener != null
					&& (mParams.mIsEdit || mParams.mIsText)) {
				TextView view = null;
				if (mParams.mIsEdit)
					view = getView().findViewById(ID_EDITTEXT);
				else if (mParams.mIsText)
					view = getView().findViewById(ID_TEXTVIEW);
				mParams.mNeutralButtonListener.onClick(
						DialogInterface.BUTTON_NEUTRAL, view == null ? null
								: view.getText().toString().trim(), null, null);
			}
			getDialog().dismiss();
			break;
		}
	}

	/**
	 * Reports the tapped position and the matching entry of mDatas, then always dismisses, whether
	 * or not a listener is set.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mParams.mItemListener != null)
			mParams.mItemListener.onItemClick(position,
					mParams.mDatas.get(position));
		getDialog().dismiss();
	}

	/**
	 * Fluent builder. Each setter changes one shared DialogParams and returns this builder, and
	 * build hands that object to the new JDialog.
	 */
	public static class Builder {
		private DialogParams params;

		public Builder(Context context) {
			params = new DialogParams(context);
		}

		public Builder setIcon(int icon) {
			params.mIcon = icon;
			return this;
		}

		public Builder setTitle(String title) {
			params.mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			params.mMessage = message;
			return this;
		}

		/**
		 * A button is shown only after its setter has been called, because the setter also raises
		 * the matching mSelected flag. A null listener still shows the button.
		 */
		public Builder setPositiveButton(String text,
				com.selnetix.jutils.common.views.dialogfragment.DialogInterface.OnClickListener listener) {
			params.mPositiveButtonText = text;
			params.mPositiveButtonListener = listener;
			params.mSelectedPositiveButton = true;
			return this;
		}

		public Builder setNegativeButton(String text,
				com.selnetix.jutils.common.views.dialogfragment.DialogInterface.OnClickListener listener) {
			params.mNegativeButtonText = text;
			params.mNegativeButtonListener = listener;
			params.mSelectedNegativeButton = true;
			return this;
		}

		public Builder setNeutralButton(String text,
				com.selnetix.jutils.common.views.dialogfragment.DialogInterface.OnClickListener listener) {
			params.mNeutralButtonText = text;
			params.mNeutralButtonListener = listener;
			params.mSelectedNeutralButton = true;
			return this;
		}

		public Builder setEditView() {
			return setEditView(true);
		}

		/**
		 * editable false keeps the edit box but disables it and drops the hint.
		 */
		public Builder setEditView(boolean editable) {
			params.mIsEdit = true;
			params.mEditable = editable;
			return this;
		}

		public Builder setTextView() {
			params.mIsText = true;
			return this;
		}

		/**
		 * A plain list that closes on the first tap. The listener receives the position and the
		 * item.
		 */
		public Builder setItems(List<?> datas,
				com.selnetix.jutils.common.views.dialogfragment.DialogInterface.OnItemClickListener listener) {
			params.mIsItems = true;
			params.mItemListener = listener;
			params.mDatas = datas;
			return this;
		}

		public Builder setSingleChoiceItems(List<?> datas) {
			// Defaults to -1, meaning nothing is checked and the buttons report a null object
			// until the user picks a row.
			return setSingleChoiceItems(datas, -1);
		}

		public Builder setSingleChoiceItems(List<?> datas, int selectedItem) {
			params.mIsSingleChoice = true;
			params.mDatas = datas;
			params.mSelectedItem = selectedItem;
			return this;
		}

		public Builder setMultiChoiceItems(List<?> datas) {
			// Starts with a new all-false array the size of the list, so nothing is checked.
			return setMultiChoiceItems(datas, new boolean[datas.size()]);
		}

		public Builder setMultiChoiceItems(List<?> datas, boolean[] selected) {
			params.mIsMultiChoice = true;
			params.mDatas = datas;
			params.mSelectedItems = selected;
			return this;
		}

		public Builder setDateView(long currentTime) {
			// Defaults to date and time pickers with no noon choice and no min/max bounds.
			return setDateView(currentTime, true, true, false);
		}

		public Builder setDateView(long currentTime, boolean selectedDate,
				boolean selectedTime, boolean selectedNoon) {
			return setDateView(currentTime, selectedDate, selectedTime,
					selectedNoon, 0, 0);
		}

		public Builder setDateView(long currentTime, long minDate, long maxDate) {
			// Date and time pickers limited to the given range in epoch milliseconds.
			return setDateView(currentTime, true, true, false, minDate, maxDate);

		}

		/**
		 * Converts currentTime into a new Calendar in the default time zone. The pickers then edit
		 * that Calendar and the buttons report it.
		 */
		public Builder setDateView(long currentTime, boolean selectedDate,
				boolean selectedTime, boolean selectedNoon, long minDate,
				long maxDate) {
			params.mIsDateView = true;
			params.mCalendar = Calendar.getInstance();
			params.mCalendar.setTimeInMillis(currentTime);
			params.mSelectedDate = selectedDate;
			params.mSelectedTime = selectedTime;
			params.mMinDate = minDate;
			params.mMaxDate = maxDate;
			// The morning/afternoon choice is only offered without a time picker
			if (selectedTime)
				params.mSelectedNoon = selectedTime ? false : true;
			else
				params.mSelectedNoon = selectedNoon;
			return this;
		}

		public Builder setView(View view) {
			params.mSetView = true;
			params.mView = view;
			return this;
		}

		/**
		 * Returns a new fragment sharing this builder's params. The caller still has to show it
		 * through a FragmentManager.
		 */
		public JDialog build() {
			return new JDialog(params);
		}
	}
}
