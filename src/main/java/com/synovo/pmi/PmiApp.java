/*
 * Holds process-wide state as static fields that screens read and write directly: user details
 * from login, location, sensor readings, Bluetooth objects and flags, and the storage folder.
 * onCreate fills cx and mContext, reads the label text size, initializes the Baidu map SDK and
 * stores the package version name. The object returned by getInstance keeps a list of registered
 * activities, so exit can finish them before ending the process.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.baidu.mapapi.SDKInitializer;
import com.synovo.ble.BluetoothLeService;
import com.synovo.database.friendInfo;
import com.synovo.pmi.v.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PmiApp extends Application {
	public static String version = "";

	public static double latitude = 22.601401;
	public static double longitude = 113.880507;

	public static volatile String province = "";
	public static volatile String city = "";
	public static volatile String district = "";

	public static Context cx;
	public static int label_text_size = 50;

	public static volatile boolean getImageFinish = false;

	public static String phone_number = "10000000000";
	public static String head_portrait = "";
	public static String nickname = "";
	public static Bitmap user_head_portrait_bmp = null;

	public final static int GIDELAY = 0x012C;

	public static String createTimeLast = "";
	public static String sqlTimeLast = "";

	public static boolean deletSTime = false;

	public static String ScreenShotImage = "pmi.jpeg";
	public static boolean g_ScreenShotImage = false;

	public static boolean bluetooth_connect = false;
	public static InputStream hexfileis = null;

	public static boolean zhudong_disconect = false;
	public static boolean en_clear_device = false;// 清除绑定的设备表示位
	public static boolean en_dfu_ble = false; // DFU蓝牙设备表示位

	public static BluetoothAdapter mBluetoothAdapter = null;// 手机蓝牙模块
	public static volatile BluetoothManager mBluetoothManager = null;

	public static volatile String mBluetoothDeviceAddress = "";
	public static volatile BluetoothGatt mBluetoothGatt = null;
	public static volatile BluetoothDevice mBluetoothDevice = null;

	public static String DFUBluetoothDeviceAddress = "";

	public static String ShebeiFV = "";
	public static String ShebeiHEXName = "";
	public static String born_time = "";

	public static boolean en_getHistoryData = false; // 是否允许接收历史数据
	public static boolean gettingHistoryData = false; // 是否正在接收历史数据
	public static volatile boolean gettingRefreshData = false; // 是否正在接收刷新数据

	public static int pm2_5 = 23;
	public static int pm1_0 = 10;
	public static int pm10 = 25;
	public static float voc_level = 0.09f;
	public static int temperature = 17;
	public static int humidity = 63;

	/**
	 * Callers such as ModelSelectPopupWindow check this for null before writing to it.
	 */
	public static BluetoothLeService mService = null;

	public static ArrayList<friendInfo> mFriendList = new ArrayList<>();

	public static boolean dla_isopen = false;

	private static PmiApp instance;
	/**
	 * Activities registered through addActivity; exit finishes each of them.
	 */
	private List<Activity> mList = new LinkedList<Activity>();

	public static boolean language_zh = false;

	/**
	 * Default only; LoginActivity.onCreate replaces it with a path on external storage or in
	 * private files.
	 */
	public static String sDir = "/mnt/sdcard/pmi/";

	private static PmiApp mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		cx = getBaseContext();
		mContext = (PmiApp) getApplicationContext();
		// getDimension returns pixels for this device, and the cast drops the fraction.
		label_text_size = (int) getResources().getDimension(R.dimen.padding_12);
		SDKInitializer.initialize(this);
		getVersion();
	}


	/*创建单例*/
	public synchronized static PmiApp getInstance() {
		// Created on the first call under the class lock; every caller shares this object and
		// therefore its activity list.
		if (null == instance) {
			instance = new PmiApp();
		}
		return instance;
	}
	/*将创建的activity添加到对象当中*/
	public void addActivity(Activity activity) {
		// destroyed ones are dropped first, so the list holds no finished screens
		for (Iterator<Activity> it = mList.iterator(); it.hasNext();) {
			if (it.next().isDestroyed())
				it.remove();
		}
		mList.add(activity);
	}

	public static PmiApp getContext() {
		return mContext;
	}
	/*关闭所有activity*/
	public void exit() {
		// The finally block runs System.exit(0), so the process ends even if a finish call throws.
		try {
			for (Activity activity : mList) {
				if (activity != null)
					activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.exit(0);
		}
	}
	/*清楚其他内存*/
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// System.gc only requests a collection; the runtime may ignore it.
		System.gc();
	}

	/**
	 * If the package lookup fails, version stays "", and LoginActivity then skips its server
	 * version check.
	 */
	private void getVersion() {
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(),
					0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
