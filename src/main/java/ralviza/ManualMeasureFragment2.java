/*
 * Shows one manual measurement record: its time, up to five result rows and an editable note, with
 * delete, edit and share actions. initViews reads the bound item's HealthDataSet, fills the rows
 * whose flags are set and keeps each shown value's text in a field; createShareModel later builds
 * the share list from those same fields. Deleting, or saving a changed note, records the outcome
 * in resultState, and onDestroy then sends the matching delete or update broadcast. While the note
 * editor has focus, allowsBack takes the back press to close the keyboard.
 */
package ralviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.ShareHelper.ShareContent;
import ralviza.ShareHelper.ShareItem;

import com.evdenor.light.R;
import com.evdenor.light.activity.fragment.NewFragmentActivity;
import com.evdenor.light.utils.widget.MainUiMeasureItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ManualMeasureFragment2 extends BaseFragment implements View.OnClickListener, BackPressHandler {

    private TextView timeView;
    private MainUiMeasureItem firstItem;
    private MainUiMeasureItem secondItem;
    private MainUiMeasureItem thirdItem;
    private MainUiMeasureItem fourthItem;
    private MainUiMeasureItem fifthItem;
    private EditText contentEdit;
    private TextView contentView;
    private ImageView editButton;
    /**
     * True while the note editor is open; each tap on the edit button flips it.
     */
    private boolean editing;

    // 0: unchanged, 1: deleted, 2: edited
    private int resultState = 0;
    /**
     * These texts stay null unless the matching section is shown, which is how createShareModel
     * knows what to include.
     */
    private String heartRateText;
    private String breathText;
    private String moodText;
    private String fatigueText;
    private String bloodPressureText;
    private HealthDataSet measure;
    /**
     * Last saved note text. It is compared on save so that an unchanged note causes no write.
     */
    private String originalContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_ui_manual_measure, null,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Runs from onViewCreated. The host activity is cast to NewFragmentActivity to register this
     * fragment as its back handler, so any other host type fails with a ClassCastException.
     */
    protected void initViews() {
        ((NewFragmentActivity) activity).setBackPressHandler(this);
        editButton = (ImageView) findView(R.id.iv_edit);
        editButton.setOnClickListener(this);

        contentEdit = (EditText) findView(R.id.et_content);

        TextView deleteBtn = (TextView) findView(R.id.tv_delete);
        deleteBtn.setOnClickListener(this);

        // Month report items are read-only: the delete button, edit button and editor are hidden.
        if(item instanceof FamilyMonthReport) {
            deleteBtn.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            contentEdit.setVisibility(View.GONE);
        }
        timeView = (TextView) findView(R.id.tv_time);
        contentView = (TextView) findView(R.id.tv_content);
        measure = item.getTarget(HealthDataSet.class);
        originalContent=measure.getDescription();

        // An empty note hides the note views and the edit button, so a note can only be edited
        // when one already exists.
        if (TextUtils.isEmpty(originalContent)){
            contentEdit.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        } else {
            // The edit button is shown only for items that are not month reports, matching the
            // earlier hide.
            if (!(item instanceof FamilyMonthReport)) {
                editButton.setVisibility(View.VISIBLE);
            }
            contentView.setText(originalContent);
            contentEdit.setText(originalContent);
        }

        long timeStamp = item.getTime();
        // The time label uses a pattern from resources in the device locale; its text is reused as
        // the share date.
        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(
                R.string.dateformat_kkmm_other), Locale.getDefault());
        timeView.setText(sdf.format(timeStamp));

        // 心率
        if (BaseSportModel.matchesBit40(measure.timeSlot)&& measure.hasBloodPressureFlag()) {
            // Sections are added in a fixed order (heart rate, blood pressure, breath, fatigue,
            // mood), each to the next free slot. The risk level indexes both the value and the
            // description arrays, so it must stay within their length.
            heartRateText = String.valueOf(measure.getBloodPressurePulse());
             int heartRateValue = measure.bloodPressure.getRiskLevelFor(DataUtils.getCurrentUser());
            String heartValue = getResources()
                    .getStringArray(R.array.dt_heart_value_state)
                    [heartRateValue];
            String heartValueState =
                    getResources().getStringArray(R.array.dt_heart_des_state)
                            [heartRateValue];
            // Heart rate calls the six-argument form directly, with the unit as bodyValue.
            addMeasureItem(getString(R.string.ui_home_xinlv), heartRateText,
                    R.drawable.icon_heart_rate_red_32,getString(R.string.ui_home_sub_xinlv_unit),heartValue,heartValueState);
        }
        // 血压
        if (BaseSportModel.matchesOutsideMask7F(measure.timeSlot)&& measure.hasBloodPressureValid()) {
            // Shown as systolic over diastolic; for example, 120 and 80 give 120/80.
            bloodPressureText = measure.getBloodPressureSystolic() + "/" + measure.getBloodPressureDiastolic();
            int bloodPressureValue = measure.bloodPressure.getRiskLevel();
            String bloodPressure =
                    getResources().getStringArray(R.array.dt_bp_value_state)
                            [bloodPressureValue];
            String bloodPressureValueState = getResources().getStringArray(R.array.dt_bp_des_state)
                           [bloodPressureValue];
            // Goes through the five-argument form, so bodyValue is empty and the two strings
            // become bodyValueState and description.
            addMeasureItem(getString(R.string.ui_home_sub_xueya), bloodPressureText,
                    R.drawable.icon_blood_pressure_red_32,bloodPressure,bloodPressureValueState);
        }
        // 呼吸
        if (BaseSportModel.matchesBit20(measure.timeSlot)&& measure.hasBloodPressureAlert()) {
            // The breath value is taken from getBloodPressureMean. Only its unit is passed, which
            // leaves the two state strings empty.
            breathText = String.valueOf(measure.getBloodPressureMean());
            addMeasureItem(getString(R.string.ui_home_huxi), breathText,
                    R.drawable.icon_breath_red_32, getString(
                            R.string.ui_home_sub_huxi_unit));
        }
        // 疲劳
        if (measure.hasDetailFlag() && measure.hasFatigueValid()) {
            fatigueText = measure.fatigue.getFatigueName();
            // Fatigue levels are 1-based while the arrays are 0-based: level 1 reads index 0, and
            // level 3 reads index 2. A level of 0 would give index -1 and throw.
            String fatigueValue = getResources()
                    .getStringArray(R.array.dt_fatigue_value_type)
                    [measure.getFatigueLevel()-1];
            String fatigueValueState =
                    getResources().getStringArray(R.array.dt_fatigue_des_type)
                            [measure.getFatigueLevel()-1];

            addMeasureItem(getString(R.string.ui_home_fatigue), fatigueText,
                    R.drawable.icon_fatigue_red_32,fatigueValue,fatigueValueState);
        }
        // 情绪
        if ((measure.hasAlertFlag() && measure.hasMoodValid())) {
            MoodModel mood = measure.mood;
            moodText = mood.getMoodName();
            // Mood values are 1-based like fatigue, so value 2 reads index 1 of both arrays.
            int moodValueType = mood.moodValue;
            String moodValue = getResources()
                    .getStringArray(R.array.dt_mood_value_type)
                    [moodValueType-1];
            String moodValueState =
                    getResources().getStringArray(R.array.dt_mood_des_type)
                            [moodValueType-1];
            addMeasureItem(getString(R.string.ui_home_mood), moodText,
                    R.drawable.icon_mood_red_32,moodValue,moodValueState);
        }
    }

    /**
     * Shows the measurement in the first free item slot.
     */
    private void addMeasureItem(String title, String value, int resId,String bodyValue,String bodyValueState,String description){
        // Each slot view is looked up only when first used, and a null field means that slot is
        // still free. At most five sections call this, so each slot is used at most once and the
        // last branch covers only the fifth.
        if (firstItem == null){
            firstItem = (MainUiMeasureItem)findView(R.id.mi_first);
            firstItem.setVisibility(View.VISIBLE);
            firstItem.bindData(resId, title, value,bodyValue,bodyValueState,description);
        } else if (secondItem == null){
            secondItem = (MainUiMeasureItem)findView(R.id.mi_second);
            secondItem.setVisibility(View.VISIBLE);
            secondItem.bindData(resId, title, value,bodyValue,bodyValueState,description);
        } else if(thirdItem == null){
            thirdItem = (MainUiMeasureItem)findView(R.id.mi_third);
            thirdItem.setVisibility(View.VISIBLE);
            thirdItem.bindData(resId, title, value,bodyValue,bodyValueState,description);
        }else if(fourthItem == null){
            fourthItem = (MainUiMeasureItem)findView(R.id.mi_fourth);
            fourthItem.setVisibility(View.VISIBLE);
            fourthItem.bindData(resId, title, value,bodyValue,bodyValueState,description);
        }else {
            fifthItem = (MainUiMeasureItem)findView(R.id.mi_five);
            fifthItem.setVisibility(View.VISIBLE);
            fifthItem.bindData(resId, title, value,bodyValue,bodyValueState,description);
        }
    }

    /**
     * Inserts an empty string as bodyValue, so the caller's bodyValue and bodyValueState land in
     * the six-argument form's bodyValueState and description. For blood pressure, the value-state
     * string ends up as bodyValueState and the description string as description.
     */
    private void addMeasureItem(String title, String value, int resId,String bodyValue,String bodyValueState){
        addMeasureItem(title,value,resId,"",bodyValue,bodyValueState);
    }

    /**
     * Passes the unit as bodyValue, with an empty state and description.
     */
    private void addMeasureItem(String title, String value, int resId, String bodyValue) {
        addMeasureItem(title,value,resId,bodyValue,"","");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                String message = getResources()
                        .getString(R.string.dialog_delete_msg);
                // Deletion waits for confirmation. Confirming deletes the record remotely, marks
                // resultState as deleted and closes the activity, and onDestroy then sends the
                // delete broadcast.
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setTitle(message);
                dialog.setConfirmButton(R.string.dialog_delete_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CursorReader.deleteRemote(item.getItemId());
                                resultState = 1;
                                activity.finish();
                            }
                        });
                dialog.setCancelButton(R.string.dialog_cancel,null);
                dialog.show();
                break;
            case R.id.iv_edit:
                // The same button opens the editor and then saves; the icon switches between the
                // edit and save images to show which.
                editing = !editing;
                if (editing){
                    editButton.setImageResource(R.drawable.bg_measure_save);
                    contentEdit.setVisibility(View.VISIBLE);
                    KeyboardUtils.showKeyboard(activity,contentEdit);
                    // Places the cursor after the existing text.
                    contentEdit.setSelection(contentEdit.getText().toString().length());
                    contentView.setVisibility(View.GONE);
                }else {
                    KeyboardUtils.hideKeyboard(activity,contentEdit);
                    contentEdit.setVisibility(View.GONE);
                    editButton.setImageResource(R.drawable.bg_measure_edit);
                    String content = contentEdit.getText().toString();
                    contentView.setText(content);
                    // Only a changed note is written: the updated measure is serialised back into
                    // the item's JSON field, and that value is stored under the item id.
                    // originalContent then moves forward, so saving again without changes writes
                    // nothing.
                    if (!content.equals(originalContent)) {
                        measure.setDescription(content);
                        item.setJsonField(measure, HealthDataSet.class);
                        CursorReader.updateValue(activity, item.getItemId(), item.getValue());
                        originalContent = content;
                        // Marks the edit for onDestroy; a later delete overwrites this with 1.
                        resultState = 2;
                    }

                    // An emptied note hides the text view, leaving only the edit button.
                    if (TextUtils.isEmpty(content)){
                        contentView.setVisibility(View.GONE);
                    } else {
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean allowsBack() {
        // While the editor has focus, the first back press only hides the keyboard, clears focus
        // and returns false. A second press reaches the base class check.
        if (contentEdit.hasFocus()) {
            KeyboardUtils.hideKeyboard(activity, contentEdit);
            contentEdit.clearFocus();
            return false;
        } else {
            return super.allowsBack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Broadcasts go out only as the fragment is destroyed, once per screen, using the state
        // left by the last delete or save.
        if (resultState == 1) {
            DeleteDataReceiver.sendDeleteBroadcast(14,item.getItemId());
        }else if (resultState == 2){
            UpdateDataReceiver.sendUpdateData(type,item.getItemId());
        }
    }

    @Override
    protected ShareContent createShareModel() {
        ShareContent model = new ShareContent();
        // Type 25 items share as type 8, and all others as type 7.
        boolean isExercise = item.getType()== 25;
        model.type = isExercise ? 8 : 7;
        model.date = timeView.getText().toString();
        ArrayList<ShareItem> shareItems = new ArrayList<ShareItem>();

        // Only sections filled in initViews have non-empty text, so the share list mirrors the
        // visible rows in the same order. Heart rate and breath carry units; the others use an
        // empty unit.
        if(!TextUtils.isEmpty(heartRateText)) {
            ShareItem item = new ShareItem(getString(R.string.ui_home_xinlv), heartRateText, getString(R.string.ui_home_sub_xinlv_unit));
            shareItems.add(item);
        }
        if(!TextUtils.isEmpty(bloodPressureText)) {
            ShareItem item = new ShareItem(getString(R.string.ui_home_sub_xueya), bloodPressureText, "");
            shareItems.add(item);
        }
        if(!TextUtils.isEmpty(breathText)) {
            ShareItem item = new ShareItem(getString(R.string.ui_home_huxi), breathText, activity.getString(R.string.ui_home_sub_huxi_unit));
            shareItems.add(item);
        }
        if(!TextUtils.isEmpty(fatigueText)) {
            ShareItem item = new ShareItem(getString(R.string.ui_home_fatigue), fatigueText, "");
            shareItems.add(item);
        }
        if(!TextUtils.isEmpty(moodText)) {
            ShareItem item = new ShareItem(getString(R.string.ui_home_mood), moodText, "");
            shareItems.add(item);
        }
        // ShareContent.items is an array, so the list is copied into one in order; with no
        // sections the array is empty.
        ShareItem[] shareArray = new ShareItem[shareItems.size()];
        for(int i=0;i<shareArray.length;i++){
            shareArray[i] = shareItems.get(i);
        }
        model.items = shareArray;
        return model;
    }
}
