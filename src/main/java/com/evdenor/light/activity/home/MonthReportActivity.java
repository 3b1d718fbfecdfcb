/*
 * Shows one monthly report built from the HomeSubDataModel passed in the intent, whose
 * HeartSummary target feeds mood, sport, vital-sign and sleep sections. onCreate reads the extra,
 * initViews finds the views and sets up the title bar, and loadReport then fills each section,
 * hiding any whose data is empty. Sleep and sport grades come from index thresholds. Each grade
 * shows a descriptive text plus one advice line, picked with the model's Random from a config
 * array or a bundled resource array. The share button is offered only for the user's own reports
 * and shares a capture of the screen.
 */
package com.evdenor.light.activity.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ralviza.AppUpdater;
import ralviza.BaseActivity;
import ralviza.FamilyMonthReport;
import ralviza.HeartSummary;
import ralviza.HomeSubDataModel;
import ralviza.DataUtils;
import ralviza.ReportHelper;
import ralviza.ShareHelper;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.evdenor.light.utils.widget.MonthReportComplexView;
import com.evdenor.light.utils.widget.MonthReportMoodView;
import com.evdenor.light.utils.widget.MonthReportSleepView;
import com.evdenor.light.utils.widget.MonthReportSportView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Implements ShareCallback so this page can be passed to ShareHelper.shareWithImage and supply the
 * image.
 */
public class MonthReportActivity extends BaseActivity implements ShareHelper.ShareCallback {
    /**
     * Target taken from reportData in initViews; every bind method reads its numbers from it.
     */
    private HeartSummary report;
    /**
     * Model from the intent; it also supplies the Random used for advice lines and the type sent
     * with share reports.
     */
    private HomeSubDataModel reportData;

    private TextView sleepSummary;
    private TextView sleepDescription;
    private TextView moodDescription;

    private TextView sportSummary;
    private TextView sportDescription;

    //睡眠
    private MonthReportSleepView sleepView;
    private TextView deepValue;
    private TextView shallowValue;

    //情绪指数
    private MonthReportMoodView moodView;
    /**
     * Five mood percentages, one for each of minuteDetails slots 0 to 4.
     */
    private TextView moodState1;
    private TextView moodState2;
    private TextView moodState3;
    private TextView moodState4;
    private TextView moodState5;

    //运动混合
    private TextView stepsValue;
    private TextView caloriesValue;
    private TextView caloriesDistance;
    private MonthReportSportView sportView;
    //运动记录混合
    private TextView sportBpValue;
    private TextView sportBpTime;
    private TextView sleepBpValue;
    private TextView sleepBpTime;
    private TextView sportHeartValue;
    private TextView sportHeartTime;
    private TextView sleepHeartValue;
    private TextView sleepHeartTime;
    private TextView sportBreathValue;
    private TextView sportBreathTime;
    private TextView sleepBreathValue;
    private TextView sleepBreathTime;

    /**
     * Charts for the vital-sign pairs; each setter's boolean is true for the sport chart and false
     * for the sleep chart.
     */
    private MonthReportComplexView bpSportView;
    private MonthReportComplexView bpSleepView;
    private MonthReportComplexView heartSportView;
    private MonthReportComplexView heartSleepView;
    private MonthReportComplexView breathSportView;
    private MonthReportComplexView breathSleepView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, which pulls the report target out of it; loadReport then depends
        // on the views initViews found.
        reportData = (HomeSubDataModel) getIntent().getExtras().getSerializable("extra.data");
        initViews();
        loadReport();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_month_report;
    }

    public void initViews() {
        // report is used right away for the title, so the extra must carry a HeartSummary target.
        report = reportData.getTarget(HeartSummary.class);
        MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.titlebar);

        titleBar.setTitle(report.getDateText(), this);
        titleBar.setFavoriteViewVisibility(View.GONE);

        // A family member's report gets no share action; INVISIBLE keeps the view's space in the
        // title bar, unlike GONE.
        if (reportData instanceof FamilyMonthReport) {
            titleBar.setShareViewVisibility(View.INVISIBLE);
        } else {
            titleBar.setRightButton(getResources().getDrawable(R.drawable.bg_titlebar_share), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share is posted to run after this click has been handled, while
                    // reportShare below runs at once, so the share report is sent before sharing
                    // starts.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            ShareHelper.shareWithImage(MonthReportActivity.this, MonthReportActivity.this);
                        }
                    });
                    ReportHelper.reportShare(reportData.getType());
                }
            });
        }

        sleepSummary = (TextView) findViewById(R.id.sleep_summary);
        sleepDescription = (TextView) findViewById(R.id.sleep_description);
        moodDescription = (TextView) findViewById(R.id.tv_qingxu_des);
        sportSummary = (TextView) findViewById(R.id.sport_summary);
        sportDescription = (TextView) findViewById(R.id.tv_yundongjibu_des);

        sleepView = (MonthReportSleepView) findViewById(R.id.sleep_view);
        deepValue = (TextView) findViewById(R.id.tv_deep_value);
        // Bold font is applied once to each number view here, not on every bind.
        DataUtils.setBoldFont(deepValue);
        shallowValue = (TextView) findViewById(R.id.tv_shallow_value);
        DataUtils.setBoldFont(shallowValue);

        moodView = (MonthReportMoodView) findViewById(R.id.mood_view);
        moodState1 = (TextView) findViewById(R.id.tv_mood_state1);
        moodState2 = (TextView) findViewById(R.id.tv_mood_state2);
        moodState3 = (TextView) findViewById(R.id.tv_mood_state3);
        moodState4 = (TextView) findViewById(R.id.tv_mood_state4);
        moodState5 = (TextView) findViewById(R.id.tv_mood_state5);
        DataUtils.setBoldFont(moodState1);
        DataUtils.setBoldFont(moodState2);
        DataUtils.setBoldFont(moodState3);
        DataUtils.setBoldFont(moodState4);
        DataUtils.setBoldFont(moodState5);

        stepsValue = (TextView) findViewById(R.id.tv_bushu_value);
        caloriesValue = (TextView) findViewById(R.id.tv_kaluli_value);
        caloriesDistance = (TextView) findViewById(R.id.tv_kaluli_gongli);
        DataUtils.setBoldFont(stepsValue);
        DataUtils.setBoldFont(caloriesValue);
        DataUtils.setBoldFont(caloriesDistance);
        sportView = (MonthReportSportView) findViewById(R.id.sport_view);

        sportBpValue = (TextView) findViewById(R.id.tv_sport_bp);
        sportBpTime = (TextView) findViewById(R.id.sport_bp_time);

        sleepBpValue = (TextView) findViewById(R.id.tv_sleep_bp);
        sleepBpTime = (TextView) findViewById(R.id.sleep_bp_time);

        sportHeartValue = (TextView) findViewById(R.id.tv_sport_heart);
        sportHeartTime = (TextView) findViewById(R.id.sport_heart_time);

        sleepHeartValue = (TextView) findViewById(R.id.tv_sleep_heart);
        sleepHeartTime = (TextView) findViewById(R.id.sleep_heart_time);

        sportBreathValue = (TextView) findViewById(R.id.tv_sport_breath);
        sportBreathTime = (TextView) findViewById(R.id.sport_breath_time);

        sleepBreathValue = (TextView) findViewById(R.id.tv_sleep_breath);
        sleepBreathTime = (TextView) findViewById(R.id.sleep_breath_time);

        DataUtils.setBoldFont(sportBpValue);
        DataUtils.setBoldFont(sportBpTime);

        DataUtils.setBoldFont(sleepBpValue);
        DataUtils.setBoldFont(sleepBpTime);

        DataUtils.setBoldFont(sportHeartValue);
        DataUtils.setBoldFont(sportHeartTime);

        DataUtils.setBoldFont(sleepHeartValue);
        DataUtils.setBoldFont(sleepHeartTime);

        DataUtils.setBoldFont(sportBreathValue);
        DataUtils.setBoldFont(sportBreathTime);

        DataUtils.setBoldFont(sleepBreathValue);
        DataUtils.setBoldFont(sleepBreathTime);

        bpSportView = (MonthReportComplexView) findViewById(R.id.bp_sport_complex_view);
        bpSleepView = (MonthReportComplexView) findViewById(R.id.bp_sleep_complex_view);
        heartSportView = (MonthReportComplexView) findViewById(R.id.heart_sport_complex_view);
        heartSleepView = (MonthReportComplexView) findViewById(R.id.heart_sleep_complex_view);
        breathSportView = (MonthReportComplexView) findViewById(R.id.breath_sport_complex_view);
        breathSleepView = (MonthReportComplexView) findViewById(R.id.breath_sleep_complex_view);
    }

    /**
     * Order matters here. bindSportAdvice runs after bindSportSection and sets ll_sport visibility
     * again. Its own condition, a positive step count, matches bindSportSection, so the step
     * count decides whether that section ends up shown.
     */
    public void loadReport() {
        bindMoodSection();
        bindSportSection();
        bindBpSection();
        bindSleepSection();
        bindSportAdvice();
    }

    @Override
    public Bitmap getShareBitmap() {
        // Supplies the shared image as a capture of this screen.
        return ShareHelper.captureScreen(this);
    }

    private void bindSportSection() {
        // Shown only with a positive step count. Calories and length are divided by 1000 for
        // display, and the chart gets the report timestamp with sleepPhases.
        if (report != null && report.steps > 0) {
            stepsValue.setText(report.steps + "");
            caloriesValue.setText(report.calories / 1000 + "");
            caloriesDistance.setText(report.length / 1000 + "");
            sportView.setData(report.timestamp, report.sleepPhases);
            findViewById(R.id.ll_sport).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_sport).setVisibility(View.GONE);
        }
    }

    private void bindBpSection() {
        // One positive time, sport or sleep, is enough to show the block. All six values and times
        // are then written, including any whose time is zero.
        if (report != null && (report.rbpTime > 0 || report.sbpTime > 0)) {
            // Dates use the dateformat_mmdd_no_week pattern in the app locale and times use HH:mm
            // in the device locale. Each time cell shows the date line above the clock time, such
            // as 07:45.
            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.dateformat_mmdd_no_week), LightApplication.getLocale(this));
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            sportBpValue.setText(report.rbpHigh + "/" + report.rbpLow);
            String time = dateFormat.format(new Date(report.rbpTime)) + "\n" + timeFormat.format(new Date(report.rbpTime));
            sportBpTime.setText(time);
            sleepBpValue.setText(report.sbpHigh + "/" + report.sbpLow);
            time = dateFormat.format(new Date(report.sbpTime)) + "\n" + timeFormat.format(new Date(report.sbpTime));
            sleepBpTime.setText(time);
            sportHeartValue.setText(report.rhr + "");
            time = dateFormat.format(new Date(report.rhrTime)) + "\n" + timeFormat.format(new Date(report.rhrTime));
            sportHeartTime.setText(time);
            sleepHeartValue.setText(report.shr + "");
            time = dateFormat.format(new Date(report.shrTime)) + "\n" + timeFormat.format(new Date(report.shrTime));
            sleepHeartTime.setText(time);
            sportBreathValue.setText(report.rbr + "");
            time = dateFormat.format(new Date(report.rbrTime)) + "\n" + timeFormat.format(new Date(report.rbrTime));
            sportBreathTime.setText(time);
            sleepBreathValue.setText(report.sbr + "");
            time = dateFormat.format(new Date(report.sbrTime)) + "\n" + timeFormat.format(new Date(report.sbrTime));
            sleepBreathTime.setText(time);
            // Blood pressure passes high and low, heart rate a single value and breathing a
            // percent value; true marks the sport chart and false the sleep chart.
            bpSportView.setDualValue(true, report.rbpHigh, report.rbpLow);
            bpSleepView.setDualValue(false, report.sbpHigh, report.sbpLow);
            heartSportView.setSingleValue(true, report.rhr);
            heartSleepView.setSingleValue(false, report.shr);
            breathSportView.setPercentValue(true, report.rbr);
            breathSleepView.setPercentValue(false, report.sbr);
            findViewById(R.id.ll_bp).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_bp).setVisibility(View.GONE);
        }
    }

    private void bindMoodSection() {
        // Shown when any of the first five minuteDetails slots is nonzero; the array must have at
        // least five entries.
        if (report != null && report.minuteDetails != null && (report.minuteDetails[0] != 0 || report.minuteDetails[1] != 0 || report.minuteDetails[2] != 0 || report.minuteDetails[3] != 0 || report.minuteDetails[4] != 0)) {
            int totalVaule = report.minuteDetails[0] + report.minuteDetails[1] +
                    report.minuteDetails[2] + report.minuteDetails[3] + report.minuteDetails[4];
            // The first four are slot*100/total with integer division, and the fifth is 100 minus
            // those four, so the five always add up to 100. E.g. slots 3,3,2,1,1 give total 10 and
            // 30,30,20,10,10; any rounding remainder lands on the fifth.
            moodState1.setText(report.minuteDetails[0] * 100 / (totalVaule) + "");
            moodState2.setText(report.minuteDetails[1] * 100 / (totalVaule) + "");
            moodState3.setText(report.minuteDetails[2] * 100 / (totalVaule) + "");
            moodState4.setText(report.minuteDetails[3] * 100 / (totalVaule) + "");
            moodState5.setText((100 - (report.minuteDetails[0] * 100 / (totalVaule)) -
                    (report.minuteDetails[1] * 100 / (totalVaule)) -
                    (report.minuteDetails[2] * 100 / (totalVaule)) -
                    (report.minuteDetails[3] * 100 / (totalVaule))) + "");
            moodView.setValue(report.minuteDetails);
            // The mood description text is hidden whenever the section is shown.
            moodDescription.setVisibility(View.GONE);
            findViewById(R.id.ll_mood).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_mood).setVisibility(View.GONE);
        }
    }

    private void bindSleepSection() {
        // Shown when either sleep amount is positive, which keeps the deep plus light divisor
        // above zero as long as neither amount is negative.
        if (report != null && (report.deepSleep > 0 || report.lightSleep > 0)) {
            // The deep share is an integer percent and the shallow share takes the remainder; e.g.
            // deep 90 and light 210 give 30 and 70.
            deepValue.setText(report.deepSleep * 100 / (report.deepSleep + report.lightSleep) + "");
            shallowValue.setText((100 - report.deepSleep * 100 / (report.deepSleep + report.lightSleep)) + "");
            sleepView.setValue(report.deepSleep, report.lightSleep);
            // sleepIndex picks a grade: below 60 is d, 60 to 74 is c, 75 to 84 is b, and 85 and
            // above is a. E.g. 72 gives the c title, the c description and a c advice line.
            int sb = report.sleepIndex;
            // The model's Random chooses which advice line is shown.
            Random rand = reportData.getRandom();
            String title = "";
            StringBuilder desc = new StringBuilder();
            String[] txtAr;
            if (sb < 60) {
                title = getResources().getString(R.string.mr_shuimian_d_title);
                desc.append(getResources().getString(R.string.mr_shuimian_d_desc)).append("\n");
                // Advice comes from the config array for this key when it has entries, or else
                // from the bundled array of the same name. One entry is picked at random and
                // appended after the description line.
                txtAr = AppUpdater.getTextConfigArray("wr_shuimian_d_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_shuimian_d_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            } else if (sb >= 60 && sb < 75) {
                title = getResources().getString(R.string.mr_shuimian_c_title);
                desc.append(getResources().getString(R.string.mr_shuimian_c_desc)).append("\n");
                txtAr = AppUpdater.getTextConfigArray("wr_shuimian_c_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_shuimian_c_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            } else if (sb >= 75 && sb < 85) {
                title = getResources().getString(R.string.mr_shuimian_b_title);
                desc.append(getResources().getString(R.string.mr_shuimian_b_desc)).append("\n");
                txtAr = AppUpdater.getTextConfigArray("wr_shuimian_b_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_shuimian_b_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            } else {
                title = getResources().getString(R.string.mr_shuimian_a_title);
                desc.append(getResources().getString(R.string.mr_shuimian_a_desc)).append("\n");
                txtAr = AppUpdater.getTextConfigArray("wr_shuimian_a_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_shuimian_a_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            }
            sleepSummary.setText(title);
            sleepDescription.setText(desc.toString());
            findViewById(R.id.ll_sleep).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_sleep).setVisibility(View.GONE);
        }
    }

    private void bindSportAdvice() {
        if (report != null && report.steps > 0) {
            // sportIndex bands are below 60 for d, 60 up to 75 for c, 75 up to 90 for b, and 90
            // and above for a; e.g. 88.5 gives the b texts. Each grade adds a detail line before
            // the advice. A NaN index matches no band and leaves the title and text empty.
            float sp = report.sportIndex;
            Random rand = reportData.getRandom();
            String title = "";
            StringBuilder desc = new StringBuilder();
            String[] txtAr;
            if (sp < 60) {
                title = getResources().getString(R.string.mr_yundong_d_title);
                desc.append(getResources().getString(R.string.mr_yundong_d_desc)).append("\n");
                desc.append(getResources().getString(R.string.mr_yundong_d_detail)).append("\n");
                // Config array first, then the bundled array when the config one is null or empty,
                // then one random entry.
                txtAr = AppUpdater.getTextConfigArray("wr_yundong_d_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_yundong_d_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            } else if (sp >= 60 && sp < 75) {
                title = getResources().getString(R.string.mr_yundong_c_title);
                desc.append(getResources().getString(R.string.mr_yundong_c_desc)).append("\n");
                desc.append(getResources().getString(R.string.mr_yundong_c_detail)).append("\n");
                txtAr = AppUpdater.getTextConfigArray("wr_yundong_c_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_yundong_c_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            } else if (sp >= 75 && sp < 90) {
                title = getResources().getString(R.string.mr_yundong_b_title);
                desc.append(getResources().getString(R.string.mr_yundong_b_desc)).append("\n");
                desc.append(getResources().getString(R.string.mr_yundong_b_detail)).append("\n");
                txtAr = AppUpdater.getTextConfigArray("wr_yundong_b_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_yundong_b_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            } else if (sp >= 90) {
                title = getResources().getString(R.string.mr_yundong_a_title);
                desc.append(getResources().getString(R.string.mr_yundong_a_desc)).append("\n");
                desc.append(getResources().getString(R.string.mr_yundong_a_detail)).append("\n");
                txtAr = AppUpdater.getTextConfigArray("wr_yundong_a_advices");
                if (txtAr == null || txtAr.length == 0) {

                    txtAr = getResources().getStringArray(R.array.wr_yundong_a_advices);
                }
                desc.append(txtAr[rand.nextInt(txtAr.length)]);
            }
            // Title and text are written even when no band matched, which clears both views in
            // that case.
            sportSummary.setText(title);
            sportDescription.setText(desc.toString());
            findViewById(R.id.ll_sport).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_sport).setVisibility(View.GONE);
        }
    }
}
