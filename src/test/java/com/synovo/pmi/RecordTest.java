/*
 * Tests the records screen and how readings reach it. Readings are written through the Bluetooth
 * service's insertRecord into the local database, then RecordActivity is built and its single
 * average label is read after pollutant, day, week and month clicks, cell clicks and synthetic
 * swipes. A second test checks the calendar's week and month grids across year and month ends and
 * Utilities' month day count. A third runs MainActivity against the test server and checks which
 * server readings land in HRecordTable, and a fourth calls MainActivity's private time comparison
 * by reflection. Helpers key, store and rows share the unpadded "year-month-day-hour-" key.
 */
package com.synovo.pmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synovo.ble.BluetoothLeService;
import com.synovo.database.Utilities;
import com.synovo.database.idtDatabaseHelper;
import com.synovo.pmi.v.R;
import com.synovo.ui.flippercalendar.CalendarViewFlipper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	private Application app;
	/**
	 * Built fresh in setUp, so every test can store readings through it; the server-history test
	 * also hands its binder to bindService.
	 */
	private BluetoothLeService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Set before any reading is stored or any screen is built; serverHistoryFillsTheRecords
		// overrides it with its own number.
		PmiApp.phone_number = "13900000031";
		service = Robolectric.buildService(BluetoothLeService.class).create().get();
	}

	@Test
	public void recordsChartDayWeekMonthAndFling() {
		Calendar a = Calendar.getInstance();
		Calendar b = (Calendar) a.clone();
		// b is the day before a, or the day after when a is a Sunday, so a and b always fall in
		// the same Sunday-to-Saturday week that the week view shows.
		b.add(Calendar.DAY_OF_MONTH, a.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1 : -1);
		store(a, 9, 10, 20, 30);
		store(a, 10, 12, 25, 37); // a day's mean keeps its fraction: PM2.5 22.5, PM10 33.5
		store(b, 15, 20, 40, 60);

		// setup() runs create through resume, so the screen opens on its default view: the week's
		// PM2.5 mean over the days that have readings.
		RecordActivity rec = Robolectric.buildActivity(RecordActivity.class).setup().get();
		assertEquals("Weekly average", text(rec, R.id.current_pm_date));
		assertEquals("31.25", text(rec, R.id.av_pm_2_5)); // (22.5 + 40) / 2
		// The pollutant buttons change which column the same av_pm_2_5 label shows.
		rec.findViewById(R.id.pm1Button).performClick();
		assertEquals("15.50", text(rec, R.id.av_pm_2_5)); // (11 + 20) / 2
		rec.findViewById(R.id.pm10Button).performClick();
		assertEquals("46.75", text(rec, R.id.av_pm_2_5)); // (33.5 + 60) / 2

		// Day view keeps the last chosen pollutant, PM10, and starts on today.
		rec.findViewById(R.id.dayButton).performClick();
		assertEquals("Daily average", text(rec, R.id.current_pm_date));
		assertEquals("33.50", text(rec, R.id.av_pm_2_5)); // today's PM10
		// Clicking b's cell switches the day shown to b, whose only PM10 reading is 60.
		cell(rec, b).performClick();
		assertEquals("60.00", text(rec, R.id.av_pm_2_5));

		rec.findViewById(R.id.weekButton).performClick();
		ViewFlipper flipper = rec.findViewById(R.id.flipper1);
		View shown = flipper.getCurrentView();
		// A left fling shows the next week, which has no readings, so the mean reads 0.00; the
		// right fling returns to the week holding a and b.
		fling(cell(rec, null), -1);
		// The flipper brings in a different child view rather than redrawing the shown one.
		assertNotSame(shown, flipper.getCurrentView());
		assertEquals("0.00", text(rec, R.id.av_pm_2_5));
		fling(cell(rec, null), 1);
		assertEquals("46.75", text(rec, R.id.av_pm_2_5));

		rec.findViewById(R.id.pm1Button).performClick();
		rec.findViewById(R.id.monthButton).performClick();
		assertEquals("Monthly average", text(rec, R.id.current_pm_date));
		// Month view shows b's month with PM1.0: in a's month too the mean is (11 + 20) / 2,
		// otherwise only b's 20 counts.
		boolean sameMonth = a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
		assertEquals(sameMonth ? "15.50" : "20.00", text(rec, R.id.av_pm_2_5)); // b's month, PM1.0
		Calendar away = (Calendar) b.clone(); // a month away from a's: a left fling goes forward
		// away is one month past b in the direction away from a, so the month flung to holds
		// neither a's nor b's readings and the mean is 0.00.
		away.add(Calendar.MONTH, b.after(a) ? 1 : -1);
		fling(cell(rec, null), b.after(a) ? -1 : 1);
		// The date label is the year, an escaped character, the 1-based month and a second escaped
		// character.
		assertEquals(away.get(Calendar.YEAR) + "\u5e74" + (away.get(Calendar.MONTH) + 1) + "\u6708",
				text(rec, R.id.tv_date));
		assertEquals("0.00", text(rec, R.id.av_pm_2_5));

		// a screen closed before its chart is ever laid out leaves nothing scheduled
		Robolectric.buildActivity(RecordActivity.class).create().start().resume().pause().stop().destroy();
		// Advancing the clock a second runs anything the destroyed activity posted; a next
		// scheduled time of zero means the main looper has nothing left queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void calendarDaysReachUtilities() {
		// All five readings are at hour 8, one per day, with PM2.5 10, 30, 40, 50 and 60.
		store(new GregorianCalendar(2025, Calendar.DECEMBER, 29), 8, 1, 10, 100);
		store(new GregorianCalendar(2026, Calendar.JANUARY, 2), 8, 3, 30, 300);
		store(new GregorianCalendar(2026, Calendar.APRIL, 30), 8, 4, 40, 400);
		store(new GregorianCalendar(2026, Calendar.FEBRUARY, 28), 8, 5, 50, 500);
		store(new GregorianCalendar(2026, Calendar.MARCH, 1), 8, 6, 60, 600);
		RecordActivity rec = Robolectric.buildActivity(RecordActivity.class).setup().get();
		// calendarView is private, so it is read by reflection to let weekOrMonth set the day the
		// screen displays.
		CalendarViewFlipper cal = ReflectionHelpers.getField(rec, "calendarView");

		// A week across a year end: Sunday 2025-12-28 to Saturday 2026-1-3.
		Calendar[] week = CalendarViewFlipper.weekOf(new GregorianCalendar(2025, Calendar.DECEMBER, 31));
		assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 28), week[0]);
		assertEquals("[28, 29, 30, 31, 1, 2, 3]", Arrays.toString(CalendarViewFlipper.dayNumbers(week)));
		// week[3] is 2025-12-31; in that week only the 29th (10) and January 2nd (30) have
		// readings.
		assertEquals("20.00", weekOrMonth(rec, cal, week[3], R.id.weekButton)); // (10 + 30) / 2
		// A week across a month end: 2026-4-26 to 2026-5-2.
		assertEquals("40.00", weekOrMonth(rec, cal, new GregorianCalendar(2026, Calendar.MAY, 2), R.id.weekButton));

		// February 2026 starts on a Sunday: 28 days, March's 1st not among them.
		Calendar[] month = CalendarViewFlipper.monthOf(new GregorianCalendar(2026, Calendar.FEBRUARY, 14));
		assertEquals(new GregorianCalendar(2026, Calendar.FEBRUARY, 1), month[0]);
		Utilities u = new Utilities();
		// The query takes year and 1-based month as strings plus the grid's day numbers, and
		// counts in month_day_num only the days that belong to that month.
		u.query_a_month_pm("2026", "2", CalendarViewFlipper.dayNumbers(month));
		assertEquals(28, u.month_day_num);
		// month[13] is February 14th; only the 28th's 50 is in February, March 1st's 60 is outside
		// the grid.
		assertEquals("50.00", weekOrMonth(rec, cal, month[13], R.id.monthButton));
		// January 2026 starts on a Thursday: the grid opens with December's last days, not counted.
		month = CalendarViewFlipper.monthOf(new GregorianCalendar(2026, Calendar.JANUARY, 20));
		// January 1st 2026 is a Thursday, so the grid's first cell is the Sunday before, December
		// 28th.
		assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 28), month[0]);
		u.query_a_month_pm("2026", "1", CalendarViewFlipper.dayNumbers(month));
		// 31, because the four leading December cells, 28 to 31, are not counted.
		assertEquals(31, u.month_day_num);
		// month[20] is January 20th; the month's only reading is the 2nd's 30, while December
		// 29th's 10 sits on the grid but is not counted.
		assertEquals("30.00", weekOrMonth(rec, cal, month[20], R.id.monthButton));
	}

	/** The screen's PM2.5 average for the week or month of day. */
	private static String weekOrMonth(RecordActivity rec, CalendarViewFlipper cal, Calendar day, int button) {
		// The click recomputes the average for current_display_day, so setting the field first
		// picks which week or month is averaged.
		cal.current_display_day = day;
		rec.findViewById(button).performClick();
		return text(rec, R.id.av_pm_2_5);
	}

	@Test
	public void serverHistoryFillsTheRecords() throws Exception {
		String phone = "13900000032";
		PmiApp.phone_number = phone;
		PmiApp.head_portrait = "null";
		Calendar today = Calendar.getInstance();
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Calendar old = (Calendar) today.clone();
		old.add(Calendar.DAY_OF_MONTH, -5);
		// Registers the phone on the test server before any readings are saved under it.
		TestSupport.post("register", "phone=" + phone + "&password=123456&nickname=r&key1=r&key2=2000-1-1");
		// Three server readings: five days ago (70), yesterday at 9h (90) and today at 8h (80).
		server("savePMIList", reading(phone, old, 7, 70) + "," + reading(phone, yesterday, 9, 90) + "," + reading(phone, today, 8, 80));
		// The local newest is yesterday 8h: the server's today 8h is later.
		app.getSharedPreferences("TimeLast", Context.MODE_PRIVATE).edit()
				.putString("insertTimeLast", key(yesterday, 8)).commit();
		// %tF gives today's date as yyyy-MM-dd, so this reads like a server createTime at 08:00.
		PmiApp.createTimeLast = String.format("%tF 08:00:00", today);
		PmiApp.deletSTime = false;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Robolectric's bindService then returns this test's service binder for
		// BluetoothLeService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));

		Robolectric.buildActivity(MainActivity.class).setup();
		// The download runs off the main thread; waitUntil idles the main looper until
		// insertTimeLast has moved to today 8h, the newest server reading.
		TestSupport.waitUntil(() -> key(today, 8).equals(
				app.getSharedPreferences("TimeLast", Context.MODE_PRIVATE).getString("insertTimeLast", "")));
		// From yesterday's date on: the reading of five days ago stays on the server.
		assertEquals(key(yesterday, 9) + "=90," + key(today, 8) + "=80,", rows());
	}

	@Test
	public void serverIsLaterOnlyForALaterHour() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		// A later hour on the same day is later, and the server's date is kept in sqlLastTime.
		assertTrue(later(main, "2026-03-05 15:00:00", "2026-3-5-14-"));
		assertEquals("2026-03-05", ReflectionHelpers.getStaticField(MainActivity.class, "sqlLastTime"));
		assertTrue(later(main, "2027-01-01 00:00:00", "2026-12-31-23-"));
		assertFalse(later(main, "2026-03-05 14:00:00", "2026-3-5-14-"));
		// Day 6 at 2h is later than day 5 at 9h, so the server's 9h is not later even though 9 is
		// above 2.
		assertFalse(later(main, "2026-03-05 09:00:00", "2026-3-6-2-"));
		// An empty server time is never later, while an empty local time makes any server time
		// later.
		assertFalse(later(main, "", "2026-3-5-14-"));
		assertTrue(later(main, "2026-03-05 14:00:00", ""));
		// netTtosql keeps year, month, day and hour, drops leading zeros and ends each part with a
		// dash.
		assertEquals("2026-3-5-9-", ReflectionHelpers.callInstanceMethod(main, "netTtosql",
				ClassParameter.from(String.class, "2026-03-05 09:00:00")));
	}

	private static boolean later(MainActivity main, String net, String sql) {
		return ReflectionHelpers.callInstanceMethod(main, "compareTime",
				ClassParameter.from(String.class, net), ClassParameter.from(String.class, sql));
	}

	/**
	 * Builds the local record key with a 1-based month and no padding, such as 2026-3-5-14- for
	 * 2pm on March 5th.
	 */
	private static String key(Calendar day, int hour) {
		return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-"
				+ day.get(Calendar.DAY_OF_MONTH) + "-" + hour + "-";
	}

	/**
	 * One reading as a JSON object; createTime is the day as yyyy-MM-dd with the hour zero-padded,
	 * such as 2026-03-05 08:00:00.
	 */
	private static String reading(String phone, Calendar day, int hour, int pm2_5) {
		return String.format("{\"phone\":\"%s\",\"province\":\"\",\"city\":\"\",\"district\":\"\","
				+ "\"temp\":\"20\",\"humidity\":\"50\",\"pm1\":\"1\",\"pm2_5\":\"%d\",\"pm10\":\"2\","
				+ "\"voc\":\"0.1\",\"createTime\":\"%tF %02d:00:00\"}", phone, pm2_5, day, hour);
	}

	/** A GET, or with readings a savePMIList POST, to the server. */
	private static void server(String call, String readings) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + "PMI/" + call)
				.openConnection();
		if (readings != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				// The readings are sent wrapped in a pMIDataCollocations array.
				out.write(("{\"pMIDataCollocations\":[" + readings + "]}").getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request and waits for the answer; anything but 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
	}

	/** HRecordTable's h_date=pm_2_5 pairs in insert order. */
	private String rows() {
		SQLiteDatabase db = new idtDatabaseHelper(app).getReadableDatabase();
		// Ordering by id gives insert order, so the expected string also checks which reading was
		// stored first.
		Cursor c = db.rawQuery("select h_date, pm_2_5 from HRecordTable order by id", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(0)).append('=').append(c.getString(1)).append(',');
		c.close();
		db.close();
		return s.toString();
	}

	private void store(Calendar day, int hour, int pm1, int pm2_5, int pm10) {
		// Readings go in as strings: key, PM1.0, PM2.5, PM10, then three fixed values.
		service.insertRecord(key(day, hour), "" + pm1, "" + pm2_5, "" + pm10, "0.1", "50", "20");
	}

	private static String text(RecordActivity rec, int id) {
		return ((TextView) rec.findViewById(id)).getText().toString();
	}

	/** The calendar cell showing day's number (a week's are distinct), or the first for null. */
	private static View cell(RecordActivity rec, Calendar day) {
		// The flipper's current child holds rows of seven day cells.
		ViewGroup rows = (ViewGroup) ((ViewFlipper) rec.findViewById(R.id.flipper1)).getCurrentView();
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < 7; i++) {
				TextView t = (TextView) row.getChildAt(i);
				// Matches the cell's text only, so in a month grid showing days of two months the
				// first match wins; null takes the very first cell.
				if (day == null || t.getText().toString().equals("" + day.get(Calendar.DAY_OF_MONTH)))
					return t;
			}
		}
		throw new AssertionError("no cell for " + day.getTime());
	}

	/** A horizontal swipe on v: direction -1 to the left, 1 to the right. */
	private static void fling(View v, int direction) {
		long t = SystemClock.uptimeMillis();
		// A 250-pixel horizontal move at a fixed height over 20 ms, with a midway MOVE, which the
		// calendar takes as a fling.
		float x0 = 300, x1 = 300 + direction * 250;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, 10, 0));
	}
}
