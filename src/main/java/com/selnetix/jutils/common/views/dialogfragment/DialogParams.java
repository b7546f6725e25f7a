/*
 * A plain mutable holder for all settings of one dialog: content kind flags, texts, list data,
 * selections, date limits, button labels, listeners and size. The constructor fills defaults from
 * the context: a no-title style, two-thirds of the screen size, and default labels for the
 * positive, negative and neutral buttons.
 */
package com.selnetix.jutils.common.views.dialogfragment;

import android.app.DialogFragment;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.selnetix.jutils.common.utils.WindowUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * Mutable settings for one dialog. The context, the view and the listeners are not Serializable,
 * so they are transient: a dialog restored from saved state gets its activity as context again and
 * has no listeners.
 */
public class DialogParams implements Serializable {
	/**
	 * A fixed ID keeps earlier serialized instances readable after fields change.
	 */
	private static final long serialVersionUID = -7575354254493209446L;

	public DialogParams(Context context) {
		this.mContext = context;
		this.mStyleId = DialogFragment.STYLE_NO_TITLE;
		DisplayMetrics dm = WindowUtils.getDisplayMetrics(context);
		// Multiplying before dividing keeps integer precision. Example: a 1080x1920 screen gives
		// 720x1280.
		this.mWidth = dm.widthPixels * 2 / 3;
		this.mHeight = dm.heightPixels * 2 / 3;
		// Default labels; callers may overwrite them through the public fields.
		this.mPositiveButtonText = "确定";
		this.mNegativeButtonText = "取消";
		this.mNeutralButtonText = "忽略";
	}

	public String mTitle;
	public transient View mView;// 自定义视图
	public boolean mSetView;// 设置自定义视图
	public boolean mEditable;
	public String mMessage;
	public boolean mIsItems;
	public boolean mIsSingleChoice;
	public boolean mIsMultiChoice;
	public boolean mIsText;
	public boolean mIsDateView;
	public boolean mIsEdit;
	public int mIcon;
	public boolean mSelectedDate;
	public boolean mSelectedTime;
	public boolean mSelectedNoon;
	public boolean mIsMorning;
	public boolean mIsAfternoon;
	public List<?> mDatas;
	public boolean mSelectedPositiveButton;
	public transient DialogInterface.OnClickListener mPositiveButtonListener;
	public String mPositiveButtonText;
	public boolean mSelectedNegativeButton;
	public transient DialogInterface.OnClickListener mNegativeButtonListener;
	public String mNegativeButtonText;
	public boolean mSelectedNeutralButton;
	public transient DialogInterface.OnClickListener mNeutralButtonListener;
	public String mNeutralButtonText;
	public int mStyleId;
	public Calendar mCalendar;
	public long mMinDate;
	public long mMaxDate;
	public transient DialogInterface.OnItemClickListener mItemListener;
	public transient Context mContext;
	public int mWidth;
	public int mHeight;
	public int mSelectedItem;
	public boolean[] mSelectedItems;
}
