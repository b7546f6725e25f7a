/*
 * Drives the sign-in screen: it fills the account, password and two checkboxes from the "USER"
 * preferences, checks the input when the button is clicked, sends the credentials as query
 * parameters and, on status 0, copies the returned profile into mUser. It then saves the user,
 * publishes it through MyApplication.setUser and builds signed request headers. The mEncode flag
 * tracks whether the password field still holds the stored digest, so login() hashes only freshly
 * typed text. The checkbox listener keeps auto-login from being on without remember-password, and
 * a false "istostartmain" extra makes a successful login only close this screen.
 */
package com.caltevo.haieryl.module.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.Gson;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.bean.UserBean;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.common.volley.VolleyHelper;
import com.caltevo.haieryl.main.MainActivity;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.utils.TextUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@ContentView(id = R.layout.activity_login)
public class LoginActivity extends BaseActivity implements TextWatcher,
		CompoundButton.OnCheckedChangeListener {
	private Button btn_login;
	private EditText edt_account;
	private EditText edt_pwd;
	private CheckBox cb_remember;
	private CheckBox cb_autoLogin;
	private UserBean mUser = new UserBean();
	private boolean mIsRemember = false;
	private boolean mAutoLogin = false;
	/**
	 * True while the password field holds the digest loaded from preferences; afterTextChanged
	 * clears it on any edit, and login() skips hashing while it is true, so a saved digest is not
	 * hashed twice.
	 */
	private boolean mEncode = false;
	/**
	 * Set from the "modify" extra; when true, init() wipes the saved password and turns auto-login
	 * off.
	 */
	private boolean mModify = false;

	/**
	 * Read from the "istostartmain" extra, default true; decides whether a successful login opens
	 * MainActivity or only finishes.
	 */
	private boolean istostartmain = true;

	@Override
	protected void init() {
		super.init();
		edt_account.setOnTouchListener(new View.OnTouchListener() {// 点击右侧图标时清空输入
					@Override
					public boolean onTouch(View view, MotionEvent e) {
						// Index 2 of getCompoundDrawables() is the right-hand drawable, which is
						// present only while the field has text (see afterTextChanged below).
						Drawable drawable = edt_account.getCompoundDrawables()[2];
						if (drawable != null
								&& e.getAction() == MotionEvent.ACTION_UP) {
							// A release counts as a tap on the icon when x lies inside the icon's
							// width, left of the right padding; e.g. width 300, padding 10 and
							// icon 54 px clear the field for x > 236.
							if (e.getX() > edt_account.getWidth()
									- edt_account.getPaddingRight()
									- drawable.getIntrinsicWidth() * 1) {
								edt_account.setText("");
							}
						}
						// Returning false lets the EditText still handle the touch, so focus and
						// cursor placement keep working.
						return false;
					}
				});
		edt_account.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (edt_account.getText().toString().length() > 0) {
					Drawable myImage = mContext.getResources().getDrawable(
							R.mipmap.clear);
					// setCompoundDrawables needs explicit bounds; 18 dp becomes 54 px on a
					// density-3 screen.
					myImage.setBounds(0, 0, dp2px(18), dp2px(18));
					edt_account.setCompoundDrawables(null, null, myImage, null);
				} else {
					edt_account.setCompoundDrawables(null, null, null, null);
				}
			}
		});
		
		// Same clear-icon behaviour as the account field, applied to the password field.
		edt_pwd.setOnTouchListener(new View.OnTouchListener() {// 点击右侧图标时清空输入
					@Override
					public boolean onTouch(View view, MotionEvent e) {
						Drawable drawable = edt_pwd.getCompoundDrawables()[2];
						if (drawable != null
								&& e.getAction() == MotionEvent.ACTION_UP) {
							if (e.getX() > edt_pwd.getWidth()
									- edt_pwd.getPaddingRight()
									- drawable.getIntrinsicWidth() * 1) {
								edt_pwd.setText("");
							}
						}
						return false;
					}
				});
				edt_pwd.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
						if (edt_pwd.getText().toString().length() > 0) {
							Drawable myImage = mContext.getResources().getDrawable(
									R.mipmap.clear);
							myImage.setBounds(0, 0, dp2px(18), dp2px(18));
							edt_pwd.setCompoundDrawables(null, null, myImage, null);
						} else {
							edt_pwd.setCompoundDrawables(null, null, null, null);
						}
					}
				});
		loadUser();
		cb_remember.setChecked(mIsRemember);
		cb_autoLogin.setChecked(mAutoLogin);
		if (!mUser.getUserName().equals(""))
			edt_account.setText(mUser.getUserName());
		if (mIsRemember) {
			// With remember on, this fills in the stored digest rather than a typed password;
			// mEncode, set in loadUser(), makes login() send it unhashed.
			edt_pwd.setText(mUser.getPassword());
		}
		// Registered only after the field is filled, so the setText above does not reset mEncode;
		// any later edit does, including the clear in the modify branch.
		edt_pwd.addTextChangedListener(this);
		mModify = getIntent().getBooleanExtra("modify", false);
		istostartmain = getIntent().getBooleanExtra("istostartmain", true);// 为false时登录成功后只关闭本页面

		if (mModify) {// 修改后跳转至登录页面时，清空密码并取消自动登录
			mUser.setPassword("");
			// Runs before the checkbox listeners are attached at the end of init(), so this
			// uncheck does not pass through onCheckedChanged; saveUser() then stores an empty
			// password and auto-login off.
			cb_autoLogin.setChecked(false);
			saveUser();
			edt_pwd.setText("");
		}
		cb_remember.setOnCheckedChangeListener(this);
		cb_autoLogin.setOnCheckedChangeListener(this);
	}
	//根据手机的分辨率从 dp 的单位 转成为 px(像素)
	private int dp2px(int dp) {
		   // applyDimension multiplies by the display density and the cast truncates: 18 dp at
		   // density 2.75 gives 49.5, stored as 49.
		   return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@OnClick(id = { R.id.btn_login })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			if (preLogin())
				login();
			break;
		}
	}

	/**
	 * Toasts and returns false for the first empty field, account before password; only on success
	 * does it overwrite mUser's name and password with the raw field text.
	 */
	private boolean preLogin() {
		boolean flag = false;
		String account = edt_account.getText().toString();
		String pwd = edt_pwd.getText().toString();
		if (TextUtils.isEmpty(account))
			JToast.show(this, "用户名不能为空");
		else if (TextUtils.isEmpty(pwd))
			JToast.show(this, "密码不能为空");
		else {
			mUser.setUserName(account);
			mUser.setPassword(pwd);
			flag = true;
		}
		return flag;
	}

	private void login() {

		// preLogin() has just put the field text into mUser, so it is hashed here unless it is the
		// stored digest.
		if (!mEncode)
			mUser.setPassword(Md5.getMd5Value(mUser.getPassword()));// 对密码加密

		// Only the user name goes through Uri.encode; the password is appended as Md5 returned it.
		String url = "http://203.0.113.10:80/haieryl/api"
				+ "/appUser.do?action=login&" + "userName="
				+ Uri.encode(mUser.getUserName()) + "&password=" + mUser.getPassword();
		new VolleyHelper()._StringRequest(this, mTag, url,
				new DefaultVolleyRequest<String>(this) {
					@Override
					protected void onResponse(String response) throws Exception {
						Gson gson = new Gson();
						ResponseBean resp = gson.fromJson(response,
								ResponseBean.class);
						// Only status 0 carries a profile, in resp.obj as a second JSON string;
						// its fields are copied into mUser, so the name and hashed password
						// already there are kept.
						if (resp.status == 0) {
							UserBean user = gson.fromJson(resp.obj,
									UserBean.class);
							mUser.setGroupId(user.getGroupId());
							mUser.setGroupLevel(user.getGroupLevel());
							mUser.setGroupName(user.getGroupName());
							mUser.setOpenId(user.getOpenId());
							mUser.setRealName(user.getRealName());
							mUser.setMsisdn(user.getMsisdn());
							mUser.setRoleType(user.getRoleType());
							mUser.setUserSecret(user.getUserSecret());

							// Order matters: saveUser() persists the hashed password if remember
							// is checked, and sign() reads the user back from MyApplication, so
							// setUser must run first.
							saveUser();
							MyApplication.setUser(mUser);// 在MyApplication中加入登录后的用户对象
							sign();
							if(istostartmain){
								Intent intent = new Intent(mContext,
										MainActivity.class);
								startActivity(intent);
								finish();
							}else{
								finish();
							}
								
						} else if(resp.status == 1){
							// Status 1 shows the server's own message, 100 and 101 fixed texts;
							// any other status leaves the screen as it is, with no toast.
							JToast.show(mContext, resp.msg);
						}else if (resp.status == 100) {
							JToast.show(mContext, "用户名或密码错误");
						} else if (resp.status == 101) {
							JToast.show(mContext, "账号已被禁用");
						}
					}
				});
	}

	private void sign() {
		// 1加入签名参数
		long timestamp = System.currentTimeMillis();
		// nextInt(99999) yields a value from 0 to 99998.
		int nonceStr = new Random().nextInt(99999);
		String[] paramArr = new String[] {
				"openId=" + MyApplication.getLoginUser().getOpenId(),
				"timestamp=" + timestamp, "nonceStr=" + nonceStr };
		// 2让openId、timestamp、nonceStr三个参数进行字典型排序，然后连接成字符串。
		Arrays.sort(paramArr);
		// After sorting, the order is always nonceStr, openId, timestamp, since n, o and t sort
		// that way, giving e.g. "nonceStr=42&openId=X&timestamp=T" before the secret is appended.
		StringBuffer sb = new StringBuffer();// 拼接用
		for (String param : paramArr) {
			if (sb.length() == 0) {
				sb.append(param);
			} else {
				sb.append("&" + param);
			}
		}
		// 3把连接完成的字符串，和用户的userSecret进行字串符拼接，然后进行MD5加密。
		String mySign = Md5
				.getMd5Value(sb + MyApplication.getLoginUser().getUserSecret());
		// 4 把openId，signature、timestamp、nonceStr放入header中，对所有访问后台的url进行签名
		Map<String, String> header = new HashMap<String, String>();
		header.put("openId", MyApplication.getLoginUser().getOpenId());
		header.put("signature", String.valueOf(mySign));
		// The header values repeat exactly the timestamp and nonce that went into the signed
		// string.
		header.put("timestamp", String.valueOf(timestamp));
		header.put("nonceStr", String.valueOf(nonceStr));
		new VolleyHelper().setHeaders(header);
	}

	/**
	 * 保存用户账号
	 */
	private void saveUser() {
		SharedPreferences sp = getSharedPreferences("USER",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("USER_ACCOUNT", mUser.getUserName());
		// The password slot is blanked when remember is off, so the next loadUser() sets mEncode
		// false and init() leaves the field empty.
		if (cb_remember.isChecked()) {
			editor.putString("USER_PASSWORD", mUser.getPassword());
			editor.putBoolean("USER_REMEMBERPASSWORD",
					cb_remember.isChecked());
		} else {
			editor.putString("USER_PASSWORD", "");
			editor.putBoolean("USER_REMEMBERPASSWORD",
					cb_remember.isChecked());
		}
		// Auto-login is saved as shown on its checkbox; onCheckedChanged keeps it consistent with
		// the remember box.
		editor.putBoolean("USER_AUTOLOGIN", cb_autoLogin.isChecked());
		editor.commit();
	}

	private void loadUser() {
		SharedPreferences sp = getSharedPreferences("USER",
				Context.MODE_PRIVATE);
		String account = sp.getString("USER_ACCOUNT", "");
		String pwd = sp.getString("USER_PASSWORD", "");
		// saveUser() stores either an empty string or the hashed password from a successful login,
		// so a non-empty value means the digest and mEncode starts true.
		mEncode = !TextUtils.isEmpty(pwd);
		mIsRemember = sp.getBoolean("USER_REMEMBERPASSWORD", false);
		mAutoLogin = sp.getBoolean("USER_AUTOLOGIN", false);
		mUser.setUserName(account);
		mUser.setPassword(pwd);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mEncode = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Together these keep auto-login on only while remember-password is on; each nested
		// setChecked re-enters this method but matches neither condition again, so it stops.
		if (buttonView.getId() == R.id.cb_remember && !isChecked) {// 记住密码没有选中时，查验并取消自动登录状态
			cb_autoLogin.setChecked(false);
		}

		if (buttonView.getId() == R.id.cb_autoLogin && isChecked) {// 自动登录被选中时，查验并设置记住密码
			cb_remember.setChecked(true);
		}
	}
}
