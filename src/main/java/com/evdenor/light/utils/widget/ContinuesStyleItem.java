/*
 * Inflates a row of title, value and unit into this layout and fills it from the
 * ContinuesStyleItem attributes, which are read by index as title, unit, value and value text
 * size. The unit view is hidden when no unit is given, and setValue and setUnit change the texts
 * afterwards.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.DataUtils;

import com.evdenor.light.R;

public class ContinuesStyleItem extends LinearLayout {
	
	private TextView tvValue;
	private TextView tvUnit;
	public ContinuesStyleItem(Context context) {
		this(context, null);
	}

	public ContinuesStyleItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.chr_style_item, this);
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ContinuesStyleItem);
		String title = typedArray.getString(0);
		String unit = typedArray.getString(1);
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.tv_title)).setText(title);
		}
		tvValue = (TextView) findViewById(R.id.tv_value);
		if (!isInEditMode()) {
			DataUtils.setBoldFont(new TextView[]{tvValue});
		}
		// Index 3 gives the value size in pixels, defaulting to common_text_s9; it is set on the
		// paint directly.
		float size = typedArray.getDimensionPixelSize(3, getResources().getDimensionPixelSize(R.dimen.common_text_s9));
		tvValue.getPaint().setTextSize(size);
		String value = typedArray.getString(2);
		if (!TextUtils.isEmpty(value)) {
			tvValue.setText(value);
		}
		tvUnit = (TextView) findViewById(R.id.tv_unit);
		if (TextUtils.isEmpty(unit)) {
			tvUnit.setVisibility(View.GONE);
		} else {
			tvUnit.setText(unit);
		}
	    typedArray.recycle();
	}
	
	public void setValue(String value) {
		tvValue.setText(value);
	}
	
	/**
	 * Only changes the text; a unit view hidden at inflation stays hidden.
	 */
	public void setUnit(String text) {
		tvUnit.setText(text);
	}
}
