/*
 * Robolectric tests that play the meter against the app: they feed BLE scan results, a GATT
 * connection and characteristic notifications through shadows. They then check screens, stored
 * rows, uploads, bytes written to the meter and the firmware update flow. setUp resets PmiApp's
 * static state, gives each test its own phone number and routes binding of BluetoothLeService to a
 * Robolectric-built service. Most tests go connect(), then ready(), then notify(): connect answers
 * MainActivity's scan, ready reports the connection and services, and notify delivers a frame
 * built by packet().
 */
package com.synovo.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.synovo.dfu.DfuService;
import com.synovo.dfu.NotificationActivity;
import com.synovo.dfu.dfu;
import com.synovo.pmi.HVDialog;
import com.synovo.pmi.MainActivity;
import com.synovo.pmi.PmiApp;
import com.synovo.pmi.TestSupport;
import com.synovo.pmi.v.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
	/**
	 * The address every connection test expects; the picker test also shows a second meter, ending
	 * 00:02.
	 */
	private static final String METER = "C4:7C:8D:00:00:01";
	private Application app;
	private BluetoothAdapter adapter;
	private String phone;
	/**
	 * Static, so it outlives each test: the first test gets phone 15900051000, the next
	 * 15900051001, keeping each test's uploaded readings apart.
	 */
	private static int phones;
	private File hex;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.server();
		phone = "1590005" + (1000 + phones++);
		// PmiApp keeps log-in, connection and sync state in static fields; each is reset here, so
		// one test's connection or flags don't reach the next.
		PmiApp.phone_number = phone;
		PmiApp.head_portrait = "null";
		PmiApp.language_zh = false;
		PmiApp.createTimeLast = "";
		PmiApp.deletSTime = false;
		PmiApp.mBluetoothDeviceAddress = "";
		PmiApp.mBluetoothGatt = null;
		PmiApp.mBluetoothDevice = null;
		PmiApp.mBluetoothManager = null;
		PmiApp.mService = null;
		PmiApp.zhudong_disconect = false;
		PmiApp.en_getHistoryData = false;
		PmiApp.gettingHistoryData = false;
		PmiApp.gettingRefreshData = false;
		PmiApp.ShebeiFV = "";
		PmiApp.ShebeiHEXName = "";
		PmiApp.sDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pmi/";
		BluetoothLeService.data_time.clear();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// bindService for BluetoothLeService is answered with the binder of a service that
		// Robolectric has built and created, so the activities connect to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
	}

	@After
	public void tearDown() throws Exception {
		if (hex != null) {
			hex.delete();
		}
		TestSupport.server();
	}

	@Test
	public void pickerListsEachMeterOnceAndThePickIsConnectedSavedAndReconnected() throws Exception {
		MainActivity main = startMain();
		// With no saved address, the main screen is expected to open the picker for a result; that
		// intent starts the picker below, and its result goes back through receiveResult.
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), next.intent.getComponent().getClassName());

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next.intent).setup().get();
		shadowOf(getMainLooper()).idle();
		BluetoothAdapter.LeScanCallback scan = scanCallbackOf(BluetoothLeService.class);
		// Meter 00:02 is heard twice, with different signal strengths, and METER once; the list
		// must hold two rows, with METER's second.
		scan.onLeScan(device("C4:7C:8D:00:00:02", "PMI-2"), -60, new byte[0]);
		scan.onLeScan(device("C4:7C:8D:00:00:02", "PMI-2"), -58, new byte[0]);
		scan.onLeScan(device(METER, "PMI-1"), -50, new byte[0]);
		shadowOf(getMainLooper()).idle();
		ListView devices = list.findViewById(R.id.new_devices);
		assertEquals(2, devices.getAdapter().getCount());
		assertEquals("PMI-1\n" + METER, devices.getAdapter().getItem(1));

		// Tapping row 1 returns METER's address, which MainActivity must connect to and save under
		// BDAddress.
		devices.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals(METER, PmiApp.mBluetoothGatt.getDevice().getAddress());
		assertEquals(METER, app.getSharedPreferences("BDeviceAddress", 0).getString("BDAddress", ""));

		// Dropping the connection and starting again checks that the saved address alone brings
		// the meter back, and that disconnect closes the GATT.
		PmiApp.mBluetoothGatt = null;
		startMain();
		BluetoothGatt gatt = ready(connect(), false);
		assertEquals(METER, gatt.getDevice().getAddress());
		PmiApp.mService.disconnect();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void liveFrameIsShownAndPullToRefreshAsksTheMeter() throws Exception {
		MainActivity main = saveMeterAndStart();
		BluetoothGatt gatt = ready(connect(), false);
		// Read in live()'s units: 70 thousandths shows as 0.07, 6000 hundredths of humidity as 60,
		// and 2450 hundredths of a degree as 24.
		notify(gatt, live(12, 23, 30, 70, 6000, 2450));
		assertEquals("12", text(main, R.id.pm1_0));
		assertEquals("30", text(main, R.id.pm10));
		assertEquals("0.07", text(main, R.id.voc_level));
		assertEquals("60", text(main, R.id.humidity));
		assertEquals("24", text(main, R.id.temperature));
		View voc = main.findViewById(R.id.voc_quality);
		assertEquals(View.VISIBLE, voc.getVisibility());
		assertEquals(R.drawable.voc_2, shadowOf(((android.widget.ImageView) voc).getDrawable()).getCreatedFromResId());
		// About a second after the frame, the app must have written to the meter with 3 in byte 9;
		// the pull then makes it write 2 there, the value ready() checks.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(3, shadowOf(gatt).getLatestWrittenBytes()[9]);

		pull(main.findViewById(R.id.pull_refresh_scrollview));
		assertEquals(2, shadowOf(gatt).getLatestWrittenBytes()[9]);
	}

	@Test
	public void historyIsStoredAndUploadedAndAFailedUploadIsResentOnTheNextStart() throws Exception {
		MainActivity main = saveMeterAndStart();
		BluetoothGatt gatt = ready(connect(), false);
		// Two records for 16-3-5 in half-hour slots 18 and 20, expected as 09:00 and 10:00; the
		// later one becomes insertTimeLast, and voc 1234 thousandths is uploaded as 1.23.
		notify(gatt, record51(2, 16, 3, 5, 18, 12, 23, 30, 1234, 45678, 2550));
		notify(gatt, record51(1, 16, 3, 5, 20, 13, 24, 31, 70, 50000, 2600));
		TestSupport.waitUntil(() -> TestSupport.server().readings(phone).size() == 2);
		assertEquals(2, rows("HRecordDatabase", "HRecordTable"));
		assertEquals("2016-3-5-10-", app.getSharedPreferences("TimeLast", 0).getString("insertTimeLast", ""));
		Map<String, String> first = TestSupport.server().readings(phone).get(0);
		assertEquals("2016-03-05 09:00:00", first.get("createTime"));
		assertEquals("23", first.get("pm2_5"));
		assertEquals("1.23", first.get("voc"));

		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so pointing pmi.server at it makes the next upload fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("pmi.server", "http://127.0.0.1:" + closed.getLocalPort() + "/skeleton/");
		}
		// Slot 22 is 11:00; temperature 0xFF38 read as a signed 16-bit value is -200 hundredths,
		// uploaded as -2.
		notify(gatt, record55(16, 3, 6, 22, 14, 25, 32, 80, 40000, 0xFF38));
		TestSupport.waitUntil(() -> rows("FailHistoryDatabaseHelper", "FAILHISTORYDATARecordTable") == 1);
		TestSupport.server();
		Robolectric.buildActivity(MainActivity.class).create();
		TestSupport.waitUntil(() -> TestSupport.server().readings(phone).size() == 3);
		Map<String, String> resent = TestSupport.server().readings(phone).get(2);
		assertEquals("2016-03-06 11:00:00", resent.get("createTime"));
		assertEquals("25", resent.get("pm2_5"));
		assertEquals("-2", resent.get("temp"));
	}

	@Test
	public void firmwareUpdateDownloadsTheHexAndStartsDfuWithProgress() throws Exception {
		// Cleared first, so the provider builds its roots from this test's directories, where the
		// hex below is written.
		clearFileProviderCache();
		hex = new File(TestSupport.files, "PMI_V1.04.hex");
		Files.write(hex.toPath(), ":00000001FF\n".getBytes());
		MainActivity main = saveMeterAndStart();
		BluetoothGatt gatt = ready(connect(), true);
		notify(gatt, live(12, 23, 30, 70, 6000, 2450));
		BluetoothGattCharacteristic rev = gatt.getService(BluetoothLeService.DIS_UUID).getCharacteristic(BluetoothLeService.FIRMWARE_REVISON_UUID);
		rev.setValue("1.03"); // the meter answers the app's read a moment later
		shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, rev, rev.getValue(), BluetoothGatt.GATT_SUCCESS);
		// The toast and ShebeiHEXName show that, once revision 1.03 was read, the app picked
		// PMI_V1.04.hex and told the user.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		String prompt = app.getString(R.string.new_hv_prompt);
		TestSupport.waitUntil(() -> prompt.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("PMI_V1.04.hex", PmiApp.ShebeiHEXName);

		Intent hv = new Intent(app, HVDialog.class).putExtra("new_v", "1.04").putExtra("h_name", "PMI_V1.04.hex");
		HVDialog dialog = Robolectric.buildActivity(HVDialog.class, hv).setup().get();
		dialog.findViewById(R.id.hv_ok).performClick();
		// Confirming the dialog writes to the meter with 4 in byte 9 and opens the dfu screen,
		// whose intent is started next.
		assertEquals(4, shadowOf(gatt).getLatestWrittenBytes()[9]);
		Intent open = shadowOf(dialog).getNextStartedActivity();
		dfu update = Robolectric.buildActivity(dfu.class, open).setup().get();

		// The dfu screen's scan sees a device named DfuTarg advertising the UUID below, and the
		// test expects DfuService to be started for that address.
		scanCallbackOf(dfu.class).onLeScan(device("C4:7C:8D:00:00:09", "DfuTarg"), -40,
				dfuAdvert(UUID.fromString("00001530-1212-efde-1523-785feabcd123")));
		Intent service;
		// Other services may be started before DfuService, so started intents are taken one by one
		// until DfuService's comes up.
		do {
			TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
			service = shadowOf(app).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(DfuService.class.getName()));
		assertEquals("C4:7C:8D:00:00:09", service.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
		assertEquals("DfuTarg", service.getStringExtra(DfuService.EXTRA_DEVICE_NAME));
		Uri uri = service.getParcelableExtra(DfuService.EXTRA_FILE_URI);
		// The file reaches DfuService as a content URI of the app's FileProvider, and reading it
		// back gives the bytes written at the start.
		assertEquals("com.synovo.pmi.v.fileprovider", uri.getAuthority());
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertEquals(":00000001FF\n", new String(in.readAllBytes()));
		}

		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(DfuService.BROADCAST_PROGRESS).putExtra(DfuService.EXTRA_DATA, 42));
		shadowOf(getMainLooper()).idle();
		assertEquals(42, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

		ActivityController<NotificationActivity> tap = Robolectric.buildActivity(NotificationActivity.class);
		// Not being task root means the app is running, so the notification's tap must bring dfu
		// forward rather than relaunch the app.
		shadowOf(tap.get()).setIsTaskRoot(false);
		tap.create();
		assertEquals(dfu.class.getName(), shadowOf(tap.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedFirmwareDownloadIsShownWithoutBlockingTheScreen() throws Exception {
		// The test writes no file of this name, so the download fails; the failure must show as a
		// toast and leave no dialog up.
		PmiApp.ShebeiHEXName = "PMI_V9.99.hex";
		Robolectric.buildActivity(dfu.class).setup();
		scanCallbackOf(dfu.class).onLeScan(device("C4:7C:8D:00:00:09", "DfuTarg"), -40,
				dfuAdvert(UUID.fromString("00001530-1212-efde-1523-785feabcd123")));
		String failed = app.getString(R.string.network_anomalies);
		TestSupport.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pickerOpensWhenBluetoothIsSwitchedOnWithNoMeterSaved() throws Exception {
		// With Bluetooth off, MainActivity asks to enable it, and the picker opens only once that
		// request returns OK with the adapter on.
		shadowOf(adapter).setEnabled(false);
		MainActivity main = startMain();
		ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// no adapter at all: the main screen says so, and closing it unbinds nothing it never bound
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		ActivityController<MainActivity> none = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(app.getString(R.string.no_blutooth), ShadowToast.getTextOfLatestToast());
		// blockExit turns an exit call during destroy into ExitCalled, which is caught; finally
		// clears the security manager so later tests can exit normally.
		TestSupport.blockExit();
		try {
			none.destroy();
		} catch (TestSupport.ExitCalled expected) {
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void frameRules() throws Exception {
		MainActivity main = saveMeterAndStart();
		BluetoothGatt gatt = connect();
		notify(gatt, live(12, 23, 30, 70, 6000, 0xFF38));
		assertEquals("-2", text(main, R.id.temperature));
		// One byte short of live()'s 19, with type 0x50; like the 0x4F frame below, it must be
		// ignored, leaving PM1.0 at 12.
		byte[] shortFrame = new byte[18];
		shortFrame[0] = 0x50;
		notify(gatt, shortFrame);
		byte[] otherType = live(1, 2, 3, 4, 5, 6);
		otherType[0] = 0x4F;
		notify(gatt, otherType);
		assertEquals("12", text(main, R.id.pm1_0));
		// A PM2.5 of 1000 is expected to blank the other readings to -- as well.
		notify(gatt, live(12, 1000, 30, 70, 6000, 2450));
		assertEquals("--", text(main, R.id.pm1_0));
		assertEquals("--", text(main, R.id.temperature));
	}

	// ---- the meter's side and helpers

	private MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1300));
		return main;
	}

	private MainActivity saveMeterAndStart() {
		app.getSharedPreferences("BDeviceAddress", 0).edit().putString("BDAddress", METER).commit();
		return startMain();
	}

	/** The meter answers MainActivity's scan for the saved address. */
	private BluetoothGatt connect() {
		// MainActivity's scan is found by the enclosing class of its callback; answering it with
		// METER must leave a GATT in PmiApp.mBluetoothGatt.
		scanCallbackOf(MainActivity.class).onLeScan(device(METER, "PMI-1"), -50, new byte[0]);
		shadowOf(getMainLooper()).idle();
		return PmiApp.mBluetoothGatt;
	}

	/** firmware: the meter has a firmware revision, answered only when the test says. */
	private BluetoothGatt ready(BluetoothGatt gatt, boolean firmware) {
		// Reports the connection, then makes the data service discoverable: a notify
		// characteristic with the client config descriptor and a write-without-response one, plus
		// the revision service when firmware is set.
		shadowOf(gatt).notifyConnection(METER);
		BluetoothGattService data = new BluetoothGattService(BluetoothLeService.DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic get = new BluetoothGattCharacteristic(BluetoothLeService.DATA_CHARATERISTIC_GET,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		get.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG, 0));
		data.addCharacteristic(get);
		data.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.DATA_CHARATERISTIC_SEND,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
		shadowOf(gatt).addDiscoverableService(data);
		if (firmware) {
			BluetoothGattService dis = new BluetoothGattService(BluetoothLeService.DIS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic rev = new BluetoothGattCharacteristic(BluetoothLeService.FIRMWARE_REVISON_UUID,
					BluetoothGattCharacteristic.PROPERTY_READ, 0);
			dis.addCharacteristic(rev);
			shadowOf(gatt).addDiscoverableService(dis);
		}
		gatt.discoverServices();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1300));
		// Ready means the app has discovered services and written to the meter with 2 in byte 9.
		assertEquals(2, shadowOf(gatt).getLatestWrittenBytes()[9]);
		return gatt;
	}

	private static void notify(BluetoothGatt gatt, byte[] value) {
		// A new characteristic with the GET UUID carries each frame; idling after the callback
		// runs whatever it posted to the main thread.
		BluetoothGattCharacteristic get = new BluetoothGattCharacteristic(BluetoothLeService.DATA_CHARATERISTIC_GET,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		get.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, get);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Fills head from byte 0, then writes each value as two bytes, high first, from valuesAt; e.g.
	 * 2450 at 6 puts 9 and 146 in bytes 6 and 7. Bytes not written stay 0.
	 */
	private static byte[] packet(int length, int[] head, int valuesAt, int... values) {
		byte[] b = new byte[length];
		for (int i = 0; i < head.length; i++) {
			b[i] = (byte) head[i];
		}
		for (int i = 0; i < values.length; i++) {
			b[valuesAt + 2 * i] = (byte) (values[i] >> 8);
			b[valuesAt + 2 * i + 1] = (byte) values[i];
		}
		return b;
	}

	/** pm1, pm2.5, pm10, voc (thousandths), humidity (hundredths), temperature (hundredths). */
	private static byte[] live(int... values) {
		return packet(19, new int[] {0x50}, 6, values);
	}

	private static byte[] record51(int count, int yy, int mm, int dd, int halfHours, int... values) {
		// Type 0x51, the count in two bytes, a two-digit year, month, day and half-hour slot, then
		// six values from byte 7, in a 20-byte frame.
		return packet(20, new int[] {0x51, count >> 8, count, yy, mm, dd, halfHours}, 7, values);
	}

	private static byte[] record55(int yy, int mm, int dd, int halfHours, int... values) {
		// Like record51 but without the count: a 0 follows the type, and the values start at byte
		// 6 of 19.
		return packet(19, new int[] {0x55, 0, yy, mm, dd, halfHours}, 6, values);
	}

	private static byte[] dfuAdvert(UUID uuid) {
		// Two advertising structures, each a length byte counting its type byte and data: flags
		// with one byte, then a one-UUID 128-bit list, 1 + 16 = 17, little-endian with the least
		// significant half first; 3 + 18 = 21 bytes.
		ByteBuffer b = ByteBuffer.allocate(3 + 18).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
		b.put((byte) 17).put((byte) 0x06).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		return b.array();
	}

	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	private BluetoothAdapter.LeScanCallback scanCallbackOf(Class<?> owner) {
		for (BluetoothAdapter.LeScanCallback c : shadowOf(adapter).getLeScanCallbacks()) {
			// Scan callbacks are anonymous or inner classes, so the enclosing class tells which
			// component started the scan; the first match wins.
			if (c.getClass().getEnclosingClass() == owner) {
				return c;
			}
		}
		throw new AssertionError("no scan by " + owner.getSimpleName());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int rows(String database, String table) {
		try (SQLiteDatabase db = app.openOrCreateDatabase(database, 0, null);
				Cursor cur = db.rawQuery("select * from " + table, null)) {
			return cur.getCount();
		}
	}

	/** A finger pulls the main screen down and lets go. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 60, 70 and 900, then up at 900, with x fixed at 100: a drag of
		// 890 pixels, 10 ms apart.
		int[] ys = {10, 60, 70, 900};
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
		shadowOf(getMainLooper()).idle();
	}

	/** support-v4's FileProvider caches its roots statically across tests. */
	private static void clearFileProviderCache() throws Exception {
		Field f = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		f.setAccessible(true);
		((java.util.Map<?, ?>) f.get(null)).clear();
	}
}
