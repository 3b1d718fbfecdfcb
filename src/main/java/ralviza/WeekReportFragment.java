/*
 * Fills a weekly health report screen from a WeekReport read from item once the view exists.
 * onViewCreated runs six section builders in turn, and each one hides its block when the report or
 * that section's list is null. The sleep, sport, body and blood pressure builders pick a band from
 * a score. Each then joins that band's text strings with newlines, appends one advice chosen with
 * item's Random, sets the text and shows the block. Advice comes from AppUpdater's text config by
 * key; when that is null or empty, the builder falls back to the bundled string array of the same
 * name.
 */
package ralviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.R;

import java.util.Random;

public class WeekReportFragment extends BaseFragment {
	/**
	 * Every section builder checks this for null and hides its block in that case.
	 */
	private WeekReport healthData;
	public WeekReportFragment() {

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching; the returned view becomes the fragment's view and is kept in
		// rootView.
		rootView = inflater.inflate(R.layout.main_ui_week_report, null, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Read here rather than in onCreateView because the section builders need the inflated
		// views to exist.
		healthData = item.getTarget(WeekReport.class);
		showSleepSection();
		showSportSection();
		showBodySection();
		showBloodPressureSection();
		showHeartRateSection();
		showBreathSection();
	}

	private void showSleepSection() {
		// Both the report and its sleep segments must be non-null, although only sleepIndex is
		// read afterwards.
		if(this.healthData == null || healthData.sleepSegments == null) {
			findView(R.id.ll_sleep).setVisibility(View.GONE);
			return;
		}

		int sleepIndex = this.healthData.sleepIndex;
		Random random = this.item.getRandom();
		StringBuilder desc = new StringBuilder();
		// Bands by sleepIndex: up to 30 is e, 31 to 60 is d, 61 to 75 is c, 76 to 85 is b and
		// above 85 is a. Every int falls into exactly one band, so desc is never empty; for
		// example, 70 selects the c strings.
		if(sleepIndex <= 30) {
			desc.append(getResources().getString(R.string.wr_sleep_e_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_e_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_e_detail));
			desc.append("\n");
			// Config text takes precedence over the bundled array. The fallback array must be
			// non-empty, because nextInt(0) throws IllegalArgumentException.
			String[] srb = AppUpdater.getTextConfigArray("wr_sleep_e_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sleep_e_advices);
            }
			// nextInt(length) returns an index from 0 to length-1, so any advice entry can be
			// picked.
			desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(sleepIndex > 30 && sleepIndex <= 60) {
			desc.append(getResources().getString(R.string.wr_sleep_d_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_d_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_d_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_sleep_d_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sleep_d_advices);
            }
            desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(sleepIndex > 60 && sleepIndex <= 75) {
            desc.append(getResources().getString(R.string.wr_sleep_c_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_c_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_c_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_sleep_c_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sleep_c_advices);
            }
            desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(sleepIndex > 75 && sleepIndex <= 85) {
            desc.append(getResources().getString(R.string.wr_sleep_b_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_b_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_b_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_sleep_b_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sleep_b_advices);
            }
            desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(sleepIndex > 85) {
            desc.append(getResources().getString(R.string.wr_sleep_a_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_a_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sleep_a_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_sleep_a_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sleep_a_advices);
            }
            desc.append(srb[random.nextInt(srb.length)]);
		}

		((TextView)findView(R.id.sleep_desc)).setText(desc.toString());
		// Made visible explicitly, so the block shows whatever its layout default is.
		findView(R.id.ll_sleep).setVisibility(View.VISIBLE);
	}

	private void showSportSection() {
		// The sport block is gated on spo2Samples and scored with spo2Index.
		if(healthData == null || this.healthData.spo2Samples == null) {
			findView(R.id.ll_sport).setVisibility(View.GONE);
			return;
		}

		int sportIndex = this.healthData.spo2Index;
		StringBuilder desc = new StringBuilder();
		Random random = item.getRandom();
		// Four bands by spo2Index: up to 60 is d, 61 to 75 is c, 76 to 90 is b and above 90 is a.
		// For example, 88 selects b.
		if(sportIndex <= 60) {
			desc.append(getResources().getString(R.string.wr_sport_d_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_d_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_d_detail));
			desc.append("\n");
			// Same lookup as for sleep: config array first, then the bundled array when the config
			// one is null or empty.
			String[] srb = AppUpdater.getTextConfigArray("wr_sport_d_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sport_d_advices);
            }
            desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(sportIndex > 60 && sportIndex <= 75) {
			desc.append(getResources().getString(R.string.wr_sport_c_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_c_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_c_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_sport_c_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sport_c_advices);
            }
            desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(sportIndex > 75 && sportIndex <= 90) {
			desc.append(getResources().getString(R.string.wr_sport_b_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_b_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_b_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_sport_b_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sport_b_advices);
            }
			desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(sportIndex > 90) {
			desc.append(getResources().getString(R.string.wr_sport_a_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_a_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_sport_a_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_sport_a_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_sport_a_advices);
            }
			desc.append(srb[random.nextInt(srb.length)]);
		}

		((TextView)findView(R.id.sport_desc)).setText(desc.toString());
		findView(R.id.ll_sport).setVisibility(View.VISIBLE);
	}

	private void showBodySection() {
		if(healthData == null || this.healthData.fatigueSamples == null) {
			findView(R.id.ll_body).setVisibility(View.GONE);
			return;
		}

		// Scales fatigueIndex to tenths and subtracts one: 15 gives 0.5 (band a), 25 gives 1.5 (b)
		// and 35 gives 2.5 (c). A value of 20 gives exactly 1.0 and still counts as a; 30 gives
		// 2.0 and still counts as b.
		float index = this.healthData.fatigueIndex/10.0f-1;
		Random random = item.getRandom();
		StringBuilder desc = new StringBuilder();
		if(index <= 1) {
			desc.append(getResources().getString(R.string.wr_pilao_a_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_pilao_a_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_pilao_a_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_pilao_a_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_pilao_a_advices);
            }
			desc.append(srb[random.nextInt(srb.length)]);
		}
		else if(index <= 2) {
			desc.append(getResources().getString(R.string.wr_pilao_b_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_pilao_b_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_pilao_b_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_pilao_b_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_pilao_b_advices);
            }
			desc.append(srb[random.nextInt(srb.length)]);
		}
		else {
			desc.append(getResources().getString(R.string.wr_pilao_c_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_pilao_c_desc));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_pilao_c_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_pilao_c_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_pilao_c_advices);
            }
			desc.append(srb[random.nextInt(srb.length)]);
		}

		((TextView)findView(R.id.body_desc)).setText(desc.toString());
		findView(R.id.ll_body).setVisibility(View.VISIBLE);
	}

	private void showBloodPressureSection() {
		if(healthData == null || healthData.bpList == null) {
			findView(R.id.ll_blood_pressure).setVisibility(View.GONE);
			return;
		}

		int bpIndex = this.healthData.bpIndex;
		Random random = item.getRandom();
		StringBuilder desc = new StringBuilder();
		// Only scores from 1 to 20 take band a; zero, negative values and anything above 20 take
		// band b. These bands have no description line, only a title, a detail line and one
		// advice.
		if(bpIndex > 0 && bpIndex <= 20) {
			desc.append(getResources().getString(R.string.wr_bp_a_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_bp_a_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_bp_a_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_bp_a_advices);
            }
			desc.append(srb[random.nextInt(srb.length)]);
		}
		else {
			desc.append(getResources().getString(R.string.wr_bp_b_title));
			desc.append("\n");
			desc.append(getResources().getString(R.string.wr_bp_b_detail));
			desc.append("\n");
			String[] srb = AppUpdater.getTextConfigArray("wr_bp_b_advices");
            if(srb == null || srb.length==0){
                srb = getResources().getStringArray(R.array.wr_bp_b_advices);
            }
            desc.append(srb[random.nextInt(srb.length)]);
		}

		((TextView)findView(R.id.blood_pressure_desc)).setText(desc.toString());
		findView(R.id.ll_blood_pressure).setVisibility(View.VISIBLE);
	}

	private void showHeartRateSection() {
		// The heart rate and breath blocks are only hidden when data is missing. They are never
		// filled or made visible here, so otherwise they keep the layout's own state.
		if(healthData == null || healthData.heartRates == null)
			findView(R.id.ll_heart_rate).setVisibility(View.GONE);
	}

	private void showBreathSection() {
		if(healthData == null || healthData.breathRates == null)
			findView(R.id.ll_breath).setVisibility(View.GONE);
	}
}
