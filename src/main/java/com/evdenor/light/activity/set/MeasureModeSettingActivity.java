/*
 * Shows the measurement modes as a list and returns the one the user picks to the caller. onCreate
 * takes the current mode from the intent extra "extra.type", or from the stored
 * "cardio_measure_mode" when the extra is absent. It loads the name and description arrays for the
 * modes and calls getRunningInstance to build the list. A click on a row works out the next
 * measurement time for that mode and shows it in modeDescView. It then sets the activity result
 * and rebuilds the list, so the picked mode moves into the header views.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.DataUtils;
import ralviza.TabActivity;

import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.Calendar;

public class MeasureModeSettingActivity extends TabActivity {
    private MainTitleBar titleBar;
    private LinearLayout layoutModeItems;
    private TextView itemTitleView;
    private TextView itemDescView;
    /**
     * Index of the selected mode into modeNames and modeDescriptions; each click overwrites it,
     * and it is the value sent back as "extra.type".
     */
    private int mode;
    /**
     * Parallel to modeDescriptions: entry i of both arrays describes the same mode.
     */
    private String[] modeNames;
    private String[] modeDescriptions;
    private TextView modeDescView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_measure_mode_setting);
        mode = getIntent().getIntExtra("extra.type", LightProvider.getFcspInt("cardio_measure_mode"));
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(getString(R.string.bracelet_measure_mode), this);
        titleBar.setShareViewVisibility(View.GONE);
        titleBar.setFavoriteViewVisibility(View.GONE);

        layoutModeItems = (LinearLayout) findViewById(R.id.ll_mode_items);
        itemTitleView = (TextView) findViewById(R.id.tv_item_title);
        itemDescView = (TextView) findViewById(R.id.tv_item_desc);
        modeDescView = (TextView) findViewById(R.id.tv_mode_desc);

        modeNames = getResources().getStringArray(R.array.mode_array);
        // Read with the same index as modeNames, so this array must be at least as long as
        // mode_array.
        modeDescriptions = getResources().getStringArray(R.array.mode_desc_array);
        getRunningInstance();
    }

    /**
     * Adds one clickable row for every mode except the current one, and writes the current mode's
     * name and description into the fixed header views. The click handler calls it again after
     * each pick.
     */
    private void getRunningInstance() {
        for (int i = 0; i < modeNames.length; i++) {
            if (mode != i) {
                // Inflated with no parent; it is attached later by layoutModeItems.addView.
                View view = LayoutInflater.from(this).inflate(R.layout.measure_mode_item, null, false);
                TextView titleView = (TextView) view.findViewById(R.id.tv_title);
                TextView descView = (TextView) view.findViewById(R.id.tv_desc);
                titleView.setText(modeNames[i]);
                descView.setText(modeDescriptions[i]);

                // The listener needs a final copy of the loop index to capture.
                final int index = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mode = index;
                        Calendar calendar = Calendar.getInstance();
                        // Only the minute is zeroed, so each branch below lands on a whole-hour
                        // boundary.
                        calendar.set(Calendar.MINUTE, 0);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // Next full hour: at 14:37 the time becomes 15:00. At hour 23 the hour is
                        // set to 24, which the default lenient Calendar rolls over to 00:00 the
                        // next day.
                        if (mode == 0) {
                            hour = hour + 1;
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                        } else if (mode == 1) {
                            // Next even hour strictly after now: 14 becomes 16 and 15 becomes 16.
                            if (hour % 2 == 0) {
                                hour = hour + 2;
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                            } else {
                                hour = hour + 1;
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                            }
                        } else if (mode == 2) {
                            // Next multiple of four strictly after now: 13 % 4 = 1, so 13 + 3 =
                            // 16, and 12 becomes 16.
                            int i = hour % 4;
                            if (i == 0) {
                                hour = hour + 4;
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                            } else {
                                hour = hour + (4 - i);
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                            }
                        } else if (mode == 3) {
                            // Fixed slots at 5, 6 and 7 o'clock: hour 5 gives 6 and hour 6 gives
                            // 7. From 7 onward the next slot is 5 o'clock tomorrow.
                            if (hour < 5) {
                                calendar.set(Calendar.HOUR_OF_DAY, 5);
                            } else if (hour >= 5 && hour < 6) {
                                calendar.set(Calendar.HOUR_OF_DAY, 6);
                            } else if (hour >= 6 && hour < 7) {
                                calendar.set(Calendar.HOUR_OF_DAY, 7);
                            } else if (hour >= 7) {
                                // The day is advanced before the hour is set, so the result is
                                // tomorrow at 05:00.
                                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 5);
                            }
                        } else if (mode == 4) {
                            // Same pattern with slots at 8, 9 and 10 o'clock; from 10 onward it is
                            // 8 o'clock tomorrow.
                            if (hour < 8) {
                                calendar.set(Calendar.HOUR_OF_DAY, 8);
                            } else if (hour >= 8 && hour < 9) {
                                calendar.set(Calendar.HOUR_OF_DAY, 9);
                            } else if (hour >= 9 && hour < 10) {
                                calendar.set(Calendar.HOUR_OF_DAY, 10);
                            } else if (hour >= 10) {
                                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 8);
                            }
                        } else if (mode == 5) {
                            // Two slots, 8 and 21: hour 12 gives 21:00, and hour 22 gives 08:00
                            // tomorrow.
                            if (hour < 8) {
                                calendar.set(Calendar.HOUR_OF_DAY, 8);
                            } else if (hour >= 8 && hour < 21) {
                                calendar.set(Calendar.HOUR_OF_DAY, 21);
                            } else if (hour >= 21) {
                                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 8);
                            }
                        }
                        if (modeDescView.getVisibility() != View.VISIBLE) {
                            modeDescView.setVisibility(View.VISIBLE);
                        }
                        // DataUtils formats the chosen time relative to now for the tip text.
                        String measureTime = DataUtils.formatRelativeDate(getApplicationContext(), calendar.getTimeInMillis());
                        modeDescView.setText(getString(R.string.bracelet_measure_mode_dec_tip, measureTime));
                        Intent intent = new Intent();
                        intent.putExtra("extra.type", mode);
                        // The result is set on every pick, so the last pick is the one returned
                        // when the activity closes.
                        setResult(RESULT_OK, intent);
                        // The rows are cleared before the rebuild so they don't pile up.
                        layoutModeItems.removeAllViews();
                        getRunningInstance();
                    }
                });

                layoutModeItems.addView(view);
            } else {
                itemTitleView.setText(modeNames[i]);
                itemDescView.setText(modeDescriptions[i]);
            }
        }
    }
}
