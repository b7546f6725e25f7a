/*
 * Robolectric tests of the settings tab: the user's name, the help and about screens, changing the
 * password, logging out, and a session the server has already ended. Each test logs in through
 * Ui.login, reaches the tab by its pager fragment tag, and drives screens by clicks, following
 * each started activity with Ui.next. api() calls the server outside the app on the same account,
 * to undo a password change or to end the session from elsewhere, so tests can set up or check
 * server state the app itself cannot show.
 */
package com.caltevo.haieryl.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.common.volley.VolleyHelper;
import com.caltevo.haieryl.main.MainActivity;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.login.LoginActivity;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * openId of the logged-in account, sent with api() calls so the server acts on that same
	 * account.
	 */
	private static final String OPEN_ID = "6f1d3c0a9b8e4d27a5c1f0e2b7d94a36";

	/** The settings tab's view (the third page of the main tabs) */
	private static View settings(Activity main) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
		// position 2 is the third page; the fragment must already exist, or findFragmentByTag
		// returns null and this throws.
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":2").getView();
	}

	/** Logs in with "remember" and auto-login on; returns the main tabs */
	private static Activity loginRemembered() {
		// commit() writes the flags synchronously, so they are stored before Ui.login() runs.
		Ui.prefs().edit().putBoolean("USER_REMEMBERPASSWORD", true).putBoolean("USER_AUTOLOGIN", true).commit();
		return Ui.login();
	}

	/** Calls the server directly, as another client of the same account would */
	private static String api(String query) throws IOException {
		// try-with-resources closes the stream; the whole reply body is read as UTF-8 for the
		// caller to search.
		try (InputStream in = new URL("http://203.0.113.10:80/haieryl/api/appUser.do?" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Activity modifyPwd(Activity main) {
		settings(main).findViewById(R.id.tv_modifyPwd).performClick();
		return Ui.next(main);
	}

	private static void submit(Activity modify, String oldPwd, String newPwd, String again) {
		((EditText) Ui.view(modify, R.id.edt_oldPwd)).setText(oldPwd);
		((EditText) Ui.view(modify, R.id.edt_newPwd)).setText(newPwd);
		((EditText) Ui.view(modify, R.id.edt_reNewPwd)).setText(again);
		Ui.view(modify, R.id.btn_submit).performClick();
	}

	@Test
	public void showsTheUserAndOpensHelpAndAbout() {
		Activity main = Ui.login();
		View settings = settings(main);
		assertEquals("张医生", ((TextView) settings.findViewById(R.id.tv_name)).getText().toString());
		settings.findViewById(R.id.tv_help).performClick();
		Activity help = Ui.next(main);
		assertEquals(HelpActivity.class, help.getClass());
		assertEquals("http://203.0.113.10:80/haieryl/api/help.jsp", shadowOf((WebView) Ui.view(help, R.id.wv)).getLastLoadedUrl());
		settings.findViewById(R.id.tv_about).performClick();
		Activity about = Ui.next(main);
		assertEquals(AboutUsActivity.class, about.getClass());
		String texts = Ui.texts(about.getWindow().getDecorView());
		assertTrue(texts, texts.startsWith("关于我们\n") && texts.endsWith("\n版本号：1.0\n"));
		Ui.view(about, R.id.tv_left).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void changedPasswordReturnsToLoginWithPasswordClearedAndAutoLoginOff() throws IOException {
		Activity main = loginRemembered();
		Activity modify = modifyPwd(main);
		// Taken before submitting so the request intent can be handed back with the result below.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The finally block sets the password back to 123456 on the server even if an assertion
		// fails, so later tests can still log in.
		try {
			submit(modify, "123456", "654321", "654321");
			Ui.until(modify::isFinishing);
			assertEquals("修改成功,请重新登录", ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
			// Robolectric does not deliver the result itself; receiveResult gives main the change
			// screen's code and intent as onActivityResult would get them.
			shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(modify).getResultIntent());
			Activity login = Ui.next(main);
			assertTrue(main.isFinishing());
			// Both the form and the stored prefs are checked: the password is kept as an empty
			// string rather than removed, and auto-login is stored as false, since getBoolean's
			// default of true would hide a missing key.
			assertEquals("", ((EditText) Ui.view(login, R.id.edt_pwd)).getText().toString());
			assertFalse(((CheckBox) Ui.view(login, R.id.cb_autoLogin)).isChecked());
			assertEquals("", Ui.prefs().getString("USER_PASSWORD", null));
			assertFalse(Ui.prefs().getBoolean("USER_AUTOLOGIN", true));
			((EditText) Ui.view(login, R.id.edt_pwd)).setText("654321");
			Ui.view(login, R.id.btn_login).performClick();
			assertEquals(MainActivity.class, Ui.next(login).getClass());
		} finally {
			api("action=changePassword&oldPassword=" + Md5.getMd5Value("654321") + "&newPassword="
					+ Md5.getMd5Value("123456") + "&openId=" + OPEN_ID);
		}
	}

	@Test
	public void changePasswordChecksItsFieldsInOrder() {
		Activity modify = modifyPwd(Ui.login());
		// Each row holds old, new, repeat and the expected toast; all rows go through the same
		// form, which must stay open, and the last row passes the local checks so the server
		// answers that the old password is wrong.
		String[][] cases = { { "", "", "", "请填写旧密码" }, { "1", "", "", "请填写新密码" }, { "1", "2", "", "请确认新密码" },
				{ "1", "2", "3", "两次输入的密码不相同" }, { "000000", "654321", "654321", "原密码错误" } };
		for (String[] c : cases) {
			submit(modify, c[0], c[1], c[2]);
			// A wait rather than a direct assert, because the last case's toast only comes after
			// the server replies.
			Ui.until(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(modify.isFinishing());
		}
	}

	@Test
	public void logOutTellsTheServerAndReturnsToLogin() throws IOException {
		Activity main = loginRemembered();
		settings(main).findViewById(R.id.tv_right).performClick();
		assertEquals(LoginActivity.class, Ui.next(main).getClass());
		assertTrue(main.isFinishing());
		assertFalse(Ui.prefs().getBoolean("USER_AUTOLOGIN", true));
		assertNull(MyApplication.getLoginUser());
		// A reply holding status 901 to this direct log-out is taken as proof that the app's own
		// log-out already ended the session.
		assertTrue(api("action=logout&openId=" + OPEN_ID).contains("\"status\":901"));
		// requests without a tag, as the log-out's, cancel no other one
		List<String> answers = new ArrayList<>();
		VolleyHelper helper = new VolleyHelper();
		helper.setShowDialog(false);
		for (int i = 0; i < 2; i++)
			helper._StringRequest(main, "http://203.0.113.10:80/haieryl/api/help.jsp", new DefaultVolleyRequest<String>(main) {
				protected void onResponse(String response) {
					answers.add(response);
				}
			});
		// Waiting for exactly two answers shows neither request was dropped by the other.
		Ui.until(() -> answers.size() == 2);
	}

	@Test
	public void callAnswered901ReturnsToLogin() throws IOException {
		Activity modify = modifyPwd(Ui.login());
		api("action=logout&openId=" + OPEN_ID); // the session ends elsewhere
		// The values pass the local checks, so the request reaches the server, whose answer for
		// the ended session sends the app to login.
		submit(modify, "123456", "654321", "654321");
		// The login screen is started from the change-password screen itself.
		Activity login = Ui.next(modify);
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals("登录超时，请重新登录！", ShadowToast.getTextOfLatestToast());
		assertTrue(modify.isFinishing());
		// logged in again there, it only closes and the screens below carry on
		((EditText) Ui.view(login, R.id.edt_pwd)).setText("123456");
		Ui.view(login, R.id.btn_login).performClick();
		Ui.until(login::isFinishing);
		// Nothing is started after the new login, so no fresh main screen is opened.
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
