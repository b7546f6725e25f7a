package com.caltevo.haieryl.module.usermanager;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.main.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import haier.homecare.cn.healthymanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.stream.Stream;

/** Customers and checks put on the stand-in server directly; steps on the customer screens. */
public final class CustomerUi {

	/**
	 * Starts at a random point so numbers differ between runs. The highest start, 13989999999,
	 * still has 11 digits.
	 */
	private static long sPhone = 13900000000L + new Random().nextInt(90_000_000);

	public static String phone() {
		// Each call hands out the next number, so no two calls in one run repeat.
		return String.valueOf(sPhone++);
	}

	/** Posts an action to the server (path "managerUser.do" or "appUser.do") as the logged-in account. */
	public static JsonObject post(String path, String action, String... pairs) {
		// Needs a logged-in user. pairs alternate name and value; only the values are URL-encoded,
		// and an odd count fails at pairs[i + 1].
		StringBuilder body = new StringBuilder("action=" + action + "&openId=" + MyApplication.getLoginUser().getOpenId());
		for (int i = 0; i < pairs.length; i += 2)
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], UTF_8));
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.10/haieryl/api/" + path).openConnection();
			// Having a body makes HttpURLConnection send a POST.
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(UTF_8));
			try (InputStream in = c.getInputStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
			}
		} catch (IOException e) {
			// Rethrown unchecked so that tests and lambdas need not declare IOException.
			throw new UncheckedIOException(e);
		}
	}

	/** A new woman customer born 1990-03-07, as the customer lists carry it (birthday in epoch milliseconds). */
	public static CustomerBean customer(String name) {
		String phone = phone();
		// Sex "2" and 19900307 give the woman born 1990-03-07 that the tests expect. The other
		// fields are sent empty.
		post("managerUser.do", "addUser", "nickName", name, "msisdn", phone, "sex", "2",
				"birthday", "19900307", "height", "", "weight", "", "id_card", "", "address", "");
		// The phone is unique, so the first listed match is the customer just added.
		JsonObject r = post("managerUser.do", "queryUserByPage", "curPageNum", "1", "queryParam", phone);
		return new Gson().fromJson(r.getAsJsonArray("list").get(0), CustomerBean.class);
	}

	/** A health check of the customer with the given measurement and value pairs; returns its checkId. */
	public static long check(CustomerBean customer, String... values) {
		// userId goes first, followed by the caller's name and value pairs.
		String[] pairs = Stream.concat(Stream.of("userId", "" + customer.getUserId()), Stream.of(values)).toArray(String[]::new);
		// "obj" holds the new check's id.
		return post("managerUser.do", "addHealthCHeck", pairs).get("obj").getAsLong();
	}

	/** The customers tab of the main screen (its page in the pager), brought to the front. */
	public static View tab(Activity main) {
		main.findViewById(R.id.tv_userManager).performClick();
		View v = main.findViewById(R.id.lv_customers);
		// Climbs from the list to the pager's direct child, which is the tab's page.
		while (!(v.getParent() instanceof ViewPager))
			v = (View) v.getParent();
		return v;
	}

	public static void search(View tab, String text) {
		((EditText) tab.findViewById(R.id.edt_search)).setText(text);
		tab.findViewById(R.id.iv_search).performClick();
	}

	public static String name(ListView list, int row) {
		// Gives null past the end, so polling conditions stay false instead of throwing.
		return row < list.getCount() ? ((CustomerBean) list.getItemAtPosition(row)).getNickName() : null;
	}

	/** A downward pull. */
	public static void pull(View layout) {
		long t = SystemClock.uptimeMillis();
		// Drags from y 10 to y 300 over 100 ms at a fixed x, which reads as a pull down.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
	}
}
