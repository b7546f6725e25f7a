// Stand-in for the measuring device SDK's status holder: ECG_DEVICE_STATUS is set from the
// device's "ECG_DEVICE <status>" line (see SpotCheck) and reset when the reader stops.
package com.creative.SpotCheck;

public class StatusMsg {
	/** 1: 设备带心电模块 */
	public static int ECG_DEVICE_STATUS = 0;
}
