/*
 * Lets the user create a customer record or edit and delete an existing one. init reads the int
 * extra "tag" into mFrom, which picks the mode; in modify mode it fills the form from the
 * serialized "customer" extra and shows a delete button. On submit, preSubmit validates the form
 * and writes it into mCustomer, so it must succeed before either send path runs. Modify mode posts
 * a signed "updateUser" form through AsyncHttpClient; the two addition modes send an "addUser" GET
 * URL through the Volley helper and return the result to the caller. Delete is confirmed in a
 * dialog and then posts a signed "deleteUser" request.
 */
package com.caltevo.haieryl.module.usermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.common.Gauging;
import com.caltevo.haieryl.common.utils.IDCard;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.common.utils.Utils;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.caltevo.haieryl.module.index.ChooseCustomerActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.utils.TextUtils;
import com.selnetix.jutils.common.utils.TimeUtils;
import com.selnetix.jutils.common.views.dialogfragment.DialogInterface;
import com.selnetix.jutils.common.views.dialogfragment.JDialog;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import haier.homecare.cn.healthymanager.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(id = R.layout.activity_useraddition)
public class UserAdditionActivity extends BaseActivity {

	private Button tv_right;
	private ImageButton tv_left;
	private TextView tv_title;
	private EditText edt_name;
	private EditText edt_phone;
	private TextView tv_sex;
	private TextView tv_birthday;
	private EditText tv_shengao;
	private EditText tv_tizhong;
	private EditText tv_idCard;
	private EditText tv_address;
	private Button btn_submit;

	/**
	 * Null in the addition modes until preSubmit creates it; in modify mode it is the bean passed
	 * in the intent and is edited in place.
	 */
	private CustomerBean mCustomer;
	/**
	 * Mode code from the "tag" extra, 0 when absent; it selects the init branch, the send path and
	 * the result handling.
	 */
	private int mFrom = 0;

	@Override
	protected void init() {
		tv_right.setText("删除");
		tv_title.setText("客户信息");
		tv_left.setVisibility(View.VISIBLE);
		// The tag holds the sex code: 0 means not chosen yet, 1 male and 2 female; preSubmit
		// rejects anything outside 1..2.
		tv_sex.setTag(0);
		// The three case labels are constants of other screens, and any other value, including the
		// default 0 unless a constant equals it, ends in the default branch.
		mFrom = getIntent().getIntExtra("tag", 0);
		switch (mFrom) {
		case UserManagerFragment.TAG_USER_ADDITION:

			break;
		case HealthRecordActivity.TAG_USER_MODIFY:
			tv_right.setVisibility(View.VISIBLE);
			tv_right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDeleteDialog();
				}
			});
			mCustomer = (CustomerBean) getIntent().getSerializableExtra(
					"customer");
			edt_name.setText(mCustomer.getNickName());
			edt_phone.setText(mCustomer.getMsisdn());
			tv_sex.setText(mCustomer.getSex() == 1 ? "男": "女");
			tv_sex.setTag(mCustomer.getSex());
			// In modify mode the bean's birthday must be an epoch-millisecond string, or
			// Long.parseLong throws NumberFormatException and init fails.
			Date dt = new Date(Long.parseLong(mCustomer.getBirthday()));
			tv_birthday
					.setText(TimeUtils.format(dt, "yyyy-MM-dd"));
			// A value of 0 or less shows an empty field rather than "0"; a height of 170 becomes
			// "170".
			tv_shengao.setText((mCustomer.getHeight()>0?mCustomer.getHeight():"")+"");
			tv_tizhong.setText((mCustomer.getWeight()>0?mCustomer.getWeight():"")+"");
			tv_idCard.setText(mCustomer.getIdCard());
			tv_address.setText(mCustomer.getAddress());
			break;
		case ChooseCustomerActivity.TAG_USER_ADDITION:
			break;
		default:
			JToast.show(mContext, "数据异常");
			// An unknown mode shows a data-error toast and closes the screen before the user can
			// edit anything.
			finish();
			break;
		}

	}

	/**
	 * The annotation binds these four view ids to this handler.
	 */
	@OnClick(id = { R.id.tv_left, R.id.tv_sex, R.id.tv_birthday,
			R.id.btn_submit })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.tv_sex:
			chooseSex();
			break;
		case R.id.tv_birthday:
			chooseBirthday();
			break;
		case R.id.btn_submit:
			// preSubmit fills mCustomer first, and both send methods read from it, so this order
			// is required.
			if (preSubmit()) {
				if (mFrom == HealthRecordActivity.TAG_USER_MODIFY) {
					dosubmit();
				} else {
					submit();
				}
			}
			break;
		default:
			break;
		}

	}

	private void chooseBirthday() {
		// The picked Date is written back as yyyy-MM-dd, the same pattern preSubmit parses.
		JDialog dialog = new JDialog.Builder(this)
				.setTitle("请选择生日")
				.setDateView(System.currentTimeMillis(), true, false, false, 0,
						0)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(int index, String text,
									Object value, boolean[] checked) {
								Date date = (Date) value;
								tv_birthday.setText(TimeUtils.format(date,
										"yyyy-MM-dd"));
							}
						}).build();
		dialog.show(getFragmentManager(), "birthday");
	}

	private void chooseSex() {
		List<String> sexs = new ArrayList<String>();
		sexs.add("男");
		sexs.add("女");
		JDialog dialog = new JDialog.Builder(this)
				.setItems(sexs, new DialogInterface.OnItemClickListener() {
					@Override
					public void onItemClick(int position, Object item) {
						// List position 0 ("男") maps to code 1 and position 1 ("女") to code 2,
						// matching init's getSex() == 1 test.
						if (position == 0) {
							tv_sex.setText("男");
							tv_sex.setTag(1);
						} else if (position == 1) {
							tv_sex.setText("女");
							tv_sex.setTag(2);
						}
					}
				}).build();
		dialog.show(getFragmentManager(), "sex");
	}

	private void dosubmit() {
		// The static flag is set before the request is sent, so it is 1 whether the update
		// succeeds or fails.
		UserManagerFragment.flag =1;
		String name = mCustomer.getNickName();
		try {
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url = "http://203.0.113.10:80/haieryl/api/managerUser.do";
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		long timestamp = System.currentTimeMillis();
		// nextInt(99999) gives a nonce from 0 to 99998.
		int nonceStr = new Random().nextInt(99999);
		String[] paramArr = new String[] { "openId="
				+ MyApplication.getLoginUser().getOpenId(), "timestamp="
				+ timestamp, "nonceStr=" + nonceStr };
		// The signature input is the sorted "key=value" strings joined with "&". Sorting gives
		// nonceStr, then openId, then timestamp, so nonce 42, openId "u1" and timestamp 1000
		// produce "nonceStr=42&openId=u1&timestamp=1000". The user secret is appended and the MD5
		// of the result goes in the signature header.
		Arrays.sort(paramArr);
		StringBuffer content = new StringBuffer();
		for (String param : paramArr) {
			if (content.length() == 0) {
				content.append(param);
			} else {
				content.append("&" + param);
			}
		}
		String mySign = Md5.getMd5Value(content
				+ MyApplication.getLoginUser().getUserSecret());
		asyncHttpClient.addHeader("openId",
				MyApplication.getLoginUser().getOpenId());
		asyncHttpClient.addHeader("openId",
				MyApplication.getLoginUser().getOpenId());
		asyncHttpClient.addHeader("signature", mySign + "");
		asyncHttpClient.addHeader("timestamp", timestamp + "");
		asyncHttpClient.addHeader("nonceStr", nonceStr + "");
		// Both timeouts are 80000 ms, or 80 seconds.
		asyncHttpClient.setConnectTimeout(80000);
		asyncHttpClient.setResponseTimeout(80000);
		RequestParams params = new RequestParams();
		params.put("action", "updateUser");
		params.put("userId", "" + mCustomer.getUserId());
		params.put("msisdn", "" + mCustomer.getMsisdn());
		params.put("nickName", "" + name);
		params.put("sex", "" + mCustomer.getSex());
		// Height and weight go in as numbers; the other fields are turned into strings with "", so
		// a null field is sent as the text "null".
		params.put("height", mCustomer.getHeight());
		params.put("weight", mCustomer.getWeight());
		params.put("birthday", "" + mCustomer.getBirthday());
		params.put("id_card", "" + mCustomer.getIdCard());
		try {
			params.put("address",
					URLEncoder.encode("" + mCustomer.getAddress(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The progress dialog is closed again in both the success and failure callbacks.
		MyApplication.showDialog(this);
		asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				MyApplication.closeDialog();
				String response = new String(responseBody);
				// An empty body is ignored. The dialog is already closed, so the screen stays open
				// with no message.
				if (!response.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Status 0 means success and 901 means the login expired; any other status
						// shows the server's "msg" text. A body that is not valid JSON is only
						// logged.
						if (jsonObject.getInt("status") == 0) {
							Toast.makeText(UserAdditionActivity.this, "修改成功！",
									Toast.LENGTH_SHORT).show();

							finish();
						} else if (jsonObject.getInt("status") == 901) {
							JToast.show(mContext, "登录超时，请重新登录！");
							Intent loginintent = new Intent();
							loginintent.setClass(mContext, LoginActivity.class);
							// The login screen gets istostartmain false, and this screen closes.
							loginintent.putExtra("istostartmain", false);
							startActivity(loginintent);
							finish();
						} else {
							Toast.makeText(UserAdditionActivity.this,
									jsonObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				MyApplication.closeDialog();
				Toast.makeText(UserAdditionActivity.this, "网络请求错误",
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void showDeleteDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("确定要删除么？");
		alertDialog.setPositiveButton("删除",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						dodel();
					}
				});
		// The cancel button has an empty listener, so tapping it only dismisses the dialog.
		alertDialog.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							android.content.DialogInterface dialog, int which) {

					}
				});
		alertDialog.show();
	}

	/**
	 * Uses the same nonce, sort-and-sign scheme and headers as dosubmit, but sends the
	 * "deleteUser" action with the customer's userId and the login openId as form fields.
	 */
	private void dodel() {
		// Like dosubmit, this sets the static flag before the server answers.
		UserManagerFragment.flag =1;
		String url = "http://203.0.113.10:80/haieryl/api/managerUser.do";
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		long timestamp = System.currentTimeMillis();
		int nonceStr = new Random().nextInt(99999);
		String[] paramArr = new String[] { "openId="
				+ MyApplication.getLoginUser().getOpenId(), "timestamp="
				+ timestamp, "nonceStr=" + nonceStr };
		Arrays.sort(paramArr);
		StringBuffer content = new StringBuffer();
		for (String param : paramArr) {
			if (content.length() == 0) {
				content.append(param);
			} else {
				content.append("&" + param);
			}
		}
		String mySign = Md5.getMd5Value(content
				+ MyApplication.getLoginUser().getUserSecret());
		asyncHttpClient.addHeader("openId",
				MyApplication.getLoginUser().getOpenId());
		asyncHttpClient.addHeader("signature", mySign + "");
		asyncHttpClient.addHeader("timestamp", timestamp + "");
		asyncHttpClient.addHeader("nonceStr", nonceStr + "");
		asyncHttpClient.setConnectTimeout(80000);
		asyncHttpClient.setResponseTimeout(80000);
		RequestParams params = new RequestParams();
		params.put("action", "deleteUser");
		params.put("userId", "" + mCustomer.getUserId());
		params.put("openId", "" + MyApplication.getLoginUser().getOpenId());
		MyApplication.showDialog(this);
		asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				MyApplication.closeDialog();
				String response = new String(responseBody);
				if (!response.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Success shows a deleted toast and closes the screen without setting a
						// result.
						if (jsonObject.getInt("status") == 0) {
							Toast.makeText(UserAdditionActivity.this, "删除成功！",
									Toast.LENGTH_SHORT).show();
							finish();
						} else if (jsonObject.getInt("status") == 901) {
							JToast.show(mContext, "登录超时，请重新登录！");
							Intent loginintent = new Intent();
							loginintent.setClass(mContext, LoginActivity.class);
							loginintent.putExtra("istostartmain", false);
							startActivity(loginintent);
							finish();
						} else {
							Toast.makeText(UserAdditionActivity.this,
									jsonObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				MyApplication.closeDialog();
				Toast.makeText(UserAdditionActivity.this, "网络请求错误",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Only reached in the two addition modes, because onClick sends modify mode to dosubmit.
	 */
	private void submit() {
		String name = mCustomer.getNickName();
		String address = mCustomer.getAddress();
		try {
			name = URLEncoder.encode(name, "UTF-8");
			name = URLEncoder.encode(name, "UTF-8");
			address = URLEncoder.encode(address, "UTF-8");
			address = URLEncoder.encode(address, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = "http://203.0.113.10:80/";
		// All fields go into the query string of a single GET URL, so their values become part of
		// the URL text.
		if (mFrom == UserManagerFragment.TAG_USER_ADDITION || mFrom == ChooseCustomerActivity.TAG_USER_ADDITION) {
			url += "haieryl/api/"
					+"managerUser.do?action=addUser&nickName="
					+ name
					+ "&sex="
					+ mCustomer.getSex()
					+ "&msisdn="
					+ mCustomer.getMsisdn()
					+ "&birthday="
					+ mCustomer.getBirthday()
					+ "&openId="
					+ MyApplication.getLoginUser().getOpenId()
					+ "&height="
					+ mCustomer.getHeight()
					+ "&weight="
					+ mCustomer.getWeight()
					+ "&id_card=" + mCustomer.getIdCard() + "&address=" + address;

		}

		// The button stays disabled while the request is in flight and is re-enabled in both
		// onResponse and onError, which blocks double submission.
		btn_submit.setEnabled(false);
		MyApplication.getVolleyHelper()._StringRequest(mContext, mTag, url,
				new DefaultVolleyRequest<String>(mContext) {

					@Override
					protected void onResponse(String response) throws Exception {
						btn_submit.setEnabled(true);
						Gson gson = new Gson();
						ResponseBean r = gson.fromJson(response,
								ResponseBean.class);
						// Both status 0 and 102 are handled as success, and the returned "object"
						// JSON replaces mCustomer.
						if (r.status == 0 || r.status == 102) {
							mCustomer = gson.fromJson(r.object,
									CustomerBean.class);
							if(!TextUtils.isEmpty(mCustomer.getBirthday())){
								// Converts the server's "yyyy-MM-dd HH:mm:ss" birthday to an
								// epoch-millisecond string, the form init expects in modify mode.
								mCustomer.setBirthday(TimeUtils.parseDate(mCustomer.getBirthday(), "yyyy-MM-dd HH:mm:ss").getTime()+"");
							}
							// An add started from the user list returns RESULT_OK, shows the
							// server's message and closes.
							if (mFrom == UserManagerFragment.TAG_USER_ADDITION) {
								JToast.show(mContext, r.msg);
								Intent intent = new Intent(mContext,
										UserManagerFragment.class);
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else if (mFrom == HealthRecordActivity.TAG_USER_MODIFY) {
								JToast.show(mContext, "修改成功");
								Intent intent = new Intent(mContext,
										HealthRecordActivity.class);
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else if (mFrom == ChooseCustomerActivity.TAG_USER_ADDITION) {
								// An add started from the customer chooser returns the new bean in
								// the "customer" extra. A userId of 0 is taken as a failed add, so
								// the screen stays open.
								if (mCustomer.getUserId() != 0) {
									JToast.show(mContext, "添加成功");
									Intent intent = new Intent(mContext,
											Gauging.class);
									intent.putExtra("customer", mCustomer);
									setResult(Activity.RESULT_OK, intent);
									finish();
								} else {
									JToast.show(mContext, "数据异常");
								}

							}
						} else {
							// A 901 status goes to the login screen. Any other failure shows the
							// server's "msg".
							if(r.status == 901){
								JToast.show(mContext, "登录超时，请重新登录！");
								Intent loginintent = new Intent();
								loginintent.setClass(mContext, LoginActivity.class);
								loginintent.putExtra("istostartmain", false);
								startActivity(loginintent);
								finish();
							}else{
								JToast.show(mContext, r.msg);
							}
							
						}
					}

					@Override
					protected void onError(String msg) {
						super.onError(msg);
						btn_submit.setEnabled(true);
					}
				});

	}


	/**
	 * Returns true only when every check passes. Checks run in order (name, phone, sex, birthday,
	 * then ID card), and only the first failure is shown.
	 */
	private boolean preSubmit() {
		boolean flag = false;
		String name = edt_name.getText().toString();
		String phone = edt_phone.getText().toString();
		int sex = (Integer) tv_sex.getTag();
		String birthday = tv_birthday.getText().toString().trim();
		String idCard = tv_idCard.getText().toString();
		String address = tv_address.getText().toString();

		if (TextUtils.isEmpty(name)) {
			JToast.show(this, "姓名不能为空");
		} else if (TextUtils.isEmpty(phone)) {
			JToast.show(this, "手机号不能为空");
		} else if (phone.length() != 11 || !Utils.isMobileNO(phone)) {
			JToast.show(this, "手机格式不正确");

		} else if (sex < 1 || sex > 2) {
			JToast.show(this, "性别不能为空");
		} else if (TextUtils.isEmpty(birthday)) {
			JToast.show(this, "生日不能为空");
		} else {
			// Each addition mode gets a fresh bean. Modify mode keeps the bean from the intent, so
			// the setters below change it before the remaining checks run.
			if (mFrom == UserManagerFragment.TAG_USER_ADDITION) {
				mCustomer = new CustomerBean();
			} else if (mFrom == HealthRecordActivity.TAG_USER_MODIFY) {

			} else if (mFrom == ChooseCustomerActivity.TAG_USER_ADDITION) {
				mCustomer = new CustomerBean();
			} else {
				JToast.show(mContext, "数据异常");
				return false;
			}
			mCustomer.setNickName(name);
			mCustomer.setMsisdn(phone);
			mCustomer.setSex(sex);
			// The birthday is stored as yyyyMMdd, the picked date with its dashes removed.
			mCustomer.setBirthday(TimeUtils.format(
					TimeUtils.parseDate(birthday, "yyyy-MM-dd"), "yyyyMMdd"));
			// A blank height or weight leaves the bean's value as it was. Non-numeric text throws
			// NumberFormatException from parseInt or parseDouble.
			if (!tv_shengao.getText().toString().equals("")) {
				mCustomer.setHeight(Integer.parseInt(tv_shengao.getText()
						.toString()));
			}
			if (!tv_tizhong.getText().toString().equals("")) {
				mCustomer.setWeight(Double.parseDouble(tv_tizhong.getText()
						.toString()));
			}
			
			// A non-empty ID number must be 18 characters. Otherwise a toast is shown and flag
			// stays false, even though name, phone, sex, birthday, height and weight are already
			// written to mCustomer.
			if (!(tv_idCard.getText().toString().equals(""))&&tv_idCard.getText().toString().length() != 18) {
				Toast.makeText(UserAdditionActivity.this, "请输入18位身份证号",Toast.LENGTH_SHORT).show();
				
			}else{ 
				if (!(tv_idCard.getText().toString().equals(""))) {
					// IDCardValidate is treated as returning an empty string for a valid number
					// and an error message otherwise; that message is shown as the toast.
					if(!IDCard.IDCardValidate(tv_idCard.getText().toString()).equals("")){
						
						Toast.makeText(UserAdditionActivity.this,IDCard.IDCardValidate(tv_idCard.getText().toString()),Toast.LENGTH_SHORT).show();
					
						return false;
					}else{
						String idCard_birthday = IDCard.getBothByCardNum(idCard);
						// The birthday taken from the ID number must equal the picked yyyy-MM-dd
						// text exactly, or the submit is refused.
						if(!birthday.equals(idCard_birthday)){
							Toast.makeText(UserAdditionActivity.this,"出生日期与身份证号不匹配",Toast.LENGTH_SHORT).show();
							
							return false;
						}
					}
				}
				// ID card and address are set only after the ID checks pass, and an empty ID
				// number skips those checks.
				mCustomer.setIdCard(idCard);
				mCustomer.setAddress(address);
				flag = true;
			}
		}

		return flag;
	}
}
