/*
 * Builds a one-day summary screen from a HealthRecord read from the launching intent. onCreate
 * stores the record, then getRunningInstance sets up the title bar, chooses the today or history
 * description, looks up every view and writes all values once; nothing updates them afterwards.
 * The three metric blocks follow the same steps: derive a count from the record, turn it into a
 * percentage of a fixed target, pass the raw count to the progress view, and show the extra label
 * only above the target.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ralviza.TabActivity;
import ralviza.HealthRecord;
import ralviza.DataUtils;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.HulkProgressView;
import com.evdenor.light.utils.widget.MainTitleBar;

/**
 * Shows one day's HealthRecord against fixed targets: 10000 steps, 6 strength sessions and 30 minutes.
 * Each has a percentage, a progress bar and a "more" label.
 */
public class HulkImproveActivity extends TabActivity {

    /**
     * The hour and minute views show durationMinutes split into whole hours and leftover minutes.
     */
    private TextView hourView;
    private TextView hourUnitView;
    private TextView minuteView;
    private TextView minuteUnitView;

    private TextView moodView;
    private TextView fatigueView;
    private TextView walkValueView;
    private TextView walkMoreView;
    private TextView strengthValueView;
    private TextView strengthMoreView;
    private TextView timeValueView;
    private TextView timeMoreView;
    private HulkProgressView walkProgress;
    private HulkProgressView strengthProgress;
    private HulkProgressView timeProgress;

    /**
     * Set once in onCreate from the intent extra and read only by getRunningInstance.
     */
    private HealthRecord riskData;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_hulk_improve;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry a HealthRecord under "extra.data". Everything built in
        // getRunningInstance reads it.
        riskData = (HealthRecord) getIntent().getExtras().getSerializable("extra.data");

        getRunningInstance();
    }

    /**
     * Must run after riskData is assigned, since every value it shows comes from that record.
     */
    private void getRunningInstance() {
        MainTitleBar titileBar = (MainTitleBar) findViewById(R.id.titlebar);
        titileBar.setFavoriteViewVisibility(View.GONE);
        titileBar.setShareViewVisibility(View.GONE);
        titileBar.setTitle(getString(R.string.hulk_improve_title), this);
        titileBar.setTitleColor(getResources().getColor(R.color.font_common_red));
        titileBar.setLeftButton(getResources().getDrawable(R.drawable.hulk_titlebar_back_arrow), null);

        // riskData.date is parsed to a day in milliseconds, and the description text differs when
        // that day is today.
        boolean isCurrDay = DataUtils.isToday(this, DataUtils.parseDayMillis(riskData.date));

        TextView descView = (TextView) findViewById(R.id.hulk_improve_desc);
        descView.setText(isCurrDay ? R.string.hulk_improve_desc : R.string.hulk_improve_desc_history);

        hourView = (TextView) findViewById(R.id.hulk_hour);
        hourUnitView = (TextView) findViewById(R.id.hulk_hour_unit);
        minuteView = (TextView) findViewById(R.id.hulk_minute);
        minuteUnitView = (TextView) findViewById(R.id.hulk_minute_unit);

        moodView = (TextView) findViewById(R.id.hulk_mood);
        fatigueView = (TextView) findViewById(R.id.hulk_fatigue);

        walkValueView = (TextView) findViewById(R.id.hulk_walk_value);
        walkMoreView = (TextView) findViewById(R.id.hulk_walk_more);

        strengthValueView = (TextView) findViewById(R.id.hulk_strength_value);
        strengthMoreView = (TextView) findViewById(R.id.hulk_strength_more);

        timeValueView = (TextView) findViewById(R.id.hulk_time_value);
        timeMoreView = (TextView) findViewById(R.id.hulk_time_more);

        walkProgress = (HulkProgressView) findViewById(R.id.hulk_walk_progress);
        strengthProgress = (HulkProgressView) findViewById(R.id.hulk_strength_progress);
        timeProgress = (HulkProgressView) findViewById(R.id.hulk_time_progress);

        DataUtils.setBoldFont(new TextView[]{hourView, minuteView, moodView, fatigueView, walkValueView, strengthValueView, timeValueView});

        // Example: 135 minutes gives hours 2 and minutes 15.
        long hours = riskData.durationMinutes / 60;
        long minutes = riskData.durationMinutes % 60;
        hourView.setText(String.valueOf(hours));
        minuteView.setText(String.valueOf(minutes));
        int score5 = riskData.getScore5();
        int score1 = riskData.getScore1();
        moodView.setText(String.valueOf(score5));
        fatigueView.setText(String.valueOf(score1));

        int standardTime = 10000;
        // The step count is taken from riskData.sitting.
        int stepCount = riskData.sitting;
        // Integer division truncates: 7500 steps gives 750000 / 10000 = 75, and 9999 steps gives
        // 99, never rounding up as the two blocks below do.
        int wv = stepCount * 100 / standardTime;
        walkValueView.setText(String.valueOf(wv));
        // The progress view gets the raw count, not the percentage.
        walkProgress.setValue(stepCount);
        // The extra label appears only when the count is strictly above the target, so exactly
        // 10000 hides it; INVISIBLE keeps its space in the layout.
        if (stepCount > standardTime) {
            walkMoreView.setText(getString(R.string.hulk_improve_walk_more, stepCount));
        } else {
            walkMoreView.setVisibility(View.INVISIBLE);
        }

        int standardTimes = 6;
        // The count is the number of entries in samples5, and a null array counts as zero.
        int oftenTimes = riskData.samples5 == null ? 0 : riskData.samples5.length;
        // Float division, then rounding: 4 entries give 400 / 6 = 66.67, shown as 67.
        int sv = Math.round(oftenTimes * 100f / standardTimes);
        strengthValueView.setText(String.valueOf(sv));
        strengthProgress.setValue(oftenTimes);
        if (oftenTimes > standardTimes) {
            strengthMoreView.setText(getString(R.string.hulk_improve_strength_more, oftenTimes));
        } else {
            strengthMoreView.setVisibility(View.INVISIBLE);
        }

        int standardTimeMins = 30;
        // Sum of the duration of every samples10 entry; a null array leaves it at zero.
        int longTimeMins = 0;
        if (riskData.samples10 != null) {
            for (HealthRecord.SampleEntry sample : riskData.samples10) {
                longTimeMins += sample.duration;
            }
        }
        // Example: entries of 20 and 25 minutes sum to 45, so 4500 / 30 = 150 is shown, the bar
        // gets 45, and the extra label appears because 45 exceeds 30.
        int tv = Math.round(longTimeMins * 100f / standardTimeMins);
        timeValueView.setText(String.valueOf(tv));
        timeProgress.setValue(longTimeMins);
        if (longTimeMins > standardTimeMins) {
            timeMoreView.setText(getString(R.string.hulk_improve_time_more, longTimeMins));
        } else {
            timeMoreView.setVisibility(View.INVISIBLE);
        }
    }
}
