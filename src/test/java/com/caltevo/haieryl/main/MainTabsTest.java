/*
 * Checks the main screen's bottom tabs and its back handling. A tab click must move the ViewPager
 * to that page, colour that label blue with its pressed icon, and keep the other two grey with
 * their plain icons. TABS, ICONS and ICONS_PRE share the same index per page. Back must only warn
 * at first, and finish the screen when pressed twice in a row.
 */
package com.caltevo.haieryl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.common.device.recvdata.ReceiveService;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	private static final int[] TABS = { R.id.tv_index, R.id.tv_userManager, R.id.tv_setting };
	private static final int[] ICONS = { R.mipmap.ic_index_bg, R.mipmap.ic_usermanager_bg, R.mipmap.ic_setting_bg };
	private static final int[] ICONS_PRE = { R.mipmap.ic_index_pre_bg, R.mipmap.ic_usermanager_pre_bg, R.mipmap.ic_setting_pre_bg };

	@Test
	public void tabButtonsSwitchPagesAndMarkTheSelectedTab() {
		Activity main = Ui.login();
		ViewPager pager = (ViewPager) Ui.view(main, R.id.vp_main);
		int blue = main.getResources().getColor(R.color.color_app_blue), grey = main.getResources().getColor(R.color.color_text);
		for (int selected : new int[] { 2, 1, 0 }) {
			Ui.view(main, TABS[selected]).performClick();
			Ui.until(() -> true);
			assertEquals(selected, pager.getCurrentItem());
			for (int i = 0; i < 3; i++) {
				TextView tab = (TextView) Ui.view(main, TABS[i]);
				assertEquals(i == selected ? blue : grey, tab.getCurrentTextColor());
				// The top compound drawable is the tab icon, and its resource id tells which
				// variant is set.
				assertEquals((i == selected ? ICONS_PRE : ICONS)[i], shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
			}
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() throws InterruptedException {
		Activity main = Ui.login();
		main.onBackPressed();
		assertEquals("再次点击返回,退出程序", ShadowToast.getTextOfLatestToast());
		// This waits longer than the two-second window, so the first press has expired and the
		// next one only warns again.
		Thread.sleep(2100); // the app reads the wall clock
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals("再次点击返回,退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A second press inside the window finishes the screen, broadcasts disconnect and stops
		// ReceiveService.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("disconnect", sent.get(sent.size() - 1).getAction());
		assertEquals(ReceiveService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}
}
