/*
 * Holds distinct integer constants numbered 1 to 13, each named for a dialog part. Also defines
 * the two callback interfaces used for dialog buttons and item clicks.
 */
package com.selnetix.jutils.common.views.dialogfragment;

public interface DialogInterface {
	public final static int ID_TITLE = 1;
	public final static int ID_EDITTEXT = 2;
	public final static int ID_POSITIVEBUTTON = 3;
	public final static int ID_NEGATIVEBUTTON = 4;
	public final static int ID_VIEW_LINE_TOP = 5;
	public final static int ID_NEUTRALBUTTON = 6;
	public final static int ID_DATEVIEW_DATEMSG = 7;
	public final static int ID_DATEVIEW_DATEPICKER = 8;
	public final static int ID_DATEVIEW_NOON_GROUP = 9;
	public final static int ID_DATEVIEW_NOON_RB_MORNING = 10;
	public final static int ID_DATEVIEW_NOON_RB_AFTERNOON = 11;
	public final static int ID_DATEVIEW_TIMEPICKER = 12;
	public final static int ID_TEXTVIEW = 13;

	/**
	 * The button callback receives an int, a tag, a data object and a boolean array, as the dialog
	 * code supplies them.
	 */
	public interface OnClickListener {
		public void onClick(int which, String tag, Object data,
				boolean[] selectedData);
	}
	public interface OnItemClickListener {
		public void onItemClick(int position, Object data);
	}
}
