/*
 * A horizontal, centred row holding a small indeterminate spinner and a label that starts with the
 * loading string. The setText overloads replace the label's text with a string or a string
 * resource.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdenor.light.R;

public class ProgressView extends LinearLayout {
    private ProgressBar spinner;
    private TextView label;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        // The row is at least 50 px tall, and the spinner's 15 px right padding forms the gap
        // before the label.
        this.setMinimumHeight(50);
        this.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        this.setOrientation(LinearLayout.HORIZONTAL);
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setPadding(0, 0, 15, 0);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        label = new TextView(context);
        label.setText(R.string.loading);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setText(int resid) {
        label.setText(resid);
    }

}
