/*
 * Shows one stored measurement record, read as a GuestRecord: its time, an editable note and up to
 * five measurement cards. The user can delete the record or change its note. initViews adds the
 * cards in a fixed order through addMeasureItem; each card appears only when its BaseSportModel
 * test on timeSlot and the matching has... check pass, and the shown values are kept in fields for
 * the share content. Deleting or saving a changed note writes through CursorReader and sets
 * resultCode, and onDestroy turns that code into a delete or an update broadcast. The fragment
 * also registers as the back-press handler, so a back press while typing closes the keyboard
 * first.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.fragment.NewFragmentActivity;
import com.evdenor.light.utils.widget.MainUiMeasureItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ManualMeasureFragment extends BaseFragment implements View.OnClickListener,
        BackPressHandler {

    /**
     * Card slots filled in order by addMeasureItem; a slot that is still null is free. There are
     * five slots for the five possible measurements.
     */
    private MainUiMeasureItem firstItem;
    private MainUiMeasureItem secondItem;
    private MainUiMeasureItem thirdItem;
    private MainUiMeasureItem fourthItem;
    private MainUiMeasureItem fifthItem;

    private EditText contentEdit;
    private TextView contentText;

    private TextView timeText;
    private ImageView editButton;
    /**
     * True while the note's edit field is open. The edit button toggles it and swaps its icon
     * between edit and save.
     */
    private boolean editing;
    // 0: 无变化, 1: 已删除, 2: 内容已修改
    private int resultCode = 0;

    /**
     * These strings are what the cards display and what createShareModel sends. A measurement that
     * was not shown leaves its field null.
     */
    private String heartRateValue;
    private String breathValue;
    private String bloodPressureValue;
    private String moodValue;
    private String fatigueValue;

    /**
     * The note as last saved. The edited text is compared against it, so an unchanged note causes
     * no write and no update broadcast.
     */
    private String originalContent;
    private GuestRecord guestRecord;

    @Override
    @Nullable
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_ui_manual_measure, null, false);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are filled only after the view hierarchy exists, because initViews looks every
        // view up by id.
        initViews();

    }

    protected void initViews() {
        ((NewFragmentActivity) activity).setBackPressHandler(this);
        editButton = (ImageView) findView(R.id.iv_edit);
        editButton.setOnClickListener(this);
        contentEdit = (EditText) findView(R.id.et_content);
        TextView deleteText = (TextView) findView(R.id.tv_delete);
        deleteText.setOnClickListener(this);
        // Records of type FilteredRecordItem are read-only on this screen. Delete, the edit button
        // and the edit field are hidden, and the edit button also stays hidden below when a note
        // exists.
        if (item instanceof FilteredRecordItem) {
            deleteText.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            contentEdit.setVisibility(View.GONE);
        }
        timeText = (TextView) findView(R.id.tv_time);
        contentText = (TextView) findView(R.id.tv_content);
        guestRecord = item.getTarget(GuestRecord.class);
        originalContent = guestRecord.getDescription();
        // With no note, both note views and the edit button are hidden, so a note cannot be added
        // to a record that has none.
        if (!TextUtils.isEmpty(originalContent)) {
            if (!(item instanceof FilteredRecordItem)) {
                editButton.setVisibility(View.VISIBLE);
            }
            contentText.setText(originalContent);
            contentEdit.setText(originalContent);
        } else {
            contentEdit.setVisibility(View.GONE);
            contentText.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }
        timeText.setText(new SimpleDateFormat(getResources().getString(
                R.string.dateformat_kkmm_other), Locale.getDefault()).format(item.getTime()));
        String state;
        String des;
        // Cards are added in the order heart rate, blood pressure, breathing, fatigue, mood, so
        // the ones present fill the first slots. For example, with only blood pressure and mood,
        // firstItem shows blood pressure and secondItem shows mood.
        if (BaseSportModel.matchesBit40(guestRecord.timeSlot)) {
            if (guestRecord.hasBloodPressureFlag()) {
                heartRateValue = String.valueOf(guestRecord.getBloodPressurePulse());
                // The risk level indexes both heart arrays directly from 0. Fatigue and mood below
                // subtract 1 from 1-based levels instead.
                int representativeValue = guestRecord.bloodPressure.getRiskLevelFor(DataUtils
                        .getCurrentUser());
                state = getResources().getStringArray(R.array.dt_heart_value_state)[representativeValue];
                des = getResources().getStringArray(R.array.dt_heart_des_state)[representativeValue];
                addMeasureItem(getString(R.string.ui_home_xinlv), heartRateValue,
                        R.drawable.icon_heart_rate_red_32, getString(R.string.ui_home_sub_xinlv_unit), state, des);
            }
        }
        if (BaseSportModel.matchesOutsideMask7F(guestRecord.timeSlot)) {
            if (guestRecord.hasBloodPressureValid()) {
                bloodPressureValue = guestRecord.getBloodPressureSystolic() + "/"
                        + guestRecord.getBloodPressureDiastolic();
                int representativeValue = guestRecord.bloodPressure.getRiskLevel();
                state = getResources().getStringArray(R.array.dt_bp_value_state)[representativeValue];
                des = getResources().getStringArray(R.array.dt_bp_des_state)[representativeValue];
                addMeasureItem(getString(R.string.ui_home_sub_xueya), bloodPressureValue,
                        R.drawable.icon_blood_pressure_red_32, state,
                        des);
            }
        }
        if (BaseSportModel.matchesBit20(guestRecord.timeSlot)) {
            if (guestRecord.hasBloodPressureAlert()) {
                breathValue = String.valueOf(guestRecord.getBloodPressureMean());
                // Breathing has no state arrays, so the four-argument form passes only its unit.
                addMeasureItem(getString(R.string.ui_home_huxi), breathValue, R.drawable.icon_breath_red_32,
                        getString(R.string.ui_home_sub_huxi_unit));
            }
        }
        if (guestRecord.hasDetailFlag()) {
            if (guestRecord.hasFatigueValid()) {
                fatigueValue = guestRecord.fatigue.getFatigueName();
                state = getResources().getStringArray(R.array.dt_fatigue_value_type)[guestRecord
                        .getFatigueLevel() - 1];
                des = getResources().getStringArray(R.array.dt_fatigue_des_type)[guestRecord
                        .getFatigueLevel() - 1];
                addMeasureItem(getString(R.string.ui_home_fatigue), fatigueValue,
                        R.drawable.icon_fatigue_red_32, state, des);
            }
        }
        if (guestRecord.hasAlertFlag()) {
            if (guestRecord.hasMoodValid()) {
                MoodModel mood = guestRecord.mood;
                moodValue = mood.getMoodName();
                int representativeValue = mood.moodValue;
                state = getResources().getStringArray(R.array.dt_mood_value_type)[representativeValue - 1];
                des = getResources().getStringArray(R.array.dt_mood_des_type)[representativeValue - 1];
                addMeasureItem(getString(R.string.ui_home_mood), moodValue,
                        R.drawable.icon_mood_red_32, state, des);
            }
        }

    }

    /**
     * Form without a unit: bindData receives an empty valueState, the given state as valueDes and
     * des as state. Blood pressure, fatigue and mood use this form.
     */
    private void addMeasureItem(String title, String value, int title_icon, String state, String des) {
        addMeasureItem(title, value, title_icon, "", state, des);
    }

    /**
     * Form with a unit only: the unit goes into valueState and both state texts are empty.
     */
    private void addMeasureItem(String title, String value, int title_icon, String valueState) {
        addMeasureItem(title, value, title_icon, valueState, "", "");
    }

    /**
     * Takes the first free slot. Once four slots are used, every later call rebinds the fifth
     * slot, so a sixth call would replace the fifth card.
     */
    private void addMeasureItem(String title, String value, int title_icon, String valueState,
            String valueDes, String state) {
        if (firstItem == null) {
            firstItem = (MainUiMeasureItem) findView(R.id.mi_first);
            firstItem.setVisibility(View.VISIBLE);
            firstItem.bindData(title_icon, title, value, valueState, valueDes, state);
        } else if (secondItem == null) {
            secondItem = (MainUiMeasureItem) findView(R.id.mi_second);
            secondItem.setVisibility(View.VISIBLE);
            secondItem.bindData(title_icon, title, value, valueState, valueDes, state);
        } else if (thirdItem == null) {
            thirdItem = (MainUiMeasureItem) findView(R.id.mi_third);
            thirdItem.setVisibility(View.VISIBLE);
            thirdItem.bindData(title_icon, title, value, valueState, valueDes, state);
        } else if (fourthItem == null) {
            fourthItem = (MainUiMeasureItem) findView(R.id.mi_fourth);
            fourthItem.setVisibility(View.VISIBLE);
            fourthItem.bindData(title_icon, title, value, valueState, valueDes, state);
        } else {
            fifthItem = (MainUiMeasureItem) findView(R.id.mi_five);
            fifthItem.setVisibility(View.VISIBLE);
            fifthItem.bindData(title_icon, title, value, valueState, valueDes, state);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Deletion goes through a confirm dialog. On confirm, the record is removed through
            // CursorReader.deleteRemote, resultCode becomes 1 and the activity finishes, so
            // onDestroy then sends the delete broadcast.
            case R.id.tv_delete:
                String deleteText = getResources().getString(R.string.dialog_delete_msg);
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setTitle(deleteText);
                dialog.setConfirmButton(R.string.dialog_delete_ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CursorReader.deleteRemote(item.getItemId());
                        resultCode = 1;
                        activity.finish();
                    }
                });
                dialog.setCancelButton(R.string.dialog_cancel, null);
                dialog.show();
                break;
            case R.id.iv_edit:
                // One button both opens and saves the note. The first tap shows the edit field and
                // the keyboard and puts the cursor at the end; the next tap hides them and saves.
                editing = !editing;
                if (editing) {
                    editButton.setImageResource(R.drawable.bg_measure_save);
                    contentEdit.setVisibility(View.VISIBLE);
                    KeyboardUtils.showKeyboard(activity, contentEdit);
                    int selection = contentEdit.getText().toString().length();
                    contentEdit.setSelection(selection);
                    contentText.setVisibility(View.GONE);
                } else {
                    KeyboardUtils.hideKeyboard(activity, contentEdit);
                    contentEdit.setVisibility(View.GONE);
                    editButton.setImageResource(R.drawable.bg_measure_edit);
                    String text = contentEdit.getText().toString();
                    contentText.setText(text);
                    // Only a changed note is written. The description is set on guestRecord,
                    // serialized back into item, and item's value is stored with updateValue.
                    // resultCode 2 then triggers the update broadcast in onDestroy.
                    if (!text.equals(originalContent)) {
                        guestRecord.setDescription(text);
                        item.setJsonField(guestRecord, GuestRecord.class);
                        CursorReader.updateValue(activity, item.getItemId(), item.getValue());
                        originalContent = text;
                        resultCode = 2;
                    }
                    if (!TextUtils.isEmpty(text)) {
                        contentText.setVisibility(View.VISIBLE);
                    } else {
                        contentText.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the last result counts. The delete broadcast always uses type 14, while the update
        // broadcast uses the fragment's type field.
        if (resultCode == 1) {
            DeleteDataReceiver.sendDeleteBroadcast(14, item.getItemId());
        } else if (resultCode == 2) {
            UpdateDataReceiver.sendUpdateData(type, item.getItemId());
        }

    }

    @Override
    public boolean allowsBack() {
        // While the note field has focus, back only hides the keyboard and clears focus, and
        // returning false keeps the screen open. The next back press falls through to the base
        // rule.
        if (contentEdit.hasFocus()) {
            KeyboardUtils.hideKeyboard(activity, contentEdit);
            contentEdit.clearFocus();
            return false;
        }
        return super.allowsBack();
    }

    @Override
    protected ShareHelper.ShareContent createShareModel() {
        ShareHelper.ShareContent content = new ShareHelper.ShareContent();
        // 类型25为访客记录
        boolean isGuest = item.getType() == 25;
        // Type 25 records are shared with type 8 and all others with type 7.
        content.type = isGuest ? 8 : 7;
        // Reuses the time text already formatted on screen.
        content.date = timeText.getText().toString();
        // All five share items are included every time. Measurements that were not shown pass null
        // as their value.
        content.items = new ShareHelper.ShareItem[] {
                new ShareHelper.ShareItem(getString(R.string.ui_home_xinlv), heartRateValue,
                        getString(R.string.ui_home_sub_xinlv_unit)),
                new ShareHelper.ShareItem(getString(R.string.ui_home_xueya), bloodPressureValue,
                        getString(R.string.ui_xueya_high_unit)),
                new ShareHelper.ShareItem(getString(R.string.ui_home_huxi), breathValue, ""),
                new ShareHelper.ShareItem(getString(R.string.ui_home_fatigue), fatigueValue, ""),
                new ShareHelper.ShareItem(getString(R.string.ui_home_mood), moodValue, "") };
        return content;

    }

}
