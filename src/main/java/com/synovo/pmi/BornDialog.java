/*
 * Shows a bottom popup with three cyclic number wheels for year, month and day, and writes the
 * chosen date into the given TextView and PmiApp.born_time. The wheel positions are kept as
 * zero-based indices in the item_ fields, which each wheel updates when its scroll finishes. The
 * OK handler turns those indices into a "yyyy-MM-dd" string. showBornWindow must run before the
 * popup is shown, because it inflates the layout and sets it as the content.
 */
package com.synovo.pmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synovo.pmi.v.R;

import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class BornDialog extends PopupWindow{


    private Context context;
    private TextView age;
    private TextView ok;
    private TextView cancel;
    private WheelView mWheel_year;
    private WheelView mWheel_month;
    private WheelView mWheel_day;
    /**
     * This is a wheel index, not a year: index 0 is 1900, so 90 selects 1990. The index fields
     * live on this instance, so calling showBornWindow again restores the last pick.
     */
    private int item_year = 90;
    /**
     * Month and day are also zero-based indices: 0 means "01" for both.
     */
    private int item_month = 0;
    private int item_day = 0;

    public BornDialog(Context cx, TextView age) {
        this.context = cx;
        this.age = age;
    }

    /**
     * Only builds and wires the popup; the caller still has to show it after this returns.
     */
    public void showBornWindow() {
        View view = LayoutInflater.from(context).inflate(R.layout.born_select, null);
        mWheel_year = view.findViewById(R.id.born_year);
        // 200 entries where index i shows 1900+i. The wheel is cyclic, so scrolling past 2099
        // wraps to 1900.
        mWheel_year.setAdapter(new NumericWheelAdapter(1900,2099,"%d"));
        mWheel_year.setVisibleItems(3);
        mWheel_year.setCyclic(true);
        mWheel_year.setCurrentItem(item_year);//默认到1990年
        OnWheelScrollListener year_listener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The selection is saved only when a scroll finishes. The OK handler reads these
                // fields, not the wheels.
                item_year = mWheel_year.getCurrentItem();
            }
        };
        mWheel_year.addScrollingListener(year_listener);
        mWheel_month = view.findViewById(R.id.born_month);
        mWheel_month.setAdapter(new NumericWheelAdapter(1, 12,"%02d"));
        mWheel_month.setVisibleItems(3);
        mWheel_month.setCyclic(true);
        mWheel_month.setCurrentItem(item_month);
        OnWheelScrollListener month_listener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                item_month = mWheel_month.getCurrentItem();
            }
        };
        mWheel_month.addScrollingListener(month_listener);
        mWheel_day = view.findViewById(R.id.born_day);
        // All 31 days are offered for every month, and the chosen index is formatted as is.
        mWheel_day.setAdapter(new NumericWheelAdapter(1, 31,"%02d"));
        mWheel_day.setVisibleItems(3);
        mWheel_day.setCyclic(true);
        mWheel_day.setCurrentItem(item_day);
        OnWheelScrollListener day_listener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                item_day = mWheel_day.getCurrentItem();
            }
        };
        mWheel_day.addScrollingListener(day_listener);
        cancel = view.findViewById(R.id.born_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ok = view.findViewById(R.id.born_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year;
                String month;
                String day;
                // Each branch pads the year to four digits from the index. For example, 5 gives
                // "1905", 90 gives "1990", 105 gives 105-100=5 and so "2005", and 123 gives
                // "2023".
                if(item_year<10){
                    year = "190"+item_year;
                }else if(item_year<100){
                    year = "19"+item_year;
                }else if(item_year-100<10){
                    year = "200"+(item_year-100);
                }else {
                    year = "20"+(item_year-100);
                }
                // The index plus one is padded to two digits: index 0 gives "01", and index 11
                // gives "12".
                if((item_month+1)<10){
                    month = "0"+(item_month+1);
                }else {
                    month = (item_month+1)+"";
                }
                if((item_day+1)<10){
                    day = "0"+(item_day+1);
                }else {
                    day = (item_day+1)+"";
                }
                // With the default indices this gives "1990-01-01". The same string goes into the
                // shared app field and into the TextView.
                PmiApp.born_time = year+"-"+month+"-"+day;
                age.setText(PmiApp.born_time);
                dismiss();
            }
        });
        // 导入布局
        this.setContentView(view);

        //设置宽度
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置高度
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Making the popup focusable lets it take input focus, so the back key can dismiss it.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
    }
}
