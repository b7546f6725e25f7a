/*
 * Runs one customer's spot-check measurement session over a Bluetooth device link, shows the
 * readings, and uploads them as a health-check record. Readings arrive as messages on mHandler,
 * which StaticReceive receives once a connection exists. The NIBP and ECG buttons send start and
 * stop commands through SpotSendCMDThread, and those messages update the text fields, the waves
 * and the button labels. Static fields (context, isalive, hasReceivedMSG, ECGDRAWDATA, the
 * nibpresult views) are shared with other classes and are reset in onCreate and onDestroy. The
 * report button calls preSubmit to copy the displayed text into mRecord, then submit to post it as
 * a signed request.
 */
package com.caltevo.haieryl.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.creative.SpotCheck.SpotSendCMDThread;
import com.creative.SpotCheck.StatusMsg;
import com.creative.base.BaseDate;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.bean.HealthRecordBean;
import com.caltevo.haieryl.common.device.bluetooth.ConnectActivity;
import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;
import com.caltevo.haieryl.common.device.draw.DrawPC300NIBPRect;
import com.caltevo.haieryl.common.device.draw.DrawPC300SPO2Rect;
import com.caltevo.haieryl.common.device.draw.DrawThreadPC300;
import com.caltevo.haieryl.common.device.recvdata.StaticReceive;
import com.caltevo.haieryl.common.utils.Md5;
import com.caltevo.haieryl.common.utils.ZipUtils;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.caltevo.haieryl.module.usermanager.HealthRecordDetailActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.utils.TextUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import haier.homecare.cn.healthymanager.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.security.SecureRandom;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gauging extends Activity {

	/**
	 * Message code that showPulse posts 50 ms after showing the pulse icon, so that the icon is
	 * hidden again.
	 */
	public static final int RECEIVEMSG_PULSE_OFF = 0x115;
	/**
	 * Holds the most recently created instance; newhandler casts it back to Gauging so it can
	 * finish it.
	 */
	private static Context context;
	/**
	 * These six views are public and static so that code outside this class can write
	 * blood-pressure text into them; preSubmit takes the first one that is not empty as the
	 * blood-pressure result.
	 */
	public static TextView nibpresult1;
	public static TextView nibpresult2;
	public static TextView nibpresult3;
	public static TextView nibpresult4;
	public static TextView nibpresult5;
	public static TextView nibpresult6;
	/**
	 * ECG wave samples for the report; replaced with an empty list in onCreate and when an ECG
	 * measurement starts (521 with arg1 0), and serialized by getJSON on submit.
	 */
	public static List<BaseDate.Wave> ECGDRAWDATA = new ArrayList<>();
	/**
	 * True between onCreate and onDestroy; it gates the disconnect toast, the reconnect attempt
	 * and the connect toast, so a destroyed screen does not react.
	 */
	private static boolean isalive = true;
	/**
	 * Cleared before each blood-pressure button press; if nothing has set it when the one-second
	 * MyCountDownTimer ends, replyCheckHandler broadcasts "disconnect".
	 */
	public static boolean hasReceivedMSG = false;
	/**
	 * Any message received while the screen is alive shows a disconnection toast and finishes the
	 * current instance; the message content is ignored.
	 */
	public static Handler newhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isalive) {
				Toast.makeText(context, "与一体机连接已断开！", Toast.LENGTH_SHORT).show();
				((Gauging) context).finish();
			}
		}
	};

	/**
	 * Filled by preSubmit from the on-screen values and read by submit to build the request
	 * parameters.
	 */
	private HealthRecordBean mRecord = new HealthRecordBean();

	private Button submmit;
	private TextView title;
	private ImageButton back;
	private Resources myResources;
	/**
	 * 操作结果提示语
	 */
	private String[] nibpERR;
	/**
	 * Indexed by arg2 of the ECG-finished message; nibpERR is indexed by the nBPErr code of the
	 * blood-pressure result.
	 */
	private String[] ecgERR;

	/**
	 * 接收显示文字控件
	 */
	private TextView tv_SYS, tv_DIA, tv_PR, tv_SPO, tv_TMP, tv_GLU, tv_MSG, tv_MODE;
	private TextView xdresult;
	private TextView tv_name, tv_phone, tv_old, tv_sex;

	private Button bt_BIBP;
	private Button bt_ECG;
	/**
	 * 绘图类
	 */
	private DrawThreadPC300 drawRunnablePC300;
	private DrawPC300SPO2Rect drawPC300SPO2Rect;
	private DrawPC300NIBPRect drawPC300NIBPRect;

	/**
	 * 绘图线程
	 */
	private Thread drawThread, drawPC300SPO2RectThread;

	/**
	 * 脉搏图像
	 */
	private ImageView img_Pulse;
	private ImageView img_Battery;

	/**
	 * 电池状态
	 */
	private int[] batteryRes = { R.mipmap.battery_0, R.mipmap.battery_1, R.mipmap.battery_2, R.mipmap.battery_3 };
	private int[] batteryRes_img = { R.mipmap.battery_0_ing, R.mipmap.battery_1_ing, R.mipmap.battery_2_ing, R.mipmap.battery_3_ing };

	private boolean isECGIng = false;
	private boolean isNIBPIng = false;
	private boolean isSpo2Ing = false;
	/**
	 * shouldreconnect keeps the polling loop in reconnectTh running; isconnecting is set by
	 * openBluetooth and cleared when the connect screen returns, so repeated "not connected" ticks
	 * do not open several connect screens.
	 */
	private boolean shouldreconnect = true;
	private boolean isconnecting = false;
	private Handler reconnecthand = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("choglian", msg.what + "");

			// Only a "not connected" tick (what 1), while the screen is alive and no connection
			// attempt is pending, starts openBluetooth.
			if (msg.what == 1 && isalive&&!isconnecting) {
				openBluetooth();
			}
		}

	};
	private Thread reconnectTh;

	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.realplay_pc300_bt_nibp:
				// 增加是否连接检测
				hasReceivedMSG = false;
				// Without a link the press only opens the connect screen; hasReceivedMSG has
				// already been cleared.
				if (!MyBluetooth.isConnected) {
					connectDevice();
				} else {
					// The same button toggles: it stops a running measurement or starts one on a
					// worker thread.
					if (isNIBPIng) {
						// 停止测量血压
						SpotSendCMDThread.SendStopMeasure();

					} else {

						new Thread() {
							public void run() {
								try {
									// 开始血压测量
									SpotSendCMDThread.SendStartMeasure();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
					// A one-shot one-second timer; when it finishes, replyCheckHandler checks
					// whether hasReceivedMSG was set in the meantime.
					new MyCountDownTimer(1000, 1000).start();
				}
				break;
			case R.id.realplay_pc300_bt_ecg:
				if (!MyBluetooth.isConnected) {
					connectDevice();
				} else if (StatusMsg.ECG_DEVICE_STATUS == 1) {

					if (isECGIng) {
						// 停止ECG测量
						SpotSendCMDThread.SendStopECG();

					} else {
						// 开始ECG测量
						SpotSendCMDThread.SendStartECG();
					}
				} else {
					Toast.makeText(Gauging.this, R.string.measure_ecg_connect_dev, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	private Handler replyCheckHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!hasReceivedMSG) {
				sendBroadcast(new Intent("disconnect"));
			}
		}
	};

	/**
	 * Runs on the main thread and receives both device data from StaticReceive and messages from
	 * the draw view; each what code updates one part of the screen. The pulse field is written by
	 * ECG first, then SpO2, then blood pressure, which is why several cases check isECGIng and
	 * isSpo2Ing.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 527:// 心跳灯亮
				showPulse(true);
				break;
			case RECEIVEMSG_PULSE_OFF:
				showPulse(false);
				break;
			case 526:// 电池信息

				setBattery(msg.arg1, msg.arg2);

				break;
			case 515:
				// When no probe is reported, SpO2 is marked idle and the wave is cleared;
				// otherwise nSpO2 is shown, and nPR too unless ECG owns the pulse field.
				Bundle spo2Data = msg.getData();
				if (!isECGIng) {
					setTVtext(tv_MODE, "Pleth");
				}
				if (!spo2Data.getBoolean("bProbe")) {
					isSpo2Ing = false;
					drawRunnablePC300.cleanWaveData();
				} else {
					isSpo2Ing = true;
					setSPO2(spo2Data.getInt("nSpO2") + "");
					if (!isECGIng) {
						setPR(spo2Data.getInt("nPR") + "");
					}
				}
				break;
			case 517:

				Bundle tmpData = msg.getData();
				// nResultStatus 0 shows the value, 1 shows "L" and 2 shows "H"; any other status
				// leaves the field unchanged.
				if (tmpData.getInt("nResultStatus") == 0) {
					setTMP(msg.getData().getFloat("nTmp") + "");
				} else if (tmpData.getInt("nResultStatus") == 1) {
					setTMP("L");
				} else if (tmpData.getInt("nResultStatus") == 2) {
					setTMP("H");
				}
				break;
			case 518://血糖
				// Same scheme for glucose, taken from arg1: 0 shows the "xt" float, 1 shows "L", 2
				// shows "H".
				if (msg.arg1 == 1) {
					setGLU("L");
				} else if (msg.arg1 == 2) {
					setGLU("H");
				} else if (msg.arg1 == 0) {
					setGLU(msg.getData().getFloat("xt") + "");
				}

				break;
			case 519:
			case 520:
				Toast.makeText(Gauging.this, R.string.connect_connect_off, Toast.LENGTH_SHORT).show();
				break;

			case 521:
				// arg1 0 means ECG started: a fresh sample list is made and the button label
				// changes to stop. arg1 1 means stopped. arg1 2 means finished, with a result
				// index in arg2 and a pulse value in obj.
				if (msg.arg1 == 0) {
					ECGDRAWDATA = new ArrayList<BaseDate.Wave>();
					isECGIng = true;
					checkECGStatus(true);
					setTVtext(tv_MODE, "ECG");
					if (!isSpo2Ing) {
						setPR("");
					}
				} else if (msg.arg1 == 1) {
					isECGIng = false;

					checkECGStatus(false);
					drawRunnablePC300.cleanWaveData();

				} else if (msg.arg1 == 2) {
					isECGIng = false;

					checkECGStatus(false);
					// An arg2 outside ecgERR leaves the previous result text in place.
					if (msg.arg2 < ecgERR.length) {
						xdresult.setText(ecgERR[msg.arg2]);
					}
					drawRunnablePC300.cleanWaveData();
					if (!isSpo2Ing) {
						setPR(String.valueOf(msg.obj));
					}
				}
				break;
			case 522:
				// arg1 1 means measuring started and arg1 2 means stopped; the zeros written here
				// display as the no-data string through setTVtext.
				if (msg.arg1 == 1) {
					isNIBPIng = true;
					checkNIBPStatus(true);
					setSYS("0");
					setDIA("0");
					if (!isSpo2Ing) {
						setPR("0");
					}
				} else if (msg.arg1 == 2) {
					isNIBPIng = false;
					checkNIBPStatus(false);
					setSYS("0");
					setDIA("0");
				}
				break;
			case 523:
				// Live cuff pressure arrives in arg2 and is drawn as a non-final bar; arg1 0 also
				// flashes the pulse icon.
				setSYS(msg.arg2 + "");
				if (msg.arg1 == 0) {
					showPulse(true);
				}
				drawPC300NIBPRect.setNIBP(msg.arg2, false);
				break;
			case 524:
				isNIBPIng = false;
				checkNIBPStatus(false);
				Bundle nibpData = msg.getData();
				nibpData.getBoolean("bHR");
				int pr = nibpData.getInt("nPulse");
				int sys = nibpData.getInt("nSYS");
				int dia = nibpData.getInt("nDIA");
				int grade = nibpData.getInt("nGrade");
				int err = nibpData.getInt("nBPErr");
				// Error code 10 is treated as a valid result. Any other code zeroes the fields and
				// is used as an index into nibpERR for the toast, and code 15 is mapped to the
				// array's last entry.
				if (err == 10) {
					setSYS(sys + "");

					setDIA(dia + "");

					if (!isSpo2Ing && !isECGIng) {
						setPR(pr + "");
					}
					drawPC300NIBPRect.setNIBP(grade, true);
				} else {
					setSYS("0");
					setDIA("0");
					if (!isSpo2Ing) {
						setPR("0");
					}
					if (err == 15) {
						err = nibpERR.length - 1;
					}
					drawPC300NIBPRect.setNIBP(0, false);
					Toast.makeText(Gauging.this, "血压测量失败:" + nibpERR[err], Toast.LENGTH_SHORT).show();
				}

				break;
			case 525:// 导联脱落
				// A false bLeadoff shows the measure_lead_off text; true clears the message line.
				if (!msg.getData().getBoolean("bLeadoff")) {
					setTVtext(tv_MSG, myResources.getString(R.string.measure_lead_off));
				} else {
					tv_MSG.setText("");
				}
				break;
			}

		}
	};

	@Override
	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gauging);
		PushAgent.getInstance(this).onAppStart();

		// Set first so that newhandler can finish this instance even during setup.
		context = this;

		mCustomer = (CustomerBean) getIntent().getSerializableExtra("customer");
		// Without a customer there is nothing to show or submit, so the screen closes before any
		// view or thread is set up.
		if (mCustomer == null) {
			JToast.show(Gauging.this, "数据异常");
			this.finish();
			return;
		}
		// Clears static state that a previous instance may have left behind.
		hasReceivedMSG = false;
		ECGDRAWDATA = new ArrayList<BaseDate.Wave>();
		// 初始化资源
		myResources = getResources();
		nibpERR = myResources.getStringArray(R.array.bp_err_new);
		ecgERR = myResources.getStringArray(R.array.ecg_measureres);
		isalive = true;
		shouldreconnect = true;
		isconnecting = false;
		// 加载组件
		nibpresult1 = findViewById(R.id.nibp_result1);
		nibpresult2 = findViewById(R.id.nibp_result2);
		nibpresult3 = findViewById(R.id.nibp_result3);
		nibpresult4 = findViewById(R.id.nibp_result4);
		nibpresult5 = findViewById(R.id.nibp_result5);
		nibpresult6 = findViewById(R.id.nibp_result6);
		tv_SYS = findViewById(R.id.realplay_pc300_tv_sys);
		tv_DIA = findViewById(R.id.realplay_pc300_tv_dia);
		tv_SPO = findViewById(R.id.realplay_pc300_tv_spo);
		tv_PR = findViewById(R.id.realplay_pc300_tv_pr);
		tv_TMP = findViewById(R.id.realplay_pc300_tv_temp);
		tv_GLU = findViewById(R.id.realplay_pc300_tv_glu);
		tv_MSG = findViewById(R.id.realplay_pc300_tv_msg);
		tv_MODE = findViewById(R.id.realplay_pc300_tv_mode);

		xdresult = findViewById(R.id.xindian_result);

		bt_BIBP = findViewById(R.id.realplay_pc300_bt_nibp);
		bt_ECG = findViewById(R.id.realplay_pc300_bt_ecg);

		drawRunnablePC300 = findViewById(R.id.realpaly_pc300_view_draw);
		// The draw view posts messages back to mHandler; it and the SpO2 rect view each run on
		// their own thread until onDestroy stops them.
		drawRunnablePC300.setmHandler(mHandler);
		drawThread = new Thread(drawRunnablePC300, "DrawPC300SNT");
		drawThread.start();

		drawPC300SPO2Rect = findViewById(R.id.realpaly_pc300_draw_spo_rect);
		drawPC300NIBPRect = findViewById(R.id.realpaly_pc300_draw_nibp_rect);
		drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect, "DrawPC300RectThread");
		drawPC300SPO2RectThread.start();

		img_Pulse = findViewById(R.id.realplay_pc300_img_pulse);
		img_Battery = findViewById(R.id.realplay_pc300_img_battery);
		bt_BIBP.setOnClickListener(myOnClickListener);
		bt_ECG.setOnClickListener(myOnClickListener);
		// If a link already exists, data is routed here at once; otherwise onActivityResult does
		// it after a successful connection.
		if (MyBluetooth.isConnected) {
			StaticReceive.setmHandler(mHandler);
		}

		back = findViewById(R.id.back);
		title = findViewById(R.id.title);
		title.setText("健康监测");
		submmit = findViewById(R.id.rightBtn);
		submmit.setText("生成报告");

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Gauging.this.finish();

			}
		});

		submmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// preSubmit throws on a displayed value that does not parse as a number; the catch
				// turns that into a toast.
				try {
					if (preSubmit()) {
						submit();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					JToast.show(Gauging.this, "数据异常");
				}
			}
		});

		// Each second it posts what 1 to reconnecthand when not connected and what 0 when
		// connected, looping until onDestroy clears shouldreconnect.
		reconnectTh = new Thread(new Runnable() {

			@Override
			public void run() {
				while (shouldreconnect) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					Message m = new Message();
					if (MyBluetooth.isConnected) {
						m.what = 0;
					} else {
						m.what = 1;
					}
					reconnecthand.sendMessage(m);
				}
			}
		});
		tv_name = findViewById(R.id.tv_name);
		tv_phone = findViewById(R.id.tv_phone);
		tv_old = findViewById(R.id.tv_old);
		tv_sex = findViewById(R.id.tv_sex);

		tv_name.setText("姓名:" + mCustomer.getNickName());
		tv_phone.setText("手机:" + mCustomer.getMsisdn());
		if (mCustomer.getSex() == 1) {
			tv_sex.setText("性别:男");
		} else {
			tv_sex.setText("性别:女");
		}
		if (!TextUtils.isEmpty(mCustomer.getBirthday())) {
			// The birthday is stored as a string of epoch milliseconds.
			Date date = new Date(Long.parseLong(mCustomer.getBirthday()));
			tv_old.setText("年龄:" + getAge(date) + "岁");
		}

	}

	private void submit() {
		String ecgResult = mRecord.getEcgResult();
		String bloodResult = mRecord.getBloodResult();
		// The free-text results are URL-encoded before being put into the form; a failed encoding
		// leaves the raw text.
		try {
			if (!TextUtils.isEmpty(ecgResult)) {
				ecgResult = URLEncoder.encode(ecgResult, "UTF-8");
			}
			if (!TextUtils.isEmpty(bloodResult)) {
				bloodResult = URLEncoder.encode(bloodResult, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = "http://203.0.113.10:80/haieryl/api/managerUser.do";

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		long timestamp = System.currentTimeMillis();
		// Random nonce in the range 0 to 99998, sent in a header and included in the signature.
		int nonceStr = new SecureRandom().nextInt(99999);
		String[] paramArr = new String[] { "openId=" + MyApplication.getLoginUser().getOpenId(), "timestamp=" + timestamp, "nonceStr=" + nonceStr };
		// Sorting orders the pairs by name (nonceStr, openId, timestamp), so the signed text is
		// "nonceStr=…&openId=…&timestamp=…" followed directly by the user secret, then MD5-hashed.
		Arrays.sort(paramArr);
		StringBuffer content = new StringBuffer();
		for (String str : paramArr) {
			if (content.length() == 0) {
				content.append(str);
			} else {
				content.append("&" + str);
			}
		}
		String mySign = Md5.getMd5Value(content + MyApplication.getLoginUser().getUserSecret());

		asyncHttpClient.addHeader("openId", MyApplication.getLoginUser().getOpenId());
		asyncHttpClient.addHeader("openId", MyApplication.getLoginUser().getOpenId());
		asyncHttpClient.addHeader("signature", String.valueOf(mySign));
		asyncHttpClient.addHeader("timestamp", timestamp + "");
		asyncHttpClient.addHeader("nonceStr", nonceStr + "");

		asyncHttpClient.setConnectTimeout(80000);
		asyncHttpClient.setResponseTimeout(80000);

		RequestParams params = new RequestParams();
		params.put("action", "addHealthCHeck");
		params.put("userId", mRecord.getUserId() + "");
		params.put("disastolic", mRecord.getDisastolic() + "");
		params.put("systolic", mRecord.getSystolic() + "");
		params.put("oxygen", mRecord.getOxygen() + "");
		params.put("pulse", mRecord.getPulse() + "");
		params.put("temperature", mRecord.getTemperature() + "");
		params.put("bloodSugar", mRecord.getBloodSugar() + "");
		params.put("ecgResult", ecgResult + "");
		params.put("bloodResult", bloodResult + "");
		// The ECG track JSON from getJSON is compressed with ZipUtils.zip before upload.
		params.put("eckTrackStr", ZipUtils.zip(mRecord.getEckTrackStr()));
		params.put("openId", MyApplication.getLoginUser().getOpenId());
		// The progress dialog is closed in both the success and the failure callback.
		MyApplication.showDialog(Gauging.this);
		asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {
				MyApplication.closeDialog();
				String response = new String(res);
				// An empty body only closes the dialog. Status 0 opens the detail screen with the
				// new check id from "obj", 901 sends the user back to login, and any other status
				// shows the server's "msg".
				if (!response.equals("")) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
						if (jsonObject.getInt("status") == 0) {
							Toast.makeText(Gauging.this, "提交成功！", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(Gauging.this, HealthRecordDetailActivity.class);
							intent.putExtra("checkId", jsonObject.getLong("obj"));
							startActivity(intent);
							Gauging.this.finish();
						} else if (jsonObject.getInt("status") == 901) {
							JToast.show(Gauging.this, "登录超时，请重新登录！");
							Intent loginintent = new Intent();
							loginintent.setClass(Gauging.this, LoginActivity.class);
							loginintent.putExtra("istostartmain", false);
							startActivity(loginintent);
							Gauging.this.finish();
						} else {
							Toast.makeText(Gauging.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MyApplication.closeDialog();
				Toast.makeText(Gauging.this, "网络请求错误", Toast.LENGTH_SHORT).show();
			}

		});

	}

	private boolean preSubmit() throws Exception {
		// Copies each displayed value that is neither empty nor "--" into mRecord and returns true
		// if at least one was copied; number parsing errors propagate to the caller.
		boolean isOK = false;// 如果一项没检测，就不能提交

		// 血压结果
		String xy = nibpresult1.getText().toString().trim();
		if (xy.equals("")) {
			xy = nibpresult2.getText().toString().trim();
		}
		if (xy.equals("")) {
			xy = nibpresult3.getText().toString().trim();
		}
		if (xy.equals("")) {
			xy = nibpresult4.getText().toString().trim();
		}
		if (xy.equals("")) {
			xy = nibpresult5.getText().toString().trim();
		}
		if (xy.equals("")) {
			xy = nibpresult6.getText().toString().trim();
		}
		String ssy = tv_SYS.getText().toString().trim();
		String szy = tv_DIA.getText().toString().trim();
		String ml = tv_PR.getText().toString().trim();
		String xyang = tv_SPO.getText().toString().trim();
		String tw = tv_TMP.getText().toString().trim();
		String xt = tv_GLU.getText().toString().trim();
		String xdt = xdresult.getText().toString().trim();
		mRecord.setUserId(mCustomer.getUserId());
		if (!TextUtils.isEmpty(szy) && !szy.equals("--")) {
			mRecord.setDisastolic(Integer.parseInt(szy));
			isOK = true;
		}
		if (!TextUtils.isEmpty(ssy) && !ssy.equals("--")) {

			mRecord.setSystolic(Integer.parseInt(ssy));
			isOK = true;
		}
		if (!TextUtils.isEmpty(xyang) && !xyang.equals("--")) {

			mRecord.setOxygen(Double.parseDouble(xyang));
			isOK = true;
		}
		if (!TextUtils.isEmpty(ml) && !ml.equals("--")) {

			mRecord.setPulse(Integer.parseInt(ml));
			isOK = true;
		}
		// L and H are the device's marks for a reading out of its range: no value to send
		if (!TextUtils.isEmpty(tw) && !tw.equals("--") && !tw.equals("L") && !tw.equals("H")) {

			mRecord.setTemperature(Double.parseDouble(tw));
			isOK = true;
		}
		if (!TextUtils.isEmpty(xt) && !xt.equals("--") && !xt.equals("L") && !xt.equals("H")) {

			mRecord.setBloodSugar(Double.parseDouble(xt));
			isOK = true;
		}
		if (!TextUtils.isEmpty(xdt) && !xdt.equals("--")) {

			mRecord.setEcgResult(xdt);
			isOK = true;
		}

		if (!TextUtils.isEmpty(xy) && !xy.equals("--")) {

			mRecord.setBloodResult(xy);
			isOK = true;
		}
		// A non-empty ECG sample list counts as a measurement even if no ECG result text is shown.
		if (ECGDRAWDATA != null && ECGDRAWDATA.size() > 0) {
			mRecord.setEckTrackStr(getJSON());
			isOK = true;
		}
		if (!isOK) {
			JToast.show(Gauging.this, "请至少检测一项");
		}
		return isOK;
	}

	/**
	 * 将List<Wave> 转成JSON
	 */
	private String getJSON() throws Exception {

		// Each Wave becomes {"x": data, "y": flag}, kept in list order.
		JSONArray array = new JSONArray();
		for (int i = 0; i < ECGDRAWDATA.size(); i++) {
			JSONObject obj = new JSONObject();
			obj.put("x", ECGDRAWDATA.get(i).data);
			obj.put("y", ECGDRAWDATA.get(i).flag);
			array.put(obj);
		}
		return array.toString();
	}

	/**
	 * 连接设备
	 */
	private void connectDevice() {
		if (!MyBluetooth.isConnected) {
			// Request code 0x100 is matched in onActivityResult, which routes data to mHandler on
			// success.
			Intent i = new Intent(Gauging.this, ConnectActivity.class);
			i.putExtra("device", 0);
			startActivityForResult(i, 0x100);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0x100:
			// Cleared for any result so that the reconnect poll can try again; only resultCode 1
			// routes device data to this screen.
			isconnecting = false;
			if (resultCode == 1) {
				StaticReceive.setmHandler(mHandler);
				if (isalive) {
					Toast.makeText(this, "连接成功", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 校验ECG测量按钮状态
	 * 
	 * @param isStart
	 *            true :开始 false:停止
	 */
	private void checkECGStatus(boolean isStart) {
		if (isStart) {
			bt_ECG.setText(R.string.measure_stop);
		} else {
			bt_ECG.setText(R.string.measure_ecg);
		}
	}

	/**
	 * 校验血压测试按钮状态
	 * 
	 * @param isStart
	 *            true :开始 false:停止
	 */
	private void checkNIBPStatus(boolean isStart) {
		if (isStart) {
			bt_BIBP.setText(R.string.measure_stop);
		} else {
			bt_BIBP.setText(R.string.measure_nibp);
		}
	}

	/**
	 * Flashes the pulse icon: visible now, then hidden by a RECEIVEMSG_PULSE_OFF message from a
	 * short-lived thread after 50 ms; each call starts its own thread.
	 */
	private void showPulse(boolean isShow) {
		if (isShow) {
			img_Pulse.setVisibility(View.VISIBLE);

			new Thread() {
				public void run() {
					super.run();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(RECEIVEMSG_PULSE_OFF);
				}
			}.start();
		} else {
			img_Pulse.setVisibility(View.INVISIBLE);
		}
	}

	private int batteryCnt = 0;
	private long batteryTime = 0;

	/**
	 * 设置电池状态
	 * 
	 * @param battery
	 *            电池电量档位
	 * @param cell
	 *            电池电量细化值
	 */
	private void setBattery(int battery, int cell) {
		// While charging (cell 1), each message advances batteryCnt modulo 4 (0, 1, 2, 3, 0) to
		// animate the charging icons; cells 0 and 2 reset the counter and show the static icon for
		// the level.
		if (cell == 0) {

			batteryCnt = 0;
			if (battery == 0) {
				long time = System.currentTimeMillis();
				if (time - batteryTime >= 500) {
					batteryTime = time;
				}
			}
		} else if (cell == 1) {
			batteryCnt = (batteryCnt + 1) % batteryRes_img.length;
		} else if (cell == 2) {
			batteryCnt = 0;

		}
		// The level in battery is used directly as an index, so it must be 0 to 3 when cell is not
		// 1.
		setImgResource(img_Battery, cell == 1 ? batteryRes_img[batteryCnt] : batteryRes[battery]);
	}

	/**
	 * 设置图片资源ID
	 */
	private void setImgResource(ImageView img, int res) {
		// The icon is made visible on its first update.
		if (!img.isShown()) {
			img.setVisibility(View.VISIBLE);
		}
		img.setImageResource(res);
	}

	private void setSPO2(String data) {
		setTVtext(tv_SPO, data);
	}

	private void setPR(String data) {
		setTVtext(tv_PR, data);
	}

	private void setSYS(String data) {
		setTVtext(tv_SYS, data);
	}

	private void setDIA(String data) {
		setTVtext(tv_DIA, data);
	}

	private void setTMP(String itemp) {
		setTVtext(tv_TMP, itemp + "");
	}

	private void setGLU(String data) {
		setTVtext(tv_GLU, data);
	}

	private void setTVtext(TextView tv, String msg) {
		if (tv != null && msg != null) {
			// "0", "" and "0.0" all display the no-data string, so the zero placeholders written
			// during a blood-pressure reset show as no data, and preSubmit later reads that
			// string.
			if (msg.equals("0") || msg.equals("") || msg.equals("0.0")) {
				tv.setText(myResources.getString(R.string.const_data_nodata));
			} else {
				tv.setText(msg);
			}
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		// Only pauses the draw loops; the threads stay alive, and onResume continues them.
		if (drawThread != null && !drawRunnablePC300.isPause()) {
			drawRunnablePC300.Pause();
		}
		if (drawPC300SPO2RectThread != null && !drawPC300SPO2Rect.isPause()) {
			drawPC300SPO2Rect.Pause();
		}
	};

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The thread references are null only after onDestroy in this class; a null reference gets
		// a fresh thread over the same view.
		if (drawThread == null) {
			drawThread = new Thread(drawRunnablePC300, "DrawPC300Thread");
			drawThread.start();
		} else if (drawRunnablePC300.isPause()) {
			drawRunnablePC300.Continue();
		}
		if (drawPC300SPO2RectThread == null) {
			drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect, "DrawPC300RectThread");
			drawPC300SPO2RectThread.start();
		} else if (drawPC300SPO2Rect.isPause()) {
			drawPC300SPO2Rect.Continue();
		}
	};

	protected void onDestroy() {
		super.onDestroy();
		// These flags stop the reconnect loop and the disconnect and connect toasts for this
		// instance.
		isalive = false;
		hasReceivedMSG = false;
		shouldreconnect = false;

		if (drawRunnablePC300 != null && !drawRunnablePC300.isStop()) {
			drawRunnablePC300.Stop();
		}
		drawThread = null;
		if (drawPC300SPO2Rect != null && !drawPC300SPO2Rect.isStop()) {
			drawPC300SPO2Rect.Stop();
		}
		drawPC300SPO2RectThread = null;

	}

	/**
	 * Whole years from the year difference, minus one if today's MMdd sorts before the birth MMdd:
	 * a year difference of 34 with today "0301" and birth "0815" gives 33.
	 */
	public static int getAge(Date birthDate) {
		Date now = new Date();
		SimpleDateFormat format_y = new SimpleDateFormat("yyyy");
		SimpleDateFormat format_M = new SimpleDateFormat("MMdd");

		String birth_year = format_y.format(birthDate);
		String this_year = format_y.format(now);

		String birth_month = format_M.format(birthDate);
		String this_month = format_M.format(now);
		// 计算整岁数
		int age = Integer.parseInt(this_year) - Integer.parseInt(birth_year);
		if (this_month.compareTo(birth_month) < 0)// 当前日期在生日之前，年龄减一
		{
			age -= 1;
		}
		// A birth date in the future gives a negative difference, which is clamped to 0.
		if (age < 0) {
			age = 0;
		}
		return age;
	}

	/**
	 * The timer started by openBluetooth when the adapter has to be switched on; bluetoothHandler
	 * cancels it once the adapter is on.
	 */
	BluetoothTimer mc;
	Handler bluetoothHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Each tick (what 0) checks the adapter and, once it is on, stops the timer and opens
			// the connect screen. The finish message (what 1) either closes this screen if the
			// adapter is still off or opens the connect screen.
			if (msg.what == 0) {
				if (isBluetoothOpen()) {
					mc.cancel();
					mc = null;
					Intent i = new Intent(Gauging.this, ConnectActivity.class);
					i.putExtra("device", 0);
					startActivityForResult(i, 0x100);
					MyApplication.closeTextDialog();
				}
			} else {
				if (!isBluetoothOpen()) {
					Toast.makeText(Gauging.this, "蓝牙开启失败！", Toast.LENGTH_SHORT).show();
					Gauging.this.finish();
				} else {
					Intent i = new Intent(Gauging.this, ConnectActivity.class);
					i.putExtra("device", 0);
					startActivityForResult(i, 0x100);
				}
				MyApplication.closeTextDialog();

			}
		};
	};

	/**
	 * Sets isconnecting before opening the connect screen, so reconnect ticks wait for its result;
	 * a disabled adapter is enabled first and polled by a five-second timer.
	 */
	private void openBluetooth() {
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter == null) {
			Toast.makeText(this, "您的设备不支持蓝牙！", Toast.LENGTH_SHORT).show();
		} else {
			isconnecting = true;
			if (blueadapter.isEnabled()) {
				Intent i = new Intent(Gauging.this, ConnectActivity.class);
				i.putExtra("device", 0);
				startActivityForResult(i, 0x100);
			} else {
				blueadapter.enable();
				// 5 s total with 1 s ticks, so the adapter state is checked about once a second
				// before the final check in onFinish.
				mc = new BluetoothTimer(5000, 1000);
				MyApplication.showTextDialog(Gauging.this, "蓝牙开启中！");
				mc.start();
			}
		}
	}

	private boolean isBluetoothOpen() {
		boolean result = false;
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter.isEnabled()) {
			result = true;
		}
		return result;
	}

	class BluetoothTimer extends CountDownTimer {

		public BluetoothTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Message m = new Message();
			m.what = 1;
			bluetoothHandler.sendMessage(m);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Message m = new Message();
			m.what = 0;
			bluetoothHandler.sendMessage(m);
		}
	}

	/**
	 * A single-interval timer used only for the blood-pressure reply check; onTick does nothing,
	 * and onFinish posts to replyCheckHandler.
	 */
	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Message m = new Message();
			m.what = 1;
			replyCheckHandler.sendMessage(m);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	private CustomerBean mCustomer;
}
