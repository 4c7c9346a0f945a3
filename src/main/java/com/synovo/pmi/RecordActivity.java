/*
 * Shows recorded PM readings, with a calendar flipper choosing the period and a bar chart drawing
 * the values. onCreate binds the views and builds a PMIBarChart over the chart frame and three
 * text views. It then hands that chart, the day, week and month buttons, the date label and a
 * shared GestureDetector to a CalendarViewFlipper, so calendar changes reach the chart through
 * that object. The period buttons and the PM1, PM2 and PM10 buttons each recolor their group so
 * only the tapped one uses select_day_bg, then ask the calendar or the chart to redisplay. Touches
 * go to the gesture detector, and flings are forwarded to the calendar flipper.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synovo.pmi.v.R;
import com.synovo.ui.chart.PMIBarChart;
import com.synovo.ui.flippercalendar.CalendarViewFlipper;


public class RecordActivity extends Activity implements OnGestureListener {

	private static final String TAG = RecordActivity.class.getSimpleName();
	private Button dayButton;
	private Button weekButton;
	private Button monthButton;
	private Button pm1Button;
	private Button pm2Button;
	private Button pm10Button;

	private Button back;
	private TextView record_back;

	private TextView av_pm_2_5;
	private PMIBarChart barChart;
	private CalendarViewFlipper calendarView;
	private TextView current_pm;
	private TextView current_date;

	private FrameLayout layout = null;
	private ViewFlipper flipper1 = null;

	private GestureDetector gestureDetector = null;

	/**
	 * Codes passed to barChart.setChartPMData to pick the series drawn: 1 for PM1, 2 for PM2, 3
	 * for PM10.
	 */
	private static final int DISPALY_PM1 = 1;
	private static final int DISPALY_PM2 = 2;
	private static final int DISPALY_PM10 = 3;

	private static final int OLD_PM_DISPALY = 2;

	private TextView tvDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		PmiApp.getInstance().addActivity(this);
		dayButton = findViewById(R.id.dayButton);
		weekButton = findViewById(R.id.weekButton);
		monthButton = findViewById(R.id.monthButton);

		// The week button starts highlighted, matching the initHCalendar call below, which is the
		// same call the week button makes.
		dayButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
		weekButton.setTextColor(PmiApp.cx.getResources().getColor(
				R.color.select_day_bg));
		monthButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));

		pm1Button = findViewById(R.id.pm1Button);
		pm2Button = findViewById(R.id.pm2Button);
		pm10Button = findViewById(R.id.pm10Button);

		// PM2 starts highlighted, but setChartPMData is not called here, so the chart keeps its
		// own starting series until a PM button is tapped.
		pm1Button.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
		pm2Button.setTextColor(PmiApp.cx.getResources().getColor(
				R.color.select_day_bg));
		pm10Button.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));

		back = findViewById(R.id.record_back);

		record_back = findViewById(R.id.record_home);

		av_pm_2_5 = findViewById(R.id.av_pm_2_5);
		current_pm = findViewById(R.id.current_pm);
		current_date = findViewById(R.id.current_pm_date);

		// The chart gets the chart frame plus the current-value, date and average text views, so
		// it can update them directly.
		layout = findViewById(R.id.chart);
		barChart = new PMIBarChart(RecordActivity.this, layout, current_pm,
				current_date, av_pm_2_5);

		tvDate = findViewById(R.id.tv_date);

		// The detector uses this activity as its listener, so the callbacks below see every touch
		// passed in from onTouchEvent; the same detector is also handed to the calendar flipper.
		gestureDetector = new GestureDetector(this);
		flipper1 = findViewById(R.id.flipper1);

		calendarView = new CalendarViewFlipper(this, flipper1, dayButton,
				weekButton, monthButton, gestureDetector, tvDate, barChart);

		// defaultCalendar is called first, then initHCalendar applies the same setup the week
		// button uses.
		calendarView.defaultCalendar();
		initHCalendar();
		// Both the back button and the home text view run onBackPressed, so they close this screen
		// the same way the system back key does.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		record_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		dayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dayButton
						.setTextColor(PmiApp.cx.getResources().getColor(
								R.color.select_day_bg));
				weekButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				monthButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				// Unlike week and month, the day view is not rebuilt; it redisplays data for the
				// day the calendar holds in current_display_day.
				calendarView.displaySData(calendarView.current_display_day);
			}
		});
		weekButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dayButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				monthButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				weekButton
						.setTextColor(PmiApp.cx.getResources().getColor(
								R.color.select_day_bg));
				initHCalendar();
			}
		});

		monthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dayButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				weekButton.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				monthButton
						.setTextColor(PmiApp.cx.getResources().getColor(
								R.color.select_day_bg));
				initVCalendar();
			}
		});

		// Each PM button recolors all three so only it is highlighted, then switches the chart
		// series with its DISPALY_ code.
		pm1Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pm1Button.setTextColor(PmiApp.cx.getResources()
						.getColor(R.color.select_day_bg));
				pm2Button.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				pm10Button.setTextColor(PmiApp.cx.getResources()
						.getColor(R.color.white));

				barChart.setChartPMData(DISPALY_PM1);
			}
		});

		pm2Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				pm1Button.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				pm2Button.setTextColor(PmiApp.cx.getResources()
						.getColor(R.color.select_day_bg));
				pm10Button.setTextColor(PmiApp.cx.getResources()
						.getColor(R.color.white));

				barChart.setChartPMData(DISPALY_PM2);
			}
		});
		pm10Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				pm1Button.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				pm2Button.setTextColor(PmiApp.cx.getResources().getColor(R.color.white));
				pm10Button.setTextColor(PmiApp.cx.getResources()
						.getColor(R.color.select_day_bg));
				barChart.setChartPMData(DISPALY_PM10);
			}
		});
	}

	/**
	 * initHCalendar serves startup and the week button, initVCalendar the month button; both set
	 * x_slide to true before delegating to the flipper.
	 */
	private void initHCalendar() {
		calendarView.x_slide = true;
		calendarView.initHCalendar();
	}

	private void initVCalendar() {
		calendarView.x_slide = true;
		calendarView.initVCalendar();
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including right after onCreate, so the chart view is set up again
		// whenever this screen returns to the foreground.
		barChart.setChartView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the activity receives goes through the detector, and its return value tells
		// the framework whether the event was used.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings are the only gesture acted on; the calendar flipper decides what the swipe does,
		// and its result is returned as handled or not.
		return calendarView.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
