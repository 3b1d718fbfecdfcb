/*
 * Shows a weekly report built from the HomeSubDataModel passed in the intent under extra.data,
 * decoded as a WeekReport. onCreate calls findIds to read the extra and bind views, then
 * updateViews fills five sections. A section is hidden when the summary or its samples are null.
 * Otherwise it gets a chart and a text made of resource strings plus one advice line, picked at
 * random from a remote config array or from the bundled array. While the screen is resumed, a
 * Creator event on the bus starts an image share of a screen capture.
 */
package com.evdenor.light.activity.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ralviza.AppUpdater;
import ralviza.BaseActivity;
import ralviza.Creator;
import ralviza.BusHolder;
import ralviza.FamilyMonthReport;
import ralviza.HomeSubDataModel;
import ralviza.ReportStats;
import ralviza.ShareHelper;
import ralviza.WeekReport;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.evdenor.light.utils.widget.WeekReportBPView;
import com.evdenor.light.utils.widget.WeekReportJiBuView;
import com.evdenor.light.utils.widget.WeekReportMoodView;
import com.evdenor.light.utils.widget.WeekReportPiLaoView;
import com.evdenor.light.utils.widget.WeekReportSleepView;

import java.util.Random;

import org.greenrobot.eventbus.Subscribe;

public class WeekReportActivity extends BaseActivity implements ShareHelper.ShareCallback {
  /**
   * The model from the intent. It supplies the summary, and each section calls its getRandom for
   * the advice pick.
   */
  private HomeSubDataModel report;
  private WeekReport summary;
  private TextView sleepDesc, bpDesc, moodDesc, sportDesc, fatigueDesc;
  private WeekReportPiLaoView fatigueView;
  private WeekReportJiBuView sportView;
  private WeekReportSleepView sleepView;
  private WeekReportMoodView moodView;
  private WeekReportBPView bpView;
  /**
   * Registered only between onResume and onPause, so share requests are received only while the
   * screen is in front.
   */
  private WeekReportEventReceiver eventReceiver = new WeekReportEventReceiver();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // findIds must run first: it sets report, summary and the view fields that updateViews reads.
    findIds();
    updateViews();
  }

  @Override protected int getLayoutResId() {
    return R.layout.act_week_report;
  }

  @Override protected void onResume() {
    super.onResume();
    // Paired with the unregister in onPause. greenrobot EventBus rejects registering the same
    // subscriber twice, so the two calls must stay symmetric.
    BusHolder.getBus().register(eventReceiver);
  }

  @Override protected void onPause() {
    super.onPause();
    BusHolder.getBus().unregister(eventReceiver);
  }

  public void findIds() {
    // Expects the extras to hold a HomeSubDataModel under extra.data; the summary is decoded from
    // it as a WeekReport.
    report = (HomeSubDataModel) getIntent().getExtras().getSerializable("extra.data");
    summary = report.getTarget(WeekReport.class);
    MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.title_bar);
    titleBar.setFavoriteViewVisibility(View.GONE);
    titleBar.setTitle(summary.getTitle(), this);
    // Family reports hide the share button but keep its space, because INVISIBLE does not collapse
    // the view.
    if (report instanceof FamilyMonthReport) {
      titleBar.setShareViewVisibility(View.INVISIBLE);
    }

    sleepDesc = (TextView) findViewById(R.id.tv_shuimian_des);
    bpDesc = (TextView) findViewById(R.id.tv_xueya_des);
    moodDesc = (TextView) findViewById(R.id.tv_qingxu_des);
    sportDesc = (TextView) findViewById(R.id.tv_yundongjibu_des);
    fatigueDesc = (TextView) findViewById(R.id.tv_pilao_des);
    sleepView = (WeekReportSleepView) findViewById(R.id.sp_view);
    fatigueView = (WeekReportPiLaoView) findViewById(R.id.pilao_view);
    sportView = (WeekReportJiBuView) findViewById(R.id.sport_view);
    moodView = (WeekReportMoodView) findViewById(R.id.qingxu_view);
    bpView = (WeekReportBPView) findViewById(R.id.bp_view);
  }

  public class WeekReportEventReceiver {
    /**
     * A Creator event starts an image share, with this activity as the callback that supplies the
     * bitmap through getShareBitmap.
     */
    @Subscribe public void onEvent(Creator creator) {
      ShareHelper.shareWithImage(WeekReportActivity.this, WeekReportActivity.this);
    }
  }

  /**
   * Each section hides its container when its data is null; otherwise it fills the chart and text
   * and sets the container VISIBLE.
   */
  public void updateViews() {
    updateSleep();
    updateSport();
    updateFatigue();
    updateBloodPressure();
    updateMood();
  }

  private void updateMood() {
    if (summary == null || summary.motionSamples == null) {
      findViewById(R.id.ll_mood).setVisibility(View.GONE);
    } else {
      // Mood shows only the chart; its text view is hidden.
      moodView.setValueData(summary.motionSamples);
      moodDesc.setVisibility(View.GONE);
      findViewById(R.id.ll_mood).setVisibility(View.VISIBLE);
    }
  }

  private void updateSleep() {
    if (summary == null || summary.sleepSegments == null) {
      findViewById(R.id.ll_sleep).setVisibility(View.GONE);
    } else {
      sleepView.setValueData(summary.sleepSegments);
      int sleepQuality = summary.sleepIndex;
      Random random = report.getRandom();
      StringBuilder sb = new StringBuilder();
      // Sleep bands, each inclusive at the top: up to 30 gives the e texts, 31 to 60 gives d, 61
      // to 75 gives c, 76 to 85 gives b, and above 85 gives a. For example, 75 lands in c and 76
      // in b. Each band appends title, description and detail lines, then one advice line.
      if (sleepQuality <= 30) {
        sb.append(getResources().getString(R.string.wr_sleep_e_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_e_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_e_detail));
        sb.append("\n");
        // The advice list comes from the remote text config by key. When that is null or empty,
        // the bundled array is used, so random.nextInt gets a positive bound as long as the
        // bundled array is non-empty.
        String[] sleepEArray = AppUpdater.getTextConfigArray("wr_sleep_e_advices");
        if (sleepEArray == null || sleepEArray.length == 0) {
          sleepEArray = getResources().getStringArray(R.array.wr_sleep_e_advices);
        }
        int sleepEIndex = random.nextInt(sleepEArray.length);
        sb.append(sleepEArray[sleepEIndex]);
      } else if (sleepQuality > 30 && sleepQuality <= 60) {
        sb.append(getResources().getString(R.string.wr_sleep_d_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_d_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_d_detail));
        sb.append("\n");
        String[] sleepDArray = AppUpdater.getTextConfigArray("wr_sleep_d_advices");
        if (sleepDArray == null || sleepDArray.length == 0) {
          sleepDArray = getResources().getStringArray(R.array.wr_sleep_d_advices);
        }
        int sleepDIndex = random.nextInt(sleepDArray.length);
        sb.append(sleepDArray[sleepDIndex]);
      } else if (sleepQuality > 60 && sleepQuality <= 75) {
        sb.append(getResources().getString(R.string.wr_sleep_c_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_c_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_c_detail));
        sb.append("\n");
        String[] sleepCArray = AppUpdater.getTextConfigArray("wr_sleep_c_advices");
        if (sleepCArray == null || sleepCArray.length == 0) {
          sleepCArray = getResources().getStringArray(R.array.wr_sleep_c_advices);
        }
        int sleepCIndex = random.nextInt(sleepCArray.length);
        sb.append(sleepCArray[sleepCIndex]);
      } else if (sleepQuality > 75 && sleepQuality <= 85) {
        sb.append(getResources().getString(R.string.wr_sleep_b_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_b_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_b_detail));
        sb.append("\n");
        String[] sleepBArray = AppUpdater.getTextConfigArray("wr_sleep_b_advices");
        if (sleepBArray == null || sleepBArray.length == 0) {
          sleepBArray = getResources().getStringArray(R.array.wr_sleep_b_advices);
        }
        int sleepBIndex = random.nextInt(sleepBArray.length);
        sb.append(sleepBArray[sleepBIndex]);
      } else if (sleepQuality > 85) {
        sb.append(getResources().getString(R.string.wr_sleep_a_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_a_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_sleep_a_detail));
        sb.append("\n");
        String[] sleepAArray = AppUpdater.getTextConfigArray("wr_sleep_a_advices");
        if (sleepAArray == null || sleepAArray.length == 0) {
          sleepAArray = getResources().getStringArray(R.array.wr_sleep_a_advices);
        }
        int sleepAIndex = random.nextInt(sleepAArray.length);
        sb.append(sleepAArray[sleepAIndex]);
      }
      // sleepQuality is an int, so every value meets exactly one branch above.
      sleepDesc.setText(sb.toString());
      findViewById(R.id.ll_sleep).setVisibility(View.VISIBLE);
    }
  }

  private void updateSport() {
    if (summary == null || summary.spo2Samples == null) {
      findViewById(R.id.ll_sport).setVisibility(View.GONE);
    } else {
      // This section is fed from the spo2 samples and spo2 index, and ReportStats builds its whole
      // text.
      sportView.setValueData(summary.spo2Samples);
      sportDesc.setText(
          ReportStats.sportReport(summary.spo2Index, report.getRandom(), true));
      findViewById(R.id.ll_sport).setVisibility(View.VISIBLE);
    }
  }

  private void updateFatigue() {
    if (summary == null || summary.fatigueSamples == null) {
      findViewById(R.id.ll_fatigue).setVisibility(View.GONE);
    } else {
      fatigueView.setValueData(summary.fatigueSamples);
      // Rescales the stored index as value/10 minus 1. For example, 20 gives 1.0 (band a), 25
      // gives 1.5 (band b) and 31 gives 2.1 (band c). So a stored value up to 20 is a, above 20 up
      // to 30 is b, and above 30 is c.
      float fatigueIndex = summary.fatigueIndex / 10f - 1;
      Random random = report.getRandom();
      StringBuilder sb = new StringBuilder();
      if (fatigueIndex <= 1) {
        sb.append(getResources().getString(R.string.wr_pilao_a_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_pilao_a_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_pilao_a_detail));
        sb.append("\n");
        String[] fatigueAArray = AppUpdater.getTextConfigArray("wr_pilao_a_advices");
        if (fatigueAArray == null || fatigueAArray.length == 0) {
          fatigueAArray = getResources().getStringArray(R.array.wr_pilao_a_advices);
        }
        int fatigueAIndex = random.nextInt(fatigueAArray.length);
        sb.append(fatigueAArray[fatigueAIndex]);
      } else if (fatigueIndex <= 2) {
        sb.append(getResources().getString(R.string.wr_pilao_b_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_pilao_b_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_pilao_b_detail));
        sb.append("\n");
        String[] fatigueBArray = AppUpdater.getTextConfigArray("wr_pilao_b_advices");
        if (fatigueBArray == null || fatigueBArray.length == 0) {
          fatigueBArray = getResources().getStringArray(R.array.wr_pilao_b_advices);
        }
        int fatigueBIndex = random.nextInt(fatigueBArray.length);
        sb.append(fatigueBArray[fatigueBIndex]);
      } else {
        sb.append(getResources().getString(R.string.wr_pilao_c_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_pilao_c_desc));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_pilao_c_detail));
        sb.append("\n");
        String[] fatigueCArray = AppUpdater.getTextConfigArray("wr_pilao_c_advices");
        if (fatigueCArray == null || fatigueCArray.length == 0) {
          fatigueCArray = getResources().getStringArray(R.array.wr_pilao_c_advices);
        }
        int fatigueCIndex = random.nextInt(fatigueCArray.length);
        sb.append(fatigueCArray[fatigueCIndex]);
      }
      fatigueDesc.setText(sb.toString());
      findViewById(R.id.ll_fatigue).setVisibility(View.VISIBLE);
    }
  }

  private void updateBloodPressure() {
    if (summary == null || summary.bpList == null) {
      findViewById(R.id.ll_bp).setVisibility(View.GONE);
    } else {
      bpView.setValueData(summary.bpList);
      int bpIndex = summary.bpIndex;
      Random random = report.getRandom();
      StringBuilder sb = new StringBuilder();
      // Only 1 to 20 uses the a texts; zero, negatives and anything above 20 take b. Blood
      // pressure bands have title and detail lines but no description line.
      if (bpIndex > 0 && bpIndex <= 20) {
        sb.append(getResources().getString(R.string.wr_bp_a_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_bp_a_detail));
        sb.append("\n");
        String[] bpAArray = AppUpdater.getTextConfigArray("wr_bp_a_advices");
        if (bpAArray == null || bpAArray.length == 0) {
          bpAArray = getResources().getStringArray(R.array.wr_bp_a_advices);
        }
        int bpAIndex = random.nextInt(bpAArray.length);
        sb.append(bpAArray[bpAIndex]);
      } else {
        sb.append(getResources().getString(R.string.wr_bp_b_title));
        sb.append("\n");
        sb.append(getResources().getString(R.string.wr_bp_b_detail));
        sb.append("\n");
        String[] bpBArray = AppUpdater.getTextConfigArray("wr_bp_b_advices");
        if (bpBArray == null || bpBArray.length == 0) {
          bpBArray = getResources().getStringArray(R.array.wr_bp_b_advices);
        }
        int bpBIndex = random.nextInt(bpBArray.length);
        sb.append(bpBArray[bpBIndex]);
      }
      bpDesc.setText(sb.toString());
      findViewById(R.id.ll_bp).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns a capture of the current screen as the image to share.
   */
  @Override public Bitmap getShareBitmap() {
    return ShareHelper.captureScreen(this);
  }
}
