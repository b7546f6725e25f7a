// Stand-in for the measuring device (spot-check monitor) and its SDK's reader. The real SDK and
// its binary protocol cannot be had; this stand-in speaks a plain text protocol over the
// Bluetooth RFCOMM socket, so that a run or a test can play the device on that socket (under
// Robolectric: ShadowBluetoothSocket.getInputStreamFeeder() / getOutputStreamSink()).
//
// Lines are US-ASCII, ended by "\n", fields separated by spaces; ints are decimal, floats use '.'.
//
// Commands, app -> device (written by SpotSendCMDThread):
//   NIBP_START            start a blood-pressure measurement
//   NIBP_STOP             stop it
//   ECG_START             start an ECG measurement
//   ECG_STOP              stop it
//
// Events, device -> app (read here, each handed to the ISpotCheckCallBack):
//   SPO2 <probe 0|1> <spo2> <pr>                        OnGetSpO2Param
//   SPO2_WAVE <data> <flag> [<data> <flag> ...]         OnGetSpO2Wave (data 0..127, flag 1 = pulse)
//   NIBP_STATE <1 started|2 stopped>                    OnGetNIBPAction
//   NIBP_CUFF <pressure> <beat 0|1>                     OnGetNIBPRealTime (cuff mmHg)
//   NIBP_RESULT <hr 0|1> <pulse> <sys> <dia> <grade 1..6> <err>
//                                                       OnGetNIBPResult (err 10 = good, else the
//                                                       index into bp_err_new, 15 = its last)
//   TEMP <status 0 ok|1 low|2 high> <value>             OnGetTmp
//   GLU <status 0 ok|1 low|2 high> <value>              OnGetGlu
//   ECG_STATE <0 started|1 stopped>                     OnGetECGAction
//   ECG_STATE 2 <result> <pr>                           OnGetECGAction (done: ecg_measureres index)
//   ECG_WAVE <data> <flag> [<data> <flag> ...]          OnGetECGWave (flag 1 = heart beat)
//   LEADOFF <0|1>                                       OnGetLeadoff (0: the app shows "lead off")
//   BATTERY <level 0..3> <cell 0|1|2>                   OnGetPowerLevel
//   ECG_DEVICE <0|1>                                    sets StatusMsg.ECG_DEVICE_STATUS (1: has ECG)
// Unknown or malformed lines are skipped. The end of the input stream or a read error, unless
// Stop() was called, is reported once with OnConnectLose().
package com.creative.SpotCheck;

import com.creative.base.BaseDate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SpotCheck extends Thread {
	private final BufferedReader mReader;
	private final OutputStream mOut;
	private final ISpotCheckCallBack mCallBack;
	private volatile boolean isStop = false;

	public SpotCheck(InputStream in, OutputStream out, ISpotCheckCallBack callBack) {
		super("SpotCheckReader");
		mReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
		mOut = out;
		mCallBack = callBack;
		SpotSendCMDThread.mOut = out;
	}

	@Override
	public void run() {
		try {
			String line;
			while (!isStop && (line = mReader.readLine()) != null) {
				try {
					parse(line.trim().split(" +"));
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// 坏行丢弃
				}
			}
		} catch (IOException e) {
			// 链路断开
		}
		if (!isStop) {
			mCallBack.OnConnectLose();
		}
	}

	/** 停止读取; 之后不再回调 */
	public void Stop() {
		isStop = true;
		if (SpotSendCMDThread.mOut == mOut) {
			SpotSendCMDThread.mOut = null;
		}
		StatusMsg.ECG_DEVICE_STATUS = 0;
		interrupt();
	}

	private void parse(String[] fields) {
		switch (fields[0]) {
		case "SPO2":
			mCallBack.OnGetSpO2Param(toInt(fields[1]) == 1, toInt(fields[2]), toInt(fields[3]));
			break;
		case "SPO2_WAVE":
			mCallBack.OnGetSpO2Wave(waves(fields));
			break;
		case "NIBP_STATE":
			mCallBack.OnGetNIBPAction(toInt(fields[1]));
			break;
		case "NIBP_CUFF":
			mCallBack.OnGetNIBPRealTime(toInt(fields[2]) == 1, toInt(fields[1]));
			break;
		case "NIBP_RESULT":
			mCallBack.OnGetNIBPResult(toInt(fields[1]) == 1, toInt(fields[2]), toInt(fields[3]), toInt(fields[4]), toInt(fields[5]), toInt(fields[6]));
			break;
		case "TEMP":
			mCallBack.OnGetTmp(toInt(fields[1]), Float.parseFloat(fields[2]));
			break;
		case "GLU":
			mCallBack.OnGetGlu(toInt(fields[1]), Float.parseFloat(fields[2]));
			break;
		case "ECG_STATE":
			int state = toInt(fields[1]);
			mCallBack.OnGetECGAction(state, state == 2 ? toInt(fields[2]) : 0, state == 2 ? toInt(fields[3]) : 0);
			break;
		case "ECG_WAVE":
			mCallBack.OnGetECGWave(waves(fields));
			break;
		case "LEADOFF":
			mCallBack.OnGetLeadoff(toInt(fields[1]) == 1);
			break;
		case "BATTERY":
			mCallBack.OnGetPowerLevel(toInt(fields[1]), toInt(fields[2]));
			break;
		case "ECG_DEVICE":
			StatusMsg.ECG_DEVICE_STATUS = toInt(fields[1]);
			break;
		}
	}

	private static int toInt(String s) {
		return Integer.parseInt(s);
	}

	private static List<BaseDate.Wave> waves(String[] fields) {
		List<BaseDate.Wave> list = new ArrayList<BaseDate.Wave>();
		for (int i = 1; i + 1 < fields.length; i += 2) {
			list.add(new BaseDate.Wave(toInt(fields[i]), toInt(fields[i + 1])));
		}
		return list;
	}
}
