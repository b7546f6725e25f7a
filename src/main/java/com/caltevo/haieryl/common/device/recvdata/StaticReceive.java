/*
 * Callback target for the SpotCheck reader. Each reading callback packs its values into a Message
 * for the measuring screen's Handler. Each wave callback appends samples to the static DRAWDATA
 * and SPOWAVE lists that the drawing views drain. All state is static, so the new instance
 * MyBluetooth creates on each connect shares it with earlier ones. While an ECG runs, blood-oxygen
 * waves stop feeding the main trace.
 */
package com.caltevo.haieryl.common.device.recvdata;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.caltevo.haieryl.common.Gauging;
import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;
import com.creative.SpotCheck.ISpotCheckCallBack;
import com.creative.base.BaseDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收设备SDK的数据, 转成测量界面(Gauging)的消息, 波形交给绘图类
 */
public class StaticReceive implements ISpotCheckCallBack {
	/** 主波形区待画数据(心电测量时为心电, 否则为血氧) */
	public static final List<BaseDate.Wave> DRAWDATA = new ArrayList<BaseDate.Wave>();
	/** 血氧柱待画数据 */
	public static final List<BaseDate.Wave> SPOWAVE = new ArrayList<BaseDate.Wave>();

	/** 测量界面的Handler, 为null时测量界面未打开, 不发消息 */
	private static Handler mHandler;
	/**
	 * Set by OnGetECGAction and cleared in connectLost, which can run on the main thread through
	 * ReceiveService, so it is volatile.
	 */
	private static volatile boolean isECG = false;

	public static void setmHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 连接断开: 通知测量界面(519 设备断开, 520 主动断开)
	 */
	static void connectLost(int what) {
		isECG = false;
		// isECG is reset even when no screen is open, so the next link starts with blood-oxygen on
		// the main trace.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
			Gauging.newhandler.sendEmptyMessage(0);
		}
	}

	private static Handler received() {
		// Reads mHandler once, so a concurrent setmHandler(null) cannot clear it between the check
		// and the send. It also tells Gauging that data has arrived.
		Handler handler = mHandler;
		if (handler != null) {
			Gauging.hasReceivedMSG = true;
		}
		return handler;
	}

	private static void send(int what, int arg1, int arg2, Object obj, Bundle data) {
		Handler handler = received();
		if (handler != null) {
			// obtainMessage takes a pooled Message aimed at this handler. For example,
			// OnGetNIBPRealTime(true, 120) sends what 523 with arg1 0 and arg2 120.
			Message msg = handler.obtainMessage(what, arg1, arg2, obj);
			if (data != null) {
				msg.setData(data);
			}
			handler.sendMessage(msg);
		}
	}

	private static void addWaves(List<BaseDate.Wave> list, List<BaseDate.Wave> waves) {
		// Locks the same list object the drawing views lock when draining, so appends and drains
		// never interleave.
		synchronized (list) {
			list.addAll(waves);
		}
	}

	@Override
	public void OnGetSpO2Param(boolean bProbe, int nSpO2, int nPR) {
		Bundle data = new Bundle();
		data.putBoolean("bProbe", bProbe);
		data.putInt("nSpO2", nSpO2);
		data.putInt("nPR", nPR);
		send(515, 0, 0, null, data);
	}

	@Override
	public void OnGetSpO2Wave(List<BaseDate.Wave> waves) {
		// SPOWAVE always receives the samples, but DRAWDATA only when no ECG is running, so the
		// main trace never mixes oxygen and ECG.
		if (received() != null) {
			addWaves(SPOWAVE, waves);
			if (!isECG) {
				addWaves(DRAWDATA, waves);
			}
		}
	}

	@Override
	public void OnGetNIBPAction(int nStatus) {
		send(522, nStatus, 0, null, null);
	}

	@Override
	public void OnGetNIBPRealTime(boolean bHeartBeat, int nPressure) {
		send(523, bHeartBeat ? 0 : 1, nPressure, null, null);
	}

	@Override
	public void OnGetNIBPResult(boolean bHR, int nPulse, int nSYS, int nDIA, int nGrade, int nBPErr) {
		Bundle data = new Bundle();
		data.putBoolean("bHR", bHR);
		data.putInt("nPulse", nPulse);
		data.putInt("nSYS", nSYS);
		data.putInt("nDIA", nDIA);
		data.putInt("nGrade", nGrade);
		data.putInt("nBPErr", nBPErr);
		send(524, 0, 0, null, data);
	}

	@Override
	public void OnGetTmp(int nResultStatus, float nTmp) {
		Bundle data = new Bundle();
		data.putInt("nResultStatus", nResultStatus);
		data.putFloat("nTmp", nTmp);
		send(517, 0, 0, null, data);
	}

	@Override
	public void OnGetGlu(int nResultStatus, float nGlu) {
		Bundle data = new Bundle();
		data.putFloat("xt", nGlu);
		// Unlike temperature, the result status goes in arg1 and the value is stored under the key
		// "xt".
		send(518, nResultStatus, 0, null, data);
	}

	@Override
	public void OnGetECGAction(int nStatus, int nResult, int nPR) {
		// Status 0 switches the main trace to ECG; any other status switches it back. nPR is
		// autoboxed and sent as the Message's obj.
		isECG = nStatus == 0;
		send(521, nStatus, nResult, nPR, null);
	}

	@Override
	public void OnGetECGWave(final List<BaseDate.Wave> waves) {
		Handler handler = received();
		if (handler != null) {
			addWaves(DRAWDATA, waves);
			// 在主线程加入, 保证在开始心电(521)清空列表之后
			handler.post(new Runnable() {
				@Override
				public void run() {
					Gauging.ECGDRAWDATA.addAll(waves);
				}
			});
		}
	}

	@Override
	public void OnGetLeadoff(boolean bLeadoff) {
		Bundle data = new Bundle();
		data.putBoolean("bLeadoff", bLeadoff);
		send(525, 0, 0, null, data);
	}

	@Override
	public void OnGetPowerLevel(int nLevel, int nCell) {
		send(526, nLevel, nCell, null, null);
	}

	@Override
	public void OnConnectLose() {
		// The link is closed before the screen is told, so isConnected is already false when
		// message 519 is handled.
		MyBluetooth.close();
		connectLost(519);
	}
}
