/*
 * Checks the annotation-driven injection used by JActivity and JFragment. The class's @ContentView
 * layout is set, fields are filled from views whose ids match their names, @OnClick and
 * @OnPageSelected methods are bound, and init() runs after that. The first test walks the real app
 * screens. The second uses the Screen and Part classes below and also checks the loading dialog
 * that preLoad shows and postLoad hides.
 */
package com.selnetix.jutils.module.ioc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.module.usermanager.CustomerUi;
import com.selnetix.jutils.module.base.JActivity;
import com.selnetix.jutils.module.base.JFragment;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;
import com.selnetix.jutils.module.ioc.annotation.OnPageSelected;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

	@Test
	public void appScreensGetTheirLayoutViewsAndHandlers() throws Exception {
		FragmentActivity main = Ui.login();
		main.findViewById(R.id.tv_setting).performClick();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vp_main)).getCurrentItem());
		// The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<position> form, so
		// this finds the fragment of page 1.
		View tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":1").getView();
		assertEquals("客户管理", ((TextView) tab.findViewById(R.id.tv_title)).getText().toString());

		CustomerBean customer = CustomerUi.customer("Vu" + CustomerUi.phone());
		String name = customer.getNickName(), phone = customer.getMsisdn();
		((EditText) tab.findViewById(R.id.edt_search)).setText(name);
		tab.findViewById(R.id.iv_search).performClick();
		View list = tab.findViewById(R.id.lv_customers);
		// The wait passes only when the list holds exactly this customer's nickname and phone, one
		// per line.
		Ui.until(() -> Ui.texts(list).equals(name + "\n" + phone + "\n"));

		tab.findViewById(R.id.tv_right).performClick();
		// The title's right button opens the next activity, which is expected to be the customer
		// form.
		Activity add = Ui.next(main);
		assertEquals("客户信息", ((TextView) add.findViewById(R.id.tv_title)).getText().toString());
	}

	@ContentView(id = R.layout.activity_main)
	public static class Screen extends JActivity {
		private ViewPager vp_main;
		private TextView tv_nothing;
		static TextView tv_setting;
		final List<String> seen = new ArrayList<>();

		@Override
		protected void init() {
			// Injection is expected to fill vp_main, leave tv_nothing null since the layout has no
			// view of that id, and skip the static tv_setting; all three checks then read true.
			seen.add("init " + (vp_main != null) + (tv_nothing == null) + (tv_setting == null));
			// A three-page adapter lets setCurrentItem(2) succeed. No page is matched to a view.
			vp_main.setAdapter(new PagerAdapter() {
				public int getCount() {
					return 3;
				}

				public Object instantiateItem(ViewGroup container, int position) {
					return container;
				}

				public boolean isViewFromObject(View view, Object page) {
					return false;
				}

				public void destroyItem(ViewGroup container, int position, Object page) {
				}
			});
		}

		@OnPageSelected(id = R.id.vp_main)
		private void onPageSelected(int position) {
			seen.add("page " + position);
		}

		/**
		 * One private method is bound to two ids; it records the resource entry name of the
		 * clicked view.
		 */
		@OnClick(id = { R.id.tv_index, R.id.tv_userManager })
		private void onClick(View view) {
			seen.add(getResources().getResourceEntryName(view.getId()));
		}

		/**
		 * The test expects this public method not to be bound: clicking tv_setting adds nothing to
		 * seen.
		 */
		@OnClick(id = R.id.tv_setting)
		public void notPrivate(View view) {
			seen.add("public");
		}

		/**
		 * preLoad shows the loading dialog and postLoad hides it. A second preLoad replaces the
		 * dialog shown by the first.
		 */
		void loading(boolean on) {
			if (on)
				preLoad(this);
			else
				postLoad();
		}
	}

	@ContentView(id = R.layout.layout_title)
	public static class Part extends JFragment {
		private TextView tv_title;
		private ImageButton tv_left;
		int backs;

		@Override
		protected void init() {
			// Shows whether mContext is the host activity and whether the ImageButton was
			// injected, so the title reads 片段truetrue.
			tv_title.setText("片段" + (mContext == getActivity()) + (tv_left != null));
		}

		@OnClick(id = R.id.tv_left)
		private void back(View view) {
			backs++;
		}

		void loading(boolean on) {
			if (on)
				preLoad(mContext);
			else
				postLoad();
		}
	}

	/**
	 * Runs the main looper so the dialog gets shown, then returns the newest dialog after checking
	 * that it is showing the loading text.
	 */
	private static Dialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Ui.texts(dialog.getWindow().getDecorView()).contains("正在加载,请稍等..."));
		return dialog;
	}

	@Test
	public void screenAndFragmentRunInitAfterInjectionAndShowLoading() throws Exception {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		Screen screen = controller.get();
		((ViewPager) screen.findViewById(R.id.vp_main)).setCurrentItem(2);
		screen.findViewById(R.id.tv_userManager).performClick();
		screen.findViewById(R.id.tv_setting).performClick();
		assertEquals("[init truetruetrue, page 2, tv_userManager]", screen.seen.toString());
		screen.loading(true);
		Dialog first = shown();
		screen.loading(true);
		Dialog second = shown();
		// The second preLoad hid the first dialog.
		assertFalse(first.isShowing());
		screen.loading(false);
		assertFalse(second.isShowing());

		Part part = new Part();
		// commitNow attaches the fragment at once, so its view is injected and init has run before
		// the next line reads the title.
		screen.getFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
		assertEquals("片段truetrue", ((TextView) part.getView().findViewById(R.id.tv_title)).getText().toString());
		part.getView().findViewById(R.id.tv_left).performClick();
		assertEquals(1, part.backs);
		part.loading(true);
		Dialog dialog = shown();
		part.loading(false);
		assertFalse(dialog.isShowing());
		// dialogs still showing when their screen goes are let go with it
		screen.loading(true);
		// Both loading dialogs are left showing. Destroying the activity must clear the static
		// pDialog field of both JActivity and JFragment, read below by reflection.
		part.loading(true);
		controller.destroy();
		for (Class<?> type : new Class<?>[] { JActivity.class, JFragment.class }) {
			Field shared = type.getDeclaredField("pDialog");
			shared.setAccessible(true);
			assertNull(shared.get(null));
		}
	}
}
