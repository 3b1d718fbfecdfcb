/*
 * Card with an icon and an optional title read from XML attributes, plus a FlipTextView value.
 * setValue and getValue pass straight through to that FlipTextView.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class MainUiFixCardSecond extends LinearLayout {
    private FlipTextView valueView;

    public MainUiFixCardSecond(Context context) {
        this(context, null);
    }

    public MainUiFixCardSecond(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_fixcard_second, this);
        // Index 0 is read as the icon drawable and index 1 as the title, following the order of
        // the MainUiFixCardSecond styleable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MainUiFixCardSecond);
        Drawable icon = typedArray.getDrawable(0);
        String title = typedArray.getString(1);
        typedArray.recycle();
        // The title view is shown and filled only outside edit mode and only for a non-empty
        // title; otherwise the layout's own state stays.
        if (!TextUtils.isEmpty(title)) {
            if (!isInEditMode()) {
                TextView titleView = (TextView) findViewById(R.id.tv_title);
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }

        ImageView iconView = (ImageView) findViewById(R.id.iv_icon_c2);
        // A missing icon attribute gives null, which leaves the icon view without a background.
        iconView.setBackground(icon);
        valueView = (FlipTextView) findViewById(R.id.tv_value_c2);
    }

    public void setValue(String value) {
        valueView.setValue(value);
    }

    public String getValue() {
        return valueView.getValue();
    }

}
