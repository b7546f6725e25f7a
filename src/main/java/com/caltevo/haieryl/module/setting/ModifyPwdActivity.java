/*
 * Lets the logged-in user change the password: the submit button checks the three fields, then
 * sends the Md5 digests of the old and new password with the current user's openId. Status 0
 * returns RESULT_OK to the caller and closes the screen. Status 901 opens LoginActivity with
 * "istostartmain" false and finishes this screen, while any other status shows the server's
 * message.
 */
package com.caltevo.haieryl.module.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.bean.UserBean;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.utils.TextUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

@ContentView(id = R.layout.activity_modifypwd)
public class ModifyPwdActivity extends BaseActivity {
	private ImageButton tv_left;
	private TextView tv_title;
	private Button btn_submit;
	private EditText edt_oldPwd;
	private EditText edt_newPwd;
	private EditText edt_reNewPwd;
	private UserBean mUser = new UserBean();

	@Override
	protected void init() {
		super.init();
		tv_title.setText("修改密码");
		tv_left.setVisibility(View.VISIBLE);
	}

	@OnClick(id = { R.id.btn_submit, R.id.tv_left })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			if (preSubmit())
				submit();
			break;
		case R.id.tv_left:
			finish();
			break;
		}
	}

	/**
	 * Checks the fields in order old, new, confirm, then exact equality of new and confirm; only
	 * the first problem is toasted, and false is returned.
	 */
	private boolean preSubmit() {
		boolean flag = false;
		String oldPwd = edt_oldPwd.getText().toString();
		String newPwd = edt_newPwd.getText().toString();
		String reNewPwd = edt_reNewPwd.getText().toString();
		if (TextUtils.isEmpty(oldPwd)) {
			JToast.show(mContext, "请填写旧密码");
		} else if (TextUtils.isEmpty(newPwd)) {
			JToast.show(mContext, "请填写新密码");
		} else if (TextUtils.isEmpty(reNewPwd)) {
			JToast.show(mContext, "请确认新密码");
		} else if (!newPwd.equals(reNewPwd)) {
			JToast.show(mContext, "两次输入的密码不相同");
		} else {
			flag = true;
		}
		return flag;
	}

	private void submit() {
		String oldPwd = edt_oldPwd.getText().toString();
		String newPwd = edt_newPwd.getText().toString();
		// submit() reads the fields again rather than taking them from preSubmit(), so it relies
		// on being called right after preSubmit() accepted them.
		String url = "http://203.0.113.10:80"
				+ "/haieryl"
				+ "/api/appUser.do?action=changePassword&oldPassword="
				+ Md5.getMd5Value(oldPwd) + "&newPassword="
				+ Md5.getMd5Value(newPwd) + "&openId="
				+ MyApplication.getLoginUser().getOpenId();
		MyApplication.getVolleyHelper()._StringRequest(mContext, mTag, url,
				new DefaultVolleyRequest<String>(mContext) {

					@Override
					protected void onResponse(String response) throws Exception {
						Gson gson = new Gson();
						ResponseBean resp = gson.fromJson(response,
								ResponseBean.class);
						if (resp.status == 0) {
							JToast.show(mContext, "修改成功,请重新登录");
							Intent intent = new Intent();
							// The caller receives RESULT_OK with an empty Intent, carrying no
							// extras.
							setResult(Activity.RESULT_OK, intent);
							finish();
						}else if (resp.status == 901){
							JToast.show(mContext, "登录超时，请重新登录！");
							Intent loginintent = new Intent();
							loginintent.setClass(mContext, LoginActivity.class);
							// False makes LoginActivity only finish after signing in instead of
							// starting MainActivity, so the user comes back below it.
							loginintent.putExtra("istostartmain", false);
							startActivity(loginintent);
							finish();
						}
						else {
							JToast.show(mContext, resp.msg);
						}
					}
				});
	}
}
