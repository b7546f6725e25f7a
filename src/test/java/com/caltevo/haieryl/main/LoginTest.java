/*
 * Exercises the login screen: empty-field checks, accepted and refused accounts, and what ends up
 * in the preferences under USER_ACCOUNT, USER_PASSWORD, USER_REMEMBERPASSWORD and USER_AUTOLOGIN.
 * tryLogin fills only the fields it is given and clicks the login button. Ui.next then checks the
 * screen that opens, or refused waits for the refusal toast and checks that nothing opened. With
 * remember ticked the stored password is MD5_123456 rather than the typed text, and a remembered
 * value is put back into the field and sent unchanged.
 */
package com.caltevo.haieryl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.module.login.LoginActivity;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The value the tests expect to be stored, and later restored, for the typed password 123456.
	 */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

	private static EditText edit(Activity a, int id) {
		return (EditText) Ui.view(a, id);
	}

	/**
	 * A null account or password leaves that field as it is, so a prefilled value is submitted
	 * unchanged; the screen is returned for chaining.
	 */
	private static Activity tryLogin(Activity login, String account, String pwd) {
		if (account != null)
			edit(login, R.id.edt_account).setText(account);
		if (pwd != null)
			edit(login, R.id.edt_pwd).setText(pwd);
		Ui.view(login, R.id.btn_login).performClick();
		return login;
	}

	/** Waits for the toast with that text; the login screen stays and opens nothing */
	private static void refused(Activity login, String toast) {
		Ui.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void goodLoginSavesTheAccountAndOpensTheMainTabs() {
		Activity login = Ui.start(LoginActivity.class, new Intent());
		((CheckBox) Ui.view(login, R.id.cb_autoLogin)).setChecked(true);
		assertTrue(((CheckBox) Ui.view(login, R.id.cb_remember)).isChecked());
		assertEquals(MainActivity.class, Ui.next(tryLogin(login, "doctor", "123456")).getClass());
		assertTrue(login.isFinishing());
		assertEquals("doctor", Ui.prefs().getString("USER_ACCOUNT", null));
		assertEquals(MD5_123456, Ui.prefs().getString("USER_PASSWORD", null));
		assertTrue(Ui.prefs().getBoolean("USER_REMEMBERPASSWORD", false));
		assertTrue(Ui.prefs().getBoolean("USER_AUTOLOGIN", false));
		// A successful login also sets the application's current user.
		assertEquals("6f1d3c0a9b8e4d27a5c1f0e2b7d94a36", MyApplication.getLoginUser().getOpenId());
	}

	@Test
	public void withoutRememberNoPasswordIsSaved() {
		// Both flags saved as true make the screen open with both boxes ticked.
		Ui.prefs().edit().putBoolean("USER_REMEMBERPASSWORD", true).putBoolean("USER_AUTOLOGIN", true).commit();
		Activity login = Ui.start(LoginActivity.class, new Intent());
		CheckBox remember = (CheckBox) Ui.view(login, R.id.cb_remember), auto = (CheckBox) Ui.view(login, R.id.cb_autoLogin);
		assertTrue(auto.isChecked());
		remember.setChecked(false);
		// Unticking remember also unticks auto login.
		assertFalse(auto.isChecked());
		Ui.next(tryLogin(login, "doctor", "123456"));
		assertEquals("doctor", Ui.prefs().getString("USER_ACCOUNT", null));
		// The password is saved as an empty string, not left missing, since the null default would
		// show otherwise.
		assertEquals("", Ui.prefs().getString("USER_PASSWORD", null));
		assertFalse(Ui.prefs().getBoolean("USER_REMEMBERPASSWORD", true));
		assertFalse(Ui.prefs().getBoolean("USER_AUTOLOGIN", true));
	}

	@Test
	public void refusalsSayWhy() {
		Activity login = Ui.start(LoginActivity.class, new Intent());
		// Every attempt reuses the same screen, and each tryLogin overwrites the fields before
		// clicking.
		refused(tryLogin(login, "", "123456"), "用户名不能为空");
		refused(tryLogin(login, "doctor", ""), "密码不能为空");
		refused(tryLogin(login, "doctor", "654321"), "用户名或密码错误");
		refused(tryLogin(login, "locked", "123456"), "账号已被禁用");
		// No refused attempt saves the account.
		assertEquals("", Ui.prefs().getString("USER_ACCOUNT", ""));
	}

	@Test
	public void rememberedPasswordIsSentAsSavedUntilEdited() {
		Ui.prefs().edit().putString("USER_ACCOUNT", "doctor").putString("USER_PASSWORD", MD5_123456)
				.putBoolean("USER_REMEMBERPASSWORD", true).commit();
		Activity login = Ui.start(LoginActivity.class, new Intent());
		assertEquals("doctor", edit(login, R.id.edt_account).getText().toString());
		// The password field holds the saved value itself, not the plain password.
		assertEquals(MD5_123456, edit(login, R.id.edt_pwd).getText().toString());
		assertEquals(MainActivity.class, Ui.next(tryLogin(login, null, null)).getClass());
		// typed again, the saved hash is hashed anew and refused
		login = Ui.start(LoginActivity.class, new Intent());
		refused(tryLogin(login, null, MD5_123456), "用户名或密码错误");
	}

	@Test
	public void clearIconEmptiesItsField() {
		Activity login = Ui.start(LoginActivity.class, new Intent());
		for (int id : new int[] { R.id.edt_account, R.id.edt_pwd }) {
			EditText field = edit(login, id);
			field.setText("abc");
			// The field has no width until it is laid out, and the clear icon's touch area is
			// measured from that width.
			Ui.until(() -> field.getWidth() > 0);
			// A tap at the left edge must leave the text alone.
			touch(field, 1);
			assertEquals("abc", field.getText().toString());
			// A tap one pixel inside the right padding, where the clear icon sits, empties the
			// field, after which the icon is removed.
			touch(field, field.getWidth() - field.getPaddingRight() - 1);
			assertEquals("", field.getText().toString());
			assertNull(field.getCompoundDrawables()[2]);
		}
	}

	/**
	 * Sends a down and an up at the same instant at x and 5 pixels from the top, so the field sees
	 * one tap.
	 */
	private static void touch(EditText field, float x) {
		long now = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}
}
