package com.evdenor.light.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

/**
 * One measure of a waterfall card: its title, its value and a second line, built from
 * waterfall_one_row.
 */
public class WaterFallOneRow extends LinearLayout {

    private TextView titleView;
    private TextView text1View;
    private TextView text2View;

    public WaterFallOneRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.waterfall_one_row, this);
        titleView = (TextView) findViewById(R.id.row_title);
        text1View = (TextView) findViewById(R.id.row_text1);
        text2View = (TextView) findViewById(R.id.row_text2);
    }

    public void setContent(String title, String text1, String text2) {
        titleView.setText(title);
        text1View.setText(text1);
        text2View.setText(text2);
    }
}
