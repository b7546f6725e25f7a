/*
 * Owns the one static RFCOMM socket and the SpotCheck reader built on its streams, which reports
 * device data to a new StaticReceive. connect and close are synchronized on the class, and connect
 * always calls close first, so at most one link exists at a time. isConnected is volatile so other
 * threads read the current state without locking.
 */
package com.caltevo.haieryl.common.device.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.caltevo.haieryl.common.device.recvdata.StaticReceive;
import com.creative.SpotCheck.SpotCheck;

import java.io.IOException;
import java.util.UUID;

/**
 * 一体机蓝牙连接: RFCOMM串口连接, 连接后由设备SDK读取数据
 */
public class MyBluetooth {
	/** 串口服务UUID */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static volatile boolean isConnected = false;
	private static BluetoothSocket mSocket;
	private static SpotCheck mSpotCheck;

	/**
	 * 连接设备(耗时, 不要在主线程调用)
	 */
	public static synchronized void connect(BluetoothDevice device) throws IOException {
		close();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			socket.connect();
		} catch (IOException e) {
			// The new socket is closed before the exception is rethrown. The earlier close() has
			// already cleared the old state.
			socket.close();
			throw e;
		}
		mSocket = socket;
		mSpotCheck = new SpotCheck(socket.getInputStream(), socket.getOutputStream(), new StaticReceive());
		mSpotCheck.start();
		isConnected = true;
	}

	/**
	 * 断开连接
	 */
	public static synchronized void close() {
		isConnected = false;
		if (mSpotCheck != null) {
			mSpotCheck.Stop();
			mSpotCheck = null;
		}
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}
	}
}
