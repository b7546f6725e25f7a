/*
 * Shows a splash image fading in over two seconds while it decides where to go next. If saved
 * preferences ask for automatic login, it logs in with the stored account and password and, on
 * success, stores the user for the whole app. Otherwise, or on any failure, it heads for the login
 * screen. goLogin waits for the animation to end by re-posting itself through a Handler every
 * second. A tap on the welcome text skips straight to login and makes any pending navigation do
 * nothing.
 */
package com.caltevo.haieryl.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.bean.UserBean;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.common.volley.VolleyHelper;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import haier.homecare.cn.healthymanager.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@ContentView(id = R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity {
	/**
	 * Set when the user taps through; any later goLogin, including queued retries, then returns
	 * early, so no second screen is started.
	 */
	private boolean mIgnore = false;
	private ImageView iv_welcome;
	/**
	 * Set only by the animation listener; until then navigation is deferred.
	 */
	private boolean mAnimEnd = false;

	private TextView tv_welcome;

	/**
	 * Filled from the login response and handed to MyApplication as the logged-in user.
	 */
	private UserBean mUser = new UserBean();

	@Override
	protected void init() {
		super.init();

		// Runs before the animation starts, so mAnimEnd is still false and the first goLogin
		// always defers.
		autoLogin();
		PushAgent.getInstance(this).onAppStart();

		boolean isRegistered = UmengRegistrar.isRegistered(WelcomeActivity.this);
		String device_token = UmengRegistrar.getRegistrationId(WelcomeActivity.this);
		Log.e("ceshi", device_token + "-----------" + isRegistered);

		// Fades from 30% to full opacity over 2000 ms; navigation waits for it to end.
		AlphaAnimation animation = new AlphaAnimation(0.3f,1.0f);
		animation.setDuration(2000);
		iv_welcome.startAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimEnd  = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	private void autoLogin(){
		SharedPreferences sharedPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
		String account = sharedPreferences.getString("USER_ACCOUNT", "");
		String pwd = sharedPreferences.getString("USER_PASSWORD", "");
		boolean autoLogin = sharedPreferences.getBoolean("USER_AUTOLOGIN", false);
		// Missing entries read as empty strings, and these are still sent when the auto-login flag
		// is set.
		if(autoLogin){
			login(account,pwd);
		}else{
			goLogin(0);
		}
	}
	private void goLogin(int what){
		if(mIgnore)
			return;
		// While the animation runs, the same target is retried after 1000 ms. For example, a call
		// at 0 ms retries at about 1000 and 2000 ms and navigates on the first retry that finds
		// the animation over.
		if(mAnimEnd){
			// A what of 0 opens the login screen; any other value opens MainActivity.
			Intent intent = new Intent(WelcomeActivity.this, what == 0 ? LoginActivity.class : MainActivity.class);
			startActivity(intent);
			finish();
		}else{
			handler.sendEmptyMessageDelayed(what, 1000);
		}

	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the target chosen by the first goLogin call.
			goLogin(msg.what);
		}
	};

	/**
	 * 对URL参数进行编码
	 */
	private static String encodeParam(String value){
		// Null is passed through unchanged.
		if(value == null)
			return null;
		try {
			// Spaces become + and reserved characters become percent escapes; for example, a b&c
			// becomes a+b%26c, so a value cannot break the query string.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required charset on every Java platform, so this fallback to the raw
			// value is not expected to run.
			return value;
		}
	}

	private void login(String userName,String password){
		// The account and password travel as query parameters, each URL-encoded.
		String url = "http://203.0.113.56:80/haieryl/api/appUser.do?action=login&userName="+encodeParam(userName)+"&password="+encodeParam(password);
		VolleyHelper vh = new VolleyHelper();
		// No progress dialog is shown over the splash.
		vh.setShowDialog(false);
		vh._StringRequest(this, mTag, url, new DefaultVolleyRequest<String>(this){

			@Override
			protected void onResponse(String response) throws Exception {
				Gson gson = new Gson();
				ResponseBean responseBean = gson.fromJson(response,ResponseBean.class);
				// Status 0 means success, and obj is parsed a second time into the user.
				if(responseBean.status == 0){
					UserBean bean = gson.fromJson(responseBean.obj,UserBean.class);
					mUser.setGroupId(bean.getGroupId());
					mUser.setGroupLevel(bean.getGroupLevel());
					mUser.setGroupName(bean.getGroupName());
					mUser.setOpenId(bean.getOpenId());
					mUser.setRealName(bean.getRealName());
					mUser.setMsisdn(bean.getMsisdn());
					mUser.setRoleType(bean.getRoleType());
					mUser.setUserSecret(bean.getUserSecret());
					// The user must be stored before sign, which reads it back through
					// MyApplication.getLoginUser.
					MyApplication.setUser(mUser);
					sign();
					goLogin(1);
				}else{
					// Any non-zero status falls back to the login screen.
					goLogin(0);
				}
			}

			@Override
			protected void onError(String msg) {
				super.onError(msg);
				// Request errors also fall back to the login screen, after the base class has
				// handled them.
				goLogin(0);
			}
		});
	}

	/**
	 * Builds the same signed headers as MyApplication.getVolleyHelper: openId, timestamp and nonce
	 * are sorted and joined with &, the user secret is appended, and the result is hashed with
	 * MD5.
	 */
	private void sign(){
		final long timestamp = System.currentTimeMillis();
		final int nonceStr = new Random().nextInt(99999);//随机生成十万以内数,产生数字范围0-99998

		String[] paramArr = {"openId=" + MyApplication.getLoginUser().getOpenId(), "timestamp=" + timestamp, "nonceStr=" + nonceStr};
		Arrays.sort(paramArr);//对数据进行排序
		StringBuffer content = new StringBuffer();
		for(String param : paramArr){
			if(content.length() == 0)
				content.append(param);
			else
				content.append("&" +param);
		}
		//最后再拼接一个userSecret
		String mySign = Md5.getMd5Value(content +MyApplication.getLoginUser().getUserSecret());

		Map<String,String> header = new HashMap<>();
		header.put("openId",MyApplication.getLoginUser().getOpenId());
		header.put("signature",String.valueOf(mySign));
		header.put("timestamp",String.valueOf(timestamp));
		header.put("nonceStr",String.valueOf(nonceStr));
		VolleyHelper vh = new VolleyHelper();
		vh.setHeaders(header);
	}

	/**
	 * 控件监听
	 * @param view
	 */
	@OnClick(id = {R.id.tv_welcome})
	private void onClick(View view){
		switch (view.getId()){
		case R.id.tv_welcome:
			// Makes any pending delayed goLogin return early, so only this login screen is
			// started.
			mIgnore = true;
			Intent intent = new Intent(WelcomeActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
}
