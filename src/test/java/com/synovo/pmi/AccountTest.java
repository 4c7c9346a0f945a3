/*
 * Robolectric tests drive the login, two-step registration and password-reset screens through
 * their real views, against a server reached through TestSupport. Each test checks what an action
 * leaves behind: the activity started, the toast text or a PmiApp static. Accounts are created
 * with a direct form POST before any screen opens. Helpers type into fields, click buttons and
 * poll background work with TestSupport.waitUntil. Birth dates are picked by dragging the year
 * wheel of the date popup.
 */
package com.synovo.pmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.synovo.pmi.v.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Application app;
	/**
	 * Set only by the version-check test; tearDown deletes it when set, so later tests do not find
	 * it.
	 */
	private File apk;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// born_time is a static that survives between tests; clearing it keeps a date left by an
		// earlier test from satisfying the registration assertions.
		PmiApp.born_time = "";
	}

	@After
	public void tearDown() throws Exception {
		if (apk != null)
			apk.delete();
		TestSupport.server();
	}

	@Test
	public void loginOpensMainChecksTheVersionAndLogsInAgainOnTheNextStart() throws Exception {
		// The account exists on the server before the screen opens, and an apk named for version
		// 1.1 in TestSupport.files makes the version check after login show the new_fv_prompt
		// toast.
		account("15500000001", "pw1", "Li", "1990-01-01");
		apk = new File(TestSupport.files, "pmi_1.1.apk");
		assertTrue(apk.createNewFile());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone, "15500000001");
		type(login, R.id.password, "pw1");
		((CheckBox) login.findViewById(R.id.rememberpw)).setChecked(true);
		// The remember-password box ticked just above is what lets the second LoginActivity at the
		// end fill in the password and go on by itself.
		login.findViewById(R.id.login).performClick();
		waitStarted(login, MainActivity.class);
		// The toast comes from background work, so it is polled for rather than read once.
		TestSupport.waitUntil(() -> app.getString(R.string.new_fv_prompt).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("15500000001", PmiApp.phone_number);
		// the same phone again from this screen: its local history is not wiped a second time
		PmiApp.deletSTime = false;
		login.findViewById(R.id.login).performClick();
		waitStarted(login, MainActivity.class);
		assertFalse(PmiApp.deletSTime);

		// A fresh LoginActivity reaches MainActivity with no typing or click, using the phone and
		// password kept by the first login.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("pw1", ((EditText) next.findViewById(R.id.password)).getText().toString());
		waitStarted(next, MainActivity.class);
	}

	@Test
	public void loginRefusesWithAToastForEachFault() throws Exception {
		account("15500000002", "pw2", "Li", "1990-01-01");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each loginToast call clears earlier toasts and waits for the new one, so the faults are
		// checked one at a time: an empty password, a five-digit phone and a wrong password.
		loginToast(login, "15500000002", "", R.string.nopne);
		loginToast(login, "12345", "pw2", R.string.mltd);
		loginToast(login, "15500000002", "wrong", R.string.wi);
		// Binding to port 0 yields a free port, and closing it at once leaves a port with no
		// listener, so the login request cannot connect and network_anomalies is shown.
		ServerSocket s = new ServerSocket(0);
		int closedPort = s.getLocalPort();
		s.close();
		System.setProperty("pmi.server", "http://127.0.0.1:" + closedPort + "/skeleton/");
		loginToast(login, "15500000002", "pw2", R.string.network_anomalies);
		// A stub server answers any request with a JSON body whose result is "busy"; for this case
		// the test only checks that the wait dialog closes.
		HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		odd.createContext("/", x -> {
			// A length of 0 in sendResponseHeaders selects chunked encoding, so the body can be
			// written without declaring its size.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("{\"result\":\"busy\"}".getBytes());
			x.close();
		});
		odd.start();
		System.setProperty("pmi.server", "http://127.0.0.1:" + odd.getAddress().getPort() + "/skeleton/");
		login.findViewById(R.id.login).performClick();
		// Captured right after the click, so the wait below watches the dialog this login opened.
		Dialog wait = ShadowDialog.getLatestDialog();
		TestSupport.waitUntil(() -> !wait.isShowing());
		odd.stop(0);
		TestSupport.server();
		// With the default network marked inactive, the expected toast is ncns.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		loginToast(login, "15500000002", "pw2", R.string.ncns);
		// None of the failed attempts above may have started an activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerInTwoStepsThenLogIn() throws Exception {
		RegisteredActivity one = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
		type(one, R.id.registered_phone, "15500000003");
		type(one, R.id.registered_nickname, "Xiao Li");
		type(one, R.id.registered_pw_1, "pw3");
		type(one, R.id.registered_pw_2, "pw3");
		one.findViewById(R.id.register_next).performClick();
		// getNextStartedActivity returns and removes the intent, so step two is built from the
		// intent that step one actually sent.
		Intent step2 = shadowOf(one).getNextStartedActivity();
		assertEquals(RegisteredTwoActivity.class.getName(), step2.getComponent().getClassName());

		RegisteredTwoActivity two = Robolectric.buildActivity(RegisteredTwoActivity.class, step2).setup().get();
		type(two, R.id.registeredtwo_name, "Li Hua");
		// Two wheel items from the starting year give the date asserted in both PmiApp.born_time
		// and the age field.
		pickBirthDate(two, R.id.registeredtwo_age, 2);
		assertEquals("1992-01-01", PmiApp.born_time);
		assertEquals("1992-01-01", ((TextView) two.findViewById(R.id.registeredtwo_age)).getText().toString());
		two.findViewById(R.id.register_ok).performClick();
		// Finishing registration returns to LoginActivity, and the new password must then log in.
		waitStarted(two, LoginActivity.class);

		logInOpensMain("15500000003", "pw3");
	}

	@Test
	public void resetPasswordWithNameAndBirthDate() throws Exception {
		account("15500000004", "old", "Wang", "1992-01-01");
		// The form is filled with the registered name and a date two wheel items on, the same way
		// the registration test produced its birth date.
		ResetPasswordActivity reset = resetForm("15500000004", "Wang", 2, "new");
		reset.findViewById(R.id.reset_pw_ok).performClick();
		waitStarted(reset, LoginActivity.class);

		logInOpensMain("15500000004", "new");
	}

	@Test
	public void formsRefuseEmptyFieldsAndUnequalPasswords() throws Exception {
		RegisteredActivity one = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
		type(one, R.id.registered_phone, "15500000005");
		type(one, R.id.registered_nickname, "Li");
		type(one, R.id.registered_pw_1, "a");
		// Only the first password has been typed, so the empty second field gives nopne.
		one.findViewById(R.id.register_next).performClick();
		assertEquals(app.getString(R.string.nopne), ShadowToast.getTextOfLatestToast());
		// Now both fields are filled but differ, giving tpns.
		type(one, R.id.registered_pw_2, "b");
		one.findViewById(R.id.register_next).performClick();
		assertEquals(app.getString(R.string.tpns), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(one).getNextStartedActivity());

		account("15500000006", "old", "Zhao", "1990-01-01");
		// A years value of 0 leaves the year wheel untouched.
		ResetPasswordActivity reset = resetForm("15500000006", "Zhao", 0, "new");
		type(reset, R.id.resetpw_pw_2, "other");
		reset.findViewById(R.id.reset_pw_ok).performClick();
		assertEquals(app.getString(R.string.tpns), ShadowToast.getTextOfLatestToast());
		// The passwords now match but the name is wrong, so the wi toast arrives after the server
		// round trip and no activity is started.
		type(reset, R.id.resetpw_name, "Qian");
		type(reset, R.id.resetpw_pw_2, "new");
		reset.findViewById(R.id.reset_pw_ok).performClick();
		TestSupport.waitUntil(() -> app.getString(R.string.wi).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reset).getNextStartedActivity());
	}

	/** Registers an account straight with the server (test setup only). */
	private static void account(String phone, String pw, String name, String born) throws Exception {
		// Fields are joined without URL encoding, so values must already be form-safe. The
		// nickname is always n, and the name and birth date travel as key1 and key2.
		TestSupport.post("register", "phone=" + phone + "&password=" + pw + "&nickname=n&key1=" + name + "&key2=" + born);
	}

	/**
	 * Logs in on a fresh LoginActivity without ticking remember password and expects MainActivity
	 * to start.
	 */
	private static void logInOpensMain(String phone, String pw) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone, phone);
		type(login, R.id.password, pw);
		login.findViewById(R.id.login).performClick();
		waitStarted(login, MainActivity.class);
		// not remembered: no password is kept
		assertEquals("", login.getSharedPreferences("PmiPW", 0).getString("pw", null));
	}

	/** The reset screen filled in, with password twice; years as for pickBirthDate. */
	private ResetPasswordActivity resetForm(String phone, String name, int years, String password) {
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		type(reset, R.id.resetpw_phone, phone);
		type(reset, R.id.resetpw_name, name);
		pickBirthDate(reset, R.id.resetpw_age, years);
		type(reset, R.id.resetpw_pw_1, password);
		type(reset, R.id.resetpw_pw_2, password);
		return reset;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Polls until an activity start is recorded. A lambda cannot assign a local variable, so the
	 * one-element array carries the consumed intent out of it.
	 */
	private static void waitStarted(Activity a, Class<?> target) throws Exception {
		Intent[] next = new Intent[1];
		TestSupport.waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(target.getName(), next[0].getComponent().getClassName());
	}

	private void loginToast(LoginActivity login, String phone, String pw, int text) throws Exception {
		// Toasts are cleared first; otherwise the wait below could end at once on the toast from
		// the previous attempt.
		ShadowToast.reset();
		type(login, R.id.phone, phone);
		type(login, R.id.password, pw);
		login.findViewById(R.id.login).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the date TextView, turns the year wheel of the BornDialog by years items and taps OK. */
	private void pickBirthDate(Activity a, int ageId, int years) {
		a.findViewById(ageId).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		WheelView wheel = popup.findViewById(R.id.born_year);
		// The drag distance is years times 40 dp, converted to pixels; at density 1.0, years 2
		// moves the pointer 80 px.
		int itemH = (int) (40 * wheel.getResources().getDisplayMetrics().density);
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The pointer moves upward, to a smaller y, and the move and up events are stamped 500 ms
		// after the down.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - years * itemH, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - years * itemH, 0));
		// Runs main-looper tasks due within the next two seconds, so work posted by the drag has
		// run before OK is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		popup.findViewById(R.id.born_ok).performClick();
	}
}
