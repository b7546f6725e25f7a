// Stand-in for the measuring device SDK's command sender: each command is one text line on the
// Bluetooth socket's output stream that the running SpotCheck reader was given (see SpotCheck
// for the line formats). Without a running reader the commands go nowhere.
package com.creative.SpotCheck;

import java.io.IOException;
import java.io.OutputStream;

public class SpotSendCMDThread {
	static volatile OutputStream mOut;

	public static void SendStartMeasure() {
		send("NIBP_START");
	}

	public static void SendStopMeasure() {
		send("NIBP_STOP");
	}

	public static void SendStartECG() {
		send("ECG_START");
	}

	public static void SendStopECG() {
		send("ECG_STOP");
	}

	private static synchronized void send(String cmd) {
		OutputStream out = mOut;
		if (out == null) {
			return;
		}
		try {
			out.write((cmd + "\n").getBytes("US-ASCII"));
			out.flush();
		} catch (IOException e) {
			// 链路已断, 读线程会报告
			e.printStackTrace();
		}
	}
}
