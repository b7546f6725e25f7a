/*
 * Drives JDialog under Robolectric. Each test builds dialogs with JDialog.Builder, shows them as
 * fragments on an app form, works their widgets and buttons, and checks the text shown and what
 * the listener receives. The shared record listener turns each callback into one entry in got, so
 * a test can compare got.toString() after a run of dialogs; got belongs to the test instance and
 * starts empty. Every step that posts UI work is followed by idle(), which runs the main looper
 * until it is empty, before the next assertion.
 */
package com.selnetix.jutils.common.views.dialogfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.module.usermanager.UserAdditionActivity;
import com.selnetix.jutils.common.utils.TimeUtils;
import com.selnetix.jutils.entity.JMap;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JDialogTest {
	/** The app's customer form hosts the dialogs. */
	private final Activity host = Ui.start(UserAdditionActivity.class, new Intent().putExtra("tag", 512));
	private final List<String> got = new ArrayList<>();
	/**
	 * Joins which, text, data and the checked flags with spaces. A Date is shown as month-day
	 * hour:minute, a JMap as its value field, anything else as itself, and a null array as null.
	 */
	private final DialogInterface.OnClickListener record = (which, text, data, checked) -> got.add(which + " " + text + " "
			+ (data instanceof Date ? TimeUtils.format((Date) data, "MM-dd HH:mm") : data instanceof JMap ? ((JMap) data).value : data)
			+ " " + Arrays.toString(checked));

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Showing a dialog fragment commits a transaction, so the looper is idled before getDialog()
	 * is read. The same builder can be shown again, as the single-choice case does.
	 */
	private Dialog show(JDialog.Builder builder) {
		JDialog dialog = builder.build();
		dialog.show(host.getFragmentManager(), "t");
		idle();
		return dialog.getDialog();
	}

	private static View view(Dialog dialog, int id) {
		return dialog.getWindow().getDecorView().findViewById(id);
	}

	private static void click(Dialog dialog, int id) {
		view(dialog, id).performClick();
		idle();
	}

	private static String texts(Dialog dialog) {
		return Ui.texts(dialog.getWindow().getDecorView());
	}

	@Test
	public void customerFormPicksSexAndBirthdayInDialogs() {
		host.findViewById(R.id.tv_sex).performClick();
		idle();
		Dialog sex = ShadowDialog.getLatestDialog();
		assertEquals("男\n女\n", texts(sex));
		ListView list = Ui.find(sex.getWindow().getDecorView(), ListView.class);
		// Chooses the second row, position 1; the form is expected to write that row's text into
		// tv_sex and close the dialog.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals("女", ((TextView) host.findViewById(R.id.tv_sex)).getText().toString());
		assertFalse(sex.isShowing());

		host.findViewById(R.id.tv_birthday).performClick();
		idle();
		Dialog birthday = ShadowDialog.getLatestDialog();
		assertTrue(texts(birthday).startsWith("请选择生日\n"));
		// DatePicker months are zero based, so 4 is May. The dialog's title follows the picker at
		// once, giving 1990-05-06.
		Ui.find(birthday.getWindow().getDecorView(), DatePicker.class).updateDate(1990, 4, 6);
		assertTrue(texts(birthday).startsWith("1990-05-06\n"));
		click(birthday, DialogInterface.ID_POSITIVEBUTTON);
		assertEquals("1990-05-06", ((TextView) host.findViewById(R.id.tv_birthday)).getText().toString());
		assertFalse(birthday.isShowing());

		// with a dialog showing, the form's state is parcelled as the system does, and the dialog comes back
		ActivityController<UserAdditionActivity> form = Robolectric.buildActivity(UserAdditionActivity.class, host.getIntent()).setup();
		form.get().findViewById(R.id.tv_sex).performClick();
		idle();
		Bundle state = new Bundle();
		form.saveInstanceState(state);
		// The state is written to a Parcel and rewound with setDataPosition(0) before readBundle,
		// so it is copied as a process restart would copy it. Without the rewind the read would
		// start past the data.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The new activity is set up from the restored bundle, and the sex dialog is expected to
		// show again with the same items.
		Robolectric.buildActivity(UserAdditionActivity.class, host.getIntent()).setup(parcel.readBundle(getClass().getClassLoader()));
		idle();
		assertEquals("男\n女\n", texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void choiceListsReportTheChosenItems() {
		// The list shows each JMap by its value, so the items read 甲 and 乙.
		JDialog.Builder builder = new JDialog.Builder(host).setSingleChoiceItems(Arrays.asList(new JMap("1", "甲"), new JMap("2", "乙")))
				.setPositiveButton("确定", record).setNegativeButton("取消", record);
		AlertDialog single = (AlertDialog) show(builder);
		assertEquals("[甲, 乙]", Arrays.toString(shadowOf(single).getItems()));
		single.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(single.isShowing());
		single = (AlertDialog) show(builder);
		shadowOf(single).clickOnItem(1);
		single.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AlertDialog multi = (AlertDialog) show(new JDialog.Builder(host).setMultiChoiceItems(Arrays.asList(5, "六", 7.5))
				.setNeutralButton("忽略", record));
		assertEquals("[5, 六, 7.5]", Arrays.toString(shadowOf(multi).getItems()));
		shadowOf(multi).clickOnItem(0);
		shadowOf(multi).clickOnItem(2);
		multi.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// The first entry comes from the negative button with nothing chosen: the single list
		// reports the checked position as which (-1), then 1 with the value 乙 after the second row
		// is picked. The multi list reports the neutral button's -3 with one flag per item, here
		// the first and third.
		assertEquals("[-1 null null null, 1 null 乙 null, -3 null null [true, false, true]]", got.toString());
	}

	@Test
	public void editTextAndCustomViewsShowAndReportTheirText() {
		Dialog edit = show(new JDialog.Builder(host).setEditView().setPositiveButton("确定", record));
		TextView text = (TextView) view(edit, DialogInterface.ID_EDITTEXT);
		// Only a positive button was set, so no negative button view exists.
		assertNull(view(edit, DialogInterface.ID_NEGATIVEBUTTON));
		text.setText("  张三 ");
		// The typed text is reported with its leading and trailing spaces trimmed, as the first
		// entry of the expected list shows.
		click(edit, DialogInterface.ID_POSITIVEBUTTON);
		assertFalse(edit.isShowing());

		// With setEditView(false) the edit field is disabled, and the message is the text reported
		// through the negative button.
		Dialog readOnly = show(new JDialog.Builder(host).setEditView(false).setMessage("只读").setNegativeButton("取消", record));
		assertFalse(view(readOnly, DialogInterface.ID_EDITTEXT).isEnabled());
		click(readOnly, DialogInterface.ID_NEGATIVEBUTTON);

		Dialog shown = show(new JDialog.Builder(host).setTextView().setMessage("提示").setNeutralButton("忽略", record));
		// The text view shows only the message and the one button that was set.
		assertEquals("提示\n忽略\n", texts(shown));
		click(shown, DialogInterface.ID_NEUTRALBUTTON);
		assertEquals("[-1 张三 null null, -2 只读 null null, -3 提示 null null]", got.toString());

		TextView mine = new TextView(host);
		mine.setText("自定义");
		// A custom view is shown as given, with no title or buttons, since none were set.
		assertEquals("自定义\n", texts(show(new JDialog.Builder(host).setView(mine))));
	}

	@Test
	public void dateViewsReportTextDateAndHalfDay() {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero based, so this is 31 January 2020, 08:05:09. The milliseconds
		// stay those of getInstance(), and both sides of the later comparisons share them.
		c.set(2020, 0, 31, 8, 5, 9);
		long now = c.getTimeInMillis();
		// With these flags the dialog shows a time picker and no half-day buttons. Setting hour 14
		// gives the text 14:05:09 and a Date of 01-31 14:05.
		Dialog time = show(new JDialog.Builder(host).setDateView(now, false, true, true).setPositiveButton("好", record));
		assertFalse(texts(time).contains("上午"));
		Ui.find(time.getWindow().getDecorView(), TimePicker.class).setHour(14);
		click(time, DialogInterface.ID_POSITIVEBUTTON);

		Dialog noon = show(new JDialog.Builder(host).setTitle("哪天").setDateView(now, true, false, true)
				.setNegativeButton("取消", record));
		// The texts show a 确定 button beside the negative one set here, plus the two half-day radio
		// buttons.
		assertTrue(texts(noon).matches("(?s)哪天\n.*上午\n下午\n取消\n确定\n"));
		Ui.find(noon.getWindow().getDecorView(), DatePicker.class).updateDate(2020, 1, 2);
		((ViewGroup) Ui.find(noon.getWindow().getDecorView(), RadioButton.class).getParent()).getChildAt(1).performClick();
		click(noon, DialogInterface.ID_NEGATIVEBUTTON);
		assertFalse(noon.isShowing());

		// Only the date fields change, so min is 1 January 2020 at 08:05:09, and the max set next
		// is 31 December at the same time.
		c.set(2020, 0, 1);
		long min = c.getTimeInMillis();
		c.set(2020, 11, 31);
		Dialog both = show(new JDialog.Builder(host).setDateView(now, min, c.getTimeInMillis()).setNegativeButton("取消", record));
		DatePicker datePicker = Ui.find(both.getWindow().getDecorView(), DatePicker.class);
		assertEquals(min + " " + c.getTimeInMillis(), datePicker.getMinDate() + " " + datePicker.getMaxDate());
		datePicker.updateDate(2020, 5, 1);
		// Minute 30 with the unchanged hour 8 gives 2020-06-01 08:30 as the text.
		Ui.find(both.getWindow().getDecorView(), TimePicker.class).setMinute(30);
		click(both, DialogInterface.ID_NEGATIVEBUTTON);
		assertEquals("[-1 14:05:09 01-31 14:05 [false, false], -2 2020-02-02 02-02 08:05 [false, true], "
				+ "-2 2020-06-01 08:30 06-01 08:30 [false, false]]", got.toString());
	}
}
