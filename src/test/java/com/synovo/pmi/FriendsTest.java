/*
 * Robolectric tests cover the friend list: adding and deleting friends through the screen, each
 * row's name and portrait, opening a friend's latest reading, and the city and district shown on
 * the main screen. Accounts, friendships, a portrait upload and a reading are set up with raw HTTP
 * calls to the server's PMI/ paths through send. The activities are then built and driven by
 * clicks and synthetic touch events. PmiApp and MainActivity keep shared state in static fields,
 * which setUp resets before each test. Background work is awaited with TestSupport.waitUntil.
 */
package com.synovo.pmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synovo.ble.BluetoothLeService;
import com.synovo.pmi.v.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * The user's own phone and three accounts that can be made friends.
	 */
	private static final String ME = "13900001500", B = "13900001501", C = "13900001502", D = "13900001503";
	/** a 1x1 PNG */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// sDir, the portrait and the image flags are statics the screens read; fixed values here
		// keep one test's portraits or flags out of the next.
		PmiApp.sDir = app.getFilesDir().getAbsolutePath() + "/pmi/";
		PmiApp.head_portrait = "null";
		PmiApp.mFriendList.clear();
		PmiApp.getImageFinish = false;
		PmiApp.city = "";
		PmiApp.district = "";
		PmiApp.language_zh = true;
		// MainActivity's counters are private statics, so they are reset through reflection.
		ReflectionHelpers.setStaticField(MainActivity.class, "bmp_num", 0);
		ReflectionHelpers.setStaticField(MainActivity.class, "get_bmp_num", 0);
		// Robolectric hands this binder, from a freshly created BluetoothLeService, to any
		// bindService call for that service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
	}

	@Test
	public void friendsListAddDeleteAndOpen() throws Exception {
		// Nicknames go into a form body unencoded, so %2B arrives as a plus sign and the row shows
		// "Li+Na".
		for (String[] u : new String[][] {{ME, "Me"}, {B, "Li%2BNa"}, {C, "Bob"}, {D, "Dan"}})
			register(u[0], u[1]);
		get("addFriend?userPhone=" + ME + "&friendPhone=" + B);
		get("addFriend?userPhone=" + ME + "&friendPhone=" + C);
		// B and C are made friends on the server before any screen opens. Only B gets an uploaded
		// portrait; C has none.
		portrait(B);
		// One reading for B, with pm2_5 22, which FriendInfoActivity must show later.
		send("savePMIList", "application/json", ("{\"pMIDataCollocations\":[{\"phone\":\"" + B + "\",\"province\":\"P\",\"city\":\"C\","
				+ "\"district\":\"D\",\"temp\":20,\"humidity\":50,\"pm1\":11,\"pm2_5\":22,\"pm10\":33,\"voc\":0.1,"
				+ "\"createTime\":\"2024-05-01 10:00:00\"}]}").getBytes(StandardCharsets.UTF_8));
		PmiApp.phone_number = ME;

		Robolectric.buildActivity(MainActivity.class).setup();
		// The test waits for getImageFinish before opening the profile, because the row images
		// asserted below depend on what MainActivity fetched.
		TestSupport.waitUntil(() -> PmiApp.getImageFinish);
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		info.findViewById(R.id.userinfo_friend_list).performClick();
		FriendListActivity fl = Robolectric.buildActivity(FriendListActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		SwipeMenuListView list = fl.findViewById(R.id.friends);
		assertEquals(Arrays.asList("Li+Na", "Bob"), names(list));
		ImageView img = row(list, 0).findViewById(R.id.friend_image);
		// The row shows the same Bitmap object held in mFriendList. C has no portrait, so its row
		// falls back to the friend_image resource.
		assertSame(PmiApp.mFriendList.get(0).head_portrait_bitmap, ((BitmapDrawable) img.getDrawable()).getBitmap());
		img = row(list, 1).findViewById(R.id.friend_image);
		assertEquals(R.drawable.friend_image, shadowOf(img.getDrawable()).getCreatedFromResId());

		add(fl, D);
		TestSupport.waitUntil(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("Li+Na", "Bob", "Dan"), names(list));
		// With language_zh true, an unknown phone gives a toast with this text; the next test sets
		// it false and expects R.string.wi instead.
		add(fl, "13900001599");
		TestSupport.waitUntil(() -> "no account with phone number 13900001599".equals(ShadowToast.getTextOfLatestToast()));

		// Deleting row 1, Bob, must also remove C on the server.
		swipeAndDelete(list, 1);
		TestSupport.waitUntil(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("Li+Na", "Dan"), names(list));
		assertFalse(get("getFriendsList?phone=" + ME).contains(C));

		list.performItemClick(row(list, 0), 0, 0);
		Intent open = shadowOf(fl).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), open.getComponent().getClassName());
		FriendInfoActivity fi = Robolectric.buildActivity(FriendInfoActivity.class, open).setup().get();
		TestSupport.waitUntil(() -> "22".equals(((TextView) fi.findViewById(R.id.friend_info_pm2_5)).getText().toString()));
		assertEquals("Li+Na", ((TextView) fi.findViewById(R.id.friend_info_name)).getText().toString());
		// Dan has no reading posted, so opening him ends in the fhnd toast.
		list.performItemClick(row(list, 1), 1, 1);
		Robolectric.buildActivity(FriendInfoActivity.class, shadowOf(fl).getNextStartedActivity()).setup();
		TestSupport.waitUntil(() -> app.getString(R.string.fhnd).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unknownPhoneOffChineseLocaleAndRefusedDeleteKeepsTheRow() throws Exception {
		register("13900001504", "Me2");
		register(D, "Dan");
		PmiApp.phone_number = "13900001504";
		PmiApp.language_zh = false;
		FriendListActivity fl = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		SwipeMenuListView list = fl.findViewById(R.id.friends);
		add(fl, "13900001599");
		// With language_zh false, the unknown phone gives the wi string.
		TestSupport.waitUntil(() -> app.getString(R.string.wi).equals(ShadowToast.getTextOfLatestToast()));
		add(fl, D);
		TestSupport.waitUntil(() -> list.getChildCount() == 1);
		get("delFriend?userPhone=13900001504&friendPhone=" + D);
		// The friendship was already removed on the server, so this delete from the screen is
		// refused: the row must stay, and the dialog must still close.
		swipeAndDelete(list, 0);
		Dialog deleting = ShadowDialog.getLatestDialog();
		assertTrue(deleting.isShowing());
		TestSupport.waitUntil(() -> !deleting.isShowing());
		assertEquals(Arrays.asList("Dan"), names(list));

		// leaving while an add is under way closes its progress dialog
		ActivityController<FriendListActivity> left = Robolectric.buildActivity(FriendListActivity.class).setup();
		add(left.get(), "13900001598");
		Dialog adding = ShadowDialog.getLatestDialog();
		left.destroy();
		assertFalse(adding.isShowing());
	}

	@Test
	public void cityAndDistrictFromTheLocationClient() throws Exception {
		PmiApp.phone_number = ME;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.54);
		fix.setLongitude(114.05);
		// The fix comes from the GPS last-known location, and the shadow of the Geocoder inside
		// mLocClient is told to return this address.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address a = new Address(Locale.CHINA);
		a.setAdminArea("广东省");
		a.setLocality("深圳市");
		a.setSubLocality("南山区");
		shadowOf((Geocoder) ReflectionHelpers.getField(main.mLocClient, "geocoder")).setFromLocation(Arrays.asList(a));
		// Ten seconds of main-looper time lets delayed location work run. Only locality and
		// sub-locality are asserted, as city and district.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("深圳市", ((TextView) main.findViewById(R.id.city)).getText().toString());
		assertEquals("南山区", ((TextView) main.findViewById(R.id.district)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.addr_tu).getVisibility());
	}

	private static void add(FriendListActivity fl, String phone) {
		((EditText) fl.findViewById(R.id.friend_list_add_phone)).setText(phone);
		fl.findViewById(R.id.friend_list_add).performClick();
	}

	private static ViewGroup row(SwipeMenuListView list, int position) {
		// getChildAt counts only attached rows, so the adapter position is shifted by the first
		// visible position; with rows 0 to 2 visible, position 1 is child 1.
		return (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static List<String> names(SwipeMenuListView list) {
		List<String> n = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			n.add(((TextView) list.getChildAt(i).findViewById(R.id.friend_nickname)).getText().toString());
		return n;
	}

	private static void swipeAndDelete(SwipeMenuListView list, int position) {
		ViewGroup row = row(list, position);
		// The drag runs along the row's vertical middle from 90% to 10% of the list width, for
		// example from 432 to 48 px on a 480 px list.
		float y = row.getTop() + row.getHeight() / 2f, x0 = list.getWidth() * 0.9f, x1 = list.getWidth() * 0.1f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// The gesture is split into two moves, 50 ms apart, before the release.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
		// After the release, the first view inside the row's second child is clicked;
		// swipeAndDelete relies on that being the delete item.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
	}

	private static void register(String phone, String nickname) throws Exception {
		// Every account gets password pw and the same key1 and key2. The nickname is inserted as
		// given, so it must already be form-encoded.
		TestSupport.post("register", "phone=" + phone + "&password=pw&nickname=" + nickname + "&key1=k&key2=1990-01-01");
	}

	/**
	 * Sends a GET to the PMI/ path and returns the response body.
	 */
	private static String get(String call) throws Exception {
		return send(call, null, null);
	}

	private static void portrait(String phone) throws Exception {
		// Builds a multipart/form-data body by hand with boundary xx: a phone field, then an
		// imgFile part with the PNG. ISO-8859-1 maps each header character to one byte, and the
		// image bytes are written raw between the headers and the closing boundary.
		String head = "--xx\r\nContent-Disposition: form-data; name=\"phone\"\r\n\r\n" + phone
				+ "\r\n--xx\r\nContent-Disposition: form-data; name=\"imgFile\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.getBytes(StandardCharsets.ISO_8859_1));
		body.write(PNG);
		body.write("\r\n--xx--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		send("updatePerson", "multipart/form-data; boundary=xx", body.toByteArray());
	}

	private static String send(String call, String type, byte[] body) throws Exception {
		// call is appended to the base URL as is, so any query string must already be encoded.
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server.baseUrl() + "PMI/" + call).openConnection();
		// With a body, setDoOutput makes HttpURLConnection send a POST with the given content
		// type; without one it sends a GET.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body);
			}
		}
		// A non-2xx status makes getInputStream throw, which fails the calling test.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
