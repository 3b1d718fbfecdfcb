/*
 * Edits ten coded profile answers for the current insurance policy and uploads them. onCreate
 * starts from a JSON round trip of the policy's stored detail, or from a blank SavedInfo, and
 * shows each answer that is already set. Tapping a field opens one shared picker popup filled for
 * that field type; the chosen index comes back as a bus event, and setSelection writes it into
 * info and into that field's label. Saving submits an upload task; its completion event reads
 * saveFuture and, on success, starts a policy sync whose completion event leaves the screen.
 */
package com.evdenor.light.activity;

import com.google.gson.annotations.Expose;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.TextView;

import ralviza.DataBinder;
import ralviza.TabActivity;
import ralviza.HulkInfoDetailBinding;
import ralviza.BusHolder;
import ralviza.InsurancePolicy;
import ralviza.HulkSyncPolicies;
import ralviza.HulkInfoRequestTask;
import ralviza.HulkUtils;
import ralviza.DataUtils;
import ralviza.ToastUtils;
import ralviza.DataUploader;
import ralviza.NumberPickerPopup;

import com.evdenor.light.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.google.gson.annotations.SerializedName;

public class HulkInfoDetailActivity extends TabActivity {

    private HulkInfoDetailBinding binding;
    /**
     * Created on first use and reused for every field type; configurePicker resets it each time.
     */
    private NumberPickerPopup pickerDialog;
    private EventHandler eventHandler = new EventHandler();
    /**
     * The answers being edited; every picker choice is written here, and save() uploads this whole
     * object.
     */
    private SavedInfo info;
    /**
     * Set by save() and read by handleHulkSaveDetailEvent, which needs it to be non-null.
     */
    private Future<DataUploader.UploadResponse> saveFuture;
    /**
     * Set only after a successful save, so handleGetInsuranceEvent ignores sync events that this
     * screen did not start.
     */
    private Future<DataUploader.UploadResponse> insuranceFuture;

    /**
     * Each answer is stored as an index into that field's option list, with -1 meaning not
     * answered; the serialized names are the keys used in the JSON.
     */
    public static class SavedInfo implements Serializable {
        private static final long serialVersionUID = 77227341L;

        @Expose
        @SerializedName(value = "Country")
        public int country = -1;
        @Expose
        @SerializedName(value = "People")
        public int people = -1;
        @Expose
        @SerializedName(value = "Province")
        public int province = -1;
        @Expose
        @SerializedName(value = "Income")
        public int income = -1;
        @Expose
        @SerializedName(value = "BloodType")
        public int bloodType = -1;
        @Expose
        @SerializedName(value = "Marriage")
        public int marriage = -1;
        @Expose
        @SerializedName(value = "HasChild")
        public int hasChild = -1;
        @Expose
        @SerializedName(value = "Smoking")
        public int smoking = -1;
        @Expose
        @SerializedName(value = "Drinking")
        public int drinking = -1;
        @Expose
        @SerializedName(value = "Waistline")
        public int waistline = -1;
        @Expose
        @SerializedName(value = "HipMeasurement")
        public int hipMeasurement = -1;

        /**
         * Serializes the given object with DataUtils and parses the text back into the SavedInfo
         * that is returned, going through the serialized field names both ways.
         */
        public static SavedInfo restore(SavedInfo jsonObj) {
            String json = DataUtils.toJson(jsonObj, SavedInfo.class);
            return DataUtils.fromJson(json, SavedInfo.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = (HulkInfoDetailBinding) DataBinder.inflate(LayoutInflater.from(this), R.layout.activity_hulk_info_detail, null, false);
        setContentView(binding.getRoot());

        // The policy's detail decides whether editing starts from saved answers or from a
        // SavedInfo with every field at -1.
        InsurancePolicy current = HulkUtils.getCurrentPolicy();
        if (current.detail != null) {
            info = SavedInfo.restore(current.detail);
        } else {
            info = new SavedInfo();
        }

        ClickHandler handler = new ClickHandler();
        binding.setData(handler);

        binding.increaseInsuranceDesc.setText(Html.fromHtml(getString(R.string.hulk_info_increase_insurance_desc)));
        binding.applyInsuranceDesc.setText(Html.fromHtml(getString(R.string.hulk_info_apply_insurance_desc)));

        InsurancePolicy insurance = HulkUtils.getCurrentPolicy();
        binding.insuranceExpiredDate.setText(Html.fromHtml(HulkUtils.getPeriodText(insurance.startDate, insurance.endDate)));

        // Registered here and unregistered in onDestroy; picker results, save completion and sync
        // completion all arrive through this handler.
        BusHolder.getBus().register(eventHandler);

        // The country row is marked selected unconditionally; the loop below covers types 1 to 10
        // and never reads the country field.
        binding.contentCountry.setSelected(true);

        // readValue with keepOriginal true returns -1 for unanswered fields, which are skipped so
        // their labels stay unselected. Example: smoking 2 calls setSelection(7, 2), which writes
        // 2 back and shows the third smoking label.
        for (int type = 1; type < 11; type++) {
            int start = readValue(type, true);
            if (start >= 0) {
                setSelection(type, start);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(eventHandler);
    }

    @Override
    public void onBackPressed() {
        // A visible picker is dismissed first, so Back closes the popup before it leaves the
        // screen; handleGetInsuranceEvent and goBack also come through here.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the picker for one field type and creates the popup on the first call.
     */
    private void applyStatusBarTint(int type) {
        if (pickerDialog == null) {
            pickerDialog = new NumberPickerPopup(this, null);
        }
        configurePicker(pickerDialog, type);
        pickerDialog.show();
    }

    private void configurePicker(NumberPickerPopup pickerPopup, int type) {

        // Clears the range, value, wrapping and labels left from the previous field type before
        // the new ones are applied, because the same popup serves every type and their option
        // counts differ.
        pickerPopup.setMinValue(0);
        pickerPopup.setMaxValue(0);

        pickerPopup.setWrapSelector(false);

        pickerPopup.setValue(0);
        pickerPopup.setValues((String[]) null);

        final String[] opts = getOptionLabels(type);
        // An unanswered field (-1) opens at index 0, the first option.
        int startValue = getClampedValue(type);

        pickerPopup.setTitle(getHintText(type));
        pickerPopup.setMinValue(0);
        pickerPopup.setMaxValue(opts.length - 1);
        pickerPopup.setWrapSelector(false);
        // The field type is stored on the popup as its start value; handleNumberPickerEvent passes
        // result.startValue back to setSelection as the type.
        pickerPopup.setStartValue(type);
        pickerPopup.setValue(startValue);
        pickerPopup.setValues(opts);
    }

    /**
     * Indexed directly by type 1 to 10, so slot 0 stays empty; each list is built on its first
     * request and kept for the activity's life.
     */
    private ArrayList<Option>[] optionCache = new ArrayList[11];

    private ArrayList<Option> loadOptions(int type) {
        ArrayList<Option> options = optionCache[type];
        if (options != null) {
            return options;
        }
        optionCache[type] = options = new ArrayList<>();
        // Types 9 and 10 skip the string arrays, and option i has value i, so a stored index
        // equals the measurement itself.
        if (10 == type || 9 == type) {
            // waistline and hip measurement, 0..200 cm
            for (int i = 0; i < 201; i++) {
                Option opt = new Option();
                opt.label = getString(R.string.hulk_detail_unit_cm, i);
                opt.value = i;
                options.add(opt);
            }
        } else {
            // Each other type reads a string array whose items have the form "label|value"; the
            // pipe is escaped because split takes a regular expression. Example: "A|3" gives label
            // A and value 3. An item without a pipe, or with a value that is not a number, throws.
            int resId = getOptionsResId(type);
            String[] opts = getResources().getStringArray(resId);
            for (String opt : opts) {
                String[] pairs = opt.split("\\|");
                Option o = new Option();
                o.label = pairs[0];
                o.value = Integer.valueOf(pairs[1]);
                options.add(o);
            }
        }
        return options;
    }

    /**
     * Maps types 1 to 8 to their option arrays; types 9, 10 and anything else throw, and
     * loadOptions never calls it for 9 or 10.
     */
    private int getOptionsResId(int type) {
        int resId;
        switch (type) {
            case 0x1:
                resId = R.array.hulk_people;
                break;
            case 0x2:
                resId = R.array.hulk_province;
                break;
            case 0x3:
                resId = R.array.hulk_income;
                break;
            case 0x4:
                resId = R.array.hulk_blood_type;
                break;
            case 0x5:
                resId = R.array.hulk_marriage;
                break;
            case 0x6:
                resId = R.array.hulk_has_child;
                break;
            case 0x7:
                resId = R.array.hulk_smoking;
                break;
            case 0x8:
                resId = R.array.hulk_drinking;
                break;
            case 0x9:
                throw new RuntimeException("invalid type for number picker");
            case 0xA:
                throw new RuntimeException("invalid type for number picker");
            default:
                throw new RuntimeException("invalid type for number picker");
        }
        return resId;
    }

    /**
     * Gives the picker title for each type from 1 to 10; any other type throws.
     */
    private String getHintText(int type) {
        int resId;
        switch (type) {
            case 0x1:
                resId = R.string.hulk_info_people_hint;
                break;
            case 0x2:
                resId = R.string.hulk_info_province_hint;
                break;
            case 0x3:
                resId = R.string.hulk_info_income_hint;
                break;
            case 0x4:
                resId = R.string.hulk_info_blood_type_hint;
                break;
            case 0x5:
                resId = R.string.hulk_info_marriage_hint;
                break;
            case 0x6:
                resId = R.string.hulk_info_has_child_hint;
                break;
            case 0x7:
                resId = R.string.hulk_info_smoking_hint;
                break;
            case 0x8:
                resId = R.string.hulk_info_drinking_hint;
                break;
            case 0x9:
                resId = R.string.hulk_info_waistline_hint;
                break;
            case 0xA:
                resId = R.string.hulk_info_hip_measurement_hint;
                break;
            default:
                throw new RuntimeException("invalid type for number picker");
        }
        return getString(resId);
    }

    /**
     * Keeps the labels in option order, so a picker index points straight at the same position in
     * loadOptions(type).
     */
    private String[] getOptionLabels(int type) {
        final ArrayList<Option> list = loadOptions(type);
        final ArrayList<String> opts = new ArrayList<>();
        for (Option opt : list) {
            opts.add(opt.label);
        }
        return opts.toArray(new String[0]);
    }

    /**
     * Same as readValue, but raises -1 to 0 so the picker gets a valid start index.
     */
    private int getClampedValue(int type) {
        return readValue(type, false);
    }

    /**
     * Reads the stored index for a type; keepOriginal keeps -1 so callers can tell that a field is
     * unanswered, otherwise negatives become 0. Types outside 1 to 10 throw.
     */
    private int readValue(int type, boolean keepOriginal) {
        int _pos;
        switch (type) {
            case 0x1:
                _pos = info.people;
                break;
            case 0x2:
                _pos = info.province;
                break;
            case 0x3:
                _pos = info.income;
                break;
            case 0x4:
                _pos = info.bloodType;
                break;
            case 0x5:
                _pos = info.marriage;
                break;
            case 0x6:
                _pos = info.hasChild;
                break;
            case 0x7:
                _pos = info.smoking;
                break;
            case 0x8:
                _pos = info.drinking;
                break;
            case 0x9:
                _pos = info.waistline;
                break;
            case 0xA:
                _pos = info.hipMeasurement;
                break;
            default:
                throw new RuntimeException("invalid type for number picker");
        }
        return keepOriginal ? _pos : Math.max(0, _pos);
    }

    /**
     * Writes pos into the field for the type and updates that field's own label view in the
     * binding.
     */
    private void setSelection(int type, int pos) {
        final TextView labelView;
        switch (type) {
            case 0x1:
                info.people = pos;
                labelView = binding.insuranceClaim;
                break;
            case 0x2:
                info.province = pos;
                labelView = binding.insuranceRenew;
                break;
            case 0x3:
                info.income = pos;
                labelView = binding.insurancePrice;
                break;
            case 0x4:
                info.bloodType = pos;
                labelView = binding.insuranceDetailTitle;
                break;
            case 0x5:
                info.marriage = pos;
                labelView = binding.insuranceType;
                break;
            case 0x6:
                info.hasChild = pos;
                labelView = binding.insuranceAmount;
                break;
            case 0x7:
                info.smoking = pos;
                labelView = binding.insuranceCancel;
                break;
            case 0x8:
                info.drinking = pos;
                labelView = binding.insuranceCoverage;
                break;
            case 0x9:
                info.waistline = pos;
                labelView = binding.insuranceUpgrade;
                break;
            case 0xA:
                info.hipMeasurement = pos;
                labelView = binding.insuranceDuration;
                break;
            default:
                throw new RuntimeException("invalid type for number picker");
        }
        // The selected state marks the label as answered; a negative pos clears it and leaves the
        // old text in place.
        labelView.setSelected(pos >= 0);
        if (pos >= 0) {
            // The stored value is the list position, not Option.value, so a non-negative pos must
            // be below the option count.
            String[] opts = getOptionLabels(type);
            labelView.setText(opts[pos]);
        }
    }

    /**
     * One picker entry: the text shown and the number parsed from its array item.
     */
    public static class Option {
        public String label;
        public int value;
    }

    public class EventHandler {

        private EventHandler() {
        }

        /**
         * The picker result carries the field type in startValue and the chosen index in
         * selectedValue.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleNumberPickerEvent(NumberPickerPopup.PickerResult result) {
            setSelection(result.startValue, result.selectedValue);
        }

        /**
         * Takes the outcome from saveFuture rather than from the event; get() blocks the main
         * thread until the task has finished.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleHulkSaveDetailEvent(HulkInfoRequestTask.Factory resp) {
            dismissLoading();
            try {
                DataUploader.UploadResponse response = saveFuture.get();
                // Success chains a policy sync instead of closing, so the screen closes only when
                // that sync also succeeds. Codes -304, -306 and -309 get their own messages, and
                // any other failure, including an exception from the task, shows the network
                // toast.
                if (response.success) {
                    HulkSyncPolicies syncRequest = new HulkSyncPolicies();
                    insuranceFuture = DataUploader.getPrimaryScheduler().submit(syncRequest);
                } else if (-304 == response.resultCode) {
                    ToastUtils.showToast(HulkInfoDetailActivity.this, getString(R.string.join_hulk_not_match));
                } else if (-306 == response.resultCode) {
                    ToastUtils.showToast(HulkInfoDetailActivity.this, getString(R.string.hulk_toast_switched));
                } else if (-309 == response.resultCode) {
                    ToastUtils.showToast(HulkInfoDetailActivity.this, getString(R.string.hulk_policy_out_time_tip));
                } else {
                    ToastUtils.showToast(HulkInfoDetailActivity.this, getString(R.string.hulk_home_toast_no_network));
                }
            } catch (InterruptedException | ExecutionException ignored) {
                ToastUtils.showToast(HulkInfoDetailActivity.this, getString(R.string.hulk_home_toast_no_network));

            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleGetInsuranceEvent(HulkSyncPolicies.HulkSyncEvent r) {
            // Sync events that arrive with no pending future from this screen are ignored.
            if (insuranceFuture != null) {
                dismissLoading();
                try {
                    DataUploader.UploadResponse resp = insuranceFuture.get();
                    if (resp.success) {
                        // Success goes through onBackPressed, which only dismisses the picker if
                        // it happens to be open.
                        onBackPressed();
                    } else {
                        ToastUtils.showToast(getApplicationContext(), R.string.hulk_home_toast_no_network);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    ToastUtils.showToast(getApplicationContext(), R.string.hulk_home_toast_no_network);

                }
                // Cleared after handling so that a later sync event does not reuse the finished
                // future.
                insuranceFuture = null;
            }
        }
    }

    /**
     * Bound to the layout through binding.setData; openPicker takes the field type, 1 to 10.
     */
    public class ClickHandler {

        public void openPicker(int type) {
            applyStatusBarTint(type);
        }

        public void save() {
            // The loading indicator stays until handleHulkSaveDetailEvent dismisses it.
            showLoading("");
            // The task receives the live info object with every edit made so far.
            HulkInfoRequestTask request = new HulkInfoRequestTask(info);
            saveFuture = DataUploader.getPrimaryScheduler().submit(request);
        }

        public void goBack() {
            onBackPressed();
        }
    }
}
