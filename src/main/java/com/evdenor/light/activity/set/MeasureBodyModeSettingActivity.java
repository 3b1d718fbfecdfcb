/*
 * Lets the user pick the body-temperature measurement mode, where 0 is the default schedule and 1
 * a custom list of hours. The selected mode fills the fixed header views, and every other mode is
 * inflated as a row in itemsLayout. Tapping the default row selects it, while the custom row or
 * header opens TimeSelectActivity with the hour list under request code 0. Each selection returns
 * RESULT_OK with extra.type, and edited hours go only to the temporary key
 * body_measure_mode1_temp_data, which the caller copies to the saved key when the user confirms.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.BaseActivity;
import ralviza.DataUtils;

import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.Calendar;

public class MeasureBodyModeSettingActivity extends BaseActivity {

    private MainTitleBar titleBar;
    private LinearLayout itemsLayout;
    private String[] modeNames, modeDescriptions;
    private int mode;
    private TextView itemTitleText, itemDescText;
    private TextView modeDescText;
    private View measureModeView, arrowIcon;
    private String hoursData;
    private int[] hours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_measure_body_mode_setting);
        Intent intent = this.getIntent();
        // Mode comes from the caller, or from storage when the extra is absent; the hour list
        // defaults to 10,11,12 when nothing is saved, so the parsing block below always runs and
        // modeDescriptions is always built.
        mode = intent.getIntExtra("extra.type", LightProvider.getFcspInt("body_measure_mode"));
        hoursData = LightProvider.getFcspString("body_measure_mode1_data");
        if (TextUtils.isEmpty(hoursData)) {
            hoursData = "10,11,12";
        }

        if (!TextUtils.isEmpty(hoursData)) {
            // Entries must be plain integers separated by commas, since Integer.valueOf throws on
            // anything else.
            String[] items = hoursData.split(",");
            hours = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                hours[i] = Integer.valueOf(items[i]);
            }
            modeDescriptions = new String[]{getString(R.string.bracelet_measure_body_mode0_desc),
                    DataUtils.joinHours(items)};
        }
        modeNames = new String[]{getString(R.string.bracelet_measure_mode_default), getString(R.string.bracelet_body_custom_mode_desc)};
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(getString(R.string.bracelet_body_measure_mode), this);
        titleBar.setShareViewVisibility(View.GONE);
        titleBar.setFavoriteViewVisibility(View.GONE);
        itemsLayout = (LinearLayout) findViewById(R.id.ll_mode_items);

        itemTitleText = (TextView) findViewById(R.id.tv_item_title);
        itemDescText = (TextView) findViewById(R.id.tv_item_desc);
        modeDescText = (TextView) findViewById(R.id.tv_mode_desc);
        measureModeView = findViewById(R.id.measure_mode);
        arrowIcon = findViewById(R.id.iv_arrow);


        buildModeItems();
    }

    /**
     * Expects an empty itemsLayout, so callers run removeAllViews first, otherwise rows would be
     * duplicated. A mode outside 0 and 1 lists both rows and leaves the header text unset.
     */
    private void buildModeItems() {
        for (int i = 0; i < modeNames.length; i++) {
            if (mode != i) {
                View item = LayoutInflater.from(this).inflate(R.layout.measure_mode_item, null, false);
                TextView titleText = (TextView) item.findViewById(R.id.tv_title);
                TextView descText = (TextView) item.findViewById(R.id.tv_desc);
                // The custom row does not change mode itself; mode becomes 1 only when
                // TimeSelectActivity returns RESULT_OK.
                if (i == 1) {
                    item.findViewById(R.id.iv_arrow).setVisibility(View.VISIBLE);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MeasureBodyModeSettingActivity.this, TimeSelectActivity.class);
                            intent.putExtra("extra.data", hoursData);
                            openIntentForResult(intent, 0);
                        }
                    });
                } else {
                    final int index = i;
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mode = index;
                            updateModeDesc();
                            Intent intent = new Intent();
                            intent.putExtra("extra.type", mode);
                            setResult(RESULT_OK, intent);
                            itemsLayout.removeAllViews();
                            buildModeItems();
                        }
                    });
                }
                titleText.setText(modeNames[i]);
                descText.setText(modeDescriptions[i]);
                itemsLayout.addView(item);
            } else {
                // Only a custom header is clickable, to edit its hours; a default header has its
                // listener removed and its arrow hidden.
                if (mode == 1) {
                    measureModeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MeasureBodyModeSettingActivity.this, TimeSelectActivity.class);
                            intent.putExtra("extra.data", hoursData);
                            openIntentForResult(intent, 0);
                        }
                    });
                    arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    measureModeView.setOnClickListener(null);
                    arrowIcon.setVisibility(View.GONE);
                }
                itemTitleText.setText(modeNames[i]);
                itemDescText.setText(modeDescriptions[i]);
            }
        }
    }

    /**
     * Computes the next measurement time with minutes set to 0 and shows it relative to now.
     */
    private void updateModeDesc() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (mode == 1) {
            int match = -1;
            // Scans from the last hour backwards for the first hour not after now; with ascending
            // hours the next slot is the one after it. With 10,11,12: at 11 the match is index 1,
            // so the next slot is 12 today; at 13 the index passes the end and wraps to 10
            // tomorrow; at 9 nothing matches, -1 becomes 0 and the slot is 10 today.
            for (int i = hours.length - 1; i >= 0; i--) {
                if (hour >= hours[i]) {
                    match = i + 1;
                    break;
                }
            }
            if (match >= hours.length) {
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
                match = 0;
            } else {
                match = Math.max(match, 0);
            }
            cal.set(Calendar.HOUR_OF_DAY, hours[match]);
        } else {
            // Default schedule: before 10 the next slot is 10, before 17 it is 17, otherwise 10
            // the next day.
            if (hour < 10) {
                cal.set(Calendar.HOUR_OF_DAY, 10);
            } else if (hour < 17) {
                cal.set(Calendar.HOUR_OF_DAY, 17);
            } else {
                cal.set(Calendar.HOUR_OF_DAY, 10);
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
            }
        }

        if (modeDescText.getVisibility() != View.VISIBLE) {
            modeDescText.setVisibility(View.VISIBLE);
        }
        String time = DataUtils.formatRelativeDate(this.getApplicationContext(), cal.getTimeInMillis());

        // Custom mode with two or more hours uses the power tip, every other case the plain tip.
        if (mode == 1 && hours.length >= 2) {
            modeDescText.setText(getString(R.string.bracelet_measure_mode_power_dec_tip, time));
        } else {
            modeDescText.setText(getString(R.string.bracelet_measure_mode_dec_tip, time));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores the hour list as temporary data when it differs from the saved list, so the
        // caller's back-press comparison sees an edit.
        String temp = LightProvider.getFcspString("body_measure_mode1_data");
        if (!hoursData.equals(temp)) {
            LightProvider.putFcspString("body_measure_mode1_temp_data", hoursData);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-empty result replaces hours, hoursData and the custom description; either way the
        // returned string goes to the temporary key, and mode 1 is selected and returned to the
        // caller.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String dataStr = data.getStringExtra("extra.data");
            if (!TextUtils.isEmpty(dataStr)) {
                String[] items = dataStr.split(",");
                hours = new int[items.length];
                for (int i = 0; i < items.length; i++) {
                    hours[i] = Integer.valueOf(items[i]);
                }
                hoursData = dataStr;
                modeDescriptions[1] = DataUtils.joinHours(items);
            }
            LightProvider.putFcspString("body_measure_mode1_temp_data", dataStr);
            mode = 1;
            updateModeDesc();
            Intent intent = new Intent();
            intent.putExtra("extra.type", mode);
            setResult(RESULT_OK, intent);
            itemsLayout.removeAllViews();
            buildModeItems();
        }
    }
}
