/*
 * Shows one day's cardio readings (blood pressure, heart rate, breath rate) hour by hour, and
 * builds a share card for the chosen hour. onViewCreated calls loadMeasurements, which sorts the
 * inherited items into three maps keyed by hour of day and passes them to the MatrixView. Each
 * time an hour is picked there, onSelectChanged fills the value, advice and arrow views and
 * records selectedHour and bpLevel. createShareModel later reads those same maps, the views'
 * current text and bpLevel, so it reflects whatever onSelectChanged last drew. Taps on the three
 * tiles open detail screens for the first matching item.
 */
package ralviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.fragment.NewFragmentActivity;
import com.evdenor.light.activity.set.BraceletSettingActivity;
import com.evdenor.light.utils.widget.MatrixView;

import ralviza.BloodPressureData.BloodPressureItem;
import ralviza.BreathData.BreathEntry;
import ralviza.HeartRateData.HeartRateEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CardioFragment extends BaseFragment implements View.OnClickListener, SelectionHost.OnSelectChangeListener {
    private MatrixView matrixView;
    private TextView adviceHr, adviceBp;
    private TextView hrValue, bpValue, rrValue;
    private TextView hrArrow, bpArrow;
    private TextView modeDesc;
    private View modeLayout, modeSetting;
    /**
     * Keys are hours of the day, 0 to 23, from Calendar.HOUR_OF_DAY in the default time zone, so
     * 24 is the capacity hint; put overwrites, so for two readings in one hour the one loaded
     * later is kept.
     */
    private SparseArray<HeartRateEntry> hrByHour = new SparseArray<>(24);
    private SparseArray<BreathEntry> rrByHour = new SparseArray<>(24);
    private SparseArray<BloodPressureItem> bpByHour = new SparseArray<>(24);
    // save data for share
    private int selectedHour;
    /**
     * Result of bloodPressureLevel for the selected hour, reset to 0 on each selection and left 0
     * when that hour has no blood-pressure entry; sent as the share card's fatigueLevel.
     */
    private int bpLevel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent and kept in rootView, where the inherited view
        // lookups are expected to find it.
        rootView = inflater.inflate(R.layout.main_ui_cardio, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no items, loading and all view lookups are skipped, so every view field stays null;
        // onResume repeats this check for that reason.
        if (items == null) {
            return;
        }

        // Must run before setData, since the matrix receives these three maps and shows what they
        // hold at that moment.
        loadMeasurements();

        matrixView = (MatrixView) findView(R.id.matrix_view);
        matrixView.setOnSelectChangeListener(this);
        matrixView.setData(bpByHour, hrByHour, rrByHour);

        adviceHr = (TextView) findView(R.id.advice_hr);
        adviceBp = (TextView) findView(R.id.advice_bp);
        hrValue = (TextView) findView(R.id.hr_value);
        bpValue = (TextView) findView(R.id.bp_value);
        rrValue = (TextView) findView(R.id.rr_value);
        hrArrow = (TextView) findView(R.id.hr_arrow);
        bpArrow = (TextView) findView(R.id.bp_arrow);

        DataUtils.setBoldFont(hrValue);
        DataUtils.setBoldFont(bpValue);
        DataUtils.setBoldFont(rrValue);

        findView(R.id.blood_pressure).setOnClickListener(this);
        findView(R.id.heart_rate).setOnClickListener(this);
        findView(R.id.breath).setOnClickListener(this);

        modeDesc = (TextView) findView(R.id.tv_mode_desc);
        modeLayout = findView(R.id.rl_measure_mode);
        modeSetting = findView(R.id.tv_mode_setting);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Guards modeLayout and modeDesc, which are null when onViewCreated returned early.
        if (items == null) {
            return;
        }

        // The measure-mode row appears only with a bound device that DataUtils treats as special;
        // its text is refreshed on each resume so a change made in the settings screen shows on
        // return.
        if (LightApplication.isDeviceBound() &&DataUtils.isSpecialDevice()) {
            modeLayout.setVisibility(View.VISIBLE);
            modeDesc.setText(DataUtils.getCardioMeasureModeText());
            modeSetting.setOnClickListener(this);
        } else {
            modeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectChanged(final int hour) {
        // Reset first so an hour without blood pressure does not keep the previous hour's level
        // for sharing.
        bpLevel = 0;
        selectedHour = hour;
        HeartRateEntry hrEntry = hrByHour.get(hour);
        BloodPressureItem bpEntry = bpByHour.get(hour);
        BreathEntry rrEntry = rrByHour.get(hour);

        if (hrEntry != null) {
            adviceHr.setVisibility(View.VISIBLE);
            adviceHr.setText(DataUtils.getHeartRateAdvice(getActivity(), hrEntry));
            hrValue.setText(hrEntry.value + "");

            // The heart-rate arrow follows the risk level from the entry's state and value: 1
            // shows the up arrow, 2 the down arrow, and 0 or any other value hides it.
            switch (BloodPressureRecord.computeRiskLevel(null, hrEntry.state, hrEntry.value)) {
                case 0:
                    hrArrow.setVisibility(View.GONE);
                    break;
                case 1:
                    hrArrow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.cardio_arrow_up), null, null, null);
                    hrArrow.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    hrArrow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.cardio_arrow_down), null, null, null);
                    hrArrow.setVisibility(View.VISIBLE);
                    break;
                default:
                    hrArrow.setVisibility(View.GONE);
                    break;
            }

        } else {
            hrValue.setText(getString(R.string.cardio_no_value));
            adviceHr.setVisibility(View.GONE);
            hrArrow.setVisibility(View.GONE);
        }

        if (bpEntry != null) {
            bpLevel = bloodPressureLevel(bpEntry);
            adviceBp.setVisibility(View.VISIBLE);
            adviceBp.setText(DataUtils.getBloodPressureAdvice(getActivity(), bpEntry));
            bpValue.setText(String.format(Locale.ENGLISH, "%d/%d", bpEntry.sbp, bpEntry.dbp));

            // The arrow uses the entry's own level, not bpLevel: level 0 gets the down arrow, 1
            // and 2 none, 3 and 4 the up arrow, and anything else none.
            switch (bpEntry.getLevel()) {
                case 0:
                    bpArrow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.cardio_arrow_down), null, null, null);
                    bpArrow.setVisibility(View.VISIBLE);
                    break;
                case 1:
                case 2:
                    bpArrow.setVisibility(View.GONE);
                    break;
                case 3:
                case 4:
                    bpArrow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.cardio_arrow_up), null, null, null);
                    bpArrow.setVisibility(View.VISIBLE);
                    break;
                default:
                    bpArrow.setVisibility(View.GONE);
                    break;
            }
        } else {
            adviceBp.setVisibility(View.GONE);
            bpValue.setText(getString(R.string.cardio_no_value));
            bpArrow.setVisibility(View.GONE);
        }

        if (rrEntry != null) {
            rrValue.setText(rrEntry.value + "");
        } else {
            rrValue.setText(getString(R.string.cardio_no_value));
        }
    }

    // 1 for low pressure, 2 for high pressure, 0 otherwise
    private int bloodPressureLevel(BloodPressureItem bpEntry) {
        // Both readings must cross the same side: 85/55 gives 1 and 130/85 gives 2, but 130/75 or
        // 85/65 give 0 because only one bound is crossed.
        if (bpEntry.sbp < 90 && bpEntry.dbp < 60) {
            return 1;
        }
        if (bpEntry.sbp > 120 && bpEntry.dbp > 80) {
            return 2;
        }
        return 0;
    }

    private void loadMeasurements() {
        ArrayList<HomeSubDataModel> items = this.items;
        // Cleared first because the matrix holds these same map objects, and a reload must not
        // keep hours from a previous load.
        bpByHour.clear();
        hrByHour.clear();
        rrByHour.clear();

        for (HomeSubDataModel item : items) {
            // Type 17 carries a list of readings, each stored under the hour of its own timestamp.
            if (item.getType() == 17) {
                Calendar time = Calendar.getInstance();
                BloodPressureData data = item.getTarget(BloodPressureData.class);

                for (BloodPressureItem bp : data.items) {
                    time.setTimeInMillis(bp.time);
                    int hour = time.get(Calendar.HOUR_OF_DAY);
                    bpByHour.put(hour, bp);
                }

            } else if (item.getType() == 5) {
                // For type 5, the day of the item's time selects which stored records to query,
                // and each record's JSON is turned into an item under its own hour; the records
                // are looked up only when the item has a positive id.
                BloodPressureRecord bp = item.getTarget(BloodPressureRecord.class);
                bp.time = item.getTime();
                ArrayList<DataRecord> records = new ArrayList<>();
                if (item.getItemId() > 0) {
                    records = CursorReader.queryRecords(getActivity(), 5, DataUtils.formatDay(bp.time));
                }
                Calendar time = Calendar.getInstance();
                for (DataRecord rec : records) {
                    time.setTimeInMillis(rec.getTime());
                    BloodPressureRecord bpRecord = DataUtils.fromJson(rec.getValue(), BloodPressureRecord.class);
                    bpRecord.time = rec.getTime();
                    int hour = time.get(Calendar.HOUR_OF_DAY);
                    bpByHour.put(hour, BloodPressureItem.fromRecord(bpRecord));
                }
            }

            // This is a separate if chain, not part of the one above, so one item is tested for
            // heart-rate and breath types too.
            if (item.getType() == 16) {
                Calendar time = Calendar.getInstance();
                HeartRateData data = item.getTarget(HeartRateData.class);

                for (HeartRateEntry bp : data.items) {
                    time.setTimeInMillis(bp.time);
                    int hour = time.get(Calendar.HOUR_OF_DAY);
                    hrByHour.put(hour, bp);
                }

            } else if (item.getType() == 3) {
                BloodPressureRecord bp = item.getTarget(BloodPressureRecord.class);
                bp.time = item.getTime();
                // Records are queried by day for type 3, and each record's JSON is converted to a
                // heart-rate entry under its own hour; a null result is skipped.
                ArrayList<DataRecord> records = CursorReader.queryRecords(getActivity(), 3, DataUtils.formatDay(item.getTime()));

                if (records != null) {
                    Calendar time = Calendar.getInstance();
                    for (DataRecord rec : records) {
                        time.setTimeInMillis(rec.getTime());
                        BloodPressureRecord bpRecord = DataUtils.fromJson(rec.getValue(), BloodPressureRecord.class);
                        bpRecord.time = rec.getTime();
                        int hour = time.get(Calendar.HOUR_OF_DAY);
                        hrByHour.put(hour, HeartRateEntry.fromRecord(bpRecord));
                    }
                }
            }

            // Types 18 and 6 both fill the breath map, and the same pair picks the breath tile's
            // target in onClick.
            if (item.getType() == 18 || item.getType() == 6) {
                Calendar time = Calendar.getInstance();
                BreathData data = item.getTarget(BreathData.class);

                for (BreathEntry bp : data.items) {
                    time.setTimeInMillis(bp.time);
                    int hour = time.get(Calendar.HOUR_OF_DAY);
                    rrByHour.put(hour, bp);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each tile opens the first item of its types, in list order, and falls back to the named
        // tab when there is none.
        if (R.id.breath == id) {
            for (HomeSubDataModel item : items) {
                if (item.getType() == 18 || item.getType() == 6) {
                    DataUtils.startActivityForItem(activity, item);
                    return;
                }
            }
            activity.openTab(NewFragmentActivity.class, "respiration_rate", null);

        } else if (R.id.blood_pressure == id) {
            for (HomeSubDataModel item : items) {
                if (item.getType() == 17 || item.getType() == 5) {
                    DataUtils.startActivityForItem(activity, item);
                    return;
                }
            }

            activity.openTab(NewFragmentActivity.class, "blood_pressure", null);

        } else if (R.id.heart_rate == id) {
            for (HomeSubDataModel item : items) {
                if (item.getType() == 16 || item.getType() == 3) {
                    DataUtils.startActivityForItem(activity, item);
                    return;
                }
            }

            activity.openTab(NewFragmentActivity.class, "heart_rate", null);

        } else if (R.id.tv_mode_setting == id) {
            activity.openWithAnim(BraceletSettingActivity.class, true);
        }
    }

    @Override
    protected ShareHelper.ShareContent createShareModel() {

        HeartRateEntry hr = hrByHour.get(selectedHour);
        BloodPressureItem bp = bpByHour.get(selectedHour);
        BreathEntry rr = rrByHour.get(selectedHour);

        // An hour with no reading of any kind gives no share card; when items was empty at load
        // time the maps are empty too, so this return also comes before items.get(0).
        if (hr == null && bp == null && rr == null) {
            return null;
        }

        ShareHelper.ShareContent share = new ShareHelper.ShareContent();
        share.type = 0;
        share.date = DataUtils.formatUiDate(activity, items.get(0).getTime());
        share.items = new ShareHelper.ShareItem[3];
        // Values come from the views' text, so they are what onSelectChanged last drew, including
        // the no-value text for a missing reading.
        share.items[0] = new ShareHelper.ShareItem(getString(R.string.share_cardio_hr), hrValue.getText().toString(), getString(R.string.ui_home_sub_xinlv_unit));
        share.items[1] = new ShareHelper.ShareItem(getString(R.string.share_cardio_bp), bpValue.getText().toString(), "");
        share.items[2] = new ShareHelper.ShareItem(getString(R.string.share_cardio_rr), rrValue.getText().toString(), getString(R.string.ui_home_sub_huxi_unit));

        share.fatigueLevel = bpLevel;
        return share;
    }
}
