package com.caltevo.haieryl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caltevo.haieryl.module.login.LoginActivity;

import haier.homecare.cn.healthymanager.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would: runs the main looper, follows started screens, reads what shows. */
public final class Ui {

	private Ui() {
	}

	/**
	 * Runs the main looper, its clock moving on as time passes, until the condition holds (answers
	 * from the server arrive on other threads).
	 */
	public static void until(BooleanSupplier condition) {
		// 15 s of wall time, not looper time, since replies come from other threads.
		long end = System.nanoTime() + 15_000_000_000L;
		while (true) {
			// Moving the clock 10 ms per round lets delayed posts run; the sleep gives other
			// threads time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				fail("condition not met in time");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the activity starts another screen, then opens it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so it is kept in the array the
		// moment it appears.
		until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			return (T) start((Class<T>) Class.forName(started[0].getComponent().getClassName()), started[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts that show on the screen, in order. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// isShown is false when any ancestor is hidden, so hidden branches are skipped whole.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// getText leaves out hints, so empty fields add nothing.
			if (text.length() > 0)
				sb.append(text).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	/** The texts of these views, each followed by a space */
	public static String text(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(((TextView) view(a, id)).getText()).append(' ');
		return sb.toString();
	}

	/** The first view of that type in the tree, depth first */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		// Pre-order: a parent of the type wins over its children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Where the app keeps the account and the login settings */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE);
	}

	/** Logs in as the stand-in server's account from the login screen; returns the main tabs. */
	public static <T extends Activity> T login() {
		Activity login = start(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.edt_account)).setText("doctor");
		((EditText) login.findViewById(R.id.edt_pwd)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// Fails after 15 s if login starts no screen.
		return next(login);
	}

	public static View view(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		return view;
	}
}
