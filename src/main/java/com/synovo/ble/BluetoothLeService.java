/*
 * Runs a bound Android service that keeps one Bluetooth LE link, with the adapter, GATT and device
 * address held in static PmiApp fields that other code shares. Clients bind through LocalBinder,
 * set the activity and device-list handlers, call initialize, then scanLeDevice and connect. GATT
 * callbacks report connection, readiness and readings as Message objects on those handlers.
 * Notifications from the data characteristic are sorted by first byte and length. History frames
 * are decoded into strings, inserted into SQLite, appended to data_time and timestamped in
 * SharedPreferences, while other frames are forwarded raw.
 */
package com.synovo.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.synovo.database.idtDatabaseHelper;
import com.synovo.database.pmInfo;
import com.synovo.pmi.PmiApp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {

	public static final String ACTION_MODLE_ACTION = "com.com.idt.ble.ACTION_MODLE_ACTION";
	public static final String ACTION_VISION_ACTION = "com.com.idt.ble.ACTION_VISION_ACTION";
	
	
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private static final boolean bDebug = false;

	/**
	 * Shared monitor for insertRecord, so concurrent callers open, insert into and close the
	 * database one at a time.
	 */
	private static String Lock = "sdblock";// 用于锁定同步方法

	public static boolean isRestartingBluetooth = false;

	/**
	 * Each accepted history record is appended here in arrival order; this class only adds to it.
	 * volatile covers the reference, not the list's contents.
	 */
	public static volatile ArrayList<pmInfo> data_time = new ArrayList<pmInfo>();

	public final static UUID DIS_UUID = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static UUID FIRMWARE_REVISON_UUID = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	/**
	 * writeData sends commands to DATA_CHARATERISTIC_SEND, and notifications on
	 * DATA_CHARATERISTIC_GET are decoded in onCharacteristicChanged; discovery checks for the SEND
	 * one to decide readiness.
	 */
	public final static UUID
		DATA_SERVICE = UUID.fromString("74e7feaa-c6a4-11e2-b7a9-0002a5d5c51b"),
		DATA_CHARATERISTIC_GET = UUID.fromString("74e7aa05-c6a4-11e2-b7a9-0002a5d5c51b"),
		DATA_CHARATERISTIC_SEND = UUID.fromString("74e7aa06-c6a4-11e2-b7a9-0002a5d5c51b");

	public final static int DEVICE_SOURCE_SCAN = 10;
	public final static int DEVICE_SOURCE_BONDED = 11;
	public final static int DEVICE_SOURCE_CONNECTED = 12;

	public final static String EXTRA_DEVICE = "DEVICE";
	public final static String EXTRA_UUID = "UUID";
	public final static String EXTRA_CONNECTED = "CONNECTED";
	public final static String EXTRA_VALUE = "VALUE";
	public final static String EXTRA_ADDR = "ADDRESS";
	public final static String EXTRA_STATUS = "STATUS";
	public final static String EXTRA_SOURCE = "SOURCE";
	public final static String EXTRA_RSSI = "RSSI";

	/**
	 * Codes posted to the activity handler for connect, disconnect, ready, live value and history
	 * download state; GATT_DEVICE_FOUND_MSG goes to the device-list handler instead.
	 */
	public final static int DOWNLOAD_HISTORY_MSG = 29;
	public final static int DOWNLOAD_FINISH_MSG = 30;

	public final static int BLE_CONNECT_MSG = 21;
	public final static int BLE_DISCONNECT_MSG = 22;
	public final static int BLE_READY_MSG = 23;
	public final static int BLE_VALUE_MSG = 24;
	
	public final static int KEY_VALUE_MSG = 28;
	public final static int GATT_DEVICE_FOUND_MSG = 25;
	public final static int GATT_CHARACTERISTIC_RSSI_MSG = 26;
	public final static int PROXIMITY_ALERT_LEVEL_CHANGED_MSG = 27;

	/**
	 * Database HRecordDatabase at version 1; insertRecord asks this helper for a writable database
	 * on every insert.
	 */
	private idtDatabaseHelper recordhelper = new idtDatabaseHelper(this,
			"HRecordDatabase", null, 1);

	private Handler mActivityHandler = null;
	private Handler mDeviceListHandler = null;

	public BluetoothLeService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A client in the same process gets this service object directly through
		// LocalBinder.getService.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes the shared GATT and nulls it, so the next connect opens a new
		// connection instead of reusing one.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		// Two-argument Log calls go to the private no-op Log method, not android.util.Log, so
		// these messages are never written; Log.d, Log.e and Log.w calls still are.
		Log(TAG, "onCreate()");
	}

	/**
	 * Every GATT message this service posts targets this handler, so it should be set before
	 * connect.
	 */
	public void setActivityHandler(Handler mHandler) {
		Log(TAG, "Activity Handler set");
		this.mActivityHandler = mHandler;
	}

	public void setDeviceListHandler(Handler mHandler) {
		Log(TAG, "Device List Handler set");
		this.mDeviceListHandler = mHandler;
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (PmiApp.mBluetoothManager == null) {
			// The manager is fetched once and cached, while the adapter is re-read on each call;
			// connect and scanLeDevice rely on the adapter set here.
			PmiApp.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (PmiApp.mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		PmiApp.mBluetoothAdapter = PmiApp.mBluetoothManager.getAdapter();
		if (PmiApp.mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}
	
	public void close() {
		if (PmiApp.mBluetoothGatt != null) {
			PmiApp.mBluetoothGatt.close();
			PmiApp.mBluetoothGatt = null;
		}
	}


	private static void showMessage(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		// A null adapter means initialize has not succeeded, so nothing is attempted.
		if (PmiApp.mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (PmiApp.mBluetoothDeviceAddress != null
				&& address.equals(PmiApp.mBluetoothDeviceAddress)
				&& PmiApp.mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Reuse applies only when the address matches and the GATT was kept; after disconnect
			// the address is an empty string and the GATT null, so a new GATT is opened. The
			// result says only whether reconnecting started.
			if (PmiApp.mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = PmiApp.mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		PmiApp.mBluetoothDevice = device;
		// autoConnect false asks for a direct attempt; the outcome arrives later in
		// onConnectionStateChange. The address is stored in both PmiApp address fields.
		PmiApp.mBluetoothGatt = device.connectGatt(PmiApp.cx, false,
				mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		PmiApp.mBluetoothDeviceAddress = address;
		PmiApp.DFUBluetoothDeviceAddress = address;

		return true;
	}

	public void disconnect() {
		if (PmiApp.mBluetoothAdapter == null || PmiApp.mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// This only requests the drop; the disconnect callback still receives the GATT as its
		// argument and closes it, even though the field is cleared here.
		PmiApp.mBluetoothGatt.disconnect();
		PmiApp.mBluetoothDevice = null;
		PmiApp.mBluetoothGatt = null;
		// The cleared fields make connect open a new GATT next time. The disconnect callback that
		// follows closes the GATT and reads the address field, so its message carries an empty
		// string.
		PmiApp.mBluetoothDeviceAddress = "";
	}

	public BluetoothGattService getService(final BluetoothDevice idevice,
			final UUID ServiceUUID) {
		BluetoothGattService BGatSer = null;
		if (PmiApp.mBluetoothGatt != null) {
			Log(TAG, "getService() - ServiceUUID=" + ServiceUUID);
			BGatSer = PmiApp.mBluetoothGatt.getService(ServiceUUID);
		}
		return BGatSer;
	}

	public BluetoothGattCharacteristic getCharacteristic(
			final BluetoothGattService iService, final UUID CharUUID) {
		BluetoothGattCharacteristic BGatChar = null;
		if (iService != null) {
			Log.d(TAG, "getService() - CharUUID=" + CharUUID);
			BGatChar = iService.getCharacteristic(CharUUID);
		}
		return BGatChar;
	}

	public boolean readCharacteristic(
			final BluetoothGattCharacteristic Char) {

		boolean status = false;
		if (PmiApp.mBluetoothGatt != null) {
			// true means only that the read was queued; the value arrives in onCharacteristicRead,
			// which acts on the firmware revision characteristic alone.
			status = PmiApp.mBluetoothGatt.readCharacteristic(Char);
			Log.d(TAG, "readCharacteristic() - Char=" + Char);
		}
		return status;
	}

	/**
	 * Implements callback methods for GATT events that the app cares about.
	 * For example,connection change and services discovered.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// The status argument is not checked; only the new state picks the branch.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Bundle mBundle = new Bundle();
				Message msg = Message.obtain(mActivityHandler,
						BLE_CONNECT_MSG);
				mBundle.putString(BluetoothDevice.EXTRA_DEVICE,
						PmiApp.mBluetoothDeviceAddress);
				msg.setData(mBundle);
				// Service discovery starts right after this message; its result arrives in
				// onServicesDiscovered.
				msg.sendToTarget();

				// Attempts to discover services after successful connection.
				PmiApp.mBluetoothGatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Clears the service reference, the firmware string filled by
				// DummyReadForSecLevelCheck and the connected flag.
				PmiApp.mService = null;
				PmiApp.ShebeiFV = "";
				PmiApp.bluetooth_connect = false;
				Log(TAG, "Disconnected from GATT server.");

				Bundle mBundle = new Bundle();
				Message msg = Message.obtain(mActivityHandler,
						BLE_DISCONNECT_MSG);
				mBundle.putString(BluetoothDevice.EXTRA_DEVICE,
						PmiApp.mBluetoothDeviceAddress);
				msg.setData(mBundle);
				msg.sendToTarget();

				// disconnect() drops its reference, and a lost link leaves none worth reusing: the
				// GATT is closed here, and the next connect opens a new one.
				gatt.close();
				// Cleared only if it still points at this GATT, so a newer connection opened
				// meanwhile by connect is kept.
				if (gatt == PmiApp.mBluetoothGatt)
					PmiApp.mBluetoothGatt = null;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// If discovery fails or no service lists the SEND characteristic, no message is sent.
			// Notifications are not enabled here; that is enableNotification's job.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				boolean send_ready = false;
				for (BluetoothGattService service : services) {
					Log(TAG, "Services : " + service.getUuid().toString());
					List<BluetoothGattCharacteristic> chars = service
							.getCharacteristics();
					for (BluetoothGattCharacteristic chara : chars) {
						Log(TAG,
								"Characteristic : "
										+ chara.getUuid().toString());
						if (chara.getUuid().equals(DATA_CHARATERISTIC_SEND)) {
							Log(TAG,
									"DATA_CHARATERISTIC_SEND : "
											+ chara.getUuid().toString());
							send_ready = true;
						}
					}
				}

				// Posted at most once per discovery, even if several services list the SEND
				// characteristic.
				if (send_ready) {
					Message msg = Message.obtain(mActivityHandler,
							BLE_READY_MSG);
					msg.sendToTarget();
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// The answer to DummyReadForSecLevelCheck's read.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& FIRMWARE_REVISON_UUID.equals(characteristic.getUuid())) {
				PmiApp.ShebeiFV = characteristic.getStringValue(0);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Frames are told apart by first byte together with exact length; a frame matching no
			// pair is dropped.
			if (DATA_CHARATERISTIC_GET.equals(characteristic.getUuid())) {

				byte[] data = characteristic.getValue();

				// Long history frame, 81 and 20 bytes: byte 6 is the hour doubled, so even marks a
				// record and odd a control frame.
				if ((81 == data[0]) && (20 == data.length)) {// 说明是历史数据
					if (((data[6]) % 2) == 0) {// 说明是偶数，就是有效数据

						getHistoryData(data);

					} else {

						// Bytes 1 and 2 giving 1 (that is 0 and 1) end the download: the flag
						// clears, DOWNLOAD_FINISH_MSG is posted and the frame's date is saved as
						// the last time.
						if (1 == data[1] * 256 + data[2]) {

							PmiApp.gettingHistoryData = false;

							Message msg = Message.obtain(mActivityHandler,
									DOWNLOAD_FINISH_MSG);
							msg.sendToTarget();

							// Masking turns each signed byte unsigned, e.g. -1 becomes 255.
							int[] c_data = new int[20];
							for (int i = 0; i < data.length; i++) {
								c_data[i] = data[i] & 0xff;
							}

							if (c_data[3] >= 10) {
								String s_day = "20" + c_data[3] + "-";

								s_day = s_day + c_data[4] + "-";
								s_day = s_day + c_data[5];
								// Halving undoes the doubling: 28 gives hour 14, and 48 gives 24,
								// which wraps to 0.
								int h = c_data[6] / 2;
								if (24 == h) {
									h = 0;
								}
								s_day = s_day + "-" + h + "-";

								saveTimeLast(s_day);
							}
						}
					}
				}

				else if ((80 == data[0]) && (19 == data.length)) {

					// Live reading, 80 and 19 bytes: the raw bytes go to the activity handler
					// undecoded under EXTRA_VALUE.
					Bundle mBundle = new Bundle();
					Message msg = Message.obtain(mActivityHandler,
							BLE_VALUE_MSG);
					mBundle.putByteArray(EXTRA_VALUE,
							characteristic.getValue());
					msg.setData(mBundle);
					msg.sendToTarget();

				} else if ((85 == data[0]) && (19 == data.length)) {// 说明是历史数据
					// Short history frame, 85 and 19 bytes; its hour sits one byte earlier than in
					// the long frame, hence the test on data[5].
					if (((data[5]) % 2) == 0) {// 说明是偶数，就是有效数据

						getShortHistoryData(data);

					}

				} else if ((82 == data[0]) && (18 == data.length)) {
					// Frames 82/18 and 83/5 are broadcast as intents carrying the raw bytes rather
					// than posted to a handler.
					Intent intent = new Intent(ACTION_VISION_ACTION);
					intent.putExtra(EXTRA_VALUE, characteristic.getValue());
					sendBroadcast(intent);

				} else if ((83 == data[0]) && (5 == data.length)) {
					Intent intent = new Intent(ACTION_MODLE_ACTION);
					intent.putExtra(EXTRA_VALUE, characteristic.getValue());
					sendBroadcast(intent);
				}

			}
		}

	};
	
	public void DummyReadForSecLevelCheck(BluetoothDevice device)
	{
		// Works on the shared GATT; the device argument is only null-checked. A missing service or
		// characteristic is logged and nothing is read.
		if (PmiApp.mBluetoothGatt==null||device == null)
		{
			return;
		}
		
		BluetoothGattService disService = PmiApp.mBluetoothGatt.getService(DIS_UUID);
		if (disService == null)
		{
			showMessage("Dis service not found!");
		}
		else
		{
			BluetoothGattCharacteristic firmwareIdcharc = disService.getCharacteristic(FIRMWARE_REVISON_UUID);
			if (firmwareIdcharc == null)
			{
				showMessage("firmware revision charateristic not found!");
			}
			else
			{
				if (!readCharacteristic(firmwareIdcharc))
				{
					showMessage("firmware revision reading is failed!");
				}
				// The read answers later in onCharacteristicRead, which sets ShebeiFV. getValue
				// returns what the characteristic holds at this moment; ShebeiFV is updated here
				// only when that is non-null.
				byte[] v = firmwareIdcharc.getValue();
				if (v != null) {
					try {
						PmiApp.ShebeiFV = new String(v, "ascii");

					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

				}
			}
		}
	}

	// UUID serviceUUID, UUID charUUID : DATA_SERVICE, DATA_CHARATERISTIC_SEND
	public void writeDevice(
			UUID serviceUUID, UUID charUUID,
			byte[] data) {
		Log(TAG, "writeDevice: serviceUUID: " + serviceUUID.toString()
				+ " charUUID: " + charUUID.toString() + " data: "
				+ data.toString());
		// Without a GATT the write is skipped; a missing service or characteristic only reaches
		// the error log, so callers get no failure signal.
		if (PmiApp.mBluetoothGatt == null)
			return;

		BluetoothGattService chatService = PmiApp.mBluetoothGatt.getService(serviceUUID);
		if (chatService == null) {
			showErrorMessage("Service (" + serviceUUID.toString()
					+ ") not found!");
		} else {
			BluetoothGattCharacteristic chatChar = getCharacteristic(chatService,
					charUUID);
			if (chatChar == null) {
				showErrorMessage("Charateristic (" + charUUID.toString()
						+ ") not found!");
			} else {
				chatChar.setValue(data);
				// No-response writes are not acknowledged by the peripheral; the status only tells
				// whether the write was queued.
				chatChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				boolean status = PmiApp.mBluetoothGatt.writeCharacteristic(chatChar);
				Log(TAG, "WriteDevice - status = " + status);
			}
		}
	}

	public void writeData(byte[] data) {
		writeDevice(DATA_SERVICE, DATA_CHARATERISTIC_SEND, data);
	}

	public static boolean enableNotification(final boolean enable,
			final BluetoothGattCharacteristic Char) {
		boolean status = false;
		Log.d(TAG, "enableNotification status=" + Char);
		// setCharacteristicNotification enables delivery locally, and writing the 0x2902
		// descriptor asks the peripheral to send. False when there is no GATT, the local step
		// fails or the descriptor is absent; true means the descriptor write was queued.
		if (PmiApp.mBluetoothGatt != null
				&& PmiApp.mBluetoothGatt.setCharacteristicNotification(Char, enable)) {
			BluetoothGattDescriptor clientConfig = Char
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig != null) {
				if (enable == true) {
					clientConfig
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					clientConfig
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
				status = PmiApp.mBluetoothGatt.writeDescriptor(clientConfig);
			}
		}
		return status;
	}

	public static boolean readRssi() {
		// Requires a non-null shared GATT; the result says only whether the RSSI read started.
		return PmiApp.mBluetoothGatt.readRemoteRssi();
	}

	public void scanLeDevice(final boolean enable) {
		if (enable) {
			// initialize must have succeeded first; the same callback object is passed to stop so
			// the scan it started is the one ended.
			PmiApp.mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			PmiApp.mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	// Device scan callback.
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Each result is posted with the device and its signal strength under EXTRA_RSSI; no
			// filtering happens here.
			Bundle mBundle = new Bundle();
			Message msg = Message.obtain(mDeviceListHandler,
					GATT_DEVICE_FOUND_MSG);
			mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
			mBundle.putInt(EXTRA_RSSI, rssi);
			msg.setData(mBundle);
			msg.sendToTarget();
		}

	};

	// Debug logging is disabled.
	private void Log(String msg1, String msg2) {
	}

	private void showErrorMessage(String errorMessage) {
		Log.e(TAG, errorMessage);
	}

	private void getHistoryData(byte[] data) {
		int[] c_data = new int[20];
		for (int i = 0; i < data.length; i++) {
			c_data[i] = data[i] & 0xff;
		}
		// Big-endian count of remaining records; above 1 means more follow.
		int data_length = c_data[1] * 256 + c_data[2];

		// Records with a year byte under 10 are skipped: nothing is stored or posted. The date has
		// no zero padding: bytes 23, 5, 7, 28 give 2023-5-7-14-.
		if (c_data[3] >= 10) {
			String s_day = "20" + c_data[3] + "-";

			s_day = s_day + c_data[4] + "-";
			s_day = s_day + c_data[5];
			int h = c_data[6] / 2;
			if (24 == h) {
				h = 0;
			}
			s_day = s_day + "-" + h + "-";

			// Each reading is a big-endian 16-bit pair: 0x01 0x2C gives 300.
			String pm_1_0 = "" + (c_data[7] * 256 + c_data[8]);
			String pm_2_5 = "" + (c_data[9] * 256 + c_data[10]);
			String pm_10 = "" + (c_data[11] * 256 + c_data[12]);

			// VOC is in thousandths, rounded to two decimals: raw 1234 gives 1.234, round(123.4) =
			// 123, so 1.23.
			float Voc_i = (float) (c_data[13] * 256 + c_data[14]) / 1000;
			Voc_i = (float) Math.round(Voc_i * 100) / 100;

			String voc = "" + Voc_i;

			// Integer division drops the fraction: raw 45600 gives 45.
			String humidity = "" + (c_data[15] * 256 + c_data[16]) / 1000;

			// The short cast makes the value signed: 0xFF 0x38 is 65336, as short -200, giving -2;
			// division truncates toward zero.
			String temperature = ""
					+ (((short) (c_data[17] * 256 + c_data[18])) / 100);

			insertRecord(s_day, pm_1_0, pm_2_5, pm_10, voc, humidity,
					temperature);

			pmInfo pi = new pmInfo();

			pi.temp = temperature;
			pi.humidity = humidity;
			pi.pm1 = pm_1_0;
			pi.pm2_5 = pm_2_5;
			pi.pm10 = pm_10;
			pi.voc = voc;

			pi.createTime = s_day;

			data_time.add(pi);

			// DOWNLOAD_HISTORY_MSG is posted once per download, guarded by gettingHistoryData; the
			// last record clears the flag, posts DOWNLOAD_FINISH_MSG and saves its date.
			if (data_length > 1) {

				if (!PmiApp.gettingHistoryData) {
					PmiApp.gettingHistoryData = true;
					Message msg = Message.obtain(mActivityHandler,
							DOWNLOAD_HISTORY_MSG);
					msg.sendToTarget();
				}
			} else {

				PmiApp.gettingHistoryData = false;

				Message msg = Message.obtain(mActivityHandler,
						DOWNLOAD_FINISH_MSG);
				msg.sendToTarget();

				saveTimeLast(s_day);

			}

		}
	}

	private void getShortHistoryData(byte[] data) {
		int[] c_data = new int[20];
		// The short frame has one fewer header byte, so byte i goes to index i+1: data[2] lands at
		// c_data[3] and decoding then matches getHistoryData; c_data[1] and c_data[2] stay 0.
		for (int i = 2; i < data.length; i++) {
			c_data[i + 1] = data[i] & 0xff;
		}

		if (c_data[3] >= 10) {
			String s_day = "20" + c_data[3] + "-";

			s_day = s_day + c_data[4] + "-";
			s_day = s_day + c_data[5];
			int h = c_data[6] / 2;
			if (24 == h) {
				h = 0;
			}
			s_day = s_day + "-" + h + "-";

			String pm_1_0 = "" + (c_data[7] * 256 + c_data[8]);
			String pm_2_5 = "" + (c_data[9] * 256 + c_data[10]);
			String pm_10 = "" + (c_data[11] * 256 + c_data[12]);

			float Voc_i = (float) (c_data[13] * 256 + c_data[14]) / 1000;
			Voc_i = (float) Math.round(Voc_i * 100) / 100;

			String voc = "" + Voc_i;

			String humidity = "" + (c_data[15] * 256 + c_data[16]) / 1000;

			String temperature = ""
					+ (((short) (c_data[17] * 256 + c_data[18])) / 100);

			insertRecord(s_day, pm_1_0, pm_2_5, pm_10, voc, humidity,
					temperature);

			pmInfo pi = new pmInfo();

			pi.temp = temperature;
			pi.humidity = humidity;
			pi.pm1 = pm_1_0;
			pi.pm2_5 = pm_2_5;
			pi.pm10 = pm_10;
			pi.voc = voc;

			pi.createTime = s_day;

			data_time.add(pi);

			// A short frame holds one record, so each accepted one ends the download at once.
			Message msg = Message.obtain(mActivityHandler,
					DOWNLOAD_FINISH_MSG);
			msg.sendToTarget();

			saveTimeLast(s_day);

		}
	}

	public void insertRecord(String s_day, String pm_1_0, String pm_2_5,
			String pm_10, String voc, String humidity, String temperature) {
		synchronized (Lock)
		{
			// Open, enable write-ahead logging, insert and close all run under Lock so one insert
			// cannot close the database under another.
			SQLiteDatabase record = recordhelper.getWritableDatabase();
			record.enableWriteAheadLogging();
			ContentValues values = new ContentValues();
			// Each row is tagged with the current PmiApp.phone_number; values are stored as the
			// strings the decoders built.
			values.put("phone_number", PmiApp.phone_number);
			values.put("h_date", s_day);
			values.put("pm_1_0", pm_1_0);
			values.put("pm_2_5", pm_2_5);
			values.put("pm_10", pm_10);
			values.put("voc", voc);
			values.put("humidity", humidity);
			values.put("temperature", temperature);

			record.insert("HRecordTable", null, values);

			record.close();
		}
	}

	public void saveTimeLast(String s_day) {
		SharedPreferences cfgInfo = getSharedPreferences("TimeLast",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor cfgEditor = cfgInfo.edit();
		cfgEditor.putString("insertTimeLast", s_day);
		// commit writes synchronously; only the latest date is kept.
		cfgEditor.commit();
	}

	public String getTimeLast() {
		SharedPreferences cfgInfo = getSharedPreferences("TimeLast",
				Context.MODE_PRIVATE);
		// Empty string when nothing was saved yet; the result is also mirrored into
		// PmiApp.sqlTimeLast.
		String TimeLast = cfgInfo.getString("insertTimeLast", "");

		PmiApp.sqlTimeLast = TimeLast;

		return TimeLast;
	}

}
