/*
 * Robolectric tests of the customers tab and of the add and edit customer forms. Customers are
 * made on the server through CustomerUi with names that carry digits of a fresh phone number, so
 * each run finds its own rows among others. The app's list, search, paging, pull-to-refresh and
 * form checks are then driven by clicks and compared with that data. Screens opened by a click are
 * reached with Ui.next, and a form's result is handed back with receiveResult, since Robolectric
 * does not deliver it itself.
 */
package com.caltevo.haieryl.module.usermanager;

import static com.caltevo.haieryl.module.usermanager.CustomerUi.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.main.MainActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.views.dialogfragment.DialogInterface;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

	@Test
	public void customersTabPagesSearchesAndRefreshes() {
		Ui.login();
		// substring(6) keeps the last five digits of the eleven-digit number; for example
		// 13912345678 gives 45678.
		String t = "翻页" + CustomerUi.phone().substring(6) + "号";
		// Eleven customers, suffixes 0 to 10, one more than a page of 10, so a second page must
		// exist.
		for (int i = 0; i <= 10; i++)
			CustomerUi.customer(t + i);
		View tab = CustomerUi.tab(Ui.start(MainActivity.class, new Intent()));
		ListView list = tab.findViewById(R.id.lv_customers);
		Ui.until(() -> list.getCount() == 10);
		// Suffix 10 was made last and comes first, so the list is newest first.
		assertEquals(t + 10, name(list, 0));
		CustomerUi.search(tab, t + 5);
		Ui.until(() -> list.getCount() == 1 && (t + 5).equals(name(list, 0)));
		// an empty search lists all again, and they page on to the end
		CustomerUi.search(tab, "");
		Ui.until(() -> list.getCount() == 10);
		// a page that fails to come (nothing listens on port 9) is asked for again on the next scroll
		String port = System.setProperty("socksProxyPort", "9");
		try {
			// Row 9, the last of the first page, is what asks for the next page.
			list.setSelection(9);
			Ui.until(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("socksProxyPort", port);
		}
		// The list must leave the end and reach it again for the next page to be asked for once
		// more.
		list.setSelection(0);
		Ui.until(() -> list.getFirstVisiblePosition() == 0);
		list.setSelection(9);
		Ui.until(() -> list.getCount() > 10);
		// Row 10, the first of page two, is the oldest customer, suffix 0.
		assertEquals(t + 0, name(list, 10));

		// Made after the list loaded, so only a search or refresh can show it.
		CustomerBean last = CustomerUi.customer(t + "新");
		CustomerUi.search(tab, last.getMsisdn());
		Ui.until(() -> list.getCount() == 1 && (t + "新").equals(name(list, 0)));
		// The pull reloads page one with the new customer first and empties the search box, as
		// checked below.
		CustomerUi.pull(tab.findViewById(R.id.srl));
		Ui.until(() -> list.getCount() == 10);
		assertEquals(t + "新", name(list, 0));
		assertEquals("", ((EditText) tab.findViewById(R.id.edt_search)).getText().toString());
	}

	@Test
	public void noMatchShowsTheEmptyPictureAndAnExpiredLoginReturnsToLogin() {
		Activity main = Ui.login();
		View tab = CustomerUi.tab(main);
		CustomerUi.search(tab, "无此客户" + CustomerUi.phone());
		// When the search finds nobody, the empty picture shows and the refresh layout is GONE.
		Ui.until(() -> tab.findViewById(R.id.iv_bg).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tab.findViewById(R.id.srl).getVisibility());

		// Ending the session on the server makes the next list request come back as an expired
		// login.
		CustomerUi.post("appUser.do", "logout");
		CustomerUi.search(tab, "");
		assertEquals(LoginActivity.class, Ui.next(main).getClass());
		assertEquals("登录超时，请重新登录！", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void addCustomerChecksTheFormInOrderThenSaves() {
		Activity main = Ui.login();
		View tab = CustomerUi.tab(main);
		tab.findViewById(R.id.tv_right).performClick();
		Activity add = Ui.next(main);
		String phone = CustomerUi.phone();
		String name = "新客户" + phone.substring(6);
		// Fields are filled one at a time in the order the form checks them, and each submit must
		// show exactly the next field's error.
		submit(add, "姓名不能为空");
		type(add, R.id.edt_name, name);
		submit(add, "手机号不能为空");
		// A 129 number is rejected as malformed, while the generated 139 numbers pass.
		type(add, R.id.edt_phone, "12912345678");
		submit(add, "手机格式不正确");
		type(add, R.id.edt_phone, phone);
		submit(add, "性别不能为空");
		add.findViewById(R.id.tv_sex).performClick();
		ListView sexes = Ui.find(dialog(add, "sex"), ListView.class);
		// Row 1 of the sex dialog gives 女 (female), saved as sex 2, as the last assert shows.
		sexes.performItemClick(sexes.getChildAt(1), 1, 1);
		assertEquals("女 ", Ui.text(add, R.id.tv_sex));
		submit(add, "生日不能为空");
		add.findViewById(R.id.tv_birthday).performClick();
		View date = dialog(add, "birthday");
		// DatePicker months start at 0, so month 2 is March, shown as 1990-03-07.
		Ui.find(date, DatePicker.class).updateDate(1990, 2, 7);
		date.findViewById(DialogInterface.ID_POSITIVEBUTTON).performClick();
		assertEquals("1990-03-07 ", Ui.text(add, R.id.tv_birthday));
		// 17 characters fails the length check; ...071230 has 18 but is rejected as invalid;
		// ...081234 carries 1990-03-08, not the chosen date; ...071239 passes all checks.
		type(add, R.id.tv_idCard, "11010519900307123");
		submit(add, "请输入18位身份证号");
		type(add, R.id.tv_idCard, "110105199003071230");
		submit(add, "身份证无效，不是合法的身份证号码。");
		type(add, R.id.tv_idCard, "110105199003081234");
		submit(add, "出生日期与身份证号不匹配");
		type(add, R.id.tv_idCard, "110105199003071239");
		type(add, R.id.tv_address, "青岛市市南区");
		add.findViewById(R.id.btn_submit).performClick();
		Ui.until(add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		// The add screen's own intent is passed as the request, so main handles the result as
		// coming from the screen it started.
		shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		ListView list = tab.findViewById(R.id.lv_customers);
		Ui.until(() -> name.equals(name(list, 0)));
		CustomerBean saved = (CustomerBean) list.getItemAtPosition(0);
		// Joined so one assert checks the phone, sex code 2 for the female pick, and the address.
		assertEquals(phone + "2青岛市市南区", saved.getMsisdn() + saved.getSex() + saved.getAddress());
	}

	@Test
	public void editFillsTheFormAndSavesDeleteAsksThenRemoves() {
		Ui.login();
		CustomerUi.customer("留下" + CustomerUi.phone());
		CustomerBean c = CustomerUi.customer("编辑" + CustomerUi.phone());
		// Built with a controller so pause() and resume() can be driven later to make the list
		// reload.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = CustomerUi.tab(main.get()).findViewById(R.id.lv_customers);
		// Two customers exist so that after the delete the list still has a row to compare with.
		Activity form = edit(main.get(), list, c.getNickName());
		// Ui.text joins the fields with spaces; every customer from CustomerUi.customer is a woman
		// born 1990-03-07.
		assertEquals(c.getNickName() + " " + c.getMsisdn() + " 女 1990-03-07 ",
				Ui.text(form, R.id.edt_name, R.id.edt_phone, R.id.tv_sex, R.id.tv_birthday));
		String renamed = c.getNickName() + "改";
		type(form, R.id.edt_name, renamed);
		form.findViewById(R.id.btn_submit).performClick();
		Ui.until(form::isFinishing);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		// No result is handed back; the list is expected to reload when main resumes.
		main.pause().resume();
		Ui.until(() -> renamed.equals(name(list, 0)));

		form = edit(main.get(), list, renamed);
		form.findViewById(R.id.tv_right).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除么？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.until(form::isFinishing);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		main.pause().resume();
		// After the delete the top row must be another customer, such as the one made first.
		Ui.until(() -> list.getCount() > 0 && !renamed.equals(name(list, 0)));
	}

	/** Taps the customer at the top of the list and "编辑" on their reports screen; returns the form. */
	private static Activity edit(Activity main, ListView list, String name) {
		// Waits for the named customer to be first, since the tap always hits row 0.
		Ui.until(() -> name.equals(name(list, 0)));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity records = Ui.next(main);
		records.findViewById(R.id.tv_right).performClick();
		return Ui.next(records);
	}

	private static void submit(Activity form, String toast) {
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private static View dialog(Activity activity, String tag) {
		Ui.until(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
		// These dialogs are platform DialogFragments; the decor view of the dialog's window is
		// returned so tests can find views in it.
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}
}
