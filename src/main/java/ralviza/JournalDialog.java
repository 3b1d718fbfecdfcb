/*
 * Turns one stored record into a dialog. The constructor binds the views, adds value rows chosen
 * by the record's type, and reads a memo from the "jdata" object inside the record's JSON value.
 * After that, only JournalSummarySubscriber changes the memo line and the hasCustomSummary flag,
 * in response to SummaryEvent posts on the shared bus. The record button reads that state: a
 * record with a positive item id gets its memo and favorite flag written back through
 * CursorReader, and an unsaved type 22 record is saved through BodyState. Every press of the
 * record button or the cancel view ends in dismiss(), which unregisters the subscriber.
 */
package ralviza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.ShareInputActivity;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one HomeSubDataModel as a dialog: a row per measured value, a memo line and a button that marks
 * the row as favorite. A bus subscriber is registered in the constructor and unregistered in
 * dismiss().
 */
public class JournalDialog extends Dialog implements View.OnClickListener {
    private Activity activity;
    private TextView timeView;
    private View cancelView;
    private LinearLayout contentLayout;
    private TextView summaryView;
    private Button recordButton;
    private HomeSubDataModel record;
    /**
     * Memo shown in the summary line. It is loaded from the record's JSON, replaced by non-empty
     * SummaryEvent text, and set to null by an empty one.
     */
    private String summary;
    /**
     * True only after a non-empty SummaryEvent. It decides whether the summary line's text is
     * saved instead of the loaded memo, so the hint text shown on an empty line is never stored as
     * a memo.
     */
    private boolean hasCustomSummary;
    /**
     * Non-null exactly while registered on the bus; dismiss() clears it.
     */
    private JournalSummarySubscriber subscriber;
    /**
     * May be null. Only its setLoading(true) is called, right before a RecordEvents post.
     */
    private BaseFragment.FragmentHost saveCallback;

    public JournalDialog(Activity activity, HomeSubDataModel record, BaseFragment.FragmentHost callback) {
        super(activity, R.style.MyTheme_CustomDialog);
        this.activity = activity;
        this.record = record;
        this.saveCallback = callback;
        // The layout must be set before bindViews() looks up its views, and bindRecord() needs
        // those views, so these three steps keep this order.
        setContentView(R.layout.journal_dialog);
        bindViews();
        bindRecord(record);
        registerSubscriber();
    }

    private void registerSubscriber() {
        // The null check keeps the same dialog from registering a second subscriber on the bus.
        if (subscriber == null) {
            subscriber = new JournalSummarySubscriber();
            BusHolder.getBus().register(subscriber);
        }
    }

    private void bindRecord(HomeSubDataModel record) {
        cancelView.setOnClickListener(this);
        summaryView.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        // Rows are added before the memo is parsed, so a JSON failure below still leaves the value
        // rows in place.
        addContentItems(record);
        String data = record.getValue();

        // A value that is not valid JSON only prints the stack trace. jObject stays null, and the
        // summary line keeps its layout text and spacing.
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != jObject) {
            // optJSONObject gives null when "jdata" is missing or is not an object, which again
            // skips the memo.
            JSONObject jData = jObject.optJSONObject("jdata");
            if (null != jData) {
                ReminderData journalData = DataUtils.fromJson(jData.toString(), ReminderData.class);

                summary = journalData.memo;
                // A non-empty memo gets normal spacing and loses the layout's compound drawables.
                // An empty one keeps the layout text and gets 8dp of extra line spacing, the same
                // spacing the subscriber restores for an empty event.
                if (!TextUtils.isEmpty(summary)) {
                    summaryView.setLineSpacing(0, 1);
                    summaryView.setText(summary);
                    summaryView.setCompoundDrawables(null, null, null, null);
                } else {
                    summaryView.setLineSpacing(DataUtils.dpToPx(getContext(), 8.0F), 1);
                }
            }
        }

        // The time is set on every path, even when the JSON could not be read.
        timeView.setText(DataUtils.formatUiDate(activity, record.getTime()));
    }

    private void addContentItems(HomeSubDataModel record) {
        // Each case reads the record through getTarget with its own model class. Types not listed
        // add no rows and leave the content area empty.
        switch (record.getType()) {
            case 3:
                HeartRateData heartRateData = record.getTarget(HeartRateData.class);
                addContentRow(activity.getString(R.string.ui_home_xinlv), String.valueOf(heartRateData.heartRate), activity.getString(R.string.ui_home_sub_xinlv_unit));
                break;
            case 7:
                SportHourModel step = record.getTarget(SportHourModel.class);
                // A positive item id takes the total from SportHourModel; otherwise the record's
                // value string is shown as the count.
                String steps = record.getItemId() > 0 ? String.valueOf(step.getTotalSteps()) : String.valueOf(record.getValue());
                addContentRow(activity.getString(R.string.ui_home_sub_jibu), steps, activity.getString(R.string.ui_home_sub_jibu_unit));
                break;
            case 8:
                SleepRecord sleepData = record.getTarget(SleepRecord.class);
                // The score is computed here against the current user from DataUtils.
                int score = sleepData.computeScore(DataUtils.getCurrentUser());
                addContentRow(activity.getString(R.string.ui_home_sub_shuimian), String.valueOf(score), activity.getString(R.string.ui_shuimian_score));
                break;
            case 14:
            case 15:
                // Types 14 and 15 share this branch. Each of the five rows below is added only
                // when its own checks pass, so one record yields zero to five rows. The first
                // three also test bits of timeSlot; the fatigue and mood rows do not.
                HealthDataSet measureRecord = record.getTarget(HealthDataSet.class);
                if (BaseSportModel.matchesBit40(measureRecord.timeSlot) && measureRecord.hasBloodPressureFlag()) {
                    String pulse = String.valueOf(measureRecord.getBloodPressurePulse());
                    addContentRow(activity.getString(R.string.ui_home_xinlv), pulse, activity.getString(R.string.ui_home_sub_xinlv_unit));
                }

                if (BaseSportModel.matchesOutsideMask7F(measureRecord.timeSlot) && measureRecord.hasBloodPressureValid()) {
                    // Systolic and diastolic are joined with a slash, so 120 and 80 give "120/80",
                    // and the row gets no unit.
                    String pressure = measureRecord.getBloodPressureSystolic() + "/" + measureRecord.getBloodPressureDiastolic();
                    addContentRow(activity.getString(R.string.ui_home_sub_xueya), pressure, null);
                }

                if (BaseSportModel.matchesBit20(measureRecord.timeSlot) && measureRecord.hasBloodPressureAlert()) {
                    String average = String.valueOf(measureRecord.getBloodPressureMean());
                    addContentRow(activity.getString(R.string.ui_home_huxi), average, activity.getString(R.string.ui_home_sub_huxi_unit));
                }

                if (measureRecord.hasDetailFlag() && measureRecord.hasFatigueValid()) {
                    String fatigue = measureRecord.fatigue.getFatigueName();
                    addContentRow(activity.getString(R.string.ui_home_fatigue), fatigue, null);
                }

                if (measureRecord.hasAlertFlag() && measureRecord.hasMoodValid()) {
                    String mood = measureRecord.mood.getMoodName();
                    addContentRow(activity.getString(R.string.ui_home_mood), mood, null);
                }
                break;
            case 19:
                SportRecord chrData = record.getTarget(SportRecord.class);

                addContentRow(activity.getString(R.string.chr_state),chrData.getStyleName(), null);
                addContentRow(activity.getString(R.string.main_chr_totle_time),chrData.formatSpendTime(), null);
                break;
            case 25:
                GuestRecord guestRecord = record.getTarget(GuestRecord.class);
                // The guest name row is always added first. The rows after it repeat the checks of
                // types 14 and 15 on the guest record.
                addContentRow(activity.getString(R.string.journal_guest_name), guestRecord.guest.getUserName(), null);

                if (BaseSportModel.matchesBit40(guestRecord.timeSlot) && guestRecord.hasBloodPressureFlag()) {
                    String pulse = String.valueOf(guestRecord.getBloodPressurePulse());
                    addContentRow(activity.getString(R.string.ui_home_xinlv), pulse, activity.getString(R.string.ui_home_sub_xinlv_unit));
                }

                if (BaseSportModel.matchesOutsideMask7F(guestRecord.timeSlot) && guestRecord.hasBloodPressureValid()) {
                    String pressure = guestRecord.getBloodPressureSystolic() + "/" + guestRecord.getBloodPressureDiastolic();
                    addContentRow(activity.getString(R.string.ui_home_sub_xueya), pressure, null);
                }

                if (BaseSportModel.matchesBit20(guestRecord.timeSlot) && guestRecord.hasBloodPressureAlert()) {
                    String average = String.valueOf(guestRecord.getBloodPressureMean());
                    addContentRow(activity.getString(R.string.ui_home_huxi), average, activity.getString(R.string.ui_home_sub_huxi_unit));
                }

                if (guestRecord.hasDetailFlag() && guestRecord.hasFatigueValid()) {
                    String fatigue = guestRecord.fatigue.getFatigueName();
                    addContentRow(activity.getString(R.string.ui_home_fatigue), fatigue, null);
                }

                if (guestRecord.hasAlertFlag() && guestRecord.hasMoodValid()) {
                    String mood = guestRecord.mood.getMoodName();
                    addContentRow(activity.getString(R.string.ui_home_mood), mood, null);
                }

                break;
            case 22:
                // Unlike the other types, this one inflates its own layout with two result and
                // title pairs instead of calling addContentRow.
                View bodyContentView = getLayoutInflater().inflate(R.layout.journal_bodystate_result, null);
                TextView firstResult = (TextView) bodyContentView.findViewById(R.id.journal_first_result);
                TextView firstTitle = (TextView) bodyContentView.findViewById(R.id.journal_first_title);
                TextView secondResult = (TextView) bodyContentView.findViewById(R.id.journal_second_result);
                TextView secondTitle = (TextView) bodyContentView.findViewById(R.id.journal_second_title);

                BodyState bodyStateData = record.getTarget(BodyState.class);

                // When both are present, mood fills the first pair and fatigue the second. When
                // only one is present, the second pair is hidden and the first pair shows it,
                // retitled and given the fatigue icon when it is fatigue. When neither is present,
                // the layout is still added with its XML visibilities and texts.
                if (bodyStateData.hasFatigues() && bodyStateData.hasMoods()) {
                    firstResult.setVisibility(View.VISIBLE);
                    firstTitle.setVisibility(View.VISIBLE);
                    secondResult.setVisibility(View.VISIBLE);
                    secondTitle.setVisibility(View.VISIBLE);

                    firstResult.setText(Html.fromHtml(bodyStateData.getMoodText(activity)));
                    secondResult.setText(Html.fromHtml(bodyStateData.getFatigueText(activity)));
                } else if (bodyStateData.hasMoods()) {
                    firstResult.setVisibility(View.VISIBLE);
                    firstTitle.setVisibility(View.VISIBLE);
                    secondResult.setVisibility(View.GONE);
                    secondTitle.setVisibility(View.GONE);
                    firstResult.setText(Html.fromHtml(bodyStateData.getMoodText(activity)));
                } else if (bodyStateData.hasFatigues()) {
                    firstResult.setVisibility(View.VISIBLE);
                    firstTitle.setVisibility(View.VISIBLE);
                    secondResult.setVisibility(View.GONE);
                    secondTitle.setVisibility(View.GONE);
                    firstTitle.setText(activity.getString(R.string.journal_fatigue_title));
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_fatigue_grey_32);
                    // setCompoundDrawables draws a drawable within its own bounds, so the bounds
                    // are set to the intrinsic size first. Without this step the icon would have
                    // empty bounds and would not show.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    firstTitle.setCompoundDrawables(drawable, null, null, null);
                    firstResult.setText(Html.fromHtml(bodyStateData.getFatigueText(activity)));
                }

                contentLayout.addView(bodyContentView);
                break;
            default:
                break;
        }
    }

    private void addContentRow(String title, String value, String unit) {
        View content = getLayoutInflater().inflate(R.layout.journal_single_content, null);
        TextView titleView = (TextView) content.findViewById(R.id.journal_content_title);
        titleView.setText(title);
        TextView valueView = (TextView) content.findViewById(R.id.journal_content_value);
        valueView.setText(value);
        // A null or empty unit leaves the unit view with its layout text.
        if (!TextUtils.isEmpty(unit)) {
            ((TextView) content.findViewById(R.id.journal_content_unit)).setText(unit);
        }
        // The row was inflated without a parent, so the XML root's layout params were not applied.
        // They are set here before the row joins the list.
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(content);
    }

    private void bindViews() {
        timeView = (TextView) findViewById(R.id.journal_time);
        cancelView = findViewById(R.id.journal_cancel);
        contentLayout = (LinearLayout) findViewById(R.id.journal_content);
        summaryView = (TextView) findViewById(R.id.journal_summary);
        recordButton = (Button) findViewById(R.id.journal_record_btn);
    }

    @Override
    public void onClick(View v) {
        if (v == cancelView) {
            dismiss();
        } else if (v == summaryView) {
            // The current memo is passed only when non-empty; otherwise ShareInputActivity starts
            // without the extra.
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(summary)) {
                intent.putExtra("share_dialog_summary", summary);
            }
            intent.setClass(activity, ShareInputActivity.class);
            activity.startActivity(intent);
        } else if (v == recordButton) {
            // Rows with a positive item id are updated in place through CursorReader by that id.
            if (record.getItemId() > 0) {
                // The report gets the favorite flag as it was before the click, because the flag
                // is set to true only further down.
                ReportHelper.reportFavorite(record.getType(), record.favorite);
                // This local hides the field. saveSummary uses it only when hasCustomSummary is
                // true and otherwise saves the loaded memo.
                String summary = summaryView.getText().toString();
                saveSummary(summary);
                // This runs after saveSummary, so it gets getValue() as saveSummary's setJsonData
                // left it.
                CursorReader.updateValueFavorite(activity, record.getItemId(), record.getValue(), true);
                UpdateDataReceiver.sendUpdateData(record.getType(), record.getItemId());
                record.favorite = true;
                if (null != saveCallback) {
                    saveCallback.setLoading(true);
                }
                BusHolder.getBus().post(RecordEvents.Wrapper.of(record));
            } else {
                // Rows without a positive item id are saved only for type 22; any other type just
                // closes the dialog.
                if (record.getType() == 22) {
                    BodyState bodyStateData = record.getTarget(BodyState.class);
                    ReminderData summaryContent = new ReminderData();
                    // Without a custom summary the memo is left unset rather than filled with the
                    // hint text.
                    if (hasCustomSummary) {
                        String summary = summaryView.getText().toString();
                        summaryContent.memo = summary;
                    }
                    summaryContent.remindTime = System.currentTimeMillis();
                    // The field is replaced by the record that saveSummary returns, and that
                    // record is the one marked favorite and posted.
                    record = bodyStateData.saveSummary(getContext(),summaryContent);
                    record.favorite = true;
                    if (null != saveCallback) {
                        saveCallback.setLoading(true);
                    }
                    BusHolder.getBus().post(RecordEvents.Wrapper.of(record));
                }
            }
            // Every record-button path closes the dialog, which also unregisters the subscriber.
            dismiss();
        }
    }

    /**
     * A fresh ReminderData is built each time. The memo is the text the user entered in this
     * dialog, else the memo already loaded for the row; remindTime is always the current time.
     */
    private void saveSummary(String summary) {
        ReminderData content = new ReminderData();

        if (hasCustomSummary) {
            content.memo = summary;
        } else {
            content.memo = this.summary;
        }
        content.remindTime = System.currentTimeMillis();
        // updateValue receives getValue() read after setJsonData, so it stores whatever
        // setJsonData left in the record, keyed by the record's item id.
        record.setJsonData(content);
        CursorReader.updateValue(activity, record.getItemId(), record.getValue());
    }

    @Override
    public void dismiss() {
        // The subscriber is set to null after unregistering, so a second dismiss() does not
        // unregister it again.
        super.dismiss();
        if (subscriber != null) {
            BusHolder.getBus().unregister(subscriber);
            subscriber = null;
        }
    }

    /**
     * An inner class, so its handler can change the dialog's summary fields and views. The private
     * constructor means only this dialog creates one.
     */
    public class JournalSummarySubscriber {
        private JournalSummarySubscriber() {
        }

        @Subscribe
        public void onEvent(ShareDialog2.SummaryEvent event) {
            // Non-empty text becomes the user's memo with normal spacing. Empty text restores the
            // hint, the pen icon and the hint's 8dp spacing, and clears the summary.
            if (!TextUtils.isEmpty(event.text) && summaryView != null) {
                summary = event.text;
                summaryView.setText(summary);
                summaryView.setCompoundDrawables(null, null, null, null);
                summaryView.setLineSpacing(0, 1);
                //用户自定
                hasCustomSummary = true;
            } else {
                hasCustomSummary = false;
                summaryView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.filofax_input_pen), null, null, null);
                summaryView.setText(activity.getString(R.string.journal_input_hint));
                summaryView.setLineSpacing(DataUtils.dpToPx(getContext(), 8.0F), 1);
                summary = null;
            }
        }
    }

}
