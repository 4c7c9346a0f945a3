/*
 * Shows one series of particulate readings (PM1.0, PM2.5 or PM10) as an AChartEngine line chart
 * inside a FrameLayout, with text views for the chosen type, the period and the average. Callers
 * pass three arrays to setChartData, which first writes day, week or month x labels into the
 * shared renderer, then stores the arrays and hands off to setChartPMData. That method picks one
 * array, shows its average, builds a dataset and rebuilds the chart view through setChartView.
 * Each chart build then posts a message to mHandler, whose SetScaleView stacks colour bars beside
 * the y axis once the chart has a height.
 */
package com.synovo.ui.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synovo.pmi.PmiApp;
import com.synovo.pmi.v.R;

import java.text.DecimalFormat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PMIBarChart {

    /**
     * Static, so all instances share it; each initChart reassigns it from the bar colour
     * resources.
     */
    private static int[] colors;

    private XYMultipleSeriesRenderer mRenderer;
    private XYSeries mCurrentSeries;
    private XYSeriesRenderer mCurrentRenderer;

    private Context mContext;
    
    private static final int MARGIN_RIGHT=20;
    /**
     * Read from the application class once, when this class loads; the top margin, left margin and
     * legend height below all derive from it.
     */
    private static final int LABELS_TEXT_SIZE = PmiApp.label_text_size;
    private static final int MARGIN_TOP = LABELS_TEXT_SIZE;
    private static final int MARGIN_lEFT =LABELS_TEXT_SIZE+30;
    private static final int LEGEND_HEIGHT = LABELS_TEXT_SIZE;
   
    
    /**
     * Kept by reference as passed to setChartData; entry k is plotted at x = k + 1, the same
     * positions the x labels use.
     */
    public double[] pm_10;
    public double[] pm_2_5;
    public double[] pm_1_0;
    
    private GraphicalView mChartView = null;
    private LinearLayout popupView = null;
    private LinearLayout scaleView=null;
    private FrameLayout layout = null;
    private TextView pm_av;
    private TextView current_pm;
    private TextView current_date;
    private XYMultipleSeriesDataset mDataset;
    
    /**
     * mHandler rebuilds the scale bars only for a message with this what and message_msg_scale as
     * arg1.
     */
    private static final int message_what_refresh = 62;
    private static final int message_msg_scale = 1;
    
    /**
     * Static record of the last type passed to setChartPMData: 1 is PM1.0, 2 is PM2.5, 3 is PM10.
     */
    public static int OLD_PM_DISPALY=2;
    private static final int DISPALY_DAY=1;
    private static final int DISPALY_WEEK=2;
    private static final int DISPALY_MONTH=3;
    /**
     * Static count of x labels last written, so a switch to a shorter period can blank the labels
     * a longer one left behind.
     */
    private static int x_label_num=7;
    
/**
 * The renderer made here is replaced inside initChart; the layout and the three text views are
 * written to at once, so they must be non-null.
 */
public PMIBarChart(Context context, FrameLayout layout,TextView current_pm,TextView current_date, TextView av_pm) {
        
    	mRenderer = new XYMultipleSeriesRenderer();
    	mContext = context;
    	this.layout = layout;
    	this.pm_av=av_pm;
    	this.current_pm=current_pm;
    	this.current_date=current_date;
    	initChart();
    }
    

	private void initChart() {
		colors = new int[] {
				mContext.getResources().getColor(R.color.bar_color_1),
				mContext.getResources().getColor(R.color.bar_color_2),
				mContext.getResources().getColor(R.color.bar_color_3) };
		// Built before setChartData, because the label methods it reaches write into mRenderer.
		mRenderer = buildBarRenderer(colors);
		double[] values_10 = new double[0];
		double[] values_2_5 = new double[0];
		double[] values_1_0 = new double[0];
		// Starts on an empty PM2.5 day view with 24 hour labels.
		setChartData(2, DISPALY_DAY, 24, values_10, values_2_5, values_1_0);
		// The empty array averages to 0 and shows "0.00", so the placeholder has to be written
		// afterwards.
		pm_av.setText("--");
	}
    
	/**
	 * Drops the old scale bars at once but builds new ones only when the handler processes the
	 * message, on a later turn of the message loop of the thread that made this object.
	 */
	public void refreshScaleView()
    {
        if(layout!=null){
            if(scaleView!=null){
            	layout.removeView(scaleView);
            	scaleView.removeAllViews();
        }

			Message msg = new Message();
			msg.what = message_what_refresh;
			msg.arg1 = message_msg_scale;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * A type other than 1, 2 or 3 changes no text and builds no dataset, so any earlier dataset,
	 * now emptied, is drawn.
	 */
	public void setChartPMData(int pm_type) {
		OLD_PM_DISPALY = pm_type;
		if (mDataset != null)
			mDataset.clear();
		// Always two decimals: an average of 7.5 prints "7.50", of 0 prints "0.00".
		DecimalFormat df = new DecimalFormat("#0.00");
		if (1 == pm_type) {
			current_pm.setText("PM1.0 ");
			pm_av.setText(df.format(pm_average(pm_1_0)));
			mDataset = buildBarDataset("PM1.0", pm_1_0);
		} else if (2 == pm_type) {
			current_pm.setText("PM2.5 ");
			pm_av.setText(df.format(pm_average(pm_2_5)));
			mDataset = buildBarDataset("PM2.5", pm_2_5);
		} else if (3 == pm_type) {
			current_pm.setText("PM10 ");
			pm_av.setText(df.format(pm_average(pm_10)));
			mDataset = buildBarDataset("PM10", pm_10);
		}
		// Removing every child also drops the scale bars and any popup; nulling mChartView makes
		// setChartView build a new chart, after which it rebuilds the scale bars.
		if (mChartView != null) {
			layout.removeAllViews();
			mChartView = null;
		}
		setChartView();
	}
    
    /**
     * display 1 is day, 2 week, 3 month; num is used only for month, as its number of days. Any
     * other display returns before the arrays are stored. Note values_1 becomes PM10 and values_3
     * PM1.0.
     */
    public void setChartData(int pm_type,int display,int num,double[] values_1,double[] values_2,double[] values_3){
    	 
		if (DISPALY_DAY == display)
			RendererDay();
		else if (DISPALY_WEEK == display)
			RendererWeek();
		else if (DISPALY_MONTH == display)
			RendererMonth(num);
		else
			return;
		pm_10 = values_1;
		pm_2_5 = values_2;
		pm_1_0 = values_3;
		setChartPMData(pm_type);
    }
    
    // Average over the non-zero samples only
    private double pm_average(double[] values) {
    	double pm_av=0;
    	int ln=values.length;
		if(ln==0)
			return pm_av;
		// Example: {0, 30, 60} sums to 90 over two non-zero samples, giving 45; an all-zero array
		// returns 0 because avn stays 0.
		int avn=0;
    	for(int i=0;i<ln;i++)
    	{
    		pm_av+=values[i];
    		if(0!=values[i])
    			avn++;
    	}
    	if(avn!=0)
    		pm_av/=avn;
		return pm_av;
	}

    
	private void RendererDay() {
		current_date.setText(PmiApp.cx.getResources().getString(R.string.d));
		// Hours 0 to 23 go at x = 1 to 24, where the 24 samples are plotted.
		for (int i = 1; i < 25; i++) {
			mRenderer.addXTextLabel(i, ""+(i-1));
		}
		// After a 31-day month view, labels 25 to 31 would keep their day numbers, so they are
		// blanked.
		if (x_label_num > 24)
			for (int j = 25; j < x_label_num + 1; j++)
				mRenderer.addXTextLabel(j, "");
		x_label_num = 24;
	}
    
	private void RendererWeek() {
		current_date.setText(PmiApp.cx.getResources().getString(R.string.w));
		// Sunday through Saturday at x = 1 to 7.
		mRenderer.addXTextLabel(1, PmiApp.cx.getResources().getString(R.string.sun2));
		mRenderer.addXTextLabel(2, PmiApp.cx.getResources().getString(R.string.mon2));
		mRenderer.addXTextLabel(3, PmiApp.cx.getResources().getString(R.string.tue2));
		mRenderer.addXTextLabel(4, PmiApp.cx.getResources().getString(R.string.wed2));
		mRenderer.addXTextLabel(5, PmiApp.cx.getResources().getString(R.string.thu2));
		mRenderer.addXTextLabel(6, PmiApp.cx.getResources().getString(R.string.fri2));
		mRenderer.addXTextLabel(7, PmiApp.cx.getResources().getString(R.string.sat2));
		if (x_label_num > 7)
			for (int j = 8; j < x_label_num + 1; j++)
				mRenderer.addXTextLabel(j, "");
		x_label_num = 7;
	}

	private void RendererMonth(int monthDay) {
		current_date.setText(PmiApp.cx.getResources().getString(R.string.m));
		for (int i = 1; i < monthDay + 1; i++) {
			mRenderer.addXTextLabel(i, ""+i);
		}
		// Blanks up to day 31 whatever came before, so a 30-day month after a 31-day one shows no
		// stray "31"; x_label_num then lets a later day or week view blank what this one wrote.
		if (monthDay < 31)
			for (int j = monthDay + 1; j < 32; j++)
				mRenderer.addXTextLabel(j, "");
		x_label_num = monthDay;
	}


	/**
	 * Automatic labels are off on both axes, so only the text labels added here and by the period
	 * methods appear; the y axis is fixed at 0 to 500, labelled only at the band edges
	 * SetScaleView draws.
	 */
	private XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setZoomRate(1.1f);
		mRenderer.setBarSpacing(0.5);
		// With the x maximum at 8 about eight positions show at once; horizontal panning, limited
		// to x 0 to 32, reaches the rest of a day or month.
		mRenderer.setXAxisMax(8);
		mRenderer.setMarginsColor(mContext.getResources().getColor(R.color.bar_bg));
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(mContext.getResources().getColor(R.color.bar_bg));
		mRenderer.setLabelsTextSize(LABELS_TEXT_SIZE);
		mRenderer.setLegendTextSize(0);
		mRenderer.setLegendHeight(0);
		mRenderer.setFitLegend(true);
		// AChartEngine takes margins as top, left, bottom, right; the left margin leaves room for
		// y labels and also places the scale bars.
		mRenderer.setMargins(new int[] {MARGIN_TOP,MARGIN_lEFT,LEGEND_HEIGHT, MARGIN_RIGHT });
		mRenderer.setPointSize(12);
		mRenderer.setXLabelsColor(Color.WHITE);
		mRenderer.setYLabelsColor(0, Color.WHITE);
		mRenderer.setAxesColor(Color.WHITE);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setPanEnabled(true, false);
		mRenderer.setYLabels(0);
		mRenderer.setXLabels(0);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(500);
		mRenderer.addYTextLabel(75, "75");
		mRenderer.addYTextLabel(150, "150");
		mRenderer.addYTextLabel(500, "500");
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setPanLimits(new double[]{0, 32, 0, 500});
		mRenderer.setClickEnabled(true);
		mRenderer.setSelectableBuffer(30);
		
			// One series renderer, matching the single series each dataset here holds; it draws
			// filled circles and writes each value beside its point.
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setColor(Color.parseColor("#94aebb"));
			renderer.setLineWidth(5);
			renderer.setPointStyle(PointStyle.CIRCLE);
			renderer.setFillPoints(true);
			renderer.setDisplayChartValues(true);
			renderer.setChartValuesTextSize(LABELS_TEXT_SIZE);
			renderer.setDisplayChartValuesDistance(LABELS_TEXT_SIZE);
			renderer.setChartValuesSpacing(LABELS_TEXT_SIZE);
			mRenderer.addSeriesRenderer(renderer);
		
		return mRenderer;
	}

    /**
     * An empty array gives an empty series; values are numbered from x = 1 on conversion, lining
     * up with the labels.
     */
    protected XYMultipleSeriesDataset buildBarDataset(String titles, double[] values) {
    	XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        CategorySeries series = new CategorySeries(titles);

        	for (int k = 0; k < values.length; k++) {
		      	 series.add(values[k]);
		      	
        	}
        	 dataset.addSeries(series.toXYSeries());
         
        return dataset;
    }
    
   
    

    /**
     * Builds a line chart view filling the layout when none exists, otherwise repaints the
     * existing one; either way the scale bars are rebuilt afterwards.
     */
    public void setChartView() {
            if (mChartView == null) {            
                mChartView = ChartFactory.getLineChartView(mContext, mDataset, mRenderer);
                mChartView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            } else {
                mChartView.repaint();
            }
            refreshScaleView();
    }
    
    /**
     * Detaches the popup from its parent but keeps the object so redrawPopupView can reuse it.
     */
    public void removePopUpView() {
        if(popupView != null)
        {
        	ViewGroup viewParent = (ViewGroup)popupView.getParent(); 
        	if (viewParent != null) { 
        		viewParent.removeView(popupView); 
        	} 
        	
        }
    }
    
    private void redrawPopupView(boolean isUp, String message, double positionX, double positionY)
    {
        float popUpTriangleWidth, popUpTriangleHeight;
        float popUpTextViewWidth, popUpTextViewHeight;
        
        if(popupView != null) {
            popupView.removeAllViews();
            removePopUpView();
        } else {
            popupView = new LinearLayout(mContext);
            popupView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            popupView.setOrientation(LinearLayout.VERTICAL);
        }
        
        // Sizes scale with the layout width: at 1000 px the triangle is 50 by 50 and the text box
        // 250 by 150.
        popUpTriangleWidth 
            = (float) (0.05 * (layout.getRight() - layout.getLeft()));
        popUpTriangleHeight = popUpTriangleWidth;
        popUpTextViewWidth = (float)(0.25*(layout.getRight() - layout.getLeft()));
        popUpTextViewHeight =(float)(0.15*(layout.getRight() - layout.getLeft()));
        
        
        double textY;
        
        if(isUp)
        {
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams imageParams
            = new LinearLayout.LayoutParams((int)popUpTriangleWidth, (int)popUpTriangleHeight);
            imageParams.gravity = Gravity.LEFT;
            // Centres the triangle under the text box: 250 / 2 - 50 / 2 = 100 at that width.
            imageParams.setMargins((int)(popUpTextViewWidth / 2.0f - popUpTriangleWidth / 2.0f), 0, 0, 0);
            
            imageView.setLayoutParams(imageParams);
            imageView.setAdjustViewBounds(true);
            imageView.setImageResource(R.drawable.triangle_up);
            
            textY = positionY - popUpTriangleHeight / 2.0f;
            
            popupView.addView(imageView);
            
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(new LinearLayout.LayoutParams((int)popUpTextViewWidth, (int)popUpTextViewHeight));
            textView.setText(message);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(12);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.popup_background);
            popupView.addView(textView);
        }
        else
        {
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(new LinearLayout.LayoutParams((int)popUpTextViewWidth, (int)popUpTextViewHeight));
            textView.setText(message);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(12);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.popup_background);
            popupView.addView(textView);
            
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams imageParams
            = new LinearLayout.LayoutParams((int)popUpTriangleWidth, (int)popUpTriangleHeight);
            imageParams.gravity = Gravity.LEFT;
            imageParams.setMargins((int)(popUpTextViewWidth / 2.0f - popUpTriangleWidth / 2.0f), 0, 0, 0);
            imageView.setLayoutParams(imageParams);
            
            // Text box plus half the triangle sit above the point, 175 px at that width, clamped
            // so the popup never starts above the layout top.
            textY = Math.max(positionY - (popUpTriangleHeight / 2.0f + popUpTextViewHeight), 0);
            imageView.setAdjustViewBounds(true);
            imageView.setImageResource(R.drawable.triangle_up);
            imageView.setRotation(180);
            popupView.addView(imageView);
        }
        
        // Padding positions the popup: the left padding centres the text box on positionX, the top
        // padding sets its vertical offset.
        popupView.setPadding((int)(positionX - popUpTextViewWidth / 2.0f), (int)(textY), 0, 0);
        layout.addView(popupView);
    }

    @SuppressWarnings("deprecation")
	private void SetScaleView()
    {
        // Drawable height for the bars: at chart height 600 and label size 20 this gives 600 - 20
        // - 20 - 20 = 540.
        final int m_pm_height = mChartView.getHeight()-MARGIN_TOP-LEGEND_HEIGHT-LABELS_TEXT_SIZE;
        if(m_pm_height<0){
            // chart not laid out yet; try again once its next layout is done (none comes while
            // it is hidden or its screen is closed)
            mChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){   
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {   
                    v.removeOnLayoutChangeListener(this);
                    refreshScaleView();
                }   
               }); 
            return;
        }
        scaleView = new LinearLayout(mContext);
        LinearLayout.LayoutParams liearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scaleView.setLayoutParams(liearParams);
        scaleView.setOrientation(LinearLayout.VERTICAL);
        // colour bands scaled to the 0-500 y axis: 150-500, 75-150, 0-75
        ImageView imageView = new ImageView(mContext);
        LinearLayout.LayoutParams imageParams
        = new LinearLayout.LayoutParams(5,m_pm_height*350/500);
        imageParams.gravity = Gravity.RIGHT;
        imageParams.setMargins(MARGIN_lEFT, MARGIN_TOP, 0,0);
        
        imageView.setLayoutParams(imageParams);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(R.drawable.scale_color_1);
        scaleView.addView(imageView); 
        
        imageView = new ImageView(mContext);
        imageParams
        = new LinearLayout.LayoutParams(5,m_pm_height*75/500);
        imageParams.gravity = Gravity.RIGHT;
        imageParams.setMargins(MARGIN_lEFT, 0, 0,0);
        
        imageView.setLayoutParams(imageParams);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(R.drawable.scale_color_2);
        scaleView.addView(imageView); 
        
        imageView = new ImageView(mContext);
        imageParams
        = new LinearLayout.LayoutParams(5,m_pm_height*75/500);
        imageParams.gravity = Gravity.RIGHT;
        // The bottom margin of one label size matches the space under the x axis.
        imageParams.setMargins(MARGIN_lEFT, 0, 0,LABELS_TEXT_SIZE);
        
        imageView.setLayoutParams(imageParams);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(R.drawable.scale_color_3);
        scaleView.addView(imageView); 

        layout.addView(scaleView);
    }
    /**
     * Made with the default constructor, so it runs on the looper of the thread that built this
     * object; other what or arg1 values are ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what == message_what_refresh){
                switch(msg.arg1){
                case message_msg_scale:
                    SetScaleView();
                    break;
                }
            }
        }
    };
}
