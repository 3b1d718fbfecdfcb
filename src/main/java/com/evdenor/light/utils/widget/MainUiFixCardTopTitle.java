/*
 * Header that sets its title from the first styleable attribute and shows a time once setTime is
 * called.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class MainUiFixCardTopTitle extends LinearLayout {
    private TextView timeView;

    public MainUiFixCardTopTitle(Context context) {
        this(context, null);
    }

    public MainUiFixCardTopTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_fixcard_top_title, this);
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.MainUiFixCardTopTitle);
        String title = arr.getString(0);

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        // The title is set even when the attribute is missing; TextView shows a null value as
        // empty text.
        titleView.setText(title);
        timeView = (TextView) findViewById(R.id.tv_time);
        arr.recycle();
    }

    /**
     * Makes the time view visible on every call; nothing here hides it again.
     */
    public void setTime(String time) {
        timeView.setVisibility(VISIBLE);
        timeView.setText(time);
    }

}
