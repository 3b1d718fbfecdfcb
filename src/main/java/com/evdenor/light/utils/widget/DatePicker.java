package com.evdenor.light.utils.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The date picker of the pop-up date dialog: the platform picker, set to a date without a change
 * listener.
 */
public class DatePicker extends android.widget.DatePicker {

    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(int year, int monthOfYear, int dayOfMonth) {
        init(year, monthOfYear, dayOfMonth, null);
    }
}
