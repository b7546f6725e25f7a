/*
 * Holds app-wide state in static fields: the shared Volley request queue, the logged-in user, the
 * currently shown loading dialogs and a connected device name. At process start it sets up the
 * utility library, the request queue, push registration and a crash handler. getVolleyHelper turns
 * the stored user into signed request headers, so it must only be called after a non-null user has
 * been stored with setUser.
 */
package com.caltevo.haieryl.main;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.caltevo.haieryl.bean.UserBean;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.common.volley.VolleyHelper;
import com.selnetix.jutils.module.JApplication;
import com.umeng.common.message.UmengMessageDeviceConfig;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import haier.homecare.cn.healthymanager.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MyApplication extends Application {

	/**
	 * Created once in init; it is null until the application's onCreate has run.
	 */
	public static RequestQueue mQueue;
	private static UserBean mUser = null;
	/**
	 * Only the most recently shown dialog is kept here, so closeDialog cancels that one alone.
	 */
	public static ProgressDialog dialog = null;//进度条
	public static ProgressDialog textdialog = null;
	public static String connection_device_name;

	PushAgent mPushAgent;
	public Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();

		init();
	}

	public static void showDialog(Context context){
		dialog = new ProgressDialog(context,R.style.LodingDialog);
		dialog.show();
		dialog.setContentView(R.layout.progressdialog);
	}

	public static void showTextDialog(Context context,String string){
		textdialog = new ProgressDialog(context,R.style.LodingDialog);
		textdialog.show();
		View view = LayoutInflater.from(context).inflate(R.layout.progressdialog_text, null);
		TextView tv = view.findViewById(R.id.texttv);
		tv.setText(string);
		textdialog.setContentView(view);
		// Back cannot cancel this dialog, so every showTextDialog call has to be matched by
		// closeTextDialog.
		textdialog.setCancelable(false);
	}
	public static void closeTextDialog(){
		if(textdialog!=null)
			textdialog.cancel();
	}

	public static void closeDialog(){
		if(dialog!=null)
			dialog.cancel();
	}

	/**
	 * 初始化
	 */
	private void init() {
		JApplication.init(this);
		JApplication.setDebug(true);
		mQueue = Volley.newRequestQueue(this);
		mPushAgent = PushAgent.getInstance(this);
		// mRegisterCallback is a field initializer, so it already exists by the time onCreate
		// reaches this line.
		mPushAgent.enable(mRegisterCallback);
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
	}


	/**
	 * Posts to mHandler, which was created on the thread that built the application, so
	 * updateStatus runs there whatever thread reports the registration.
	 */
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

		@Override
		public void onRegistered(String registrationId) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					updateStatus();
				}
			});
		}
	};

	public static UserBean getLoginUser(){
		return mUser;
	}


	public static void setUser(UserBean user){
		// A null user clears a stored login; passing null when none is stored leaves it null.
		if(user != null || mUser != null)
			mUser = user;
	}
	/**
	 * Only logs the push enabled and registered flags and the package name.
	 */
	private void updateStatus() {
		String pkgName = getApplicationContext().getPackageName();
		String info = String.format("enabled:%s\nisRegistered:%s\nDeviceToken:%s\n"
						+ "SdkVersion:%s\nAppVersionCode:%s\nAppVersionName:%s",
				mPushAgent.isEnabled(), mPushAgent.isRegistered(),
				mPushAgent.getRegistrationId(), "2.8.1",
				UmengMessageDeviceConfig.getAppVersionCode(this),
				UmengMessageDeviceConfig.getAppVersionName(this));

		Log.i("1111", "updateStatus:"+String.format("enabled:%s  isRegistered:%s",
				mPushAgent.isEnabled(), mPushAgent.isRegistered()));
		Log.i("11111", "=============================" + pkgName
				+ "====================");
	}

	public static VolleyHelper getVolleyHelper(){
		// A fresh timestamp and nonce are made per call, so each helper carries its own signature.
		final long timestamp = System.currentTimeMillis();
		final int nonceStr = new Random().nextInt(99999);//随机生成十万以内数,产生数字范围0-99998

		String[] paramArr = {"openId=" + MyApplication.getLoginUser().getOpenId(), "timestamp=" + timestamp, "nonceStr=" + nonceStr};
		// Sorting puts nonceStr before openId before timestamp. With openId abc, timestamp 1000
		// and nonce 42, the signed text is nonceStr=42&openId=abc&timestamp=1000, followed
		// directly by the user secret with no separator.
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

		// The headers repeat the exact openId, timestamp and nonce that went into the signature;
		// changing any one of them here would make the signature no longer match.
		Map<String,String> header = new HashMap<>();
		header.put("openId",MyApplication.getLoginUser().getOpenId());
		header.put("signature",String.valueOf(mySign));
		header.put("timestamp",String.valueOf(timestamp));
		header.put("nonceStr",String.valueOf(nonceStr));
		VolleyHelper vh = new VolleyHelper();
		vh.setHeaders(header);
		return vh;
	}

}
