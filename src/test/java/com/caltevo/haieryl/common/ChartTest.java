/*
 * Checks that the chart screens hand their data to their web pages. A WebView shadow records every
 * URL it is asked to load; loaded() fires the page-finished callback by hand and waits for the
 * script calls. One test puts two checks on a customer and compares the series and range calls,
 * one feeds the ECG screen zipped and unreadable data, and one reads the page assets to check that
 * each called function is defined.
 */
package com.caltevo.haieryl.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.common.utils.ZipUtils;
import com.caltevo.haieryl.module.usermanager.CustomerUi;
import com.caltevo.haieryl.module.usermanager.HealthRecordActivity;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registering the shadow here applies it to every WebView in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChartTest.Recording.class)
public class ChartTest {

	/** Keeps every URL a web view is asked to load (its page's scripts among them). */
	@Implements(WebView.class)
	public static class Recording extends ShadowWebView {
		/**
		 * Kept per WebView instance; the first entry is the page itself.
		 */
		final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			// Still loads the URL, so the shadow's normal behaviour is kept.
			super.loadUrl(url);
		}
	}

	/** The URLs the chart screen's page was given, once the page has loaded and n of them came. */
	private static List<String> loaded(Activity chart, int n) {
		WebView page = chart.findViewById(R.id.chartshow_wb);
		List<String> urls = ((Recording) Shadow.extract(page)).urls;
		// The page-finished callback is fired by hand, which is what makes the screen send its
		// script calls.
		shadowOf(page).getWebViewClient().onPageFinished(page, urls.get(0));
		// Waits, since the script calls may come later than the callback, e.g. 1 page plus 5
		// series gives n = 6.
		Ui.until(() -> urls.size() >= n);
		return urls;
	}

	@Test
	public void statisticsChartHandsEachSeriesAndItsRangeToThePage() {
		Ui.login();
		// The customer name carries a phone-derived part so each run makes a new customer.
		CustomerBean c = CustomerUi.customer("统计" + CustomerUi.phone());
		CustomerUi.check(c, "systolic", "150", "disastolic", "95", "pulse", "72", "oxygen", "97", "temperature", "36.6", "bloodSugar", "5.4");
		// The second check has no pulse, so the pulse series below holds one value and one day.
		CustomerUi.check(c, "systolic", "120", "disastolic", "80", "oxygen", "99.5", "temperature", "37.1", "bloodSugar", "6.5");
		Activity records = Ui.start(HealthRecordActivity.class, new Intent().putExtra("customer", c));
		records.findViewById(R.id.btn_tubiao).performClick();
		List<String> urls = loaded(Ui.next(records), 6);
		// Both checks are made today, so each series of two values gets today's date twice, in ISO
		// form and quoted for the script.
		String day = "\"" + LocalDate.now() + "\"", days = "[" + day + "," + day + "]";
		// The numbers after the data are the normal ranges, e.g. blood pressure passes 90.0 and
		// 140.0, then 60.0 and 90.0.
		assertEquals(Arrays.asList("file:///android_asset/echart/tubiao.html",
				"javascript:setxueya([150,120],[95,80]," + days + ",90.0,140.0,60.0,90.0)",
				"javascript:setmailv([72],[" + day + "],60.0,100.0)",
				"javascript:setxueyang([97,99.5]," + days + ",94.0,100.0)",
				"javascript:setxuetang([5.4,6.5]," + days + ",3.9,6.1)",
				"javascript:settiwen([36.6,37.1]," + days + ",36.0,37.3)"), urls);
	}

	@Test
	public void ecgChartUnzipsTheTrackForItsPageAndSkipsDataItCannotRead() {
		// Three points zipped as the screen's extra data.
		String track = ZipUtils.zip("[{\"x\":2048,\"y\":0},{\"x\":2100,\"y\":1},{\"x\":1990,\"y\":0}]");
		List<String> urls = loaded(Ui.start(XindiantuActivity.class, new Intent().putExtra("datas", track)), 2);
		// The x values come back as quoted strings, while the second array holds the positions 0,
		// 1 and 2 rather than the y values.
		assertEquals("javascript:setdatas([\"2048\",\"2100\",\"1990\"],[0,1,2])", urls.get(1));

		// Text that is not zipped data leaves only the page itself loaded, with no script call.
		urls = loaded(Ui.start(XindiantuActivity.class, new Intent().putExtra("datas", "不是压缩数据")), 1);
		assertEquals(Arrays.asList("file:///android_asset/echart/xindiantu.html"), urls);
	}

	@Test
	public void thePagesDefineTheFunctionsTheScreensCall() throws IOException {
		for (String[] page : new String[][] { { "tubiao", "setxueya", "setmailv", "setxueyang", "setxuetang", "settiwen" },
				{ "xindiantu", "setdatas" } }) {
			// Reads the page assets as UTF-8 text from the app's assets.
			String html = new String(RuntimeEnvironment.getApplication().getAssets().open("echart/" + page[0] + ".html").readAllBytes(), UTF_8);
			// Accepts either a function declaration or a variable holding a function.
			for (int i = 1; i < page.length; i++)
				assertTrue(page[i], Pattern.compile("(function " + page[i] + "\\(|var " + page[i] + " = )").matcher(html).find());
		}
	}
}
