/*
 * Keeps process-wide values in static fields that screens read and write directly, and sets up two
 * services when the process starts. onCreate initializes DownloadManager with the application
 * context, then registers a receiver that keeps mBluetoothConnect in step with Bluetooth link
 * broadcasts.
 */
package com.selsaro.ling2dworld;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selsaro.ling2dworld.download.DownloadManager;

/**
 * Holds the state shared across screens: the update addresses and versions from the server, the
 * download count shown on the tab badge and whether a Bluetooth device is connected.
 */
public class BaseApplication extends Application {

	/* 本应用新版本地址和说明 */
	public static String UPDATE_URL;
	public static String UPDATE_DESC;
	/* 影院和3D世界的最新版本及地址 */
	public static int CINEMA_VERSION;
	public static String CINEMA_UPDATE_URL;
	public static int WORLD_VERSION;
	public static String WORLD_UPDATE_URL;
	/* 下载中的任务数 */
	public static int mDownloadNumber;
	/* 蓝牙设备是否已连接 */
	public static boolean mBluetoothConnect = false;
	/* 是否刚点击了蓝牙设置 */
	public static boolean mClickBluetoothConnect = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity is created, so screens can use DownloadManager without
		// initializing it themselves.
		DownloadManager.init(this);
		// mBluetoothConnect follows the connect and disconnect broadcasts of any device.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter lets only the two link actions through. Anything but a connect,
				// including a disconnect of any device, sets the flag false.
				mBluetoothConnect = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction());
			}
		}, filter);
	}
}
