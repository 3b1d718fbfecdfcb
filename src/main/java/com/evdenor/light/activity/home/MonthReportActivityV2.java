/*
 * Shows one monthly report from the SleepReport target of the model in the intent, with sleep,
 * sport, blood pressure, heart rate, breathing, fatigue and mood sections. initViews does all the
 * work in one pass. It finds the views, then for each section either fills the chart and the
 * summary text computed by ReportStats, or hides that section's layout when the report lacks the
 * data. Sharing is driven by a Creator event on the bus. The subscriber is registered only between
 * onResume and onPause, so events reach the page only while it is in the foreground.
 */
package com.evdenor.light.activity.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ralviza.BaseActivity;
import ralviza.Creator;
import ralviza.BusHolder;
import ralviza.FamilyMonthReport;
import ralviza.HomeSubDataModel;
import ralviza.DataUtils;
import ralviza.ReportStats;
import ralviza.ShareHelper;
import ralviza.SleepReport;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.evdenor.light.utils.widget.MonthReportBPViewV2;
import com.evdenor.light.utils.widget.MonthReportHRViewV2;
import com.evdenor.light.utils.widget.MonthReportItemView;
import com.evdenor.light.utils.widget.MonthReportRRViewV2;
import com.evdenor.light.utils.widget.MonthReportSleepViewV2;
import com.evdenor.light.utils.widget.MonthReportSportViewV2;

import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements ShareCallback so this page can be passed to shareWithImage and supply the screen
 * capture.
 */
public class MonthReportActivityV2 extends BaseActivity implements ShareHelper.ShareCallback {
    private SleepReport report;
    private HomeSubDataModel reportData;

    //睡眠
    private MonthReportSleepViewV2 sleepView;
    private TextView sleepStatics;
    //运动
    private MonthReportSportViewV2 sportView;
    private TextView sportCalories;
    private TextView sportLength;
    private TextView sportStepCount;
    private TextView sportStatics;

    //心率
    private MonthReportBPViewV2 bpView;
    private MonthReportHRViewV2 hrView;
    private MonthReportRRViewV2 rrView;
    private TextView bpStatics;
    private TextView hrStatics;
    private TextView rrStatics;

    //压力指数
    private TextView fatigueStatics;
    /**
     * Four fatigue rows, filled from percent slots 1 to 4.
     */
    private MonthReportItemView[] fatigueItems;
    private MonthReportItemView fatigueItem1;
    private MonthReportItemView fatigueItem2;
    private MonthReportItemView fatigueItem3;
    private MonthReportItemView fatigueItem4;
    //情绪指数
    private TextView moodStatics;
    /**
     * Five mood rows, filled from percent slots 1 to 5.
     */
    private MonthReportItemView[] moodItems;
    private MonthReportItemView moodItem1;
    private MonthReportItemView moodItem2;
    private MonthReportItemView moodItem3;
    private MonthReportItemView moodItem4;
    private MonthReportItemView moodItem5;

    /**
     * A single subscriber instance, so unregister in onPause removes exactly the object that
     * onResume registered.
     */
    private ShareEventSubscriber eventSubscriber=new ShareEventSubscriber();
    @Override
    public Bitmap getShareBitmap() {
        return ShareHelper.captureScreen(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_month_report_v2;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed on each pause, so share events are handled only
        // while the page is in front.
        BusHolder.getBus().register(eventSubscriber);
    }
    @Override
    protected void onPause() {
        super.onPause();
        BusHolder.getBus().unregister(eventSubscriber);
    }
    public void initViews() {
        reportData = (HomeSubDataModel) getIntent().getExtras().getSerializable("extra.data");
        // The title reads report straight away, so the extra must hold a SleepReport target.
        report = reportData.getTarget(SleepReport.class);
        MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.title_bar);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(report.getDateText(), this);

        // Only the share view is hidden for a family report; the bus subscriber stays registered
        // either way.
        if (reportData instanceof FamilyMonthReport)
            titleBar.setShareViewVisibility(View.INVISIBLE);

        //////////////////////////////////////////////////////////////////
        ///睡眠
        sleepView = (MonthReportSleepViewV2) findViewById(R.id.sleep_view);
        sleepStatics = (TextView) findViewById(R.id.sleep_statics);

        //////////////////////////////////////////////////////////////////
        ///运动
        sportView = (MonthReportSportViewV2) findViewById(R.id.sport_view);
        sportStatics = (TextView) findViewById(R.id.sport_statics);

        //////////////////////////////////////////////////////////////////
        ///心率
        bpView = (MonthReportBPViewV2) findViewById(R.id.bp_view);
        hrView = (MonthReportHRViewV2) findViewById(R.id.hr_view);
        rrView = (MonthReportRRViewV2) findViewById(R.id.rr_view);
        bpStatics = (TextView) findViewById(R.id.bp_statics);
        hrStatics = (TextView) findViewById(R.id.hr_statics);
        rrStatics = (TextView) findViewById(R.id.rr_statics);

        //////////////////////////////////////////////////////////////////
        ///压力指数
        fatigueStatics = (TextView) findViewById(R.id.fatigue_statics);
        fatigueItem1 = (MonthReportItemView) findViewById(R.id.fatigue_item_1);
        fatigueItem2 = (MonthReportItemView) findViewById(R.id.fatigue_item_2);
        fatigueItem3 = (MonthReportItemView) findViewById(R.id.fatigue_item_3);
        fatigueItem4 = (MonthReportItemView) findViewById(R.id.fatigue_item_4);
        fatigueItems = new MonthReportItemView[]{fatigueItem1, fatigueItem2, fatigueItem3,fatigueItem4};
        //////////////////////////////////////////////////////////////////
        ///情绪指数
        moodStatics = (TextView) findViewById(R.id.mood_statics);
        moodItem1 = (MonthReportItemView) findViewById(R.id.mood_item_1);
        moodItem2 = (MonthReportItemView) findViewById(R.id.mood_item_2);
        moodItem3 = (MonthReportItemView) findViewById(R.id.mood_item_3);
        moodItem4 = (MonthReportItemView) findViewById(R.id.mood_item_4);
        moodItem5 = (MonthReportItemView) findViewById(R.id.mood_item_5);
        moodItems = new MonthReportItemView[]{moodItem1, moodItem2, moodItem3, moodItem4, moodItem5};

        sportCalories = (TextView) findViewById(R.id.sport_calories);
        sportLength = (TextView) findViewById(R.id.sport_length);
        sportStepCount = (TextView) findViewById(R.id.sport_step_count);
        DataUtils.setBoldFont(sportCalories, sportLength, sportStepCount);

        //加载数据  更新view显示
        //////////////////////////////////////////////////////////////////
        ///睡眠
        if (report.hasSegments()) {
            sleepView.setData(report.getSegmentScores(), report.timestamp);
            sleepStatics.setText(report.getSleepStatisticsText(false));
        } else {
            findViewById(R.id.sleep_layout).setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////
        ///运动
        if (report.hasSleepPhases()) {
            sportView.setData(report.sleepPhaseSeconds, report.timestamp);
            // The summary uses a new Random, so its wording may differ each time the page is
            // created; the chart and totals come from the sleep phase data the report stores.
            sportStatics.setText(ReportStats.sportReport(report.getSleepScoreAverage(false), new Random(), false));
            sportCalories.setText(String.valueOf(report.getSleepCalories()));
            sportStepCount.setText(String.valueOf(report.getSleepPhaseTotal()));
            // Locale.ENGLISH keeps a dot as the decimal mark on every device; e.g. 3.46 is shown
            // as 3.5.
            sportLength.setText(String.format(Locale.ENGLISH, "%.1f", report.getSleepPhaseLengthTotal()));
        } else
            findViewById(R.id.sport_layout).setVisibility(View.GONE);
        //////////////////////////////////////////////////////////////////
        ///心率
        if (report.hasBloodPressures()) {
            bpView.setData(report.bloodPressures, report.timestamp);
            bpStatics.setText(ReportStats.bloodPressureReport(report.bloodPressures, false));
        } else
            findViewById(R.id.bp_layout).setVisibility(View.GONE);
        if (report.hasHeartRates()) {
            hrView.setData(report.heartRates, report.timestamp);
            hrStatics.setText(ReportStats.heartRateReport(report.heartRates, false));
        } else
            findViewById(R.id.hr_layout).setVisibility(View.GONE);
        if (report.hasRespiratoryRates()) {
            rrView.setData(report.respiratoryRates, report.timestamp);
            rrStatics.setText(ReportStats.respirationReport(report.respiratoryRates, false));
        } else
            findViewById(R.id.rr_layout).setVisibility(View.GONE);
        //////////////////////////////////////////////////////////////////
        ///压力指数
        if (report.hasFatigueSamples()) {
            int[] fatiguePercent = ReportStats.fatiguePercents(report.fatigueSamples, false);

            for (int i = 0; i < fatigueItems.length; i++) {
                // Slot 0 of the percent array is skipped and item i shows slot i+1, so the array
                // needs at least five entries.
                fatigueItems[i].setValue(fatiguePercent[i + 1]);
            }
            fatigueStatics.setText(ReportStats.fatigueReport(report.fatigueSamples, false));
        } else {
            findViewById(R.id.fatigue_layout).setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////
        ///情绪指数
        if (report.hasMinuteDetails()) {
            int[] moodPercent = ReportStats.moodPercents(report.minuteDetails, false);

            for (int i = 0; i < moodItems.length; i++) {
                // Same offset as fatigue: mood item i shows slot i+1, so six entries are needed.
                moodItems[i].setValue(moodPercent[i + 1]);
            }
            moodStatics.setText(ReportStats.moodReport(report.minuteDetails, false));
        } else {
            findViewById(R.id.mood_layout).setVisibility(View.GONE);
        }
    }


    public class ShareEventSubscriber {
        @Subscribe
        public void onEvent(Creator event) {
            ShareHelper.shareWithImage(MonthReportActivityV2.this, MonthReportActivityV2.this);
        }
    }
}
