package com.evdenor.light.utils.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.evdenor.light.R;

/**
 * The message shown in place of a list that has no records. Without a text of its own in the
 * layout it says that there are no records yet.
 */
public class EmptyView extends TextView {

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        if (TextUtils.isEmpty(getText())) {
            setText(R.string.empty_records);
        }
    }
}
