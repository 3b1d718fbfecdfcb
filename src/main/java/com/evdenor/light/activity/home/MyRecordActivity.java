/*
 * Displays one saved home record, received as a serialized HomeSubDataModel in the launching
 * intent, and lets the user edit its memo or remove it. onCreate finds the views, then
 * initRecordView stores the record in the row field and picks a layout by its type code. Simple
 * types add RecordItem rows to itemContainer; chart types inflate the two ViewStubs, fill a
 * JournalIllustrationLayout and a four-cell summary, and hide itemContainer. The memo lives in the
 * shared journal field, and the edit icon toggles between a TextView and an EditText; leaving edit
 * mode writes the text back through CursorReader or BodyState, depending on the record's item id
 * and type. Saves and deletions are announced with UpdateDataReceiver.sendUpdateData and a
 * RecordEvents post on the bus, and onPause and onResume stop and start the illustration's cloud
 * animation when one exists.
 */
package com.evdenor.light.activity.home;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.BloodPressureData;
import ralviza.BodyState;
import ralviza.BreathData;
import ralviza.SportRecord;
import ralviza.UpdateDataReceiver;
import ralviza.CursorReader;
import ralviza.BusHolder;
import ralviza.HomeSubDataModel;
import ralviza.DataUtils;
import ralviza.GuestRecord;
import ralviza.HeartRateData;
import ralviza.HeartRateRecord;
import ralviza.TabActivity;
import ralviza.ReminderData;
import ralviza.KeyboardUtils;
import ralviza.BaseSportModel;
import ralviza.HealthDataSet;
import ralviza.RecordEvents;
import ralviza.RecordItem;
import ralviza.SleepRecord;
import ralviza.SportHourModel;
import ralviza.ConfirmDialog;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.JournalIllustrationLayout;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.Calendar;

/**
 * Acts as its own click listener for the title bar's delete button, the edit icon and the chart
 * illustration.
 */
public class MyRecordActivity extends TabActivity implements View.OnClickListener {

    /**
     * Record being shown. It is set in initRecordView and may later be replaced by the objects
     * returned from saveSummary and stripJdata, so later saves and broadcasts use the replaced
     * instance.
     */
    protected HomeSubDataModel row;
    /**
     * View id handed back by the title bar for its right-hand button; onClick compares against it
     * to open the delete dialog.
     */
    private int deleteButtonId;
    private TextView dateView;
    private TextView timeView;
    private LinearLayout itemContainer;

    /**
     * Read-only and editable forms of the memo. setEditMode keeps exactly one of them visible and
     * copies the text between them.
     */
    private TextView memoView;
    private EditText memoEdit;
    /**
     * True while memoEdit is shown; onClick flips it by calling setEditMode with its negation.
     */
    private boolean editing;
    private ImageView editIcon;
    /**
     * Memo holder read from the row's JSON data in showMemo. It is null when the row has none, in
     * which case both save methods create one stamped with the current time.
     */
    private ReminderData journal;

    /**
     * Placeholders for the chart and info panels. Each is inflated at most once, by the single
     * show method the record type selects, because a ViewStub can only be inflated once.
     */
    private ViewStub picStub;
    private ViewStub infoStub;

    /**
     * Header row made visible only by the chart views; showMeasureView hides it.
     */
    private LinearLayout titleLayout;
    private TextView titleMsg;
    private ImageView titleIcon;

    @Override
    protected boolean shouldAdjustContentMargin() {
        return false;
    }

    /**
     * The layout must contain every id looked up in onCreate, because the findViewById results are
     * cast and used without null checks.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.main_ui_my_record;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.title_bar);
        deleteButtonId = titleBar.setRightButton(getResources().getDrawable(R.drawable.img_del_32), this);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setLeftButton((Drawable) null, this);
        titleBar.setTitle(getString(R.string.journal_title), this);

        titleLayout = (LinearLayout) findViewById(R.id.journal_title);
        titleIcon = (ImageView) findViewById(R.id.journal_title_icon);
        titleMsg = (TextView) findViewById(R.id.journal_title_msg);

        editIcon = (ImageView) findViewById(R.id.iv_edit);
        editIcon.setOnClickListener(this);

        itemContainer = (LinearLayout) findViewById(R.id.item);
        dateView = (TextView) findViewById(R.id.tv_date);
        timeView = (TextView) findViewById(R.id.journal_tv_time);

        picStub = (ViewStub) findViewById(R.id.journal_pic);
        infoStub = (ViewStub) findViewById(R.id.journal_info_pannel);

        memoView = (TextView) findViewById(R.id.memo_content);
        memoEdit = (EditText) findViewById(R.id.memo_edit);

        // initRecordView must run before the date, time and memo lines because it assigns row. It
        // in turn needs the views found above, which it fills or hides.
        initRecordView();
        // Date and time both come from the row's timestamp. Chart types hide timeView inside
        // initRecordView, so for them only the date stays visible.
        dateView.setText(DataUtils.formatUiDate(this, row.getTime()));
        timeView.setText(DataUtils.formatTimeOfDayMillis(row.getTime()));

        showMemo(row);
    }

    /**
     * Only reads the memo. When the row has no JSON data, memoView keeps the text from the layout
     * and journal stays null.
     */
    private void showMemo(HomeSubDataModel row) {
        journal = row.getJsonData();
        if (journal != null) {
            String memo = journal.memo;
            memoView.setText(memo);
        }
    }

    public final void initRecordView() {
        Bundle bundle = getIntent().getExtras();
        // The intent must carry a HomeSubDataModel under "extra.data", because row is used
        // unconditionally from here on. getExtras() must also be non-null.
        if (bundle.containsKey("extra.data")) {
            row = (HomeSubDataModel) bundle.getSerializable("extra.data");
        }

        // Each case picks one display style by the record's type code. A code with no case adds
        // nothing, which leaves itemContainer empty but visible.
        switch (row.getType()) {
            case 3: {
                addItem(
                        itemContainer,
                        R.drawable.icon_heart_rate_grey_32,
                        getString(R.string.ui_home_xinlv),
                        String.valueOf(row.getTarget(HeartRateData.class).heartRate),
                        getString(R.string.ui_home_sub_xinlv_unit));
                break;
            }

            case 5: {
                // The blood pressure text comes from HeartRateData's own formatter, and null is
                // passed as the unit, unlike the other single-row cases.
                addItem(itemContainer, R.drawable.icon_blood_pressure_grey_32, getString(R.string.ui_home_sub_xueya), row.getTarget(HeartRateData.class).getBloodPressureText(), null);
                break;
            }

            // Chart cases hide timeView and hand rendering to a show method, which also hides
            // itemContainer.
            case 17: {
                timeView.setVisibility(View.GONE);
                showBloodPressureView(row, picStub, infoStub);
                break;
            }

            case 16: {
                timeView.setVisibility(View.GONE);
                showHeartRateView(row, picStub, infoStub);
                break;
            }

            case 6:
            case 18: {
                timeView.setVisibility(View.GONE);
                showBreathView(row, picStub, infoStub);
                break;
            }

            case 8: {
                SleepRecord sleepData = row.getTarget(SleepRecord.class);
                // The displayed number is the score computed by SleepRecord against
                // DataUtils.getCurrentUser(), not a raw value read from the row.
                int score = sleepData.computeScore(DataUtils.getCurrentUser());
                addItem(
                        itemContainer,
                        R.drawable.icon_sleep_grey_32,
                        getString(R.string.ui_home_sub_shuimian),
                        String.valueOf(score),
                        getString(R.string.ui_shuimian_score));

                break;
            }

            case 7: {
                SportHourModel stepData = row.getTarget(SportHourModel.class);

                // The row's own value is the default. Rows with a positive item id use the step
                // total from their SportHourModel instead.
                String steps = String.valueOf(row.getValue());
                if (row.getItemId() > 0) {
                    steps = String.valueOf(stepData.getTotalSteps());
                }

                addItem(
                        itemContainer,
                        R.drawable.icon_sport_grey_32,
                        getString(R.string.ui_home_sub_jibu),
                        steps,
                        getString(R.string.ui_home_sub_jibu_unit));

                break;
            }

            case 19: {
                // Sport sessions inflate their own row layout instead of a RecordItem. Because it
                // is inflated with a null parent, its root layout attributes from XML are ignored,
                // and addView supplies default LinearLayout params.
                View view = LayoutInflater.from(this).inflate(R.layout.record_ui_chr_item, null);
                TextView style = (TextView) view.findViewById(R.id.tv_style);
                SportRecord chr = row.getTarget(SportRecord.class);

                style.setText(chr.getStyleName());
                ((TextView) view.findViewById(R.id.tv_time)).setText(chr.formatSpendTime());
                itemContainer.addView(view);
                break;
            }

            case 22: {
                timeView.setVisibility(View.GONE);
                showBodyStateView(row, picStub, infoStub);
                break;
            }

            case 14:
            case 15: {
                // Types 14 and 15 use only the chart stub; infoStub stays uninflated.
                showMeasureView(row, picStub);
                break;
            }

            case 25: {
                // The first row uses the guest's name as its title and shows no value.
                // Each reading after it is added only when its flag check and presence check both
                // pass.
                GuestRecord data = row.getTarget(GuestRecord.class);
                addItem(itemContainer, R.drawable.icon_guest_red_32, data.guest.getUserName(), "");

                // These five checks match the ones in showMeasureView, so both views list the
                // readings in the same order: heart rate, blood pressure, breath, fatigue, mood.
                if (BaseSportModel.matchesBit40(data.timeSlot) && data.hasBloodPressureFlag()) {
                    String value = String.valueOf(data.getBloodPressurePulse());
                    addItem(
                            itemContainer,
                            R.drawable.icon_heart_rate_grey_32,
                            getString(R.string.ui_home_xinlv),
                            value,
                            getString(R.string.ui_home_sub_xinlv_unit));
                }

                if (BaseSportModel.matchesOutsideMask7F(data.timeSlot) && data.hasBloodPressureValid()) {
                    // Here the pair is formatted with the journal_bp_display string, while
                    // showMeasureView joins the same pair with a slash.
                    String bp = getString(R.string.journal_bp_display, data.getBloodPressureSystolic(), data.getBloodPressureDiastolic());
                    addItem(itemContainer, R.drawable.icon_blood_pressure_grey_32, getString(R.string.ui_home_sub_xueya), bp, "");
                }

                if (BaseSportModel.matchesBit20(data.timeSlot) && data.hasBloodPressureAlert()) {
                    String breath = String.valueOf(data.getBloodPressureMean());
                    addItem(itemContainer, R.drawable.icon_breath_grey_32, getString(R.string.ui_home_huxi), breath, getString(R.string.ui_home_sub_huxi_unit));
                }

                if (data.hasDetailFlag() && data.hasFatigueValid()) {
                    String fatigue = data.fatigue.getFatigueName();
                    addItem(itemContainer, R.drawable.icon_fatigue_grey_32, getString(R.string.ui_home_fatigue), fatigue);
                }

                if (data.hasAlertFlag() && data.hasMoodValid()) {
                    String mood = data.mood.getMoodName();
                    addItem(itemContainer, R.drawable.icon_mood_grey_32, getString(R.string.ui_home_mood), mood);
                }

                break;
            }
        }
    }

    /**
     * Inflates the body-state chart and info panels and feeds the BodyState to the illustration in
     * display type 3. It then fills up to two text lines, tvf for mood and tvm for fatigue, and
     * reshapes the memo area.
     */
    private void showBodyStateView(HomeSubDataModel row, ViewStub picStub, ViewStub infoStub) {
        titleLayout.setVisibility(View.VISIBLE);
        titleMsg.setText(getString(R.string.ui_home_sub_bodystate));
        titleIcon.setImageResource(R.drawable.icon_mood_grey_32);

        picStub.setLayoutResource(R.layout.journal_chart_bs);
        picStub.inflate();

        infoStub.setLayoutResource(R.layout.journal_info_bs);
        infoStub.inflate();
        JournalIllustrationLayout illustration = (JournalIllustrationLayout) findViewById(R.id.journal_illustration);
        illustration.setDisplayType(3);
        illustration.setOnClickListener(this);

        // indicator tracks the fatigue line: it is shown whenever tvm is shown.
        View indicator = findViewById(R.id.journal_fatigue_exp);
        TextView tvf = (TextView) findViewById(R.id.journal_first_bs_detail);
        TextView tvm = (TextView) findViewById(R.id.journal_second_bs_detail);

        BodyState bodyState = row.getTarget(BodyState.class);
        illustration.setupValues(bodyState);

        // Visibility follows which parts exist: both, mood only, or fatigue only. When neither
        // exists, no branch runs and the three views keep their layout visibility.
        if (bodyState.hasFatigues() && bodyState.hasMoods()) {
            tvf.setVisibility(View.VISIBLE);
            tvm.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);

            // Each line is a title HTML string from resources followed by the HTML text from
            // BodyState. TextUtils.concat joins them so that both keep their spans.
            Spanned mood = Html.fromHtml(bodyState.getMoodText(this));
            tvf.setText(TextUtils.concat(Html.fromHtml(getString(R.string.journal_mood_title_html)), mood));

            Spanned fatigue = Html.fromHtml(bodyState.getFatigueText(this));
            tvm.setText(TextUtils.concat(Html.fromHtml(getString(R.string.journal_fatigue_title_html)), fatigue));
        } else if (bodyState.hasMoods()) {
            tvf.setVisibility(View.VISIBLE);
            tvm.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);

            Spanned mood = Html.fromHtml(bodyState.getMoodText(this));
            tvf.setText(TextUtils.concat(Html.fromHtml(getString(R.string.journal_mood_title_html)), mood));
        } else if (bodyState.hasFatigues()) {
            tvf.setVisibility(View.GONE);
            tvm.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);

            Spanned fatigue = Html.fromHtml(bodyState.getFatigueText(this));
            tvm.setText(TextUtils.concat(Html.fromHtml(getString(R.string.journal_fatigue_title_html)), fatigue));
        }

        // Moves the memo views to the top left with 40 dp side margins and a 10 dp top margin,
        // keeping the existing bottom margin. memoEdit's LayoutParams object is reused for
        // memoView, so both views share one instance afterwards.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) memoEdit.getLayoutParams();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins((int) DataUtils.dpToPx(this, 40), (int) DataUtils.dpToPx(this, 10), (int) DataUtils.dpToPx(this, 40), lp.bottomMargin);

        memoEdit.setLayoutParams(lp);
        memoView.setLayoutParams(lp);

        itemContainer.setVisibility(View.GONE);
    }

    /**
     * Plots systolic and diastolic readings by hour of day. It fills the four summary cells with
     * the average pair, the reading count, the systolic range and the diastolic range.
     */
    private void showBloodPressureView(HomeSubDataModel row, ViewStub picStub, ViewStub infoStub) {
        titleLayout.setVisibility(View.VISIBLE);
        titleMsg.setText(getString(R.string.ui_home_xueya));
        titleIcon.setImageResource(R.drawable.icon_blood_pressure_grey_32);

        picStub.setLayoutResource(R.layout.journal_chart_bp);
        picStub.inflate();

        infoStub.setLayoutResource(R.layout.journal_info_bp);
        infoStub.inflate();

        TextView tv1 = (TextView) findViewById(R.id.journal_quad_info1_title);
        TextView tv2 = (TextView) findViewById(R.id.journal_quad_info1_value);

        TextView tv3 = (TextView) findViewById(R.id.journal_quad_info2_title);
        TextView tv4 = (TextView) findViewById(R.id.journal_quad_info2_value);

        TextView tv5 = (TextView) findViewById(R.id.journal_quad_info3_title);
        TextView tv6 = (TextView) findViewById(R.id.journal_quad_info3_value);

        TextView tv7 = (TextView) findViewById(R.id.journal_quad_info4_title);
        TextView tv8 = (TextView) findViewById(R.id.journal_quad_info4_value);

        tv1.setText(getString(R.string.journal_avg_bp));
        tv3.setText(getString(R.string.journal_scan_count));
        tv5.setText(getString(R.string.journal_min_bp));
        tv7.setText(getString(R.string.journal_max_bp));

        JournalIllustrationLayout illustration = (JournalIllustrationLayout) findViewById(R.id.journal_illustration);
        illustration.setDisplayType(2);
        illustration.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        BloodPressureData data = row.getTarget(BloodPressureData.class);

        SparseArray<Float> ss = new SparseArray<Float>();
        SparseArray<Float> ds = new SparseArray<Float>();

        // Minimum and maximum start from the first item, so items must hold at least one entry;
        // get(0) and the later division by size both depend on it.
        int ms = data.items.get(0).sbp;
        int mis = data.items.get(0).sbp;


        int maxD = data.items.get(0).dbp;
        int dis = data.items.get(0).dbp;

        int s = 0;
        int d = 0;
        for (int i = 0; i < data.items.size(); i++) {
            BloodPressureData.BloodPressureItem item = data.items.get(i);
            // Readings are keyed by hour of day, so two readings in the same hour share one key,
            // and the later one in the list overwrites the earlier in ss and ds. Sums, count and
            // extremes still include both. For example, readings at 08:10 and 08:50 give one chart
            // point at key 8.
            calendar.setTimeInMillis(item.time);
            int key = calendar.get(Calendar.HOUR_OF_DAY);
            float sys = item.sbp;
            float dia = item.dbp;

            ss.put(key, sys);
            ds.put(key, dia);
            // Sums stay int, and the averages below use integer division: systolic values 120, 131
            // and 125 sum to 376, and 376 / 3 displays as 125.
            s += item.sbp;
            d += item.dbp;

            // Comparisons use the float copies but store the int fields, so the extremes stay
            // whole numbers for the range strings.
            if (ms < sys) {
                ms = item.sbp;
            }

            if (mis > sys) {
                mis = item.sbp;
            }

            if (maxD < dia) {
                maxD = item.dbp;
            }

            if (dis > dia) {
                dis = item.dbp;
            }
        }

        // Hour keys 0 to 23 fall inside the first pair, 0 and 24. The second pair, 0 and 200,
        // matches showHeartRateView, while showBreathView passes 70.
        illustration.setDataRange(0, 24, 0, 200);
        illustration.setTimeFrameCount(4);
        illustration.setData(ss, ds);

        // tv2 gets the average pair through journal_bp_display. tv6 gets the systolic
        // lowest-to-highest range and tv8 the diastolic one, both through journal_bp_range.
        tv2.setText(
                getString(
                        R.string.journal_bp_display,
                        s / data.items.size(),
                        d / data.items.size()));
        tv4.setText(String.valueOf(data.items.size()));
        tv6.setText(getString(R.string.journal_bp_range, mis, ms));
        tv8.setText(getString(R.string.journal_bp_range, dis, maxD));

        itemContainer.setVisibility(View.GONE);
    }

    /**
     * Follows the same flow as showHeartRateView, but with BreathData, display type 0 and a single
     * series, so setData receives null for the second array.
     */
    private void showBreathView(HomeSubDataModel row, ViewStub picStub, ViewStub infoStub) {
        titleLayout.setVisibility(View.VISIBLE);
        titleMsg.setText(getString(R.string.ui_home_huxi));
        titleIcon.setImageResource(R.drawable.icon_breath_grey_32);

        picStub.setLayoutResource(R.layout.journal_chart_rr);
        picStub.inflate();

        infoStub.setLayoutResource(R.layout.journal_info_rr);
        infoStub.inflate();

        TextView tv1 = (TextView) findViewById(R.id.journal_quad_info1_title);
        TextView tv2 = (TextView) findViewById(R.id.journal_quad_info1_value);

        TextView tv3 = (TextView) findViewById(R.id.journal_quad_info2_title);
        TextView tv4 = (TextView) findViewById(R.id.journal_quad_info2_value);

        TextView tv5 = (TextView) findViewById(R.id.journal_quad_info3_title);
        TextView tv6 = (TextView) findViewById(R.id.journal_quad_info3_value);

        TextView tv7 = (TextView) findViewById(R.id.journal_quad_info4_title);
        TextView tv8 = (TextView) findViewById(R.id.journal_quad_info4_value);

        tv1.setText(getString(R.string.journal_avg_rr));
        tv3.setText(getString(R.string.journal_scan_count));
        tv5.setText(getString(R.string.journal_max_rr));
        tv7.setText(getString(R.string.journal_min_rr));

        JournalIllustrationLayout illustration = (JournalIllustrationLayout) findViewById(R.id.journal_illustration);
        illustration.setDisplayType(0);
        illustration.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        BreathData data = row.getTarget(BreathData.class);

        SparseArray<Float> vs = new SparseArray<Float>();

        int v = 0;

        // items must be non-empty for get(0) and for the average; both extremes start from the
        // first value.
        int mv = data.items.get(0).value;
        int vi = data.items.get(0).value;

        for (int i = 0; i < data.items.size(); i++) {
            BreathData.BreathEntry item = data.items.get(i);
            calendar.setTimeInMillis(item.time);
            int key = calendar.get(Calendar.HOUR_OF_DAY);
            float value = item.value;

            // As in the blood pressure chart there is one point per hour: a later reading in the
            // same hour replaces the earlier one in vs.
            vs.put(key, value);
            v += item.value;

            if (mv < value) {
                mv = item.value;
            }

            if (vi > value) {
                vi = item.value;
            }

        }

        illustration.setDataRange(0, 24, 0, 70);
        illustration.setTimeFrameCount(4);
        illustration.setData(vs, null);

        // The average uses integer division: 16, 17 and 19 sum to 52 and show as 17. tv6 gets the
        // maximum mv and tv8 the minimum vi, matching the titles set on tv5 and tv7.
        tv2.setText(String.valueOf(v / data.items.size()));
        tv4.setText(String.valueOf(data.items.size()));
        tv6.setText(String.valueOf(mv));
        tv8.setText(String.valueOf(vi));

        itemContainer.setVisibility(View.GONE);
    }

    /**
     * Uses only the chart stub. It lists the available readings of the HealthDataSet as RecordItem
     * rows inside the inflated journal_mm_item layout rather than itemContainer, then starts the
     * balloon image moving.
     */
    private void showMeasureView(HomeSubDataModel row, ViewStub picStub) {
        titleLayout.setVisibility(View.GONE);
        picStub.setLayoutResource(R.layout.journal_chart_mm);
        picStub.inflate();

        ImageView airBag = (ImageView) findViewById(R.id.journal_hotair_balloon);
        LinearLayout layout = (LinearLayout) findViewById(R.id.journal_mm_item);

        HealthDataSet data = row.getTarget(HealthDataSet.class);
        if (BaseSportModel.matchesBit40(data.timeSlot) && data.hasBloodPressureFlag()) {
            String value = String.valueOf(data.getBloodPressurePulse());
            addItem(layout, R.drawable.icon_heart_rate_grey_32, getString(R.string.ui_home_xinlv), value, getString(R.string.ui_home_sub_xinlv_unit));
        }

        if (BaseSportModel.matchesOutsideMask7F(data.timeSlot) && data.hasBloodPressureValid()) {
            // Blood pressure is shown as a plain slash-joined pair with an empty unit; 120 and 80
            // give 120/80.
            String value = data.getBloodPressureSystolic() + "/" + data.getBloodPressureDiastolic();
            addItem(layout, R.drawable.icon_blood_pressure_grey_32, getString(R.string.ui_home_sub_xueya), value, "");
        }

        if (BaseSportModel.matchesBit20(data.timeSlot) && data.hasBloodPressureAlert()) {
            String value = String.valueOf(data.getBloodPressureMean());
            addItem(layout, R.drawable.icon_breath_grey_32, getString(R.string.ui_home_huxi), value, getString(R.string.ui_home_sub_huxi_unit));
        }

        if (data.hasDetailFlag() && data.hasFatigueValid()) {
            String value = data.fatigue.getFatigueName();
            addItem(layout, R.drawable.icon_fatigue_grey_32, getString(R.string.ui_home_fatigue), value);
        }

        if (data.hasAlertFlag() && data.hasMoodValid()) {
            String value = data.mood.getMoodName();
            addItem(layout, R.drawable.icon_mood_grey_32, getString(R.string.ui_home_mood), value);
        }

        // Moves the balloon 350 px upward (negative translationY) over 8 seconds, slowing toward
        // the end. It starts once here, and onPause stops only the cloud animation.
        ObjectAnimator balloon = ObjectAnimator.ofFloat(airBag, "translationY", 0F, -350F);
        balloon.setInterpolator(new DecelerateInterpolator());
        balloon.setDuration(8000);
        balloon.start();

        itemContainer.setVisibility(View.GONE);
    }

    /**
     * Draws the heart-rate chart in display type 1, with one value per hour of day in a single
     * series. The cells show average, count, maximum and minimum.
     */
    private void showHeartRateView(HomeSubDataModel row, ViewStub picStub, ViewStub infoStub) {
        titleLayout.setVisibility(View.VISIBLE);
        titleMsg.setText(getString(R.string.ui_home_xinlv));
        titleIcon.setImageResource(R.drawable.icon_heart_rate_grey_32);

        picStub.setLayoutResource(R.layout.journal_chart_hr);
        picStub.inflate();

        infoStub.setLayoutResource(R.layout.journal_info_hr);
        infoStub.inflate();

        TextView tv1 = (TextView) findViewById(R.id.journal_quad_info1_title);
        TextView tv2 = (TextView) findViewById(R.id.journal_quad_info1_value);

        TextView tv3 = (TextView) findViewById(R.id.journal_quad_info2_title);
        TextView tv4 = (TextView) findViewById(R.id.journal_quad_info2_value);

        TextView tv5 = (TextView) findViewById(R.id.journal_quad_info3_title);
        TextView tv6 = (TextView) findViewById(R.id.journal_quad_info3_value);

        TextView tv7 = (TextView) findViewById(R.id.journal_quad_info4_title);
        TextView tv8 = (TextView) findViewById(R.id.journal_quad_info4_value);

        tv1.setText(getString(R.string.journal_avg_hr));
        tv3.setText(getString(R.string.journal_scan_count));
        tv5.setText(getString(R.string.journal_max_hr));
        tv7.setText(getString(R.string.journal_min_hr));

        JournalIllustrationLayout illustration = (JournalIllustrationLayout) findViewById(R.id.journal_illustration);
        illustration.setDisplayType(1);
        illustration.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        HeartRateRecord data = row.getTarget(HeartRateRecord.class);

        SparseArray<Float> vs = new SparseArray<Float>();

        int v = 0;

        // Requires at least one entry, as in showBreathView.
        int mv = data.items.get(0).value;
        int vi = data.items.get(0).value;
        for (int i = 0; i < data.items.size(); i++) {
            HeartRateData.HeartRateEntry item = data.items.get(i);
            calendar.setTimeInMillis(item.time);
            int key = calendar.get(Calendar.HOUR_OF_DAY);
            float value = item.value;

            vs.put(key, value);

            v += item.value;

            if (mv < value) {
                mv = item.value;
            }

            if (vi > value) {
                vi = item.value;
            }

        }

        illustration.setDataRange(0, 24, 0, 200);
        illustration.setTimeFrameCount(4);
        illustration.setData(vs, null);

        // The average is the int sum divided by the count, truncated: 70, 75 and 81 give 226 / 3 =
        // 75.
        tv2.setText(String.valueOf(v / data.items.size()));
        tv4.setText(String.valueOf(data.items.size()));
        tv6.setText(String.valueOf(mv));
        tv8.setText(String.valueOf(vi));

        itemContainer.setVisibility(View.GONE);
    }

    /**
     * Each call builds a new RecordItem and appends it, so rows appear in call order. The unit is
     * passed through as given, including the null from the type 5 case.
     */
    private void addItem(LinearLayout layout, int icon, String title, String info, String unit) {
        RecordItem item = new RecordItem(this);
        item.bind(icon, title, info, unit);
        layout.addView(item);
    }

    /**
     * Shorthand for rows without a unit; it passes an empty string.
     */
    private void addItem(LinearLayout layout, int icon, String title, String info) {
        addItem(layout, icon, title, info, "");
    }

    /**
     * Entering edit mode copies the shown memo into the editor and opens the keyboard. Leaving
     * copies the editor text back, hides the keyboard and then persists it. The editing flag and
     * icon image change in both directions, which lets onClick toggle with !editing.
     */
    private void setEditMode(boolean edit) {
        if (edit) {
            memoEdit.setText(memoView.getText());
            memoView.setVisibility(View.GONE);
            memoEdit.setVisibility(View.VISIBLE);

            KeyboardUtils.showKeyboard(this, memoEdit);
            editing = true;

            editIcon.setImageResource(R.drawable.share_comment_check);
        } else {
            String text = memoEdit.getText().toString();
            memoView.setText(text);

            memoView.setVisibility(View.VISIBLE);
            memoEdit.setVisibility(View.GONE);

            KeyboardUtils.hideKeyboard(this, memoEdit);

            editIcon.setImageResource(R.drawable.bg_measure_edit);
            editing = false;

            // Persisting depends on the row. A positive item id updates the stored row, and id 0
            // with type 22 creates a body-state summary. Any other combination only changes the
            // text on screen.
            if (row.getItemId() > 0) {
                updateMemo(text);
            } else if (row.getItemId() == 0 && row.getType() == 22) {
                saveNewMemo(text);
            }
        }
    }

    /**
     * Creates the memo holder if showMemo found none, then asks the BodyState to save a summary
     * with it. row is replaced by the returned model before the broadcast, so the update carries
     * that model's type and item id.
     */
    private void saveNewMemo(String text) {
        if (journal == null) {
            journal = new ReminderData();
            journal.remindTime = System.currentTimeMillis();
        }

        journal.memo = text;
        BodyState data = row.getTarget(BodyState.class);
        row = data.saveSummary(this, journal);
        UpdateDataReceiver.sendUpdateData(row.getType(), row.getItemId());
        BusHolder.getBus().post(RecordEvents.Wrapper.of(row));
    }

    /**
     * Attaches the memo to the existing row and passes the row's value for its item id to
     * CursorReader.updateValue. It then notifies listeners with the same type and id.
     */
    private void updateMemo(String text) {
        if (journal == null) {
            journal = new ReminderData();
            journal.remindTime = System.currentTimeMillis();
        }

        journal.memo = text;
        row.setJsonData(journal);
        CursorReader.updateValue(this, row.getItemId(), row.getValue());
        UpdateDataReceiver.sendUpdateData(row.getType(), row.getItemId());
        BusHolder.getBus().post(RecordEvents.Wrapper.of(row));
    }

    /**
     * One listener serves the edit icon, the title bar's delete button and the illustration; the
     * delete path asks for confirmation first and leaves the cancel button without a listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_edit) {
            setEditMode(!editing);
        } else if (v.getId() == deleteButtonId) {
            ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.journal_remove_msg));
            dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish() is called only after deleteRecord returns, so the row is cleared
                    // and announced before the screen closes.
                    deleteRecord();
                    finish();
                }
            });

            dialog.setCancelButton(R.string.dialog_cancel, null);
            dialog.show();
        } else if (v.getId() == R.id.journal_illustration) {
            ((JournalIllustrationLayout) v).playIdleAnimation();
        }
    }

    /**
     * Clears the memo and favorite flag on the row. A row with item id 0 and type 22 goes through
     * BodyState.stripJdata, which returns the replacement row; any other row is marked not
     * favorite through CursorReader by its item id. This is the same id and type test that
     * setEditMode uses to choose saveNewMemo.
     */
    private void deleteRecord() {
        row.setJsonData(null);
        row.favorite = false;

        if (row.getItemId() == 0 && row.getType() == 22) {
            BodyState data = row.getTarget(BodyState.class);
            row = data.stripJdata(this);
        } else {
            CursorReader.updateValueFavorite(this, row.getItemId(), row.getValue(), false);
        }

        // Uses row after any replacement above, so listeners get the stripped row's type and id.
        UpdateDataReceiver.sendUpdateData(row.getType(), row.getItemId());
        BusHolder.getBus().post(RecordEvents.Wrapper.of(row));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard in case the memo is still being edited when the screen leaves the
        // foreground.
        KeyboardUtils.hideKeyboard(this, memoEdit);

        // journal_illustration exists only after a stub layout containing it has been inflated, so
        // record types that inflate no stub get null here.
        JournalIllustrationLayout illustration = (JournalIllustrationLayout) findViewById(R.id.journal_illustration);
        if (illustration != null) {
            illustration.stopCloudAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the cloud animation stopped in onPause. onResume also runs after onCreate, so
        // this starts the animation on first display, and the null check covers types without an
        // illustration.
        JournalIllustrationLayout illustration = (JournalIllustrationLayout) findViewById(R.id.journal_illustration);
        if (illustration != null) {
            illustration.startCloudAnimation();
        }
    }
}
