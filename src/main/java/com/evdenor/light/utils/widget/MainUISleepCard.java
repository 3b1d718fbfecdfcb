/*
 * Sleep card that shows either a bedtime as hour and minute or a wake-up count, never both at
 * once. Each setter makes its own layout visible and hides the other, so the last setter called
 * decides what shows. The title comes from the first styleable attribute at construction.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class MainUISleepCard extends LinearLayout {
    private TextView hourView;
    private TextView minuteView;
    private View timeLayout;
    private View wakeUpLayout;
    private TextView countView;

    public MainUISleepCard(Context context) {
        this(context, null);
    }

    public MainUISleepCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_sleep_card, this);
        // Index 0 of MainUiSleepCard is read as the title. A missing or empty value leaves the
        // layout's own title text, and the array is recycled straight after reading.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MainUiSleepCard);
        String title = typedArray.getString(0);
        typedArray.recycle();
        if (!TextUtils.isEmpty(title)) {
            TextView titleText = (TextView) findViewById(R.id.tv_title);
            titleText.setText(title);
        }

        hourView = (TextView) findViewById(R.id.tv_hour);
        minuteView = (TextView) findViewById(R.id.tv_min);
        timeLayout = findViewById(R.id.ll_time);
        wakeUpLayout = findViewById(R.id.ll_wakeup);
        countView = (TextView) findViewById(R.id.tv_count);
        // Bold fonts are applied only outside the layout editor's preview, where isInEditMode()
        // returns true.
        if (!isInEditMode()) {
            DataUtils.setBoldFont(new TextView[]{hourView, minuteView, countView});
        }
    }

    /**
     * Shows the time layout and hides the wake-up layout before filling in the hour and minute.
     */
    public void setSleepTime(String hour, String min) {
        timeLayout.setVisibility(VISIBLE);
        wakeUpLayout.setVisibility(GONE);
        hourView.setText(hour);
        minuteView.setText(min);
    }

    /**
     * Shows the wake-up layout and hides the time layout before setting the count text.
     */
    public void setWakeUpCount(String count) {
        timeLayout.setVisibility(GONE);
        wakeUpLayout.setVisibility(VISIBLE);
        countView.setText(count);
    }
}
