/*
 * Shows the V2 weekly report from the HomeSubDataModel under extra.data, decoded as a
 * WeekReportV2. findIds binds the views and fills up to seven sections in one pass, each gated by
 * the summary's own has-data check. Charts get either the raw lists or weights computed by
 * ReportStats, and ReportStats also builds each section's text. While the screen is resumed, a
 * Creator event on the bus starts an image share of a screen capture.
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
import ralviza.ReportStats;
import ralviza.ShareHelper;
import ralviza.WeekReportV2;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.evdenor.light.utils.widget.WeekReportBPViewV2;
import com.evdenor.light.utils.widget.WeekReportFatigueViewV2;
import com.evdenor.light.utils.widget.WeekReportHRViewV2;
import com.evdenor.light.utils.widget.WeekReportMoodViewV2;
import com.evdenor.light.utils.widget.WeekReportRRViewV2;
import com.evdenor.light.utils.widget.WeekReportSleepViewV2;
import com.evdenor.light.utils.widget.WeekReportSportViewV2;


import org.greenrobot.eventbus.Subscribe;

public class WeekReportActivityV2 extends BaseActivity implements ShareHelper.ShareCallback {
  private HomeSubDataModel report;
  private WeekReportV2 summary;
  private WeekReportSleepViewV2 sleepView;
  private WeekReportSportViewV2 sportView;
  private WeekReportFatigueViewV2 fatigueView;
  private WeekReportMoodViewV2 moodView;
  private WeekReportBPViewV2 bpView;
  private WeekReportHRViewV2 hrView;
  private WeekReportRRViewV2 rrView;
  private TextView sleepStatics, sportStatics, bpStatics, hrStatics, rrStatics, fatigueStatics,
      moodStatics;
  private WeekReportEventReceiverV2 eventReceiver = new WeekReportEventReceiverV2();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // All filling happens inside findIds; unlike WeekReportActivity, there is no separate update
    // step.
    findIds();
  }

  @Override protected int getLayoutResId() {
    return R.layout.act_week_report_v2;
  }

  @Override protected void onResume() {
    super.onResume();
    // Registered only while resumed; the unregister in onPause keeps the pair balanced.
    BusHolder.getBus().register(eventReceiver);
  }

  @Override protected void onPause() {
    super.onPause();
    BusHolder.getBus().unregister(eventReceiver);
  }

  public void findIds() {
    report = (HomeSubDataModel) getIntent().getExtras().getSerializable("extra.data");
    summary = report.getTarget(WeekReportV2.class);
    MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.title_bar);
    titleBar.setFavoriteViewVisibility(View.GONE);
    titleBar.setTitle(summary.getTitle(), this);
    // Family reports hide the share button but keep its layout space.
    if (report instanceof FamilyMonthReport) {
      titleBar.setShareViewVisibility(View.INVISIBLE);
    }

    sleepView = (WeekReportSleepViewV2) findViewById(R.id.sleep_view);
    sleepStatics = (TextView) findViewById(R.id.sleep_statics);

    sportView = (WeekReportSportViewV2) findViewById(R.id.sport_view);
    sportStatics = (TextView) findViewById(R.id.sport_statics);

    hrView = (WeekReportHRViewV2) findViewById(R.id.hr_view);
    rrView = (WeekReportRRViewV2) findViewById(R.id.rr_view);

    bpView = (WeekReportBPViewV2) findViewById(R.id.bp_view);
    fatigueView = (WeekReportFatigueViewV2) findViewById(R.id.fatigue_view);
    moodView = (WeekReportMoodViewV2) findViewById(R.id.mood_view);

    bpStatics = (TextView) findViewById(R.id.bp_statics);
    hrStatics = (TextView) findViewById(R.id.hr_statics);
    rrStatics = (TextView) findViewById(R.id.rr_statics);
    fatigueStatics = (TextView) findViewById(R.id.fatigue_statics);
    moodStatics = (TextView) findViewById(R.id.mood_statics);

    // Every block below has the same shape. When the summary reports data, the chart and text are
    // filled; otherwise the whole section is set GONE. Sections are never set VISIBLE here, so
    // they start from the layout's own visibility.
    if (summary.hasSleepData()) {
      sleepView.setValueData(summary.getSleepScores());
      sleepStatics.setText(summary.sleepStatsText(false));
    } else {
      findViewById(R.id.sleep_layout).setVisibility(View.GONE);
    }

    if (summary.hasSpo2Data()) {
      sportView.setValueData(summary.spo2Samples);
      // Advice is picked with report.getRandom(), which is what the V1 screen uses.
      sportStatics.setText(
          ReportStats.sportReport(summary.getAverageSpo2(false), report.getRandom(), true));
    } else {
      findViewById(R.id.sport_layout).setVisibility(View.GONE);
    }

    if (summary.hasBpData()) {
      bpView.setValueData(summary.bpList);
      // The blood pressure, heart rate and respiration charts get the raw lists, and ReportStats
      // derives each text from the same list.
      bpStatics.setText(ReportStats.bloodPressureReport(summary.bpList, true));
    } else {
      findViewById(R.id.bp_layout).setVisibility(View.GONE);
    }

    if (summary.hasHeartRates()) {
      hrView.setValueData(summary.heartRates);
      hrStatics.setText(ReportStats.heartRateReport(summary.heartRates, true));
    } else {
      findViewById(R.id.hr_layout).setVisibility(View.GONE);
    }

    if (summary.hasRespiratoryData()) {
      rrView.setValueData(summary.respiratoryRates);
      rrStatics.setText(ReportStats.respirationReport(summary.respiratoryRates, true));
    } else {
      findViewById(R.id.rr_layout).setVisibility(View.GONE);
    }

    if (summary.hasFatigueData()) {
      // The fatigue and mood charts get weights that ReportStats computes from the lists, while
      // their texts use the raw lists.
      fatigueView.setValueData(ReportStats.stageWeights(summary.fatigueList, true));
      fatigueStatics.setText(ReportStats.fatigueReport(summary.fatigueList, true));
    } else {
      findViewById(R.id.fatigue_layout).setVisibility(View.GONE);
    }

    if (summary.hasMotionData()) {
      moodView.setValueData(ReportStats.moodWeights(summary.motionList, true));
      moodStatics.setText(ReportStats.moodReport(summary.motionList, true));
    } else {
      findViewById(R.id.mood_layout).setVisibility(View.GONE);
    }
  }

  public class WeekReportEventReceiverV2 {
    /**
     * A Creator event received while resumed starts an image share, with this activity supplying
     * the screen capture.
     */
    @Subscribe public void onEvent(Creator creator) {
      ShareHelper.shareWithImage(WeekReportActivityV2.this, WeekReportActivityV2.this);
    }
  }

  @Override public Bitmap getShareBitmap() {
    return ShareHelper.captureScreen(this);
  }
}
