/*
 * Drives the measuring screen against a device that the test controls. Device.send feeds text
 * lines as if they came from the device, and Device.command and Device.sent read what the screen
 * sent back. The tests check readings, low and high marks, blood-pressure and ECG start and stop,
 * battery pictures, submitting a report and its detail, and choosing, searching and adding
 * customers before measuring. Each test logs in first, and the device is closed after each one.
 */
package com.caltevo.haieryl.common;

import static com.caltevo.haieryl.Ui.*;
import static haier.homecare.cn.healthymanager.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.common.device.Device;
import com.caltevo.haieryl.common.utils.ZipUtils;
import com.caltevo.haieryl.module.index.ChooseCustomerActivity;
import com.caltevo.haieryl.module.usermanager.HealthRecordDetailActivity;
import com.caltevo.haieryl.module.usermanager.CustomerUi;
import com.caltevo.haieryl.module.usermanager.UserAdditionActivity;
import com.google.gson.JsonObject;
import com.selnetix.jutils.common.views.dialogfragment.DialogInterface;

import haier.homecare.cn.healthymanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GaugingTest {

	@After
	public void disconnect() {
		// Closed after every test so the next one connects afresh.
		Device.close();
	}

	public static Gauging measure(CustomerBean customer) {
		// The screen reads the customer it measures from the intent extra.
		return start(Gauging.class, new Intent().putExtra("customer", customer));
	}

	static void shows(Activity a, int id, String text) {
		// Ui.text puts a space after each text, so the wanted text gets one too.
		until(() -> text(a, id).equals(text + " "));
	}

	@Test
	public void measuringShowsWhatTheDeviceSends() throws IOException {
		login();
		CustomerBean c = CustomerUi.customer("测量甲");
		Device.connect();
		Gauging g = measure(c);
		// Age is matched as any two digits, so the check holds whatever today's date is.
		assertTrue(text(g, tv_name, tv_phone, tv_sex, tv_old).matches("姓名:测量甲 手机:" + c.getMsisdn() + " 性别:女 年龄:\\d\\d岁 "));
		// SpO2 and pulse rate, the pulse light (off again 50 ms later: run the looper task by task), temperature, glucose
		View light = view(g, realplay_pc300_img_pulse);
		assertEquals(View.INVISIBLE, light.getVisibility());
		Device.send("SPO2 1 98 75", "SPO2_WAVE 60 0 90 1 70 0", "TEMP 0 36.5", "GLU 0 5.6");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Steps the looper one task at a time: the light goes off again 50 ms later, so idling for
		// longer could skip the moment it shows. Fails after 15 seconds.
		for (long end = System.nanoTime() + 15_000_000_000L; light.getVisibility() != View.VISIBLE; ) {
			assertTrue("no pulse", System.nanoTime() < end);
			if (!looper.isIdle())
				looper.runOneTask();
		}
		shows(g, realplay_pc300_tv_glu, "5.6");
		// The mode reads Pleth while only oximetry data has come.
		assertEquals("98 75 36.5 Pleth ", text(g, realplay_pc300_tv_spo, realplay_pc300_tv_pr, realplay_pc300_tv_temp, realplay_pc300_tv_mode));
		// blood pressure: start, the cuff pressure rising, the result and its grade's words; start and stop
		TextView nibp = (TextView) view(g, realplay_pc300_bt_nibp), ecg = (TextView) view(g, realplay_pc300_bt_ecg);
		nibp.performClick();
		// Command returns the next line the screen sent to the device.
		assertEquals("NIBP_START", Device.command());
		Device.send("NIBP_STATE 1", "NIBP_CUFF 150 1");
		// While measuring, the systolic field shows the cuff pressure, 150 here.
		shows(g, realplay_pc300_tv_sys, "150");
		assertEquals("停止测量 ", text(g, realplay_pc300_bt_nibp));
		Device.send("NIBP_RESULT 1 72 118 76 2 10");
		shows(g, realplay_pc300_tv_sys, "118");
		// The pulse rate still shows 75 from the SpO2 line, not the 72 in the result line, and the
		// grade's words show beside the values.
		assertEquals("76 75 正常血压 血压测量 ", text(g, realplay_pc300_tv_dia, realplay_pc300_tv_pr, nibp_result2, realplay_pc300_bt_nibp));
		nibp.performClick();
		// Takes the start command off, so that the next command read is the stop.
		Device.command();
		Device.send("NIBP_STATE 1");
		shows(g, realplay_pc300_bt_nibp, "停止测量");
		nibp.performClick();
		assertEquals("NIBP_STOP", Device.command());
		Device.send("NIBP_STATE 2");
		shows(g, realplay_pc300_bt_nibp, "血压测量");
		// Once the measurement is stopped the systolic field is reset to dashes.
		assertEquals("-- ", text(g, realplay_pc300_tv_sys));
		// ECG, the device having its ECG part: start and stop, then a finished one with its result
		Device.send("ECG_DEVICE 1", "LEADOFF 0");
		// The lead-off message shows once the device reports having its ECG part.
		shows(g, realplay_pc300_tv_msg, "导联脱落，请检查电极");
		ecg.performClick();
		assertEquals("ECG_START", Device.command());
		Device.send("ECG_STATE 0");
		shows(g, realplay_pc300_tv_mode, "ECG");
		assertEquals("停止测量 ", text(g, realplay_pc300_bt_ecg));
		ecg.performClick();
		assertEquals("ECG_STOP", Device.command());
		// The ECG ends with the last state line, whose fields carry the result code and a heart
		// rate.
		Device.send("ECG_STATE 1", "LEADOFF 1", "ECG_STATE 0", "ECG_WAVE 10 0 50 1 12 0", "ECG_STATE 2 1 70");
		shows(g, xindian_result, "疑似心率稍快，请注意休息");
		// The message is cleared, and the pulse rate still shows 75 rather than the 70 in the ECG
		// line.
		assertEquals(" 心电测量 75 ", text(g, realplay_pc300_tv_msg, realplay_pc300_bt_ecg, realplay_pc300_tv_pr));
		// battery: its level, then the charging picture
		ImageView battery = (ImageView) view(g, realplay_pc300_img_battery);
		Device.send("BATTERY 2 0");
		// Drawables are compared by constant state, since each load gives a new Drawable object.
		until(() -> battery.isShown() && battery.getDrawable().getConstantState() == g.getDrawable(R.mipmap.battery_2).getConstantState());
		Device.send("BATTERY 2 1");
		// The same level with the charging flag set shows the charging picture.
		until(() -> battery.getDrawable().getConstantState() == g.getDrawable(R.mipmap.battery_1_ing).getConstantState());
	}

	@Test
	public void lowAndHighMarksBloodPressureErrorsAndAMissingEcgPart() throws IOException {
		login();
		Device.connect();
		Gauging g = measure(CustomerUi.customer("测量乙"));
		// A status of 1 marks low and 2 marks high, so the fields show L or H instead of the
		// value.
		Device.send("TEMP 1 30.0", "GLU 2 40.0");
		shows(g, realplay_pc300_tv_glu, "H");
		assertEquals("L ", text(g, realplay_pc300_tv_temp));
		Device.send("TEMP 2 45.0", "GLU 1 1.0");
		shows(g, realplay_pc300_tv_glu, "L");
		assertEquals("H ", text(g, realplay_pc300_tv_temp));
		// a failed blood-pressure measurement says why (15: the last of the words) and shows no values
		Device.send("NIBP_CUFF 120 0", "NIBP_RESULT 0 0 0 0 0 4");
		until(() -> "血压测量失败:脉搏信号太弱".equals(ShadowToast.getTextOfLatestToast()));
		String[] errors = g.getResources().getStringArray(R.array.bp_err_new);
		Device.send("NIBP_RESULT 0 0 0 0 0 15");
		// Code 15 gives the last entry of the error list, read from the resources rather than
		// written out.
		until(() -> ("血压测量失败:" + errors[errors.length - 1]).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("-- -- ", text(g, realplay_pc300_tv_sys, realplay_pc300_tv_dia));
		// without the ECG part the ECG button only says so
		view(g, realplay_pc300_bt_ecg).performClick();
		assertEquals("心电模块未就绪，请检查设备", ShadowToast.getTextOfLatestToast());
		// Nothing at all was sent to the device.
		assertEquals("", Device.sent());
		// the marks have no value to send: the report goes with the rest, and its detail (no ECG track) shows
		Device.send("SPO2 1 97 78");
		shows(g, realplay_pc300_tv_spo, "97");
		// Submitting opens the report detail, even though the L and H marks have no value to go
		// with it.
		view(g, rightBtn).performClick();
		Activity detail = next(g);
		assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
		// The detail shows the SpO2 value with one decimal and its unit.
		shows(detail, tv_xyang_result, "97.0 %");
	}

	@Test
	public void reportSendsTheMeasurementsAndOpensTheirDetail() throws Exception {
		login();
		Device.connect();
		Gauging g = measure(CustomerUi.customer("报告丙"));
		view(g, rightBtn).performClick();
		// Submitting with no measurement only shows a toast and opens nothing.
		assertEquals("请至少检测一项", ShadowToast.getTextOfLatestToast());
		// The result line has the grade 4 where the normal case had 2, and the ECG ends with
		// result code 3.
		Device.send("NIBP_RESULT 1 80 150 95 4 10", "SPO2 1 97 78", "TEMP 0 36.8", "GLU 0 8.2", "ECG_STATE 0", "ECG_WAVE 10 0 50 1 12 0",
				"ECG_STATE 2 3 78");
		shows(g, xindian_result, "疑似阵发性心动过速，请咨询医生");
		view(g, rightBtn).performClick();
		Intent opened = next(g).getIntent();
		assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
		// The measuring screen closes once the report is sent.
		assertTrue(g.isFinishing());
		// Opens the detail from the same intent the measuring screen started.
		Activity detail = start(HealthRecordDetailActivity.class, opened);
		shows(detail, tv_ssy_result, "150 mmHg");
		// Every field shows its unit, and the ECG result carries the same words as on the
		// measuring screen.
		assertEquals("95 mmHg 78 bmp 97.0 % 36.8 °C 8.2 mmol/L 疑似阵发性心动过速，请咨询医生 ",
				text(detail, tv_szy_result, tv_ml_result, tv_xyang_result, tv_tw_result, tv_xt_result, tv_xd_result));
		// the grade's words went with it, and the zipped ECG wave opens on the ECG chart
		JsonObject stored = CustomerUi.post("managerUser.do", "queryCheckReportDetail", "checkId", "" + opened.getLongExtra("checkId", 0))
				.getAsJsonObject("obj");
		// The grade's words were stored with the report, not only the numbers.
		assertEquals("轻度高血压", stored.getAsJsonObject("checkInfo").get("bloodResult").getAsString());
		view(detail, showxindiantu).performClick();
		Intent chart = shadowOf(detail).getNextStartedActivity();
		assertEquals(XindiantuActivity.class.getName(), chart.getComponent().getClassName());
		// Each pair of the wave line became an x/y point, zipped into the chart's extra data.
		assertEquals("[{\"x\":10,\"y\":0},{\"x\":50,\"y\":1},{\"x\":12,\"y\":0}]", ZipUtils.unzip(chart.getStringExtra("datas")));
	}

	/**
	 * Set by chooser() and read by search(), so chooser() must run first.
	 */
	private ChooseCustomerActivity chooser;

	private ListView chooser() {
		chooser = start(ChooseCustomerActivity.class, new Intent());
		return (ListView) view(chooser, lv_customers);
	}

	private void search(String what) {
		// Waits for the first page before searching, so the search does not race the first load.
		until(() -> ((ListView) view(chooser, lv_customers)).getCount() > 0);
		CustomerUi.search(chooser.getWindow().getDecorView(), what);
	}

	@Test
	public void chooserSearchesPagesRefreshesAndOpensTheTappedCustomer() throws IOException {
		login();
		// Takes a suffix from the clock so names from earlier runs do not match the search.
		String tag = "页" + System.nanoTime() % 100_000;
		for (int i = 0; i < 11; i++)
			CustomerUi.customer(tag + "-" + i);
		// Made last, so it is the newest customer and heads the list of all customers.
		CustomerUi.customer("别人"); // the newest, so that the first page of all differs from that of the search
		Device.connect();
		ListView list = chooser();
		search(tag);
		// The first page holds 10 rows, newest first, so row 9 is the second customer made.
		until(() -> list.getCount() == 10 && CustomerUi.name(list, 9).equals(tag + "-1"));
		// Selecting the last row scrolls to the bottom and loads the next page.
		list.setSelection(9);
		until(() -> list.getCount() == 11);
		// The next page adds only the one remaining customer.
		assertEquals(tag + "-0", CustomerUi.name(list, 10));
		// a pull at the top reloads the first page of all customers
		list.setSelection(0);
		// The pull only refreshes when the list is already at its top.
		until(() -> !list.canScrollVertically(-1));
		CustomerUi.pull(view(chooser, srl));
		until(() -> list.getCount() == 10);
		// The refresh clears the search box; its text is empty, followed by the space Ui.text
		// adds.
		assertEquals(" ", text(chooser, edt_search));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The first row after the refresh is the newest customer, and tapping it opens the
		// measuring screen for them.
		assertEquals("姓名:别人 ", text(next(chooser), tv_name));
	}

	@Test
	public void addingACustomerThenMeasuresThem() {
		login();
		Device.connect();
		chooser();
		view(chooser, tv_right).performClick();
		// Kept so the same intent can be handed back with the form's result.
		Intent add = shadowOf(chooser).getNextStartedActivity();
		UserAdditionActivity form = start(UserAdditionActivity.class, add);
		((EditText) view(form, edt_name)).setText("新增戊");
		((EditText) view(form, edt_phone)).setText(String.format("138%08d", System.nanoTime() % 100_000_000));
		view(form, tv_sex).performClick();
		// Row 1 of the sex list picks the female entry checked below.
		find(ListView.class).performItemClick(null, 1, 1);
		view(form, tv_birthday).performClick();
		// DatePicker months count from 0, so month 2 shows as 03 below.
		find(DatePicker.class).updateDate(1985, 2, 15);
		// The date dialog's confirm button has the id that the dialog code gives it.
		ShadowDialog.getLatestDialog().findViewById(DialogInterface.ID_POSITIVEBUTTON).performClick();
		assertEquals("女 1985-03-15 ", text(form, tv_sex, tv_birthday));
		view(form, btn_submit).performClick();
		until(form::isFinishing);
		// Hands the form's result back to the chooser by hand, which then opens the measuring
		// screen for the new customer.
		shadowOf(chooser).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("姓名:新增戊 性别:女 ", text(next(chooser), tv_name, tv_sex));
	}

	/** The first view of that type in the dialog that shows */
	private static <T extends View> T find(Class<T> type) {
		// Waits until a dialog has been shown before searching it.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
	}
}
