/*
 * Inflates one measurement row from its layout and keeps references to its six child views, which
 * bindData then fills with an icon, a title and a value plus up to three optional texts.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

/**测量数据*/
public class MainUiMeasureItem extends LinearLayout{

    private TextView valueView;
    private TextView titleView;
    private TextView unitView;
    private TextView descTitleView;
    private TextView descView;
    private ImageView iconView;

    /**
     * Only the two-argument constructor is declared, so the row is built from XML or with an
     * explicit null attribute set; every id looked up here must exist in the inflated layout for
     * bindData to work.
     */
    public MainUiMeasureItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_manual_measure_item, this);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        valueView = ((TextView) findViewById(R.id.tv_value));
        titleView = (TextView) findViewById(R.id.tv_title);
        unitView = ((TextView) findViewById(R.id.tv_unit));
        descTitleView = ((TextView) findViewById(R.id.tv_desc_title));
        descView = ((TextView) findViewById(R.id.tv_desc));
    }

    /**
     * Title, value and icon are always set. Unit, descTitle and desc only make their view visible
     * and set its text when non-empty, so a null or empty argument leaves that view exactly as it
     * was, including text and visibility from an earlier call.
     */
    public void bindData(int imageId, String title, String value, String unit, String descTitle, String desc) {
        titleView.setText(title);
        valueView.setText(value);
        iconView.setImageResource(imageId);
        if (!TextUtils.isEmpty(unit)) {
            unitView.setVisibility(VISIBLE);
            unitView.setText(unit);
        }
        if (!TextUtils.isEmpty(descTitle)) {
            descTitleView.setVisibility(VISIBLE);
            descTitleView.setText(descTitle);
        }
        if (!TextUtils.isEmpty(desc)) {
            descView.setVisibility(VISIBLE);
            descView.setText(desc);
        }
    }
}
