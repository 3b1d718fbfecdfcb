/*
 * Header with a title, an icon and a time text. The title and icon come from XML attributes at
 * construction and can be replaced later with setTitleAndIcon; setTime only changes the time text.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class MainUiFixCardSecondTitle extends LinearLayout {
    private TextView titleView;
    private ImageView iconView;
    private TextView timeView;

    public MainUiFixCardSecondTitle(Context context) {
        this(context, null);
    }

    public MainUiFixCardSecondTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_fixcard_second_title, this);
        // Here index 0 is the title and index 1 the icon, the reverse of MainUiFixCardSecond's
        // order.
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.MainUiFixCardSecondTitle);
        String title = arr.getString(0);
        Drawable icon = arr.getDrawable(1);
        arr.recycle();

        titleView = (TextView) findViewById(R.id.tv_title);
        // Only a non-empty title or non-null icon overrides what the layout already shows.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        iconView = (ImageView) findViewById(R.id.iv_icon);
        if (icon != null) {
            iconView.setBackground(icon);
        }
        timeView = (TextView) findViewById(R.id.tv_time);
    }

    public void setTime(String time) {
        timeView.setText(time);
    }

    /**
     * iconResId is set as a background resource, and 0 clears the background.
     */
    public void setTitleAndIcon(String title, int iconResId) {
        titleView.setText(title);
        iconView.setBackgroundResource(iconResId);
    }

}
