/*
 * Shows a level number of up to three digits as digit images, plus an up-arrow icon, using views
 * inflated from a layout into this LinearLayout. updateDigits picks one image per place from
 * levelDrawables and hides the leading places, and updateLevelUpIcon shows or hides the arrow.
 * Both run after construction and again on each onDraw, and each public setter refreshes only the
 * part it changed.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdenor.light.R;

public class HulkLevelView extends LinearLayout {

    /**
     * The array is indexed by digit value 0-9, so every place value computed below must fall in
     * that range. This limits the level to 0..999.
     */
    public static final int[] levelDrawables = {
            R.drawable.hulk_home_level_0, R.drawable.hulk_home_level_1, R.drawable.hulk_home_level_2,
            R.drawable.hulk_home_level_3, R.drawable.hulk_home_level_4, R.drawable.hulk_home_level_5,
            R.drawable.hulk_home_level_6, R.drawable.hulk_home_level_7, R.drawable.hulk_home_level_8,
            R.drawable.hulk_home_level_9
    };

    private int level;
    private boolean levelUp;

    public HulkLevelView(Context context) {
        this(context, null);
    }

    public HulkLevelView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public HulkLevelView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initView(attr, defStyle);
    }

    private void initView(AttributeSet attr, int defStyle) {
        inflate(getContext(), R.layout.hulk_level_layout, this);
        TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.HulkLevelView, defStyle, 0);
        // Attribute 1 is the level (default 88) and attribute 0 controls whether the arrow shows
        // (default true).
        level = a.getInteger(1, 88);
        levelUp = a.getBoolean(0, true);
        a.recycle();
        updateDigits();
        updateLevelUpIcon();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateDigits();
        updateLevelUpIcon();
    }

    private void updateDigits() {
        ImageView aboveUnit = (ImageView) findViewById(R.id.hulk_level_digit_one);
        ImageView decade = (ImageView) findViewById(R.id.hulk_level_digit_ten);
        ImageView hundred = (ImageView) findViewById(R.id.hulk_level_digit_hundred);

        // Example: 57 sets tens to 5 and ones to 7. For 205, hundreds is set to 2, then the
        // remainder 5 gives tens 0 and ones 5.
        if (level < 100) {
            aboveUnit.setImageResource(levelDrawables[level % 10]);
            decade.setImageResource(levelDrawables[level / 10]);
        } else {
            hundred.setImageResource(levelDrawables[level / 100]);
            int tmp = level % 100;
            aboveUnit.setImageResource(levelDrawables[tmp % 10]);
            decade.setImageResource(levelDrawables[tmp / 10]);
        }
        // Leading places use GONE rather than INVISIBLE so the remaining digits close up. A level
        // of 7 shows only the ones digit, while 105 keeps the zero tens digit visible.
        if (level >= 100) {
            hundred.setVisibility(View.VISIBLE);
            decade.setVisibility(View.VISIBLE);
            aboveUnit.setVisibility(View.VISIBLE);
        } else if (level >= 10) {
            hundred.setVisibility(View.GONE);
            decade.setVisibility(View.VISIBLE);
            aboveUnit.setVisibility(View.VISIBLE);
        } else {
            hundred.setVisibility(View.GONE);
            decade.setVisibility(View.GONE);
            aboveUnit.setVisibility(View.VISIBLE);
        }
    }

    private void updateLevelUpIcon() {
        ImageView arrow = (ImageView) findViewById(R.id.hulk_level_up);
        arrow.setVisibility(levelUp ? VISIBLE : GONE);
    }

    /**
     * Leaves the arrow unchanged; call setHulkLevelUp to change it.
     */
    public void setHulkLevelValue(int value) {
        level = value;
        updateDigits();
    }

    public void setHulkLevelUp(boolean up) {
        levelUp = up;
        updateLevelUpIcon();
    }


}
