package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;

/**
 * Card row of the family screens: an icon, a title, a red dot, a "new" badge and an arrow. It
 * reads the first five attributes of the FamilyCardItem styleable, the same indices that
 * FamilyCardItemWithButton reads.
 */
public class FamilyCardItem extends FrameLayout {

    private ImageView iconView;
    private TextView titleView;
    private View redDotView;
    private View newView;
    private View arrowView;

    public FamilyCardItem(Context context) {
        this(context, null);
    }

    public FamilyCardItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.family_card_item, this);
        iconView = (ImageView) findViewById(R.id.family_card_icon);
        titleView = (TextView) findViewById(R.id.family_card_title);
        redDotView = findViewById(R.id.family_card_red_dot);
        newView = findViewById(R.id.family_card_new);
        arrowView = findViewById(R.id.family_card_arrow);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FamilyCardItem);
        String title = typedArray.getString(0);
        int titleIcon = typedArray.getResourceId(1, -1);
        setRedDotVisibility(typedArray.getInt(2, GONE));
        setNewVisibility(typedArray.getInt(3, GONE));
        setArrowVisibility(typedArray.getInt(4, GONE));
        typedArray.recycle();

        if (titleIcon > 0) {
            setIconAndTitle(titleIcon, title);
        } else {
            setTitle(title);
        }
    }

    public void setIconAndTitle(int iconRes, CharSequence title) {
        iconView.setImageResource(iconRes);
        iconView.setVisibility(VISIBLE);
        setTitle(title);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setRedDotVisibility(int visibility) {
        redDotView.setVisibility(visibility);
    }

    public void setNewVisibility(int visibility) {
        newView.setVisibility(visibility);
    }

    public void setArrowVisibility(int visibility) {
        arrowView.setVisibility(visibility);
    }
}
