/*
 * Shows the help page in a WebView under a title bar whose left button closes the screen. Links
 * clicked in the page load in the same WebView, and the back key steps back through its history
 * before it leaves the activity.
 */
package com.caltevo.haieryl.module.setting;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltevo.haieryl.module.base.BaseActivity;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

@ContentView(id = R.layout.activity_help)
public class HelpActivity extends BaseActivity {

	private ImageButton tv_left;
	private TextView tv_title;
	private WebView wv;

	@Override
	protected void init() {
		super.init();
		tv_left.setVisibility(View.VISIBLE);
		tv_title.setText("帮助");
		String url = "http://203.0.113.10:80"
				+ "/haieryl"
				+ "/api/help.jsp";
		wv.loadUrl(url);
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps followed links inside this
				// WebView.
				wv.loadUrl(url);
				return true;
			}
		});
		wv.getSettings().setJavaScriptEnabled(true);// 设置WebView属性,能够执行Javascript脚本
	}

	@OnClick(id = { R.id.tv_left })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		}
	}

	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pops WebView history only when there is a previous page; otherwise the default key
		// handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
