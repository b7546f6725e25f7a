/*
 * Shows the about screen: the title bar's back button is made visible and closes the screen, the
 * title is set in code, and the version line is filled with the version name of the installed app,
 * read from the package manager.
 */
package com.caltevo.haieryl.module.setting;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltevo.haieryl.module.base.BaseActivity;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

@ContentView(id = R.layout.activity_about)
public class AboutUsActivity extends BaseActivity {

	private ImageButton tv_left;
	private TextView tv_title;
	private TextView tv_version;

	@Override
	protected void init() {
		super.init();
		tv_left.setVisibility(View.VISIBLE);
		tv_title.setText("关于我们");
		try {
			// Flag 0 asks for no extra package data. If the lookup throws, the trace is printed
			// and the version line keeps the text it had before.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tv_version.setText("版本号：" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the back button is bound, so the switch has a single case; other ids fall through and
	 * do nothing.
	 */
	@OnClick(id = { R.id.tv_left })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		}
	}
}
