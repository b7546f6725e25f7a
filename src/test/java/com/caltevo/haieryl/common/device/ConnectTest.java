/*
 * Drives the Bluetooth connect flow under Robolectric, with Device playing the measuring unit on a
 * shadow Bluetooth socket. Each test clicks through screens with the Ui helpers (login, view,
 * start, next, until) and polls until the app reaches the expected state. The link flag in
 * MyBluetooth and the socket Device keeps after a successful tap are both static. For that reason
 * disconnect runs after every test, closing the link and interrupting drawing threads before the
 * next test pairs again.
 */
package com.caltevo.haieryl.common.device;

import static com.caltevo.haieryl.Ui.*;
import static com.caltevo.haieryl.common.GaugingTest.measure;
import static haier.homecare.cn.healthymanager.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.common.Gauging;
import com.caltevo.haieryl.common.device.bluetooth.ConnectActivity;
import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;
import com.caltevo.haieryl.common.device.recvdata.ReceiveService;
import com.caltevo.haieryl.module.index.ChooseCustomerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/**
	 * Runs whether the test passed or failed, so no connection or drawing thread carries over into
	 * the next test.
	 */
	@After
	public void disconnect() {
		Device.close();
	}

	@Test
	public void homeTabSwitchesBluetoothOnListsDevicesConnectsAndOpensTheCustomerChooser() {
		Activity main = login();
		// Bluetooth starts off, so the click has to go through the enabling dialog before the
		// connect screen opens.
		Device.pair(false);
		view(main, iv_connect).performClick();
		assertEquals("蓝牙开启中！\n", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		Intent[] started = new Intent[1];
		// The connect screen is started on a later looper turn, so this polls for it; the
		// one-element array lets the lambda hand the intent out.
		until(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ConnectActivity screen = start(ConnectActivity.class, started[0]);
		// A second device, found by discovery rather than paired; it has no name set, and the
		// expected list text shows its address on both of its lines.
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		until(() -> texts(screen.findViewById(lv_devices)).equals(Device.NAME + "\n00:11:22:33:44:55\nAA:BB:CC:DD:EE:FF\nAA:BB:CC:DD:EE:FF\n"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertTrue(Device.tap(screen));
		assertTrue(MyBluetooth.isConnected && !BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Robolectric does not deliver activity results by itself, so the connect screen's result
		// code is fed back to the main screen here; the toast and the chooser come from handling
		// that result.
		shadowOf(main).receiveResult(started[0], shadowOf(screen).getResultCode(), null);
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		assertEquals(ChooseCustomerActivity.class, next(main).getClass());
	}

	@Test
	public void withoutALinkTheMeasuringButtonOpensTheConnectScreenWhichSaysWhenConnectingFails() throws IOException {
		// Bluetooth is already on, so no enabling dialog appears and the measuring button leads
		// straight to the connect screen.
		Device.pair(true).createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the device does not take the connection
		Gauging g = measure(new CustomerBean());
		view(g, realplay_pc300_bt_nibp).performClick();
		// next(g) is the connect screen opened by the click; tap returns false because that screen
		// stays open after the failed attempt.
		assertFalse(Device.tap(next(g)));
		assertEquals("连接失败，请确认设备已开机", ShadowToast.getTextOfLatestToast());
		assertFalse(MyBluetooth.isConnected);
	}

	@Test
	public void settingsShowsTheDeviceAndDisconnectingClosesTheMeasuringScreen() {
		Activity main = login();
		// The login starts ReceiveService, but Robolectric only records the start, so the service
		// is created here from that recorded intent.
		Robolectric.buildService(ReceiveService.class, shadowOf(main).getNextStartedService()).create();
		Device.connect();
		Gauging g = measure(new CustomerBean());
		view(main, tv_setting).performClick();
		// The settings page fills the device field asynchronously, hence the poll; the trailing
		// space is part of the expected text.
		until(() -> text(main, tv_device_info).equals(Device.NAME + " "));
		View disconnect = view(main, btn_disconnect);
		assertTrue(disconnect.isShown());
		disconnect.performClick();
		// Disconnecting from settings must also finish the measuring screen opened earlier.
		until(g::isFinishing);
		assertEquals("与一体机连接已断开！", ShadowToast.getTextOfLatestToast());
		assertFalse(MyBluetooth.isConnected || disconnect.isShown());
		assertEquals("设备未连接 ", text(main, tv_device_info));
	}

	@Test
	public void noAnswerWithinASecondOfABloodPressureCommandOrALostDeviceClosesTheLink() throws IOException {
		// No login ran in this test, so ReceiveService is built directly.
		Robolectric.buildService(ReceiveService.class).create();
		Device.connect();
		Gauging g = measure(new CustomerBean());
		View nibp = view(g, realplay_pc300_bt_nibp);
		// answered in time: the link stays
		nibp.performClick();
		// Device.command waits until a whole line has reached the device side and returns it
		// trimmed.
		assertEquals("NIBP_START", Device.command());
		Device.send("NIBP_STATE 1");
		until(() -> text(g, realplay_pc300_bt_nibp).equals("停止测量 "));
		// Two seconds of looper time pass after the answer arrived, yet the link and the screen
		// stay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(MyBluetooth.isConnected && !g.isFinishing());
		// no answer
		nibp.performClick();
		// No NIBP_STATE answer is sent this time, so the wait ends with the screen finishing and
		// the link dropped.
		assertEquals("NIBP_STOP", Device.command());
		until(g::isFinishing);
		assertEquals("与一体机连接已断开！", ShadowToast.getTextOfLatestToast());
		assertFalse(MyBluetooth.isConnected);
		// the device goes away
		Device.connect();
		Gauging again = measure(new CustomerBean());
		// Closing the device's input stream ends the app's reads, which must close the link and
		// the new measuring screen too.
		Device.hangUp();
		until(again::isFinishing);
		assertFalse(MyBluetooth.isConnected);
	}
}
