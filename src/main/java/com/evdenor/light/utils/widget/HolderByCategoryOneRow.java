/*
 * Row view that inflates an icon and title layout and lets callers set the icon by resource id and
 * the title by resource id or text.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class HolderByCategoryOneRow extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;

    private View root;

    public HolderByCategoryOneRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        root = inflate(context, R.layout.holder_by_category_one_row, this);
        // Child views are looked up once after inflation and held for the setters.
        bindViews();
    }

    private void bindViews() {
        iconView = (ImageView) root.findViewById(R.id.icon);
        titleView = (TextView) root.findViewById(R.id.title);
    }

    public void setIcon (int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * The int overload takes a string resource id, not a number to display.
     */
    public void setTitle (int resId) {
        titleView.setText(resId);
    }

    public void setTitle (CharSequence title) {
        titleView.setText(title);
    }
}
