/*
 * Card with an icon, optional title and unit from XML attributes, and a bold FlipTextView value,
 * built from main_ui_fixcard_top. Title and unit views are set to GONE when their attribute is
 * empty or missing. setValue forwards to the FlipTextView.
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

import ralviza.DataUtils;

import com.evdenor.light.R;

public class MainUiFixCardTop extends LinearLayout {
    private FlipTextView valueView;

    public MainUiFixCardTop(Context context) {
        this(context, null);
    }

    public MainUiFixCardTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_fixcard_top, this);
        // Index 0 is the icon, index 1 the title and index 2 the unit. All three are read before
        // the array is recycled.
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.MainUiFixCardTop);
        String title = arr.getString(1);
        Drawable icon = arr.getDrawable(0);
        String unit = arr.getString(2);
        arr.recycle();

        TextView titleView = (TextView) findViewById(R.id.tv_title_c1);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
        ImageView iconView = (ImageView) findViewById(R.id.iv_icon_c1);
        // A missing icon attribute gives null, which leaves the icon view without a background.
        iconView.setBackground(icon);

        valueView = (FlipTextView) findViewById(R.id.tv_value_c1);
        // The bold font is skipped in the layout editor's preview, where isInEditMode() is true.
        if (!isInEditMode()) {
            DataUtils.setBoldFont(new TextView[]{valueView});
        }
        TextView unitView = (TextView) findViewById(R.id.tv_unit_c1);
        if (!TextUtils.isEmpty(unit)) {
            unitView.setText(unit);
            unitView.setVisibility(VISIBLE);
        } else {
            unitView.setVisibility(GONE);
        }
    }

    public void setValue(String value) {
        valueView.setValue(value);
    }

}
