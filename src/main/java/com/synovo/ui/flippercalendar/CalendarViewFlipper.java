package com.synovo.ui.flippercalendar;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synovo.database.Utilities;
import com.synovo.pmi.v.R;
import com.synovo.ui.chart.PMIBarChart;

import java.util.Calendar;

/**
 * The record screen's calendar: one week (one row of seven days) or one month (six rows of seven
 * days) shown in a ViewFlipper, Sunday first. The selected day is marked; a tap selects a day and
 * charts its 24 hours. The chart is fed from Utilities.
 */
public class CalendarViewFlipper {

	private static final int DISPALY_DAY = 1;
	private static final int DISPALY_WEEK = 2;
	private static final int DISPALY_MONTH = 3;

	/** The selected day. */
	public Calendar current_display_day;
	/** Horizontal flings move the calendar only while this is set. */
	public boolean x_slide = false;

	private Context mContext;
	private ViewFlipper flipper;
	private Button dayButton;
	private Button weekButton;
	private Button monthButton;
	private GestureDetector gestureDetector;
	private TextView tvDate;
	private PMIBarChart chart;
	private Utilities utilities = new Utilities();

	// What the chart shows: day, week or month.
	private int display = DISPALY_WEEK;
	// What the flipper shows: the month grid or the week row.
	private boolean monthView = false;

	public CalendarViewFlipper(Context context, ViewFlipper flipper,
			Button dayButton, Button weekButton, Button monthButton,
			GestureDetector gestureDetector, TextView tvDate, PMIBarChart chart) {
		this.mContext = context;
		this.flipper = flipper;
		this.dayButton = dayButton;
		this.weekButton = weekButton;
		this.monthButton = monthButton;
		this.gestureDetector = gestureDetector;
		this.tvDate = tvDate;
		this.chart = chart;
	}

	/** Selects today. */
	public void defaultCalendar() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		current_display_day = c;
	}

	/** Shows the week of the selected day and charts that week. */
	public void initHCalendar() {
		monthView = false;
		display = DISPALY_WEEK;
		showCalendar(0);
		displayWeekData();
	}

	/** Shows the month of the selected day and charts that month. */
	public void initVCalendar() {
		monthView = true;
		display = DISPALY_MONTH;
		showCalendar(0);
		displayMonthData();
	}

	/** Charts the 24 hours of day. */
	public void displaySData(Calendar day) {
		current_display_day = day;
		display = DISPALY_DAY;
		int[][] data = utilities.query_a_day_pm(dayString(day));
		// Utilities gives rows PM1.0, PM2.5, PM10; the chart takes PM10, PM2.5, PM1.0.
		chart.setChartData(PMIBarChart.OLD_PM_DISPALY, DISPALY_DAY, 24,
				toDouble(data[2], 24), toDouble(data[1], 24), toDouble(data[0], 24));
	}

	/**
	 * A fling to the left goes to the next week or month, to the right to the previous one. The
	 * selected day moves with it and the chart shows the same kind of data as before.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!x_slide || e1 == null || e2 == null || current_display_day == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) <= Math.abs(dy)
				|| Math.abs(dx) < ViewConfiguration.get(mContext).getScaledTouchSlop())
			return false;
		int step = dx < 0 ? 1 : -1;
		Calendar day = (Calendar) current_display_day.clone();
		if (monthView)
			day.add(Calendar.MONTH, step);
		else
			day.add(Calendar.DAY_OF_MONTH, 7 * step);
		current_display_day = day;
		showCalendar(step);
		if (DISPALY_DAY == display)
			displaySData(current_display_day);
		else if (DISPALY_WEEK == display)
			displayWeekData();
		else
			displayMonthData();
		return true;
	}

	private void displayWeekData() {
		Calendar[] week = weekOf(current_display_day);
		// Utilities puts the days before a drop in the day numbers into the month before, so the
		// year and month given are those of the week's last day.
		Calendar last = week[6];
		float[][] data = utilities.query_a_week_pm("" + last.get(Calendar.YEAR),
				"" + (last.get(Calendar.MONTH) + 1), dayNumbers(week));
		chart.setChartData(PMIBarChart.OLD_PM_DISPALY, DISPALY_WEEK, 7,
				toDouble(data[2], 7), toDouble(data[1], 7), toDouble(data[0], 7));
	}

	private void displayMonthData() {
		float[][] data = utilities.query_a_month_pm(
				"" + current_display_day.get(Calendar.YEAR),
				"" + (current_display_day.get(Calendar.MONTH) + 1),
				dayNumbers(monthOf(current_display_day)));
		int n = utilities.month_day_num;
		chart.setChartData(PMIBarChart.OLD_PM_DISPALY, DISPALY_MONTH, n,
				toDouble(data[2], n), toDouble(data[1], n), toDouble(data[0], n));
	}

	/** Tapping a day selects it and charts its hours. */
	private void selectDay(Calendar day) {
		current_display_day = day;
		showCalendar(0);
		dayButton.setTextColor(mContext.getResources().getColor(R.color.select_day_bg));
		weekButton.setTextColor(mContext.getResources().getColor(R.color.white));
		monthButton.setTextColor(mContext.getResources().getColor(R.color.white));
		displaySData(day);
	}

	/**
	 * Puts the week or month of the selected day into the flipper. direction 1 slides it in from
	 * the right, -1 from the left, 0 switches without a slide.
	 */
	private void showCalendar(int direction) {
		tvDate.setText(current_display_day.get(Calendar.YEAR) + "\u5e74"
				+ (current_display_day.get(Calendar.MONTH) + 1) + "\u6708");

		LinearLayout view = new LinearLayout(mContext);
		view.setOrientation(LinearLayout.VERTICAL);
		Calendar[] days = monthView ? monthOf(current_display_day) : weekOf(current_display_day);
		for (int row = 0; row < days.length / 7; row++) {
			LinearLayout line = new LinearLayout(mContext);
			line.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < 7; i++) {
				line.addView(dayCell(days[row * 7 + i]), new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			view.addView(line, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// The old animations go first so that removing views does not replay them.
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		while (flipper.getChildCount() > 1)
			flipper.removeViewAt(0);
		if (direction != 0) {
			Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, direction,
					Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, -direction, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			in.setDuration(300);
			out.setDuration(300);
			flipper.setInAnimation(in);
			flipper.setOutAnimation(out);
		}
		flipper.addView(view);
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
	}

	private TextView dayCell(final Calendar day) {
		TextView cell = new TextView(mContext);
		cell.setText("" + day.get(Calendar.DAY_OF_MONTH));
		cell.setGravity(Gravity.CENTER);
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		cell.setPadding(0, pad, 0, pad);
		// Days of another month are dimmed.
		if (day.get(Calendar.MONTH) == current_display_day.get(Calendar.MONTH))
			cell.setTextColor(mContext.getResources().getColor(R.color.white));
		else
			cell.setTextColor(Color.GRAY);
		if (sameDay(day, current_display_day))
			cell.setBackgroundColor(mContext.getResources().getColor(R.color.select_day_bg));
		cell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDay(day);
			}
		});
		// The cells take the touches, so they hand them to the screen's gesture detector for
		// flings. A fling ends the touch there, so it is not also a tap.
		cell.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		return cell;
	}

	/** The seven days, Sunday to Saturday, of the week holding day. */
	public static Calendar[] weekOf(Calendar day) {
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		Calendar[] days = new Calendar[7];
		for (int i = 0; i < 7; i++) {
			days[i] = (Calendar) c.clone();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	/**
	 * Six weeks, Sunday first, from the week holding the 1st of day's month. They always reach
	 * into the next month, so its 1st is among them.
	 */
	public static Calendar[] monthOf(Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		Calendar c = weekOf(first)[0];
		Calendar[] days = new Calendar[42];
		for (int i = 0; i < 42; i++) {
			days[i] = (Calendar) c.clone();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	/** The day numbers as Utilities takes them: "1" to "31", not padded. */
	public static String[] dayNumbers(Calendar[] days) {
		String[] s = new String[days.length];
		for (int i = 0; i < days.length; i++)
			s[i] = "" + days[i].get(Calendar.DAY_OF_MONTH);
		return s;
	}

	/** The day as Utilities takes it: year-month-day, not padded. */
	private static String dayString(Calendar day) {
		return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-"
				+ day.get(Calendar.DAY_OF_MONTH);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static double[] toDouble(int[] values, int n) {
		double[] d = new double[n];
		for (int i = 0; i < n; i++)
			d[i] = values[i];
		return d;
	}

	private static double[] toDouble(float[] values, int n) {
		double[] d = new double[n];
		for (int i = 0; i < n; i++)
			d[i] = values[i];
		return d;
	}
}
