package com.caltevo.haieryl.common.device;

import static com.caltevo.haieryl.Ui.*;
import static haier.homecare.cn.healthymanager.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.caltevo.haieryl.common.device.bluetooth.ConnectActivity;
import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;
import com.caltevo.haieryl.main.MyApplication;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/** Plays the measuring device on the app's Bluetooth socket (line protocol: stubs/com/creative/SpotCheck/SpotCheck.java). */
public final class Device {
	public static final String NAME = "PC-303";
	/**
	 * Shadow of the app's socket, taken after a successful tap; send, hangUp, sent and command
	 * need a connect first.
	 */
	private static ShadowBluetoothSocket sSocket;

	/** Bluetooth on or off, the device paired, and a fresh socket for the next connection */
	public static BluetoothDevice pair(boolean on) {
		// Drops any earlier link before the paired devices are reset.
		MyBluetooth.close();
		ShadowBluetoothDevice.reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(on);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** Ends the link; the measuring screens a test left open stop drawing (as their onDestroy does) */
	public static void close() {
		MyBluetooth.close();
		// Drawing threads are found by name because the test holds no reference to them.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("DrawPC300"))
				t.interrupt();
	}

	/** Taps the first device on the connect screen; true when it connected (the screen closed) */
	public static boolean tap(ConnectActivity screen) {
		ListView list = (ListView) view(screen, lv_devices);
		// Position 0 is the paired device in the lists these tests build.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The app's dialog closes when the attempt ends, whether or not it connected.
		until(() -> !MyApplication.dialog.isShowing());
		if (screen.isFinishing())
			sSocket = Shadow.extract(ReflectionHelpers.getStaticField(MyBluetooth.class, "mSocket"));
		return screen.isFinishing();
	}

	/** Pairs the device and connects it through the connect screen */
	public static void connect() {
		pair(true);
		if (!tap(start(ConnectActivity.class, new Intent().putExtra("device", 0))))
			throw new AssertionError("not connected");
	}

	public static void send(String... lines) {
		try {
			OutputStream out = sSocket.getInputStreamFeeder();
			for (String line : lines) {
				// Every line ends in a newline, as the line protocol asks.
				out.write((line + "\n").getBytes("US-ASCII"));
				out.flush();
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The device goes away: its stream ends */
	public static void hangUp() throws IOException {
		// Closing the feeder ends the app's input stream, as a device going away would.
		sSocket.getInputStreamFeeder().close();
	}

	/** What the app has sent the device and not yet read here */
	public static String sent() {
		try {
			InputStream in = sSocket.getOutputStreamSink();
			// Reads only what is available now, so it never blocks; an empty string when nothing
			// is waiting.
			byte[] b = new byte[in.available()];
			return new String(b, 0, in.read(b, 0, b.length), "US-ASCII");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the app's next command */
	public static String command() {
		StringBuilder line = new StringBuilder();
		// Keeps appending pieces until a whole line has come; the trailing newline is trimmed off.
		until(() -> line.append(sent()).indexOf("\n") >= 0);
		return line.toString().trim();
	}
}
