/*
 * Card that shows a title, a value and an optional unit. setValues hides the unit view whenever
 * the unit is null or empty.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class MainUiCardManual extends LinearLayout {
    private TextView titleView;
    private TextView valueView;
    private TextView unitView;

    public MainUiCardManual(Context context) {
        this(context, null);
    }

    public MainUiCardManual(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_card_manual, this);
        titleView = (TextView) findViewById(R.id.tv_title);
        valueView = (TextView) findViewById(R.id.tv_value);
        unitView = (TextView) findViewById(R.id.tv_unit);
    }

    public void setValues(String title, String value, String unit) {
        titleView.setText(title);
        valueView.setText(value);
        // TextUtils.isEmpty is true for both null and "", so either value hides the unit.
        if (!TextUtils.isEmpty(unit)) {
            unitView.setVisibility(VISIBLE);
            unitView.setText(unit);
        } else {
            unitView.setVisibility(GONE);
        }
    }

    /**
     * Passes "" as the unit, so this overload always hides the unit view.
     */
    public void setValues(String title, String value) {
        setValues(title, value, "");
    }

}
