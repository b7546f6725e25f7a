/*
 * Checks the splash screen's hand-off: with no saved login, or a refused one, it opens the login
 * screen, and with a saved auto login it logs in and opens the main tabs. saveLogin writes the
 * same four preference keys the login screen saves, with remember and auto login both on.
 */
package com.caltevo.haieryl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.module.login.LoginActivity;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static void saveLogin(String account, String pwdMd5) {
		Ui.prefs().edit()
				.putString("USER_ACCOUNT", account).putString("USER_PASSWORD", pwdMd5)
				.putBoolean("USER_REMEMBERPASSWORD", true).putBoolean("USER_AUTOLOGIN", true).commit();
	}

	@Test
	public void withoutSavedLoginTheSplashHandsOnToLogin() {
		Activity splash = Ui.start(WelcomeActivity.class, new Intent());
		Activity next = Ui.next(splash);
		assertEquals(LoginActivity.class, next.getClass());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tappingTheSplashTextGoesToLoginAtOnce() {
		Activity splash = Ui.start(WelcomeActivity.class, new Intent());
		Ui.view(splash, R.id.tv_welcome).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Five seconds of looper time cover the splash's own delayed hand-off, which must not
		// start a second screen after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void savedAutoLoginOpensTheMainTabs() {
		// The same value the login tests expect to be stored for the password 123456.
		saveLogin("doctor", "e10adc3949ba59abbe56e057f20f883e");
		Activity next = Ui.next(Ui.start(WelcomeActivity.class, new Intent()));
		assertEquals(MainActivity.class, next.getClass());
		assertEquals("张医生", MyApplication.getLoginUser().getRealName());
	}

	@Test
	public void refusedSavedLoginGoesToLogin() {
		// A saved password that is expected to be refused, so the splash falls back to the login
		// screen.
		saveLogin("doctor", "0000");
		assertEquals(LoginActivity.class, Ui.next(Ui.start(WelcomeActivity.class, new Intent())).getClass());
	}
}
