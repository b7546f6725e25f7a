/*
 * Keeps a receiver for the app's "disconnect" action for as long as the service lives. It is
 * registered in onCreate and removed in onDestroy. Binding is not offered, so onBind returns null.
 */
package com.caltevo.haieryl.common.device.recvdata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;

/**
 * 后台服务: 收到"disconnect"广播时断开一体机连接
 */
public class ReceiveService extends Service {

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while a link is up, so a repeated broadcast does not report a second loss.
			if (MyBluetooth.isConnected) {
				MyBluetooth.close();
				StaticReceive.connectLost(520);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("disconnect");
		// From Android 13 on, a runtime receiver must declare whether it is exported. NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
