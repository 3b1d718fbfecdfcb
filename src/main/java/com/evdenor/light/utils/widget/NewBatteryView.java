/*
 * Shows a battery indicator as a percent TextView and a battery ImageView inflated from a layout,
 * using one of two sets of colors and drawables picked by a boolean style attribute. Callers drive
 * it through setBatteryLevel, setDisconnected and setWorking. The stored level and charging flag
 * are rendered by updateLevelDisplay, which setWorking(false) also calls to return from the
 * working animation.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class NewBatteryView extends LinearLayout {

    private TextView percentText;
    private ImageView batteryImage;
    private LevelListDrawable levelDrawable;
    private Animation connectingAnimation;
    private boolean whiteStyle;
    private int batteryLevel;
    private boolean charging;

    public NewBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Battery);
        // Attribute index 0 of the Battery styleable, defaulting to true. True selects white text
        // and the first drawable of every pair used below.
        whiteStyle = ta.getBoolean(0, true);
        ta.recycle();

        inflate(context, R.layout.main_ui_battery, this);
        percentText = (TextView) findViewById(R.id.tv_battery_space);

        percentText.setTextColor(getResources().getColor(whiteStyle ? R.color.common_white : R.color.font_common_black4));
        batteryImage = (ImageView) findViewById(R.id.battery);
        batteryImage.setBackgroundResource(whiteStyle ? R.drawable.img_battery_power_empty : R.drawable.img_battery_power_empty_s2);
        // Loaded once. updateLevelDisplay selects its child for the current level and shows that
        // child as the charging animation.
        levelDrawable = (LevelListDrawable) getResources().getDrawable(whiteStyle ? R.drawable.bg_battery_charge : R.drawable.bg_battery_charge_style2);

        // The same Animation instance is used for both the pulsing percent text and the battery
        // image.
        connectingAnimation = AnimationUtils.loadAnimation(context, R.anim.battery_connecting);
    }

    /**
     * Three cases. Charging below 100 shows an animated frame chosen by level. Charging at 100
     * pulses the text over a static level image. Not charging shows the static level image with
     * the text animation removed.
     */
    private void updateLevelDisplay() {
        percentText.setText(getResources().getString(R.string.percent, batteryLevel));
        if (charging) {
            if (batteryLevel != 100) {
                percentText.clearAnimation();
                // setLevel chooses the child drawable, and the cast below requires that child to
                // be an AnimationDrawable.
                levelDrawable.setLevel(batteryLevel);
                batteryImage.setImageDrawable(levelDrawable.getCurrent());
                AnimationDrawable drawable = (AnimationDrawable) batteryImage.getDrawable();
                drawable.start();
            } else {
                percentText.startAnimation(connectingAnimation);
                batteryImage.setImageResource(whiteStyle ? R.drawable.bg_img_battery_level : R.drawable.bg_img_battery_level_s2);
                batteryImage.setImageLevel(batteryLevel);
            }
        } else {
            if (percentText.getAnimation() != null) {
                percentText.clearAnimation();
            }
            batteryImage.setImageResource(whiteStyle ? R.drawable.bg_img_battery_level : R.drawable.bg_img_battery_level_s2);
            batteryImage.setImageLevel(batteryLevel);
        }
    }

    /**
     * A level of 0 or less is not stored: the text is cleared and the full image is animated. The
     * previous level and charging flag stay in place for the next updateLevelDisplay.
     */
    public void setBatteryLevel(int level, boolean charging) {
        if (level > 0) {
            batteryLevel = level;
            this.charging = charging;

            // Removes the image animation left behind by the level ≤ 0 branch.
            batteryImage.clearAnimation();
            updateLevelDisplay();
        } else {
            percentText.setText("");
            batteryImage.setImageResource(whiteStyle ? R.drawable.img_battery_power_all : R.drawable.img_battery_power_all_s2);
            batteryImage.startAnimation(connectingAnimation);
        }
    }

    public void setDisconnected() {
        percentText.setText("");
        batteryImage.clearAnimation();
        batteryImage.setImageResource(whiteStyle ? R.drawable.img_battery_disconnect : R.drawable.img_battery_disconnect_s2);
    }

    /**
     * Turning work off redraws from the last stored level and charging flag, which are 0 and false
     * if setBatteryLevel never stored a positive level.
     */
    public void setWorking(boolean working) {
        if (working) {
            batteryImage.setImageResource(R.drawable.bg_battery_working);
            ((AnimationDrawable) batteryImage.getDrawable()).start();
        } else {
            updateLevelDisplay();
        }
    }

}
