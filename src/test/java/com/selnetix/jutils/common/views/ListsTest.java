/*
 * Robolectric tests of two list views: RefreshLayout around a ListView or GridView, and JListView
 * from the customers layout. Each is filled with 30 rows through SimpleListViewAdapter and moved
 * with scrollTo, which idles the main looper so scroll callbacks run; the loads and refreshes
 * counters record listener calls. The tests check that reaching the end asks for one load, asks
 * for none while a load is in progress or loading is off, and asks again afterwards, and how the
 * footer and auto-refresh behave.
 */
package com.selnetix.jutils.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.caltevo.haieryl.Ui;
import com.selnetix.jutils.common.adapter.SimpleListViewAdapter;
import com.selnetix.jutils.entity.JMap;

import haier.homecare.cn.healthymanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own bare Activity and zeroed
	 * counters.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private int loads, refreshes;

	private static void scrollTo(ListView list, int position) {
		list.setSelection(position);
		// Idling lets posted scroll and layout work run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshLayoutLoadsAtTheEndWithItsFooter() {
		RefreshLayout refresh = new RefreshLayout(activity);
		ListView list = new ListView(activity);
		refresh.addView(list);
		list.setAdapter(new SimpleListViewAdapter(activity, Collections.nCopies(30, "行")));
		refresh.setOnLoadingListener(() -> loads++);
		refresh.setOnRefreshListener(() -> refreshes++);
		activity.setContentView(refresh);
		scrollTo(list, 0);
		assertEquals(1, list.getFooterViewsCount());
		// Position 30, just after the 30 rows, is the footer the layout added; its view is kept to
		// follow its visibility.
		View footer = list.getAdapter().getView(30, null, list);
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(0, loads);

		scrollTo(list, 30);
		assertEquals(1, loads);
		assertEquals(View.VISIBLE, footer.getVisibility());
		scrollTo(list, 0);
		// While the first load is still in progress, reaching the end again asks for nothing.
		scrollTo(list, 30);
		assertEquals(1, loads);
		refresh.setLoading(false);
		assertEquals(View.GONE, footer.getVisibility());
		refresh.setLoadable(false);
		scrollTo(list, 0);
		scrollTo(list, 30);
		assertEquals(1, loads);
		refresh.setLoadable(true);
		scrollTo(list, 0);
		scrollTo(list, 30);
		assertEquals(2, loads);

		// autoRefresh(false) calls the listener at once, while autoRefresh(true) waits for the
		// next layout pass, shown by the count reaching 2 only after requestLayout and idle.
		refresh.autoRefresh(false);
		assertEquals(1, refreshes);
		assertTrue(refresh.isRefreshing());
		refresh.autoRefresh(true);
		assertEquals(1, refreshes);
		refresh.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, refreshes);

		RefreshLayout grid = new RefreshLayout(activity);
		grid.addView(new GridView(activity));
		activity.setContentView(grid);
		shadowOf(Looper.getMainLooper()).idle();
		grid.setLoading(true);
		assertEquals("正在加载...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void jListViewGrowsAndLoadsAtTheEnd() {
		activity.setContentView(R.layout.fragment_usermanager);
		JListView list = activity.findViewById(R.id.lv_customers);
		List<Object> rows = new ArrayList<>(Collections.nCopies(30, "行"));
		// The first three rows are an Integer, a JMap and a Map.Entry, expected to show as 7, 甲
		// and 乙.
		rows.set(0, 7);
		rows.set(1, new JMap("k", "甲"));
		rows.set(2, new AbstractMap.SimpleEntry<>("k", "乙"));
		list.setAdapter(new SimpleListViewAdapter(activity, rows));
		list.setOnLoadListener(() -> loads++);
		scrollTo(list, 0);
		assertTrue(Ui.texts(list).startsWith("7\n甲\n乙\n行\n"));
		assertEquals(0, loads);
		// Row 29, the last row, is enough to ask for the load.
		scrollTo(list, 29);
		assertEquals(1, loads);
		scrollTo(list, 0);
		scrollTo(list, 29);
		assertEquals(1, loads);
		// Loading is ended before loading is turned off, so the next trip to the end shows the
		// loadable flag alone blocks it.
		list.setLoading(false);
		list.setLoadable(false);
		scrollTo(list, 0);
		scrollTo(list, 29);
		assertEquals(1, loads);

		View frame = (View) list.getParent();
		// Before expanding, fewer than 30 rows fit in the list's height.
		assertTrue(list.getChildCount() < 30);
		list.setExpandable(true);
		scrollTo(list, 0);
		assertEquals(30, list.getChildCount());
		// Expanded, it lays out all 30 rows and grows taller than its parent.
		assertTrue(list.getHeight() > frame.getHeight());
	}
}
