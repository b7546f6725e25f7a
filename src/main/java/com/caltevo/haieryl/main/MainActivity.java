/*
 * Hosts the app's three main screens in a swipeable ViewPager, with a row of three text tabs kept
 * in step with it. Tapping a tab moves the pager, and each page change recolours the tabs through
 * changedBg. Pages and tabs therefore share one index order: 0 index, 1 user management, 2
 * settings. Back must be pressed twice within two seconds to leave. Leaving or destroying the
 * activity broadcasts a disconnect and stops the receive service.
 */
package com.caltevo.haieryl.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.caltevo.haieryl.common.device.recvdata.ReceiveService;
import com.caltevo.haieryl.module.index.IndexFragment;
import com.caltevo.haieryl.module.setting.SettingFragment;
import com.caltevo.haieryl.module.usermanager.UserManagerFragment;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.module.ioc.ViewUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import haier.homecare.cn.healthymanager.R;

import java.util.ArrayList;
import java.util.List;

@ContentView(id = R.layout.activity_main)
public class MainActivity extends FragmentActivity{
	/**
	 * Pager pages in tab order; getItem hands out these same instances rather than creating new
	 * ones.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private ViewPager vp_main;
	private TextView tv_index,tv_userManager,tv_setting;
	/**
	 * Time of the last back press that showed the exit hint; it starts at 0, so the first press
	 * always shows the hint.
	 */
	private long mLastTime;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing in this class assigns vp_main or the tab views, so init relies on them being set
		// by this injection and must run after it.
		ViewUtils.inject(this);
		init();
	}

	/**
	 * 初始化
	 */
	private void init(){
		PushAgent.getInstance(this).onAppStart();
		Fragment indexFragment = new IndexFragment();
		Fragment userManagerFragment = new UserManagerFragment();
		Fragment settingFragment = new SettingFragment();
		mFragments.add(indexFragment);
		mFragments.add(userManagerFragment);
		mFragments.add(settingFragment);
		// With three pages a limit of 3 keeps every fragment alive, so swiping between tabs does
		// not rebuild any of them.
		vp_main.setOffscreenPageLimit(3);
		// The pager starts on page 0 without firing onPageSelected, so the first tab is
		// highlighted by hand here.
		changedBg(0);
		vp_main.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}
		});

		vp_main.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				changedBg(position);
			}
		});
	}

	/**
	 * 改变图片
	 * @param position
	 */
	private void changedBg(int position){

		// Resets all three tabs to the normal colour and icon first, so only the selected one ends
		// up highlighted. For example, position 1 leaves index and settings plain and turns user
		// management blue with its pressed icon. A position outside 0..2 leaves every tab plain.
		tv_index.setTextColor(getResources().getColor(R.color.color_text));
		tv_index.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_index_bg, 0, 0);
		tv_setting.setTextColor(getResources().getColor(R.color.color_text));
		tv_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_setting_bg, 0, 0);
		tv_userManager.setTextColor(getResources().getColor(R.color.color_text));
		tv_userManager.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_usermanager_bg, 0, 0);
		if(position == 0){
			tv_index.setTextColor(getResources().getColor(R.color.color_app_blue));
			tv_index.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_index_pre_bg, 0, 0);
		}else if(position == 1){
			tv_userManager.setTextColor(getResources().getColor(R.color.color_app_blue));
			tv_userManager.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_usermanager_pre_bg, 0, 0);
		}else if(position == 2){
			tv_setting.setTextColor(getResources().getColor(R.color.color_app_blue));
			tv_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_setting_pre_bg, 0, 0);
		}

	}
	/**
	 * 事件监听
	 * @param view
	 */
	@OnClick(id = {R.id.tv_index,R.id.tv_userManager,R.id.tv_setting})
	private void onClick(View view){
		// Maps each tab to its page index; the resulting page change recolours the tabs through
		// the pager listener.
		switch (view.getId()){
		case R.id.tv_index:
			vp_main.setCurrentItem(0);
			break;
		case R.id.tv_userManager:
			vp_main.setCurrentItem(1);
			break;
		case R.id.tv_setting:
			vp_main.setCurrentItem(2);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms only show the hint again,
		// and the second press restarts the two-second window.
		if(System.currentTimeMillis() - mLastTime > 2 * 1000){
			JToast.show(this, "再次点击返回,退出程序");
			mLastTime = System.currentTimeMillis();
		}else{
			sendBroadcast(new Intent("disconnect"));
			stopService(new Intent(this, ReceiveService.class));
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// Runs on every destruction, not only after the double back press, so the disconnect
		// broadcast and service stop also happen when the activity is destroyed another way.
		sendBroadcast(new Intent("disconnect"));
		stopService(new Intent(this, ReceiveService.class));
		super.onDestroy();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Analytics session calls are kept paired with the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
