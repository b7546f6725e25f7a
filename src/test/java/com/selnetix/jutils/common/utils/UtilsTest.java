/*
 * Robolectric tests of two helpers: NotificationUtils, checked through the shadow
 * NotificationManager for ticker, title, text, flags, icon and cancelling, and JLog with
 * JApplication, checked through ShadowLog for logging only while debug is on and for the first
 * application staying registered.
 */
package com.selnetix.jutils.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.selnetix.jutils.module.JApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void notificationIsCreatedShownAndCancelled() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationUtils utils = NotificationUtils.getInstance(app);
		Notification n = utils.createNotification(app);
		// Id 7 is the key both for finding the notification and for cancelling it.
		utils.showNotification(app, 7, n);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(7);
		assertEquals("标题", shown.tickerText.toString());
		assertEquals("消息 内容", shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
				+ shown.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue(shown.icon != 0 && shown.icon == app.getApplicationInfo().icon);
		utils.cancelNotification(7);
		assertNull(shadowOf(manager).getNotification(7));
	}

	@Test
	public void logOnlyInDebugAndTheFirstAppStays() {
		Application first = JApplication.getApp();
		String tag = first.getPackageName();
		// A second init must not replace the first app, whose package name is the log tag checked
		// below.
		JApplication.init(new Application());
		assertSame(first, JApplication.getApp());
		assertTrue(JApplication.mDebug);
		JLog.e("记录");
		// The warning is written while debug is off, so only the error is logged; debug is turned
		// back on afterwards.
		JApplication.setDebug(false);
		JLog.w("不记录");
		JApplication.setDebug(true);
		assertEquals(1, ShadowLog.getLogsForTag(tag).size());
		ShadowLog.LogItem item = ShadowLog.getLogsForTag(tag).get(0);
		// item.type is the priority, Log.ERROR here, joined with the message.
		assertEquals(Log.ERROR + " 记录", item.type + " " + item.msg);
	}
}
