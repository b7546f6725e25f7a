/*
 * Robolectric tests of a customer's report list and report detail screens. Customers and checks
 * are put on the server through CustomerUi; the report list is reached by tapping the customer or
 * by starting HealthRecordActivity with the customer as an extra, and the detail by tapping a row.
 * Tests compare the detail's texts, the arrows beside values, the hidden sections and the ECG
 * screen's intent with the values that were sent.
 */
package com.caltevo.haieryl.module.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.bean.HealthRecordBean;
import com.caltevo.haieryl.common.XindiantuActivity;
import com.caltevo.haieryl.common.utils.ZipUtils;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.Period;

@RunWith(RobolectricTestRunner.class)
public class HealthRecordTest {

	@Test
	public void tappingACustomerListsTheirReportsPagedAndRefreshed() {
		Activity main = Ui.login();
		CustomerBean c = CustomerUi.customer("报告" + CustomerUi.phone());
		// Eleven checks are one more than the first page of 10.
		for (int i = 0; i <= 10; i++)
			CustomerUi.check(c, "pulse", String.valueOf(60 + i));
		View tab = CustomerUi.tab(main);
		ListView customers = tab.findViewById(R.id.lv_customers);
		CustomerUi.search(tab, c.getNickName());
		Ui.until(() -> customers.getCount() == 1 && c.getNickName().equals(CustomerUi.name(customers, 0)));
		customers.performItemClick(customers.getChildAt(0), 0, 0);
		Activity records = Ui.next(main);
		ListView list = records.findViewById(R.id.lv_record);
		Ui.until(() -> list.getCount() == 10);
		list.setSelection(9);
		// Scrolling to row 9, the last of page one, loads the eleventh.
		Ui.until(() -> list.getCount() == 11);

		// A check added after loading shows only after a pull refresh, and must then come first as
		// the newest.
		long newest = CustomerUi.check(c, "pulse", "90");
		list.setSelection(0);
		// The pull is made only once row 0 is the first visible row, so the list is at its top.
		Ui.until(() -> list.getFirstVisiblePosition() == 0);
		CustomerUi.pull(records.findViewById(R.id.srl));
		Ui.until(() -> record(list, 0).getCheckId() == newest);
		// The row's report number must also appear among the list's shown texts.
		assertTrue(Ui.texts(list).contains(record(list, 0).getReportNo()));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = Ui.next(records);
		assertEquals(HealthRecordDetailActivity.class, detail.getClass());
		// The detail gets the tapped record's checkId as a long extra.
		assertEquals(newest, detail.getIntent().getLongExtra("checkId", 0));
	}

	@Test
	public void detailShowsValuesArrowsRangesAdviceAndEcg() {
		Ui.login();
		CustomerBean c = CustomerUi.customer("明细" + CustomerUi.phone());
		// Two ECG points zipped with ZipUtils; the same string must reach the ECG screen
		// unchanged.
		String track = ZipUtils.zip("[{\"x\":2048,\"y\":0},{\"x\":2100,\"y\":1}]");
		// Values are chosen against the ranges asserted below: systolic 150 above 140, diastolic
		// 55 below 60, blood sugar 7.2 above 6.1, pulse 72 inside 60-100.
		CustomerUi.check(c, "systolic", "150", "disastolic", "55", "pulse", "72", "oxygen", "98", "temperature", "36.5",
				"bloodSugar", "7.2", "ecgResult", "窦性心律", "eckTrackStr", track);
		Activity detail = openReport(c);
		String shown = Ui.texts(detail.getWindow().getDecorView());
		// Computed at run time from the 1990-03-07 birthday CustomerUi.customer uses, so the check
		// holds on any date.
		int age = Period.between(LocalDate.of(1990, 3, 7), LocalDate.now()).getYears();
		for (String s : new String[] { "姓名：" + c.getNickName(), "性别：女", "年龄：" + age + "岁", "体检地点:城东社区卫生服务站",
				"150 mmHg", "90.0-140.0 mmHg", "55 mmHg", "60.0-90.0 mmHg", "72 bmp", "60.0-100.0 bmp", "98.0 %", "94.0-100.0 %",
				"36.5 °C", "36.0-37.3 °C", "7.2 mmol/L", "3.9-6.1 mmol/L", "血糖偏高，建议控制饮食、适量运动，并定期复查血糖。", "窦性心律" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertArrow(detail, R.id.tv_ssy_result, R.mipmap.arrow_up);
		assertArrow(detail, R.id.tv_szy_result, R.mipmap.arrow_down);
		assertArrow(detail, R.id.tv_xt_result, R.mipmap.arrow_up);
		// 0 means no arrow, as pulse 72 is in range.
		assertArrow(detail, R.id.tv_ml_result, 0);

		detail.findViewById(R.id.showxindiantu).performClick();
		Intent ecg = shadowOf(detail).getNextStartedActivity();
		assertEquals(XindiantuActivity.class.getName(), ecg.getComponent().getClassName());
		assertEquals(track, ecg.getStringExtra("datas"));
	}

	@Test
	public void reportWithoutSomeValuesOrEcgHidesThem() {
		Ui.login();
		CustomerBean c = CustomerUi.customer("部分" + CustomerUi.phone());
		// Only pulse is sent, 120 above 100, and the ECG result is the text "null", which must
		// leave the ECG sections hidden.
		CustomerUi.check(c, "pulse", "120", "ecgResult", "null");
		Activity detail = openReport(c);
		assertArrow(detail, R.id.tv_ml_result, R.mipmap.arrow_up);
		// Each section without a value must be GONE, not just empty.
		for (int id : new int[] { R.id.layout_ssy, R.id.layout_szy, R.id.layout_xyang, R.id.layout_tw, R.id.layout_xt,
				R.id.layout_suggest, R.id.layout_xdt, R.id.showxindiantu })
			assertEquals(View.GONE, detail.findViewById(id).getVisibility());
	}

	/** Opens the customer's reports screen, taps the only report and waits for its detail. */
	private static Activity openReport(CustomerBean c) {
		Activity records = Ui.start(HealthRecordActivity.class, new Intent().putExtra("customer", c));
		ListView list = records.findViewById(R.id.lv_record);
		// A fresh customer has only the one check made for them, so exactly one row is awaited.
		Ui.until(() -> list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = Ui.next(records);
		String no = "报告编号：" + record(list, 0).getReportNo();
		// The detail has loaded once its report number matches the tapped row's.
		Ui.until(() -> no.equals(((TextView) detail.findViewById(R.id.tv_record_no)).getText().toString()));
		return detail;
	}

	private static HealthRecordBean record(ListView list, int row) {
		return (HealthRecordBean) list.getItemAtPosition(row);
	}

	private static void assertArrow(Activity detail, int id, int arrow) {
		// Index 2 of getCompoundDrawables is the right-hand drawable.
		Drawable shown = ((TextView) detail.findViewById(id)).getCompoundDrawables()[2];
		if (arrow == 0)
			assertNull(shown);
		else
			assertEquals(detail.getDrawable(arrow).getConstantState(), shown.getConstantState());
	}
}
