/*
 * Title bar with a back button, title text, share icon and favourite area, inflated from a layout.
 * Clicks on the share icon and favourite area go to this class's onClick, which posts an event
 * object to the shared bus. setRightButton with a listener replaces the share handling. The back
 * button only reacts to clicks after setTitle or setLeftButton installs a listener, and the later
 * of the two calls wins.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.BusHolder;
import ralviza.Creator;
import ralviza.BaseActivity;
import ralviza.RecordEvents;

import com.evdenor.light.R;

public class MainTitleBar extends LinearLayout implements View.OnClickListener {
    private TextView titleView;
    private ImageView shareView;
    private View backView;
    private ImageView favoriteIcon;
    private View favoriteView;
    /**
     * Only stored and used to choose the favourite icon; nothing else here reads it.
     */
    private boolean favorite;

    public MainTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_titlebar, this);
        titleView = (TextView) findViewById(R.id.tv_title);
        shareView = (ImageView) findViewById(R.id.iv_share);
        shareView.setOnClickListener(this);
        favoriteIcon = (ImageView) findViewById(R.id.iv_favorite);
        favoriteView = findViewById(R.id.ll_favorite_view);
        favoriteView.setOnClickListener(this);
        backView = findViewById(R.id.iv_back);
    }

    /**
     * Also sets the back button to call activity.onBackPressed(). With a null activity the button
     * is clickable but does nothing.
     */
    public void setTitle(String title, final BaseActivity activity) {
        titleView.setText(title);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    public void setTitleColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    /**
     * true shows the bg_measure_edit image and false shows icon_write_journal; each call replaces
     * the icon.
     */
    public void setFavorite(boolean favort) {
        this.favorite = favort;
        if (this.favorite) {
            favoriteIcon.setImageResource(R.drawable.bg_measure_edit);
        } else {
            favoriteIcon.setImageResource(R.drawable.icon_write_journal);
        }
    }

    public void setShareViewVisibility(int visibility) {
        shareView.setVisibility(visibility);
    }

    public void setFavoriteViewVisibility(int visibility) {
        favoriteView.setVisibility(visibility);
    }

    /**
     * A null drawable keeps the current image and a null listener keeps the current handler. The
     * returned id lets a caller tell this button apart inside a shared listener. A non-null
     * drawable needs iv_back to be an ImageView in the layout, or the cast throws.
     */
    public int setLeftButton(Drawable res, OnClickListener listener) {
        if (res != null) {
            ((ImageView) backView).setImageDrawable(res);
        }
        if (listener != null) {
            backView.setOnClickListener(listener);
        }
        return backView.getId();
    }

    public void setLeftVisible(boolean isVisible) {
        backView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-null listener replaces this view as the share icon's handler, so onClick no longer
     * posts the share event.
     */
    public int setRightButton(Drawable res, OnClickListener listener) {
        if (res != null) {
            shareView.setImageDrawable(res);
        }
        if (listener != null) {
            shareView.setOnClickListener(listener);
        }
        return shareView.getId();
    }

    /**
     * Dispatches by view id. Each click posts a new object from Creator.create() or
     * RecordEvents.create() to the bus returned by BusHolder.getBus().
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_share) {
            BusHolder.getBus().post(Creator.create());
        } else if (id == R.id.ll_favorite_view) {
            BusHolder.getBus().post(RecordEvents.create());
        }
    }

    public ImageView getRightView() {
        return shareView;
    }

}
