// Stand-in for the measuring device SDK's data types (com.creative.base.BaseDate): only the wave
// point the app reads. See com.creative.SpotCheck.SpotCheck for the device's line protocol.
package com.creative.base;

public class BaseDate {

	/** 一个波形点: data 为幅值, flag 为 1 时该点是一次脉搏/心跳 */
	public static class Wave {
		public int data;
		public int flag;

		public Wave(int data, int flag) {
			this.data = data;
			this.flag = flag;
		}
	}
}
