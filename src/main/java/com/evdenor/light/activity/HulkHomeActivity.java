/*
 * Drives a health home screen that shows one day's record, a weekly progress figure, three risk
 * items, an advice line and an energy and check-in panel, and lets the user pick another day,
 * check in or claim energy. onCreate registers an EventSubscriber on the shared bus, and
 * getRunningInstance then picks one of three load paths: a local table lookup, a
 * HealthReportLoader submitted to the primary scheduler, or a provider read followed by a
 * background upload thread. Results come back as bus events that EventSubscriber handles on the
 * main thread, reading the matching Future field and passing records to applyHulkData or
 * showDayData. The fields calendar, currentData and selectedDate are shared state: the date picker
 * moves calendar, and every showDayData call rewrites selectedDate.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ralviza.BaseActivity;
import ralviza.DataLoadTask;
import ralviza.DataRefreshTask;
import ralviza.DataUploader;
import ralviza.DatePickerDialog;
import ralviza.EnergyInfo;
import ralviza.BusHolder;
import ralviza.HealthRecord;
import ralviza.HealthRecordFetch;
import ralviza.HealthReportLoader;
import ralviza.HulkCheckInResultDialog;
import ralviza.HulkDataTable;
import ralviza.HulkEnergy;
import ralviza.HulkEnergyUpDialog;
import ralviza.HulkRefresh;
import ralviza.HulkSyncPolicies;
import ralviza.HulkUtils;
import ralviza.CheckInResult;
import ralviza.InsurancePolicy;
import ralviza.DataUtils;
import ralviza.ToastUtils;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.DatePicker;
import com.evdenor.light.utils.widget.HulkCircleView;
import com.evdenor.light.utils.widget.HulkLevelView;
import com.evdenor.light.utils.widget.HulkProgressView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener; onClick routes by view id, and some ids are registered twice in
 * getRunningInstance, which only replaces the listener with the same object.
 */
public class HulkHomeActivity extends BaseActivity implements View.OnClickListener {

    private HulkCircleView circleView;
    private TextView checkInButton;
    private HulkLevelView levelView;
    private TextView energyText;
    private View getEnergyView;
    private TextView energyHistoryText;
    private TextView homeNameText;
    private TextView homeScoreText;
    private TextView moneyText;
    private TextView periodText;
    private TextView dateText;
    private TextView todayImproveTitleText;
    private TextView weekImproveTitleText;
    private TextView improveTimeText;
    private TextView improveValueText;
    private HulkProgressView improveProgressView;
    private TextView improveWalkValueText;
    private TextView improveTimeValueText;
    private TextView improveStrengthValueText;
    private View riskContentView;
    private View riskNoDataView;
    private TextView risk1ValueText;
    private TextView risk1DescText;
    private TextView risk1ValueUnitText;
    private TextView risk1NameText;
    private TextView risk2ValueText;
    private TextView risk2DescText;
    private TextView risk2ValueUnitText;
    private TextView risk2NameText;
    private TextView risk3ValueText;
    private TextView risk3DescText;
    private TextView risk3ValueUnitText;
    private TextView risk3NameText;
    private View adviceView;
    private TextView adviceDescText;

    /**
     * Each Future is assigned on the main thread at submit time, and its handler in
     * EventSubscriber calls get() on it, which blocks the main thread until that job is done.
     */
    private Future<HealthRecordFetch.HealthFetchResult> hulkDataFuture;
    private Future<DataUploader.UploadResponse> initDataFuture;
    /**
     * Set by requestInsurance and reset to null by handleGetInsuranceEvent, so its null state
     * tells whether a sync started here is still pending.
     */
    private Future<DataUploader.UploadResponse> insuranceFuture;
    private Future<DataUploader.UploadResponse> checkInFuture;
    private Future<DataUploader.UploadResponse> rewardFuture;

    /**
     * One instance is kept so the object unregistered in onDestroy is the same one registered in
     * onCreate.
     */
    private EventSubscriber eventSubscriber = new EventSubscriber();

    /**
     * Millisecond day of the record shown under fromTypeExtra, from parseDayMillis; it stays 0
     * until such a record is shown and then caps the date picker's max date.
     */
    private long limitTime;
    /**
     * Last day chosen in the picker as a four-digit year, two-digit 1-based month and two-digit
     * day; null until the first pick.
     */
    private String pickedDate;
    /**
     * Date text of the day on screen; the picker compares it with pickedDate so that choosing the
     * shown day does nothing.
     */
    private String selectedDate;
    /**
     * True only when the launching intent carries extra.type equal to 3; then the first load comes
     * from the local table alone and showDayData judges "today" by the record's own date.
     */
    private boolean fromTypeExtra;

    /**
     * Built on the first showDatePicker call and reused; onBackPressed hides it while it is
     * showing.
     */
    private DatePickerDialog datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fromTypeExtra = (getIntent().getIntExtra("extra.type", -1) == 3);

        // Registered before the view setup submits the first load, whose event may come back at once.
        BusHolder.getBus().register(eventSubscriber);

        // Looks up views, chooses the load path and fills the policy amount and period text.
        getRunningInstance();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Unregistering here keeps later bus events from reaching the views of a destroyed
        // activity.
        BusHolder.getBus().unregister(eventSubscriber);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_hulk_home;
    }

    /**
     * Record on screen, or null; it feeds the risk and improve detail screens, and applyHulkData
     * may leave an older value in place when no fetched record matches.
     */
    private HealthRecord currentData;
    /**
     * Day being browsed; it starts at now, and the date picker moves it with set(year, month,
     * day), which keeps its time of day.
     */
    private Calendar calendar;

    private void getRunningInstance() {

        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.finance_support).setOnClickListener(this);
        findViewById(R.id.hulk_risk).setOnClickListener(this);
        findViewById(R.id.hulk_today_improve).setOnClickListener(this);
        findViewById(R.id.hulk_week_improve).setOnClickListener(this);
        findViewById(R.id.hulk_advice).setOnClickListener(this);
        findViewById(R.id.hulk_check_in).setOnClickListener(this);
        findViewById(R.id.hulk_get_energy).setOnClickListener(this);

        circleView = (HulkCircleView) findViewById(R.id.hulk_circle);
        checkInButton = (TextView) findViewById(R.id.hulk_check_in);
        checkInButton.setOnClickListener(this);
        levelView = (HulkLevelView) findViewById(R.id.hulk_level_view);
        levelView.setOnClickListener(this);
        energyText = (TextView) findViewById(R.id.hulk_energy);
        energyText.setOnClickListener(this);
        energyHistoryText = (TextView) findViewById(R.id.hulk_energy_history);
        energyHistoryText.setOnClickListener(this);
        getEnergyView = findViewById(R.id.hulk_get_energy);
        getEnergyView.setOnClickListener(this);
        dateText = (TextView) findViewById(R.id.hulk_date);
        dateText.setOnClickListener(this);

        homeNameText = (TextView) findViewById(R.id.hulk_home_name);
        homeScoreText = (TextView) findViewById(R.id.hulk_home_score);
        moneyText = (TextView) findViewById(R.id.hulk_money);
        periodText = (TextView) findViewById(R.id.hulk_period);
        todayImproveTitleText = (TextView) findViewById(R.id.hulk_today_improve_title);
        weekImproveTitleText = (TextView) findViewById(R.id.hulk_week_improve_title);
        riskNoDataView = findViewById(R.id.hulk_risk_no_data);
        riskContentView = findViewById(R.id.hulk_risk_content);
        risk1DescText = (TextView) findViewById(R.id.hulk_risk_1_desc);
        risk1ValueText = (TextView) findViewById(R.id.hulk_risk_1_value);
        risk1ValueUnitText = (TextView) findViewById(R.id.hulk_risk_1_value_unit);
        risk1NameText = (TextView) findViewById(R.id.hulk_risk_1_name);
        risk2DescText = (TextView) findViewById(R.id.hulk_risk_2_desc);
        risk2ValueText = (TextView) findViewById(R.id.hulk_risk_2_value);
        risk2ValueUnitText = (TextView) findViewById(R.id.hulk_risk_2_value_unit);
        risk2NameText = (TextView) findViewById(R.id.hulk_risk_2_name);
        risk3DescText = (TextView) findViewById(R.id.hulk_risk_3_desc);
        risk3ValueText = (TextView) findViewById(R.id.hulk_risk_3_value);
        risk3ValueUnitText = (TextView) findViewById(R.id.hulk_risk_3_value_unit);
        risk3NameText = (TextView) findViewById(R.id.hulk_risk_3_name);
        improveTimeText = (TextView) findViewById(R.id.hulk_improve_time);
        improveStrengthValueText = (TextView) findViewById(R.id.hulk_improve_strength_value);
        improveTimeValueText = (TextView) findViewById(R.id.hulk_improve_time_value);
        improveWalkValueText = (TextView) findViewById(R.id.hulk_improve_walk_value);
        improveValueText = (TextView) findViewById(R.id.hulk_improve_value);
        improveProgressView = (HulkProgressView) findViewById(R.id.hulk_improve_progress);
        adviceDescText = (TextView) findViewById(R.id.hulk_advice_desc);
        adviceView = findViewById(R.id.hulk_advice);

        // Bold font applied to the numeric fields only.
        DataUtils.setBoldFont(new TextView[]{
                homeScoreText,
                moneyText,
                risk1ValueText, risk2ValueText, risk3ValueText,
                improveWalkValueText, improveStrengthValueText, improveTimeValueText
        });

        homeNameText.setText(HulkUtils.getDisplayName());

        calendar = Calendar.getInstance();

        // With fromTypeExtra, the first record HulkDataTable.listRecent returns for today's day
        // key (limit 1) is shown, or the null placeholder, and nothing is fetched.
        if (this.fromTypeExtra) {

            final List<HealthRecord> dataList = HulkDataTable.listRecent(DataUtils.formatDayOf(calendar), 1);
            if (!dataList.isEmpty()) {
                this.currentData = dataList.get(0);
            }

            showDayData(this.currentData);

        } else if (!LightProvider.getScspBoolean("hulk_hulk_switch_success")) {

            showLoading(getString(R.string.hulk_home_data_loading));

            // Risk area stays hidden until the fetched result is rendered or showEmptyState runs.
            this.riskContentView.setVisibility(View.INVISIBLE);

            HealthRecordFetch job = this.buildHulkRequest(calendar, false);

            final DataLoadTask listener = new DataLoadTask();
            final HealthReportLoader loader = new HealthReportLoader(job, listener);

            this.initDataFuture = DataUploader.getPrimaryScheduler().submit(loader);

        } else {

            // Otherwise the cached day is shown at once, a spinner is added when it is missing or
            // its score is 0.0, and setLoading(true) starts the background upload whose
            // LoadDataEvent re-reads the provider.
            this.currentData = HulkDataTable.loadFromProvider(DataUtils.formatDayOf(calendar));

            showDayData(this.currentData);

            if (this.currentData == null || this.currentData.score == 0.0) {
                showLoading(getString(R.string.hulk_home_data_loading));
            }

            setLoading(true);
        }

        final InsurancePolicy currentPolicy = HulkUtils.getPolicies().get(0);

        // The amount is a numeric string divided by 100 with integer division, so 12345 shows as
        // 123; a non-numeric string makes Long.valueOf throw NumberFormatException.
        moneyText.setText(String.valueOf(Long.valueOf(currentPolicy.basisInsuranceAmount) / 100));
        // Parsed as HTML so any markup returned by getPeriodText is rendered rather than shown as
        // text.
        periodText.setText(Html.fromHtml(HulkUtils.getPeriodText(currentPolicy.startDate, currentPolicy.endDate)));
    }

    /**
     * Runs HulkUtils.uploadIfDue(true) off the main thread and posts its return value with
     * forceRefresh as a LoadDataEvent; views are touched only later, in handleLoadDataEvent on the
     * main thread. Callers show the spinner themselves before calling this.
     */
    private void setLoading(final boolean forceRefresh) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean fetched = HulkUtils.uploadIfDue(true);
                LoadState state = new LoadState(fetched, forceRefresh);
                BusHolder.getBus().post(LoadDataEvent.of(state));
            }
        }).start();
    }

    /**
     * Draws the energy panel from the JSON stored under hulk_check_in_data: circle range and
     * value, energy text, check-in button state, level and level-up marker.
     */
    private void showEnergyInfo() {

        EnergyInfo info = DataUtils.fromJson(LightProvider.getFcspString("hulk_check_in_data"), EnergyInfo.class);

        circleView.setMaxValue(info.getNextLevelTarget());
        circleView.setEnergyValue(info.energy);
        energyText.setText(getString(R.string.hulk_energy, info.energy));

        // An empty last-signed date, or one that is not today, enables check-in; onClick applies
        // the same test before submitting a check-in.
        if (TextUtils.isEmpty(info.latestSignedDate) || !DataUtils.isToday(this, DataUtils.parseDayMillis(info.latestSignedDate))) {
            checkInButton.setEnabled(true);
            checkInButton.setText(R.string.hulk_home_hulk_sign);
        } else {
            checkInButton.setText(R.string.hulk_home_hulk_signed);
            checkInButton.setEnabled(false);
        }

        checkInButton.setVisibility(View.VISIBLE);

        levelView.setHulkLevelValue(info.level);
        levelView.setHulkLevelUp(info.isLevelUpReady());
    }

    /**
     * Shown when the first remote load fails: the energy panel is visible, the risk card shows its
     * no-data and no-network views, improve figures are zero, and the risk and today-improve cards
     * lose their click listeners so a null currentData is not opened from them.
     */
    private void showEmptyState() {

        circleView.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.VISIBLE);
        levelView.setVisibility(View.VISIBLE);
        energyText.setVisibility(View.VISIBLE);
        getEnergyView.setVisibility(View.VISIBLE);
        findViewById(R.id.finance_support).setVisibility(View.VISIBLE);
        findViewById(R.id.hulk_get_energy_divider).setVisibility(View.VISIBLE);
        improveTimeText.setVisibility(View.VISIBLE);
        findViewById(R.id.hulk_advice).setVisibility(View.VISIBLE);

        riskNoDataView.setVisibility(View.VISIBLE);
        findViewById(R.id.hulk_risk_no_network).setVisibility(View.VISIBLE);
        riskContentView.setVisibility(View.GONE);
        findViewById(R.id.hulk_advice).setVisibility(View.GONE);

        homeNameText.setMaxWidth((int) DataUtils.dpToPx(this, 130));

        showEnergyInfo();

        todayImproveTitleText.setText(R.string.hulk_home_today_improve);
        weekImproveTitleText.setText(R.string.hulk_home_week_improve);

        improveTimeText.setText("");

        improveWalkValueText.setText(String.valueOf(0));
        improveStrengthValueText.setText(String.valueOf(0));
        improveTimeValueText.setText(String.valueOf(0));

        findViewById(R.id.hulk_today_improve).setOnClickListener(null);
        findViewById(R.id.hulk_risk).setOnClickListener(null);

        homeScoreText.setText(getString(R.string.hulk_home_default));
        // Label shows the current date, not the shared calendar, because no record is on screen.
        dateText.setText(formatDate(Calendar.getInstance()));
    }

    /**
     * Renders a record, or a placeholder for null, in order: decide whether the day is today,
     * toggle today-only widgets, compute week progress from Monday to the shown day, then fill
     * improve figures, risk items, score and advice.
     */
    private void showDayData(final HealthRecord hulkData) {

        final boolean today;

        // Under fromTypeExtra the record's own date decides "today" and is kept in limitTime for
        // the picker, and a null record counts as not today; otherwise the shared calendar
        // decides, whatever record is passed.
        if (this.fromTypeExtra) {
            if (hulkData != null) {
                limitTime = DataUtils.parseDayMillis(hulkData.date);
                today = DataUtils.isToday(this, limitTime);
            } else {
                today = false;
            }
        } else {
            today = DataUtils.isToday(this, calendar.getTimeInMillis());
        }

        // Today shows the energy and check-in widgets and advice area, caps the name width at 130
        // dp and redraws energy from stored JSON.
        if (today) {

            findViewById(R.id.finance_support).setVisibility(View.VISIBLE);
            findViewById(R.id.hulk_get_energy_divider).setVisibility(View.VISIBLE);
            checkInButton.setVisibility(View.VISIBLE);
            circleView.setVisibility(View.VISIBLE);
            levelView.setVisibility(View.VISIBLE);
            energyText.setVisibility(View.VISIBLE);
            energyHistoryText.setVisibility(View.GONE);
            getEnergyView.setVisibility(View.VISIBLE);
            findViewById(R.id.hulk_improve_time).setVisibility(View.VISIBLE);
            findViewById(R.id.hulk_advice).setVisibility(View.VISIBLE);
            homeNameText.setMaxWidth((int) DataUtils.dpToPx(this, 130));

            showEnergyInfo();

            todayImproveTitleText.setText(R.string.hulk_home_today_improve);
            weekImproveTitleText.setText(R.string.hulk_home_week_improve);

        } else {

            // Past days hide the energy widgets and advice, show the energy history link instead,
            // lift the name width cap and switch to the history titles.
            checkInButton.setVisibility(View.INVISIBLE);
            circleView.setVisibility(View.GONE);
            levelView.setVisibility(View.INVISIBLE);
            energyText.setVisibility(View.GONE);
            energyHistoryText.setVisibility(View.VISIBLE);
            getEnergyView.setVisibility(View.GONE);
            findViewById(R.id.finance_support).setVisibility(View.GONE);
            findViewById(R.id.hulk_get_energy_divider).setVisibility(View.GONE);
            findViewById(R.id.hulk_improve_time).setVisibility(View.GONE);
            findViewById(R.id.hulk_advice).setVisibility(View.GONE);
            homeNameText.setMaxWidth(Integer.MAX_VALUE);

            todayImproveTitleText.setText(R.string.hulk_home_today_improve_history);
            weekImproveTitleText.setText(R.string.hulk_home_week_improve_history);
        }

        final Calendar chosenDate;

        // selectedDate follows the record's date, or the shared calendar formatted by
        // formatShortDateTime when there is no record.
        if (hulkData != null) {

            chosenDate = DataUtils.parseCalendar(hulkData.date);
            selectedDate = hulkData.date;

        } else {
            chosenDate = calendar;
            selectedDate = DataUtils.formatShortDateTime(chosenDate.getTimeInMillis());
        }

        // Works on a copy, so whatever getMondayOfWeek does to its argument leaves chosenDate and
        // the shared calendar untouched.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(chosenDate.getTimeInMillis());
        Calendar weekCal = DataUtils.getMondayOfWeek(cal1);

        final String chosenDay = DataUtils.formatDayOf(chosenDate);
        final String mondayDay = DataUtils.formatDayOf(weekCal);

        int weekStrength = 0;
        // Sums every samples10 duration over stored records from that week's Monday through the
        // shown day; records with null samples10 add nothing.
        for (HealthRecord data : HulkDataTable.listFromProvider(mondayDay, chosenDay)) {
            if (data.samples10 != null) {
                for (HealthRecord.SampleEntry i : data.samples10) {
                    weekStrength += i.duration;
                }
            }
        }

        // Integer arithmetic: a sum of 105 gives 105 * 100 / 210 = 50, and 300 gives 142, so the
        // percentage can pass 100 while the progress view receives the raw sum.
        int percentage = (weekStrength * 100 / 210);

        improveValueText.setText(String.valueOf(percentage) + getString(R.string.hulk_unit_percentage));
        improveProgressView.setValue(weekStrength);
        dateText.setText(formatDate(chosenDate));

        // No record: zero figures, no detail clicks, and the risk card shows its no-data and
        // no-network views.
        if (hulkData == null) {

            improveTimeText.setText("");

            improveWalkValueText.setText(String.valueOf(0));
            improveStrengthValueText.setText(String.valueOf(0));
            improveTimeValueText.setText(String.valueOf(0));

            findViewById(R.id.hulk_today_improve).setOnClickListener(null);
            findViewById(R.id.hulk_risk).setOnClickListener(null);

            riskContentView.setVisibility(View.GONE);
            riskNoDataView.setVisibility(View.VISIBLE);
            findViewById(R.id.hulk_risk_no_network).setVisibility(View.VISIBLE);
            findViewById(R.id.hulk_advice).setVisibility(View.GONE);

        } else {

            // Today-improve card opens the detail screen only while a record is shown.
            findViewById(R.id.hulk_today_improve).setOnClickListener(this);

            long lastRecordedTime = hulkData.timestamp;

            // Integer division: sitting 7500 gives 75, and 12345 gives 123.
            int walkImprove = hulkData.sitting * 100 / 10000;
            // Float math then rounding: four samples5 entries give round(400 / 6) = round(66.67) =
            // 67; a null array counts as zero.
            int strengthImprove = Math.round(1f * (hulkData.samples5 == null ? 0 : hulkData.samples5.length) * 100 / 6);

            int timeTotal = 0;
            if (hulkData.samples10 != null) {
                for (HealthRecord.SampleEntry i : hulkData.samples10) {
                    timeTotal += i.duration;
                }
            }
            // A samples10 total of 20 gives round(2000 / 30) = 67, and 45 gives 150.
            int timeImprove = Math.round(1f * timeTotal * 100 / 30);

            // If time is missing, shows a blank.
            improveTimeText.setText(0L == lastRecordedTime ? "" : DataUtils.formatTimeOfDayMillis(lastRecordedTime));

            improveWalkValueText.setText(String.valueOf(walkImprove));
            improveStrengthValueText.setText(String.valueOf(strengthImprove));
            improveTimeValueText.setText(String.valueOf(timeImprove));

            // Without a risk result the card shows no-data and drops its click listener, so the
            // risk screen can't be opened for this record.
            if (hulkData.result == null) {

                riskContentView.setVisibility(View.GONE);
                riskNoDataView.setVisibility(View.VISIBLE);
                findViewById(R.id.hulk_risk_no_network).setVisibility(View.VISIBLE);
                findViewById(R.id.hulk_risk).setOnClickListener(null);

            } else {

                riskContentView.setVisibility(View.VISIBLE);
                riskNoDataView.setVisibility(View.GONE);
                findViewById(R.id.hulk_risk_no_network).setVisibility(View.GONE);
                findViewById(R.id.hulk_risk).setOnClickListener(this);

                // Indexes 0, 1 and 2 are read, so buildRiskItems must return at least three items
                // when result is set.
                ArrayList<HulkRiskActivity.RiskItem> riskItems = hulkData.buildRiskItems();

                risk1DescText.setTextColor(riskItems.get(0).getLevelColor());
                risk1DescText.setText(riskItems.get(0).getLevelText());
                risk1ValueText.setTextColor(riskItems.get(0).getLevelColor());
                risk1ValueUnitText.setTextColor(riskItems.get(0).getLevelColor());
                risk1ValueText.setText(riskItems.get(0).getDeviation());
                risk1NameText.setText(riskItems.get(0).title);

                risk2DescText.setTextColor(riskItems.get(1).getLevelColor());
                risk2DescText.setText(riskItems.get(1).getLevelText());
                risk2ValueText.setTextColor(riskItems.get(1).getLevelColor());
                risk2ValueUnitText.setTextColor(riskItems.get(1).getLevelColor());
                risk2ValueText.setText(riskItems.get(1).getDeviation());
                risk2NameText.setText(riskItems.get(1).title);

                risk3DescText.setTextColor(riskItems.get(2).getLevelColor());
                risk3DescText.setText(riskItems.get(2).getLevelText());
                risk3ValueText.setTextColor(riskItems.get(2).getLevelColor());
                risk3ValueUnitText.setTextColor(riskItems.get(2).getLevelColor());
                risk3ValueText.setText(riskItems.get(2).getDeviation());
                risk3NameText.setText(riskItems.get(2).title);
            }

            // Score is truncated to int, so any value that truncates to 0, such as 0.9, shows the
            // default string.
            int score = (int) hulkData.score;
            homeScoreText.setText(score == 0 ? getString(R.string.hulk_home_default) : String.valueOf(score));

            int cur_hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // Advice only for today, picked by the first matching rule: before hour 11 none;
            // missing samples5 or zero sitting gives the no-data text; sitting 10000 to 12000 with
            // six or more samples5 gives the 100 text; sitting above 12000 the beyond text;
            // otherwise the hour band sets minimums of 3000 and 2, 5000 and 4, or 8000 and 6. For
            // example at hour 17 with sitting 6000 and three samples5, the length falls below 4,
            // so not-enough shows.
            if (today) {

                if (cur_hour < 11) {

                    adviceView.setVisibility(View.GONE);

                } else if (hulkData.samples5 == null || hulkData.sitting == 0) {

                    adviceDescText.setText(R.string.hulk_home_advice_no_data);
                    adviceView.setVisibility(View.VISIBLE);

                } else if (hulkData.sitting >= 10000 && hulkData.sitting <= 12000 && hulkData.samples5 != null && hulkData.samples5.length >= 6) {

                    adviceDescText.setText(R.string.hulk_home_advice_100);
                    adviceView.setVisibility(View.VISIBLE);

                } else if (hulkData.sitting > 12000) {

                    adviceDescText.setText(R.string.hulk_home_advice_beyond);
                    adviceView.setVisibility(View.VISIBLE);

                } else if (cur_hour >= 11 && cur_hour < 16) {

                    if (hulkData.sitting >= 3000 && (hulkData.samples5 == null || hulkData.samples5.length >= 2)) {
                        adviceView.setVisibility(View.GONE);
                    } else {
                        adviceDescText.setText(R.string.hulk_home_advice_not_enough);
                        adviceView.setVisibility(View.VISIBLE);
                    }

                } else if (cur_hour >= 16 && cur_hour < 20) {

                    if (hulkData.sitting >= 5000 && (hulkData.samples5 == null || hulkData.samples5.length >= 4)) {
                        adviceView.setVisibility(View.GONE);
                    } else {
                        adviceDescText.setText(R.string.hulk_home_advice_not_enough);
                        adviceView.setVisibility(View.VISIBLE);
                    }

                } else if (cur_hour >= 20) {

                    if (hulkData.sitting >= 8000 && (hulkData.samples5 == null || hulkData.samples5.length >= 6)) {
                        adviceView.setVisibility(View.GONE);
                    } else {
                        adviceDescText.setText(R.string.hulk_home_advice_not_enough);
                        adviceView.setVisibility(View.VISIBLE);
                    }

                } else {
                    adviceView.setVisibility(View.GONE);
                }

            } else {
                adviceView.setVisibility(View.GONE);            // Historical data shows no advice.
            }
        }
    }

    /**
     * Result of a background data load.
     */
    static class LoadState {

        /**
         * Return value of HulkUtils.uploadIfDue(true); when false, handleLoadDataEvent only
         * dismisses the spinner.
         */
        private boolean fetched;
        /**
         * True when started from getRunningInstance, false when started from applyHulkData.
         */
        private boolean forceRefresh;

        public LoadState(boolean fetched, boolean forceRefresh) {
            this.fetched = fetched;
            this.forceRefresh = forceRefresh;
        }

        public boolean getFetched() {
            return fetched;
        }

        public boolean getForceRefresh() {
            return forceRefresh;
        }
    }

    /**
     * Bus payload wrapping a LoadState; EventSubscriber picks it up by its type, and the private
     * constructor with of() keeps creation inside this activity.
     */
    static class LoadDataEvent {

        private LoadState state;

        private LoadDataEvent(LoadState state) {
            this.state = state;
        }

        private static LoadDataEvent of(LoadState state) {
            return new LoadDataEvent(state);
        }
    }

    /**
     * Builds a HealthRecordFetch for the Monday-to-Sunday week around the given day.
     * Calendar.DAY_OF_WEEK counts Sunday as 1, so Sunday becomes day 7 of its week and other days
     * become DAY_OF_WEEK - 1. With mark the count sent is 7; without it, the days elapsed so far.
     */
    private HealthRecordFetch buildHulkRequest(final Calendar calendar, final boolean mark) {

        long mondayTime;

        final long chosenTimeMillis = calendar.getTimeInMillis();
        final int weekDayOfToday = calendar.get(Calendar.DAY_OF_WEEK);
        int days;

        long sundayTime;
        if (weekDayOfToday == 1) {
            days = 7;
            sundayTime = chosenTimeMillis;
        } else {
            days = weekDayOfToday - 1;
            // For a Wednesday (DAY_OF_WEEK 4): days = 3 and Sunday is 8 - 4 = 4 days ahead. Day
            // lengths are multiplied as int, at most 86400000 * 6, which stays inside int range.
            sundayTime = chosenTimeMillis + (24 * 3600 * 1000) * (8 - weekDayOfToday);
        }
        // Both forms reach the same Monday: unmarked is the chosen day minus days - 1 days, marked
        // is Sunday minus 6 days; for Wednesday both step back 2 days from the chosen day.
        mondayTime = (mark ? (sundayTime - (24 * 3600 * 1000) * 6) : chosenTimeMillis - (24 * 3600 * 1000) * (days - 1));

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mondayTime);
        // Only the Monday start is cleared to midnight; the Sunday end and the day key keep the
        // chosen calendar's time of day.
        DataUtils.clearTimeOfDay(cal);

        return new HealthRecordFetch(DataUtils.formatDayOf(calendar), cal.getTimeInMillis(), sundayTime, (mark ? 7 : days), mark);

    }

    /**
     * Submits the fetch and keeps its Future for handleGetHulkDataEvent; only the date picker
     * calls this, always with mark true.
     */
    private void submitHulkRequest(final Calendar calendar, final boolean mark) {

        final HealthRecordFetch job = buildHulkRequest(calendar, mark);
        hulkDataFuture = DataUploader.getPrimaryScheduler().submit(job);

    }

    /**
     * Receives the event bus events for this screen.
     */

    public class EventSubscriber {

        private EventSubscriber() {
        }

        /**
         * After the background upload, re-reads the provider for the shared calendar's day, which
         * the picker may have moved, and shows it only when a record exists, so an empty read
         * leaves the screen as it is.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleLoadDataEvent(LoadDataEvent event) {

            dismissLoading();

            LoadState state = event.state;

            if (state.getFetched()) {

                HealthRecord hulkData = HulkDataTable.loadFromProvider(DataUtils.formatDayOf(calendar));

                if (!state.getForceRefresh()) {

                    if (hulkData != null) {
                        currentData = hulkData;
                        showDayData(currentData);
                    }

                } else {
                    if (hulkData != null) {
                        currentData = hulkData;
                        showDayData(currentData);
                    }
                }
            }

        }

        /**
         * Result of onCreate's remote load. Success comes from initDataFuture; failure shows the
         * no-network toast and showEmptyState, success hands the event's records to applyHulkData
         * keyed by today with the flag false. Interrupted or failed futures are ignored, leaving
         * the spinner dismissed and the screen unchanged.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleHulkHomeInitDataEvent(HealthReportLoader.HealthReportEvent event) {

            dismissLoading();

            try {

                DataUploader.UploadResponse uploadResponse = initDataFuture.get();

                if (!uploadResponse.success) {

                    ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_home_toast_no_network));

                    showEmptyState();

                } else {

                    final List<HealthRecord> hulkList = event.bundle.records;
                    applyHulkData(false, DataUtils.formatDayOf(Calendar.getInstance()), hulkList);
                }

            } catch (InterruptedException e) {
                // do nothing
            } catch (ExecutionException e) {
                // do nothing
            }
        }

        /**
         * Answer to submitHulkRequest. Success comes from the event's response, the records from
         * hulkDataFuture, and the event's flag is passed on to applyHulkData, where it turns a
         * missing day into a toast instead of a reload.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleGetHulkDataEvent(HealthRecordFetch.HealthFetchEvent event) {

            dismissLoading();

            try {

                final String key = event.getKey();

                DataUploader.UploadResponse response = event.getResponse();

                if (!response.success) {

                    ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_home_toast_no_network));

                } else {

                    final HealthRecordFetch.HealthFetchResult result = hulkDataFuture.get();
                    final List<HealthRecord> hulkList = result.records;

                    applyHulkData(event.getFlag(), key, hulkList);
                }

            } catch (InterruptedException e) {
                // do nothing
            } catch (ExecutionException e) {
                // do nothing
            }
        }

        /**
         * Chooses the record to show from a fetched list. For a null or empty list the date label
         * is reset from currentData or the shared calendar, then a toast is shown when flag is
         * set, or, when the switch flag is set, a spinner and a background reload start. Otherwise
         * currentData becomes the first match and is rendered.
         */
        public void applyHulkData(final boolean flag, final String key, final List<HealthRecord> hulkList) {

            if (hulkList == null || hulkList.isEmpty()) {

                if (currentData == null) {
                    selectedDate = DataUtils.formatDayOf(calendar);
                } else {
                    selectedDate = currentData.date;
                }
                dateText.setText(formatDate(DataUtils.parseCalendar(selectedDate)));

                if (flag) {
                    ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_no_data_tip));
                } else if (LightProvider.getScspBoolean("hulk_hulk_switch_success")) {
                    showLoading(getString(R.string.hulk_home_data_loading));
                    setLoading(false);
                }

                return;
            }

            // Sorted by HealthRecord's natural order; the loop then takes the first record whose
            // date is not after key, so which older record wins depends on that order.
            Collections.sort(hulkList);

            for (int i = 0; i < hulkList.size(); i++) {

                final HealthRecord data = hulkList.get(i);

                // Dates are compared as strings, which orders them by day only while every key has
                // the same fixed-width layout.
                if (key.compareTo(data.date) >= 0) {
                    currentData = data;
                    break;
                }
            }

            // Only an exact day match skips the follow-up: a non-matching record, or the earlier
            // currentData, is still rendered, but flag brings a toast and otherwise
            // setLoading(false) tries a background reload.
            if (currentData == null || !key.equals(currentData.date)) {
                if (flag) {
                    ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_no_data_tip));
                } else {
                    showLoading(getString(R.string.hulk_home_data_loading));
                    setLoading(false);
                }
            }

            showDayData(currentData);
        }

        /**
         * Only code 2 is handled: the spinner is dismissed and, on success, the energy panel is
         * redrawn from stored JSON.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleLevelupEvent(HulkLevelHomeActivity.LevelupEvent event) {

            final int code = event.code;

            if (2 == code) {

                dismissLoading();

                if (event.result.success) {
                    showEnergyInfo();
                }
            }
        }

        /**
         * Completion of the HulkRefresh submitted from the check-in click; the button is made
         * visible first, whatever the outcome.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleHulkCheckInEvent(HulkRefresh.HulkRefreshEvent event) {

            checkInButton.setVisibility(View.VISIBLE);

            dismissLoading();

            try {

                DataUploader.UploadResponse response = checkInFuture.get();

                if (response.success) {

                    EnergyInfo energyInfo = DataUtils.fromJson(LightProvider.getFcspString("hulk_check_in_data"), EnergyInfo.class);

                    // Copies the refreshed energy JSON into the CheckInResult that the dialog
                    // displays.
                    CheckInResult result = new CheckInResult();
                    result.level = energyInfo.level;
                    result.levelUp = energyInfo.isLevelUpReady();
                    result.todaySignedEnergy = energyInfo.todaySignedEnergy;
                    result.birthDayEnergy = energyInfo.birthDayEnergy;
                    result.signedDayExtraEnergy = energyInfo.signedDayExtraEnergy;
                    result.signedContCount = energyInfo.signedContCount;
                    // Counts down within blocks of 5: signedContCount 7 gives 5 - 2 = 3, and 10
                    // gives 5 - 0 = 5, so the value is never 0.
                    result.daysToNextCycle = 5 - (result.signedContCount % 5);
                    result.signedDayEnergy = energyInfo.signedDayEnergy;
                    result.energy = energyInfo.energy;
                    result.nextLevelTarget = energyInfo.getNextLevelTarget();

                    HulkCheckInResultDialog dialog = new HulkCheckInResultDialog(HulkHomeActivity.this, result);
                    dialog.show();

                    showEnergyInfo();

                } else {

                    // Result code -306 starts a policy sync through requestInsurance, -401 shows
                    // the already-signed toast, and any other code shows the no-network toast.
                    if (-306 == response.resultCode) {
                        requestInsurance();
                    } else if (-401 == response.resultCode) {
                        ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_toast_signed));
                    } else {
                        ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_home_toast_no_network));
                    }
                }

            } catch (InterruptedException e) {
                // ignore
            } catch (ExecutionException e) {
                // ignore
            }
        }

        /**
         * Shows a spinner and submits HulkSyncPolicies; handleGetInsuranceEvent dismisses the
         * spinner and reads the Future when the sync event arrives.
         */
        private void requestInsurance() {

            showLoading(getString(R.string.hulk_home_data_loading));

            final HulkSyncPolicies hulkSync = new HulkSyncPolicies();
            insuranceFuture = DataUploader.getPrimaryScheduler().submit(hulkSync);
        }

        /**
         * Completion of the DataRefreshTask from the get-energy click. The spinner is dismissed on
         * success, on -403 and on other errors; for -306 it stays up because requestInsurance
         * shows it again and handleGetInsuranceEvent dismisses it.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleRetrieveEnergyEvent(DataRefreshTask.Factory event) {

            try {

                DataUploader.UploadResponse response = rewardFuture.get();

                if (response.success) {

                    dismissLoading();

                    EnergyInfo energyInfo = DataUtils.fromJson(LightProvider.getFcspString("hulk_check_in_data"), EnergyInfo.class);

                    // With activity, the energy-up dialog shows the gained amounts; without it the
                    // no-reward toast appears, and the panel is redrawn in both cases.
                    if (energyInfo.hasActivity()) {

                        HulkEnergy result = new HulkEnergy();
                        result.level = energyInfo.level;
                        result.levelUp = energyInfo.isLevelUpReady();
                        result.walkEnergy = energyInfo.walkEnergy;
                        result.intensityEnergy = energyInfo.intensityEnergy;
                        result.dayEnergy = energyInfo.dayEnergy;
                        result.weekEnergy = energyInfo.weekEnergy;
                        result.energy = energyInfo.energy;
                        result.nextLevelTarget = energyInfo.getNextLevelTarget();

                        HulkEnergyUpDialog dialog = new HulkEnergyUpDialog(HulkHomeActivity.this, result);
                        dialog.show();

                    } else {

                        ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_home_toast_no_reward));
                    }

                    showEnergyInfo();

                } else {

                    if (-306 == response.resultCode) {

                        ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), R.string.hulk_toast_switched);
                        requestInsurance();

                    } else if (-403 == response.resultCode) {

                        dismissLoading();

                        ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_home_toast_no_reward));

                    } else {

                        dismissLoading();
                        ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_home_toast_no_network));
                    }
                }

            } catch (InterruptedException e) {
                // ignore
            } catch (ExecutionException e) {
                // ignore
            }
        }

        /**
         * The null check ignores sync events this screen did not start. On success a toast may
         * flag a policy from another app or an inactive one, and the screen then goes back through
         * onBackPressed, which only hides the date picker if it is open.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleGetInsuranceEvent(HulkSyncPolicies.HulkSyncEvent event) {

            if (insuranceFuture != null) {

                dismissLoading();

                try {

                    DataUploader.UploadResponse response = insuranceFuture.get();
                    if (response.success) {

                        InsurancePolicy currentPolicy = HulkUtils.getCurrentPolicy();

                        if (currentPolicy.isOtherApp()) {
                            ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_toast_switched));
                        } else if (!currentPolicy.isActive()) {
                            ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_policy_out_time_tip));
                        }

                        onBackPressed();

                    } else {

                        ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), R.string.hulk_home_toast_no_network);
                    }

                } catch (InterruptedException e) {
                    // ignore
                } catch (ExecutionException e) {
                    // ignore
                }

                // Cleared so a later sync event without a new request is ignored.
                insuranceFuture = null;

            }

        }

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.finance_support) {

            openWithAnim(HulkInfoDetailActivity.class, true);

        } else if (id == R.id.title_back) {

            onBackPressed();

        } else if (id == R.id.hulk_risk) {

            // Passes the record on screen, possibly null, to the risk detail screen.
            openWithData(HulkRiskActivity.class, currentData, true);

        } else if (id == R.id.hulk_today_improve) {

            openWithData(HulkImproveActivity.class, currentData, true);

        } else if (id == R.id.hulk_week_improve) {

            // No action.

        } else if (id == R.id.hulk_advice) {

            // No action.

        } else if (id == R.id.hulk_date) {

            showDatePicker();

        } else if (id == R.id.hulk_level_view) {

            openWithAnim(HulkLevelHomeActivity.class, true);

        } else if (id == R.id.hulk_check_in) {

            // Check-in needs an active policy and is submitted only when the stored JSON doesn't
            // show today as signed; the answer comes back as HulkRefreshEvent.
            if (HulkUtils.hasActivePolicy()) {

                EnergyInfo energyInfo = DataUtils.fromJson(LightProvider.getFcspString("hulk_check_in_data"), EnergyInfo.class);

                if (TextUtils.isEmpty(energyInfo.latestSignedDate) || !DataUtils.isToday(this, DataUtils.parseDayMillis(energyInfo.latestSignedDate))) {

                    showLoading("");
                    HulkRefresh checkIn = new HulkRefresh();

                    checkInFuture = DataUploader.getPrimaryScheduler().submit(checkIn);
                }

            } else {

                ToastUtils.showToast(HulkHomeActivity.this, R.string.hulk_policy_out_time_tip);
            }

        } else if (id == R.id.hulk_energy) {

            openWithAnim(HulkEnergyHomeActivity.class, true);

        } else if (id == R.id.hulk_energy_history) {

            openWithAnim(HulkEnergyHomeActivity.class, true);

        } else if (id == R.id.hulk_get_energy) {

            // The energy claim needs an active policy; its answer is handled in
            // handleRetrieveEnergyEvent through rewardFuture.
            if (HulkUtils.hasActivePolicy()) {

                DataRefreshTask task = new DataRefreshTask();
                rewardFuture = DataUploader.getPrimaryScheduler().submit(task);
                showLoading(getString(R.string.hulk_home_querying_reward));

            } else {

                ToastUtils.showToast(HulkHomeActivity.this, R.string.hulk_policy_out_time_tip);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open date picker; otherwise it opens NewHomeActivity and finishes
        // this screen.
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.hide();
        } else {
            openWithDataFlags(NewHomeActivity.class, null, true, true);
            finish();
        }
    }

    /**
     * Builds the dialog once, limited from the current policy's createTime up to now, or up to
     * limitTime under fromTypeExtra; on later calls it resets the picker to selectedDate when
     * selectedDate doesn't end with the last pick.
     */
    private void showDatePicker() {

        if (datePicker == null) {

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            datePicker = new DatePickerDialog(this, new DatePickerDialog.DateSelectedListener() {

                @Override
                public void onDateSelected(DatePicker view, int year, int month, int day) {

                    // Month from the picker is 0-based, hence month + 1 in the text.
                    pickedDate = String.format(Locale.ENGLISH, "%04d%02d%02d", year, month + 1, day);

                    // Choosing the day already on screen does nothing.
                    if (!selectedDate.equals(pickedDate)) {

                        // Moves the shared calendar, so later provider reads in
                        // handleLoadDataEvent and applyHulkData use the picked day.
                        calendar.set(year, month, day);
                        long timeInMillis = calendar.getTimeInMillis();

                        // When isDownloadAllowed is false, a stored record is shown if present,
                        // else the week is fetched with mark true; when true, only local data is
                        // used: the first of listRecent(pickedDate, 2) is shown, with a toast when
                        // its date differs from the pick.
                        if (!HulkUtils.isDownloadAllowed(timeInMillis)) {

                            final HealthRecord current = HulkDataTable.loadFromProvider(DataUtils.formatDay(timeInMillis));
                            if (current != null) {

                                currentData = current;
                                showDayData(currentData);

                            } else {

                                showLoading(getString(R.string.hulk_home_data_loading));
                                submitHulkRequest(calendar, true);
                            }

                        } else {

                            List<HealthRecord> list = HulkDataTable.listRecent(pickedDate, 2);
                            if (!list.isEmpty()) {

                                currentData = list.get(0);
                                if (!pickedDate.equals(currentData.date)) {
                                    ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_no_data_tip));
                                }
                                showDayData(currentData);

                            } else {
                                // Nothing stored: the label is rewritten from selectedDate, which
                                // still names the day on screen, and a no-data toast appears.
                                dateText.setText(formatDate(DataUtils.parseCalendar(selectedDate)));
                                ToastUtils.showToast(HulkHomeActivity.this.getApplicationContext(), getString(R.string.hulk_no_data_tip));
                            }
                        }
                    }
                }
            }, year, month, day);

            datePicker.getDatePicker().setCalendarViewShown(false);
            // createTime is read as a millisecond string; Long.valueOf throws
            // NumberFormatException if it isn't numeric.
            final String x = HulkUtils.getCurrentPolicy().createTime;

            cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.valueOf(x));

            datePicker.getDatePicker().setMinDate(cal.getTimeInMillis());

            Calendar now = Calendar.getInstance();

            // Under fromTypeExtra the upper bound is the shown record's day rather than now, once
            // limitTime is set.
            if (this.fromTypeExtra && limitTime != 0) {
                now.setTimeInMillis(limitTime);
            }

            // Max is at least the min date, so a policy created after the upper bound still gives
            // a range where min equals max.
            datePicker.getDatePicker().setMaxDate(Math.max(cal.getTimeInMillis(), now.getTimeInMillis()));

        } else {
            if (pickedDate != null && !selectedDate.endsWith(pickedDate)) {
                Calendar c = DataUtils.parseCalendar(selectedDate);
                int y = c.get(Calendar.YEAR);
                int m = c.get(Calendar.MONTH);
                int d = c.get(Calendar.DAY_OF_MONTH);
                datePicker.getDatePicker().updateDate(y, m, d);
            }
        }

        datePicker.show();
    }

    private String formatDate(Calendar calendar) {
        // Pattern comes from the hulk_date_format_m_d resource; Locale.ENGLISH fixes month names
        // and digits whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.hulk_date_format_m_d), Locale.ENGLISH);
        return format.format(calendar.getTime());
    }
}
