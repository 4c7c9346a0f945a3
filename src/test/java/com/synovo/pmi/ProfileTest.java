/*
 * Robolectric tests drive the profile screen and what it leads to: the meter version and mode
 * commands over a simulated Bluetooth GATT link, portraits from the gallery or camera, nickname
 * saving, sharing a map screenshot, logout and app updates. Each test starts from the account
 * PHONE registered on the server and from reset PmiApp statics, and some read the server back
 * through login(). The meter is a Robolectric BluetoothGatt opened by BluetoothLeService itself.
 * Packets are pushed in through its callback, and written packets are read from its shadow. Flows
 * that end the process run inside exits().
 */
package com.synovo.pmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.synovo.ble.BluetoothLeService;
import com.synovo.pmi.v.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static final String PHONE = "13900000411";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both set by connectMeter: the GATT the service opened and the characteristic that incoming
	 * packets are placed on.
	 */
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic get;

	@Before
	public void setUp() throws Exception {
		// Registered before every test; login() reads this account back with the password 123456.
		TestSupport.post("register", "phone=" + PHONE + "&password=123456&nickname=old&key1=a&key2=2000-1-1");
		PmiApp.phone_number = PHONE;
		// Static state read by several screens is reset, so tests do not see each other's
		// portrait, nickname, meter link, screenshot or image flags.
		PmiApp.head_portrait = "null";
		PmiApp.nickname = "old";
		PmiApp.createTimeLast = "";
		PmiApp.mService = null;
		PmiApp.bluetooth_connect = false;
		PmiApp.ShebeiFV = "";
		PmiApp.sDir = app.getFilesDir() + "/pmi/";
		// Created up front because portraits and downloads are written into it.
		new File(PmiApp.sDir).mkdirs();
		PmiApp.g_ScreenShotImage = false;
		PmiApp.getImageFinish = false;
		UserInfoActivity.user_image_file = "";
	}

	@After
	public void tearDown() {
		// Removes any security manager a test left installed, then deletes the apk files placed
		// for update checks.
		System.setSecurityManager(null);
		new File(TestSupport.files, "pmi_1.0.apk").delete();
		new File(TestSupport.files, "pmi_1.1.apk").delete();
	}

	private static JSONObject login() throws Exception {
		// The data object of the login reply holds the stored profile, such as nickname and
		// head_portrait.
		return new JSONObject(TestSupport.post("login", "phone=" + PHONE + "&password=123456")).getJSONObject("data");
	}

	/** The meter: the service's own GATT, connected, with DATA_SERVICE discovered. */
	private void connectMeter() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		service.setActivityHandler(new Handler(Looper.getMainLooper()));
		service.initialize();
		// Cleared so that, after connect, the field can hold only the GATT this service opened.
		PmiApp.mBluetoothGatt = null;
		service.connect("00:11:22:33:44:55");
		gatt = PmiApp.mBluetoothGatt;
		// The discoverable service carries the send characteristic, writable without response, and
		// the get characteristic that meterSends fills.
		BluetoothGattService data = new BluetoothGattService(BluetoothLeService.DATA_SERVICE, 0);
		data.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.DATA_CHARATERISTIC_SEND,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
		data.addCharacteristic(get = new BluetoothGattCharacteristic(BluetoothLeService.DATA_CHARATERISTIC_GET, 0, 0));
		shadowOf(gatt).addDiscoverableService(data);
		// Reports the connection to the service's GATT callback.
		shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
		// Published last, once the link is set up, so screens built afterwards find a connected
		// meter.
		PmiApp.mService = service;
		PmiApp.bluetooth_connect = true;
	}

	private void meterSends(int... value) {
		// Each int is cast to a byte, keeping its low 8 bits, so char literals and values up to
		// 0xFF can be listed directly.
		byte[] b = new byte[value.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) value[i];
		get.setValue(b);
		// The callback is invoked directly, and the main looper is then idled so that messages the
		// service posts to its handler are handled before the test asserts.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The command of the last 11-byte time packet written to the meter, its checksum checked. */
	private int lastCommand() {
		byte[] w = shadowOf(gatt).getLatestWrittenBytes();
		// The sum wraps in byte arithmetic, so the last byte must equal the first ten bytes added
		// modulo 256: bytes summing to 300 need 44.
		byte sum = 0;
		for (int i = 0; i < 10; i++)
			sum += w[i];
		assertEquals(11, w.length);
		assertEquals((byte) 0xF0, w[0]);
		assertEquals(sum, w[10]);
		// Byte 9 is returned signed, so only values below 128 come back unchanged; every asserted
		// value is below that.
		return w[9];
	}

	private static void exits(Callable<?> r) throws Exception {
		// The guard goes in before the call. An exit attempt then surfaces as
		// TestSupport.ExitCalled and counts as success, while a normal return fails the test.
		TestSupport.blockExit();
		try {
			r.call();
			throw new AssertionError("the app did not exit");
		} catch (TestSupport.ExitCalled expected) {
		}
	}

	/** Taps the portrait, then pick or media in the image popup; returns the started intent. */
	private static Intent imageSelect(UserInfoActivity profile, int choice) {
		profile.findViewById(R.id.userinfo_image).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		// Idling lets the work posted by the click start its activity before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(profile).getNextStartedActivity();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static Bitmap portrait(Activity profile) {
		return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.userinfo_image)).getDrawable()).getBitmap();
	}

	private static UserInfoActivity profile() {
		return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	@Test
	public void meterModeFollowsTheMeterAndWritesCommands() {
		connectMeter();
		UserInfoActivity profile = profile();
		// The version arrives as the ASCII bytes V1.02 and must appear in userinfo_hv_t.
		meterSends(0x52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'V', '1', '.', '0', '2', 0);
		assertEquals("V1.02", ((TextView) profile.findViewById(R.id.userinfo_hv_t)).getText().toString());
		// After the second packet, the latest written time packet carries command 10.
		meterSends(0x53, 5, 0x30, 1, 0);
		assertEquals(10, lastCommand());

		profile.findViewById(R.id.userinfo_model).performClick();
		Intent open = shadowOf(profile).getNextStartedActivity();
		ModelSelectPopupWindow mode = Robolectric.buildActivity(ModelSelectPopupWindow.class, open).setup().get();
		assertTrue(((RadioButton) mode.findViewById(R.id.model_select_simple)).isChecked());
		ToggleButton night = mode.findViewById(R.id.model_night);
		assertTrue(night.isChecked());
		// When the mode screen opens, the latest command is still 10.
		assertEquals(10, lastCommand());
		// Each tap writes a new packet: normal gives 0, turning night off gives 6, simple gives
		// 48, and turning night back on gives 5.
		mode.findViewById(R.id.model_select_normal).performClick();
		assertEquals(0, lastCommand());
		night.performClick();
		assertEquals(6, lastCommand());
		mode.findViewById(R.id.model_select_simple).performClick();
		assertEquals(48, lastCommand());
		night.performClick();
		assertEquals(5, lastCommand());
	}

	@Test
	public void mapScreenshotIsSharedFromTheProfile() throws Exception {
		// the main screen uploads a default portrait for its account: another one than PHONE
		PmiApp.phone_number = "13900000412";
		TestSupport.post("register", "phone=13900000412&password=1&nickname=x&key1=a&key2=b");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Bind calls for BluetoothLeService receive a binder from a freshly created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitUntil(() -> PmiApp.getImageFinish);
		main.findViewById(R.id.map).performClick();
		// The screenshot is awaited through g_ScreenShotImage and must then be a non-empty
		// pmi.jpeg in sDir.
		TestSupport.waitUntil(() -> PmiApp.g_ScreenShotImage);
		File shot = new File(PmiApp.sDir, "pmi.jpeg");
		assertTrue(shot.length() > 0);
		// MainActivity starts the profile itself, and that intent is used to build it.
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		profile.findViewById(R.id.userinfo_share).performClick();
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose stream is a file Uri for the screenshot.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pickedPortraitAndNicknameAreSavedOnTheServer() throws Exception {
		// A real 20x20 PNG is written so that the picked Uri points at a readable file.
		File picked = new File(app.getFilesDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		UserInfoActivity profile = profile();
		Intent pick = imageSelect(profile, R.id.image_select_pick);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The result is delivered as if the gallery had returned the file's Uri.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestSupport.waitUntil(() -> !UserInfoActivity.user_image_file.isEmpty());
		// Robolectric describes decoded bitmaps by their source, so this proves the portrait came
		// from the picked Uri.
		assertEquals("Bitmap for " + Uri.fromFile(picked), shadowOf(portrait(profile)).getDescription());
		File png = new File(PmiApp.sDir, PHONE + ".png");
		// The picked image is saved in sDir under the phone number as a PNG, and that path becomes
		// user_image_file.
		assertEquals(png.getPath(), UserInfoActivity.user_image_file);

		((EditText) profile.findViewById(R.id.userinfo_name)).setText("Neo");
		profile.findViewById(R.id.userinfo_save).performClick();
		String ok = profile.getString(R.string.saveok);
		TestSupport.waitUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		// Reading back through login shows the server kept the new nickname and the portrait URL
		// that PmiApp now holds.
		JSONObject data = login();
		assertEquals("Neo", data.getString("nickname"));
		assertEquals(data.getString("head_portrait"), PmiApp.head_portrait);
		// The portrait served at that URL must match the local PNG byte for byte.
		try (InputStream in = new URL(data.getString("head_portrait")).openStream()) {
			assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void nicknameIsSavedWithTheShownPortraitWhenNoneWasPicked() throws Exception {
		UserInfoActivity profile = profile();
		((EditText) profile.findViewById(R.id.userinfo_name)).setText("Trin");
		profile.findViewById(R.id.userinfo_save).performClick();
		// Nothing was picked, yet the save still sets user_image_file, for the portrait already
		// shown.
		TestSupport.waitUntil(() -> !UserInfoActivity.user_image_file.isEmpty());
		// Half a second of main-looper time lets the save continue before the toast is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String ok = profile.getString(R.string.saveok);
		TestSupport.waitUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Trin", login().getString("nickname"));
		assertEquals("Trin", PmiApp.nickname);

		// no portrait file written in time (here: none can be): the save ends as failed
		File notADir = new File(app.getFilesDir(), "file");
		assertTrue(notADir.createNewFile());
		PmiApp.sDir = notADir + "/pmi/";
		UserInfoActivity.user_image_file = "";
		profile.findViewById(R.id.userinfo_save).performClick();
		// Captured right after the click. After 500 ms of looper time the save must have failed,
		// closed this dialog and re-enabled the name field.
		Dialog saving = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(profile.getString(R.string.saveerro), ShadowToast.getTextOfLatestToast());
		assertFalse(saving.isShowing());
		assertTrue(profile.findViewById(R.id.userinfo_name).isEnabled());
	}

	@Test
	public void cameraPhotoBecomesThePortraitFile() throws Exception {
		// External storage is reported as mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserInfoActivity profile = profile();
		Intent camera = imageSelect(profile, R.id.image_select_media);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		// The camera result carries the photo as a 30x30 bitmap in the data extra.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		TestSupport.waitUntil(() -> !UserInfoActivity.user_image_file.isEmpty());
		// Width 30 shows that the displayed portrait is that photo; the file under the phone
		// number must also be non-empty.
		assertEquals(30, portrait(profile).getWidth());
		assertTrue(new File(PmiApp.sDir, PHONE + ".png").length() > 0);
	}

	@Test
	public void logoutClearsTheSavedLoginAndMeterAndRelaunches() throws Exception {
		connectMeter();
		// The saved auto-login flag and meter address are both expected to be blanked by logout.
		prefs("PmiAutomatic").edit().putString("isCheck", "1").commit();
		prefs("BDeviceAddress").edit().putString("BDAddress", "00:11:22:33:44:55").commit();
		UserInfoActivity profile = profile();
		exits(() -> profile.findViewById(R.id.userinfo_exit).performClick());
		// Both are checked with a null default, so an empty string proves they were overwritten
		// rather than removed.
		assertEquals("", prefs("PmiAutomatic").getString("isCheck", null));
		assertEquals("", prefs("BDeviceAddress").getString("BDAddress", null));
		// Logout must disconnect the meter's GATT and start WelcomeActivity.
		assertFalse(shadowOf(gatt).isConnected());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutWithoutNetworkSchedulesTheLauncher() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		UserInfoActivity profile = profile();
		exits(() -> profile.findViewById(R.id.userinfo_exit).performClick());
		// With no active network, no activity is started directly. Instead a WelcomeActivity
		// launch is scheduled through AlarmManager and read back from the alarm's PendingIntent.
		assertNull(shadowOf(profile).getNextStartedActivity());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), relaunch.getComponent().getClassName());
	}

	/** Puts the apk on the server, taps the profile's app version and opens the FVDialog it starts. */
	private static FVDialog updateDialog(String apk) throws Exception {
		Files.write(new File(TestSupport.files, apk).toPath(), "apk bytes".getBytes());
		UserInfoActivity profile = profile();
		profile.findViewById(R.id.userinfo_fv).performClick();
		// peekNextStartedActivity checks without consuming, so getNextStartedActivity below still
		// returns the intent; for pmi_1.1.apk it must carry new_v 1.1.
		TestSupport.waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
		Intent dialog = shadowOf(profile).getNextStartedActivity();
		assertEquals("1.1", dialog.getStringExtra("new_v"));
		return Robolectric.buildActivity(FVDialog.class, dialog).setup().get();
	}

	@Test
	public void appUpdateInstallsADownloadSignedLikeTheApp() throws Exception {
		// The installed app and the archive at the download path get the same signature.
		Signature sig = new Signature("0102");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {sig};
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {sig};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(PmiApp.sDir + "pmi_1.1.apk", archive);
		// FileProvider keeps path strategies in a static cache; replacing it makes the provider
		// read its paths again for this test's application.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		cache.set(null, new HashMap<>());
		FVDialog fv = updateDialog("pmi_1.1.apk");
		fv.findViewById(R.id.fv_ok).performClick();
		exits(() -> {
			// The condition never holds, so this call can end only through ExitCalled thrown while
			// it waits.
			TestSupport.waitUntil(() -> false);
			return null;
		});
		Intent install = shadowOf(fv).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent uses a FileProvider content Uri for the downloaded file under
		// files_pmi.
		assertEquals("content://com.synovo.pmi.v.fileprovider/files_pmi/pmi_1.1.apk", install.getData().toString());
		assertEquals("apk bytes", new String(Files.readAllBytes(new File(PmiApp.sDir, "pmi_1.1.apk").toPath())));
	}

	@Test
	public void appUpdateSkipsTheSameVersionAndDeletesOtherSigners() throws Exception {
		// Without an f_name extra, OK shows ngsf.
		FVDialog none = Robolectric.buildActivity(FVDialog.class).setup().get();
		none.findViewById(R.id.fv_ok).performClick();
		assertEquals(none.getString(R.string.ngsf), ShadowToast.getTextOfLatestToast());
		// leaving during a download closes its progress dialog
		ActivityController<FVDialog> left = Robolectric.buildActivity(FVDialog.class,
				new Intent().putExtra("f_name", "pmi_1.1.apk")).setup();
		left.get().findViewById(R.id.fv_ok).performClick();
		Dialog downloading = ShadowDialog.getLatestDialog();
		left.destroy();
		assertFalse(downloading.isShowing());

		// An apk named for version 1.0 gives the cvilv toast, and no dialog is started.
		Files.write(new File(TestSupport.files, "pmi_1.0.apk").toPath(), new byte[1]);
		UserInfoActivity profile = profile();
		profile.findViewById(R.id.userinfo_fv).performClick();
		String same = profile.getString(R.string.cvilv);
		TestSupport.waitUntil(() -> same.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(profile).getNextStartedActivity());

		// Unlike the test above, no signatures are registered here. Once its dialog closes, the
		// download is deleted and nothing is installed.
		FVDialog fv = updateDialog("pmi_1.1.apk");
		fv.findViewById(R.id.fv_ok).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestSupport.waitUntil(() -> !progress.isShowing());
		assertFalse(new File(PmiApp.sDir, "pmi_1.1.apk").exists());
		assertNull(shadowOf(fv).getNextStartedActivity());
	}
}
