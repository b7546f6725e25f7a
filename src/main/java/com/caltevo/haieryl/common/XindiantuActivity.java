/*
 * Draws an ECG trace in a WebView. The compressed string passed as the "datas" extra is kept until
 * the local chart page has loaded. It is then unzipped into a JSON array, and each point's "x"
 * value, together with its index, is passed to the page's setdatas function. A dialog is shown
 * while the page loads.
 */
package com.caltevo.haieryl.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltevo.haieryl.common.utils.ZipUtils;
import com.caltevo.haieryl.main.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import haier.homecare.cn.healthymanager.R;

import org.json.JSONArray;

/**
 * 心电图展示
 */
public class XindiantuActivity extends Activity {
	private WebView chartshow_wb;
	private ImageButton back;
	private TextView title;
	private Button submmit;
	private String ecgTrackZip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tubiao);
		// Kept as-is until the page loads, when showdatas unzips it.
		ecgTrackZip = getIntent().getStringExtra("datas");

		initView();

		PushAgent.getInstance(this).onAppStart();

	}

	private void initView() {

		// 返回键
		back = findViewById(R.id.back);
		title = findViewById(R.id.title);
		title.setText("心电图");
		submmit = findViewById(R.id.rightBtn);
		submmit.setVisibility(View.GONE);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		chartshow_wb = findViewById(R.id.chartshow_wb);
		chartshow_wb.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				MyApplication.closeDialog();
				// Drawing waits for the page load so that setdatas exists.
				showdatas();
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				MyApplication.showDialog(XindiantuActivity.this);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				MyApplication.closeDialog();
			}
		});
		chartshow_wb.getSettings().setAllowFileAccess(true);
		chartshow_wb.getSettings().setJavaScriptEnabled(true);
		chartshow_wb.loadUrl("file:///android_asset/echart/xindiantu.html");
	}

	/**
	 * Each point's x is sent as a string, and its position as its index from 0 to n-1. Example:
	 * [{"x":"0.1"},{"x":"0.3"}] gives setdatas(["0.1","0.3"],[0,1]). Any exception, such as bad
	 * JSON or a point without x, is printed and leaves the chart empty.
	 */
	private void showdatas() {
		JSONArray values = new JSONArray();
		JSONArray positions = new JSONArray();
		String jsondata = ZipUtils.unzip(ecgTrackZip);
		try {
			JSONArray points = new JSONArray(jsondata);
			int size = points.length();
			for (int i = 0; i < size; i++) {
				values.put(points.getJSONObject(i).getString("x"));
				positions.put(i);
			}
			chartshow_wb.loadUrl("javascript:setdatas(" + values.toString() + "," + positions.toString() + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
