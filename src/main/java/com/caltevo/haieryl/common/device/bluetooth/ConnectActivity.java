/*
 * Device picker screen. It lists bonded Bluetooth devices at once, then appends devices found by
 * discovery through an ACTION_FOUND receiver. mDevices and the adapter rows always grow together,
 * so a row's position indexes its device. A tap stops discovery and shows a dialog, then opens the
 * link on a worker thread through MyBluetooth.connect. The outcome comes back on the UI thread. On
 * success the device label is recorded and the screen finishes with code 1; on failure a toast is
 * shown.
 */
package com.caltevo.haieryl.common.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择并连接一体机: 列出已配对和搜索到的蓝牙设备, 点击连接, 成功 setResult(1)
 */
@ContentView(id = R.layout.activity_connect)
public class ConnectActivity extends BaseActivity {

	private TextView tv_title;
	private ListView lv_devices;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Parallel to mAdapter's rows: addDevice appends to both together, so list position i maps to
	 * mDevices.get(i).
	 */
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;

	/** 搜索到设备 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered without a Handler, so it runs on the main thread and may
			// touch mAdapter directly. A missing device extra is ignored by addDevice's null
			// check.
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void init() {
		super.init();
		tv_title.setText("连接设备");
		// The adapter is created before the bonded devices are added, because addDevice writes
		// into it.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lv_devices.setAdapter(mAdapter);
		lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				connect(mDevices.get(position));
			}
		});
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			addDevice(device);
		}
		// The receiver is registered before startDiscovery, so no ACTION_FOUND broadcast is
		// missed.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBluetoothAdapter.startDiscovery();
	}

	private static String label(BluetoothDevice device) {
		// Falls back to the address when the device reports no name. For example, a nameless
		// device shows its address on both lines of its row.
		return device.getName() == null ? device.getAddress() : device.getName();
	}

	private void addDevice(BluetoothDevice device) {
		// contains uses BluetoothDevice equality, which compares addresses, so a bonded device
		// found again by discovery is not listed twice.
		if (device != null && !mDevices.contains(device)) {
			mDevices.add(device);
			mAdapter.add(label(device) + "\n" + device.getAddress());
		}
	}

	/** 子线程连接 */
	private void connect(final BluetoothDevice device) {
		// A running scan slows a Bluetooth connection attempt, so discovery is cancelled first.
		mBluetoothAdapter.cancelDiscovery();
		MyApplication.showDialog(this);
		new Thread() {
			@Override
			public void run() {
				boolean ok = true;
				try {
					MyBluetooth.connect(device);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
				// Only an IOException counts as failure. The flag is copied into a final local so
				// the UI Runnable can read it.
				final boolean success = ok;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog closes on both paths, so after a failure the list stays
						// usable for another tap.
						MyApplication.closeDialog();
						if (success) {
							// Stores the same label the list showed, in shared application state,
							// as the name of the connected device.
							MyApplication.connection_device_name = label(device);
							setResult(1);
							finish();
						} else {
							JToast.show(ConnectActivity.this, "连接失败，请确认设备已开机");
						}
					}
				});
			}
		}.start();
	}

	@OnClick(id = { R.id.tv_left })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in init. cancelDiscovery also stops any scan still running
		// if no device was tapped.
		unregisterReceiver(mReceiver);
		mBluetoothAdapter.cancelDiscovery();
		super.onDestroy();
	}
}
