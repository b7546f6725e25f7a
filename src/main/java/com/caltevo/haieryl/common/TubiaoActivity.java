/*
 * Shows a customer's health history as charts. A local HTML page is loaded into a WebView, and
 * when it finishes loading the activity posts a signed request for that customer's chart data. It
 * stores the returned series in its list fields and passes each series, with its reference range,
 * to JavaScript functions in the page. Control runs onCreate, initView, page load, onPageFinished,
 * dogetdata, the HTTP callback and then showdatas. A 901 status opens the login screen instead of
 * drawing anything.
 */
package com.caltevo.haieryl.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.bean.TijianBean;
import com.caltevo.haieryl.bean.standardBean;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import haier.homecare.cn.healthymanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计图表
 */
public class TubiaoActivity extends Activity {
	private WebView chartshow_wb;
	private ImageButton back;
	private TextView title;
	private Button submmit;
	/**
	 * Series parsed from the server response, one per list key. They are fields because the HTTP
	 * callback fills them and showdatas reads them afterwards.
	 */
	private ArrayList<TijianBean> ssy = new ArrayList<TijianBean>();
	private ArrayList<TijianBean> szy = new ArrayList<TijianBean>();
	private ArrayList<TijianBean> tw = new ArrayList<TijianBean>();
	private ArrayList<TijianBean> xy = new ArrayList<TijianBean>();
	private ArrayList<TijianBean> xt = new ArrayList<TijianBean>();
	private ArrayList<TijianBean> ml = new ArrayList<TijianBean>();
	/**
	 * Reference ranges from standardList, matched by standardCode in showdatas.
	 */
	private ArrayList<standardBean> standard = new ArrayList<standardBean>();

	// 关联客户
	private CustomerBean mCustomer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tubiao);

		// The caller must supply this, because dogetdata reads its user id when building the
		// request.
		mCustomer = (CustomerBean) getIntent().getSerializableExtra("customer");

		initView();

		PushAgent.getInstance(this).onAppStart();

	}

	private void initView() {

		// 返回键
		back = findViewById(R.id.back);
		title = findViewById(R.id.title);
		title.setText("健康统计");
		submmit = findViewById(R.id.rightBtn);
		submmit.setVisibility(View.GONE);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		chartshow_wb = findViewById(R.id.chartshow_wb);
		// A dialog is shown when the page starts and closed when it finishes or fails. The data
		// request waits for onPageFinished so the page's JavaScript chart functions exist before
		// showdatas calls them.
		chartshow_wb.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				MyApplication.closeDialog();
				dogetdata();
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				MyApplication.showDialog(TubiaoActivity.this);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				MyApplication.closeDialog();
			}
		});
		// JavaScript must be enabled for the javascript: calls in showdatas to run, and file
		// access lets the asset page load.
		chartshow_wb.getSettings().setAllowFileAccess(true);
		chartshow_wb.getSettings().setJavaScriptEnabled(true);
		chartshow_wb.loadUrl("file:///android_asset/echart/tubiao.html");
	}

	// 连网获取数据
	private void dogetdata() {
		// Builds the signature: the three name=value pairs are sorted as strings, joined with &,
		// the user's secret is appended, and the result is hashed with MD5. Example: openId=abc,
		// timestamp=1000, nonceStr=42 sort to nonceStr=42&openId=abc&timestamp=1000, and the
		// secret is appended to that before hashing.
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		long timestamp = System.currentTimeMillis();
		int nonceStr = new Random().nextInt(99999);
		String[] paramArray = {
				"openId=" + MyApplication.getLoginUser().getOpenId(),
				"timestamp=" + timestamp, "nonceStr=" + nonceStr };

		Arrays.sort(paramArray);
		StringBuffer content = new StringBuffer();
		for (String param : paramArray) {
			if (content.length() == 0) {
				content.append(param);
			} else {
				content.append("&" + param);
			}
		}
		String url = "http://203.0.113.10:80/haieryl/api/managerUser.do";
		String mySign = Md5.getMd5Value(content
				+ MyApplication.getLoginUser().getUserSecret());

		// The same openId, timestamp and nonce that went into the signed string are sent as
		// headers, so the header values match what was signed.
		asyncHttpClient.addHeader("openId", MyApplication.getLoginUser()
				.getOpenId());
		asyncHttpClient.addHeader("openId", MyApplication.getLoginUser()
				.getOpenId());
		asyncHttpClient.addHeader("signature", String.valueOf(mySign));
		asyncHttpClient.addHeader("timestamp", String.valueOf(timestamp));
		asyncHttpClient.addHeader("nonceStr", String.valueOf(nonceStr));
		RequestParams params = new RequestParams();
		params.put("action", "queryUserChartData");
		params.put("userId", mCustomer.getUserId());
		params.put("openId", MyApplication.getLoginUser().getOpenId());
		asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {
				String response = new String(res);
				// An empty body is ignored, and so is any status other than 0 or 901. A JSON error
				// is only printed, so in each of these cases the charts stay empty.
				if (!response.equals("")) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);

						// Each list inside obj is itself a JSON string that Gson decodes. The
						// results are appended to the fields rather than replacing them.
						if (jsonObject.getInt("status") == 0) {
							JSONObject jb = jsonObject.getJSONObject("obj");
							Gson gson = new Gson();
							ArrayList<TijianBean> ssylists = gson.fromJson(
									jb.getString("systolicList"),
									new TypeToken<List<TijianBean>>() {
									}.getType());
							ssy.addAll(ssylists);
							ArrayList<TijianBean> szylists = gson.fromJson(
									jb.getString("disastolicList"),
									new TypeToken<List<TijianBean>>() {
									}.getType());
							szy.addAll(szylists);
							ArrayList<TijianBean> twlists = gson.fromJson(
									jb.getString("temperatureList"),
									new TypeToken<List<TijianBean>>() {
									}.getType());
							tw.addAll(twlists);
							ArrayList<TijianBean> xylists = gson.fromJson(
									jb.getString("oxygenList"),
									new TypeToken<List<TijianBean>>() {
									}.getType());
							xy.addAll(xylists);
							ArrayList<TijianBean> xtlists = gson.fromJson(
									jb.getString("bloodSugarList"),
									new TypeToken<List<TijianBean>>() {
									}.getType());
							xt.addAll(xtlists);
							ArrayList<TijianBean> mllists = gson.fromJson(
									jb.getString("pulseList"),
									new TypeToken<List<TijianBean>>() {
									}.getType());
							ml.addAll(mllists);
							ArrayList<standardBean> standardlists = gson
									.fromJson(
											jb.getString("standardList"),
											new TypeToken<List<standardBean>>() {
											}.getType());
							standard.addAll(standardlists);
							showdatas();
						} else if (jsonObject.getInt("status") == 901) {
							JToast.show(TubiaoActivity.this, "登录超时，请重新登录！");
							Intent loginintent = new Intent();
							loginintent
									.setClass(TubiaoActivity.this, LoginActivity.class);
							loginintent.putExtra("istostartmain", false);
							startActivity(loginintent);
							finish();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// A failed request only shows a toast and is not retried.
				Toast.makeText(TubiaoActivity.this, "网络请求错误", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Turns each series into a value array and a date array for the page. The dates are the first
	 * 10 characters of createDate, so every createDate must have at least 10 characters. szy has
	 * no date array of its own: the page gets the ssy dates, and the two series are paired by
	 * index.
	 */
	private void showdatas() {
		JSONArray ssyarray = new JSONArray();
		JSONArray xueyadatearray = new JSONArray();
		for (int i = 0; i < ssy.size(); i++) {
			ssyarray.put(ssy.get(i).getSystolic());
			xueyadatearray.put(ssy.get(i).getCreateDate().substring(0, 10));
		}
		JSONArray szyarray = new JSONArray();
		for (int i = 0; i < szy.size(); i++) {
			szyarray.put(szy.get(i).getDisastolic());
		}

		JSONArray mlarray = new JSONArray();
		JSONArray mldatearray = new JSONArray();
		for (int i = 0; i < ml.size(); i++) {
			mlarray.put(ml.get(i).getPulse());
			mldatearray.put(ml.get(i).getCreateDate().substring(0, 10));
		}

		JSONArray xtarray = new JSONArray();
		JSONArray xtdatearray = new JSONArray();
		for (int i = 0; i < xt.size(); i++) {
			xtarray.put(xt.get(i).getBloodSugar());
			xtdatearray.put(xt.get(i).getCreateDate().substring(0, 10));
		}

		JSONArray xyarray = new JSONArray();
		JSONArray xydatearray = new JSONArray();
		for (int i = 0; i < xy.size(); i++) {
			xyarray.put(xy.get(i).getOxygen());
			xydatearray.put(xy.get(i).getCreateDate().substring(0, 10));
		}

		JSONArray twarray = new JSONArray();
		JSONArray twdatearray = new JSONArray();
		for (int i = 0; i < tw.size(); i++) {
			twarray.put(tw.get(i).getTemperature());
			twdatearray.put(tw.get(i).getCreateDate().substring(0, 10));
		}

		// 设置标准
		String ssyckz = "90";
		String ssyckzD = "140";
		String szyckz = "70";
		String szyckzD = "70";
		String mlckz = "70";
		String mlckzD = "70";
		String xyckz = "96";
		String xyckzD = "96";
		String twckz = "37";
		String twckzD = "37";
		String xtckz = "1.9";
		String xtckzD = "1.9";
		for (int i = 0; i < standard.size(); i++) {
			if (standard.get(i).getStandardCode().equals("1")) {
				ssyckz = standard.get(i).getMinValue();
				ssyckzD = standard.get(i).getMaxValue();
			}
			if (standard.get(i).getStandardCode().equals("2")) {
				szyckz = standard.get(i).getMinValue();
				szyckzD = standard.get(i).getMaxValue();
			}
			if (standard.get(i).getStandardCode().equals("3")) {
				mlckz = standard.get(i).getMinValue();
				mlckzD = standard.get(i).getMaxValue();
			}
			if (standard.get(i).getStandardCode().equals("4")) {
				xyckz = standard.get(i).getMinValue();
				xyckzD = standard.get(i).getMaxValue();
			}
			if (standard.get(i).getStandardCode().equals("5")) {
				twckz = standard.get(i).getMinValue();
				twckzD = standard.get(i).getMaxValue();
			}
			if (standard.get(i).getStandardCode().equals("6")) {
				xtckz = standard.get(i).getMinValue();
				xtckzD = standard.get(i).getMaxValue();
			}
		}
		// Each call runs a function defined in the loaded HTML. The arrays become JavaScript
		// literals through JSONArray.toString, and each bound goes through jsValue.
		chartshow_wb.loadUrl("javascript:setxueya(" + ssyarray.toString() + ","
				+ szyarray.toString() + "," + xueyadatearray.toString() + ","
				+ jsValue(ssyckz) + "," + jsValue(ssyckzD) + ","
				+ jsValue(szyckz) + "," + jsValue(szyckzD) + ")");
		chartshow_wb.loadUrl("javascript:setmailv(" + mlarray.toString() + ","
				+ mldatearray.toString() + "," + jsValue(mlckz) + ","
				+ jsValue(mlckzD) + ")");
		chartshow_wb.loadUrl("javascript:setxueyang(" + xyarray.toString()
				+ "," + xydatearray.toString() + "," + jsValue(xyckz) + ","
				+ jsValue(xyckzD) + ")");
		chartshow_wb.loadUrl("javascript:setxuetang(" + xtarray.toString()
				+ "," + xtdatearray.toString() + "," + jsValue(xtckz) + ","
				+ jsValue(xtckzD) + ")");
		chartshow_wb.loadUrl("javascript:settiwen(" + twarray.toString() + ","
				+ twdatearray.toString() + "," + jsValue(twckz) + ","
				+ jsValue(twckzD) + ")");
	}

	private static String jsValue(String value) {
		if (value == null) {
			return "null";
		}
		try {
			double d = Double.parseDouble(value.trim());
			if (!Double.isNaN(d) && !Double.isInfinite(d)) {
				return String.valueOf(d);
			}
		} catch (NumberFormatException e) {
			// fall through to string literal
		}
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
