/*
 * Shows one day's blood-pressure readings by hour and lets the user pick an hour to see its value
 * and advice. When a day's item is bound, onDataBound turns it into an hour-keyed SparseArray,
 * hands that to the matrix view and sets the date text. The matrix view calls onSelectChanged with
 * an hour, which fills the value and advice views and stores selectedHour and bpLevel.
 * createShareModel later reads those fields and the views' current text, so a share reflects the
 * last selection.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.BpMatrixView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BloodPressureDetailFragment extends DateNavFragment
        implements View.OnClickListener, SelectionHost.OnSelectChangeListener {

    private TextView dateView;
    private TextView bpValueView;
    private TextView adviceView;

    private BpMatrixView bpMatrixView;
    /**
     * Keyed by hour of day, 0–23. A later item in the same hour replaces an earlier one, so each
     * hour holds at most one reading.
     */
    private SparseArray<BloodPressureData.BloodPressureItem> hourlyRecords = new SparseArray<>(24);
    /**
     * Set by classifyBp for the last selected hour that had a reading. It holds 0, 1 or 2.
     */
    private int bpLevel;
    private int selectedHour;

    public BloodPressureDetailFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_ui_blood_pressure_detail, null, false);
        return rootView;
    }

    /**
     * Rebuilds hourlyRecords from the bound item. For type 17 the item's own BloodPressureData
     * list is grouped by hour. For type 5 the day's records are read with CursorReader, and each
     * is parsed as HeartRateData and converted to a BloodPressureItem. Any other type leaves the
     * array empty after the clear.
     */
    private void loadRecords(HomeSubDataModel data) {
        hourlyRecords.clear();
        if (data.getType() == 17) {
            BloodPressureData bp = data.getTarget(BloodPressureData.class);
            Calendar calendar = Calendar.getInstance();
            for (int i = 0, n = bp.items.size(); i < n; i++) {
                BloodPressureData.BloodPressureItem item = bp.items.get(i);
                // The hour comes from the device's default time zone. For example, items at 14:05
                // and 14:40 both land on key 14, and the one later in the list stays.
                calendar.setTimeInMillis(item.time);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                hourlyRecords.put(hour, item);
            }
        } else if (data.getType() == 5) {
            HeartRateData summary = data.getTarget(HeartRateData.class);
            // Copies the item's time into the summary because summary.time supplies the day string
            // for the query below.
            summary.time = data.getTime();
            ArrayList<DataRecord> records = new ArrayList<>();
            // With no positive item id the query is skipped, and the empty list leaves
            // hourlyRecords empty.
            if (data.getItemId() > 0) {
                records = CursorReader.queryRecords(getActivity(), 5,
                        DataUtils.formatDay(summary.time));
            }
            Calendar calendar = Calendar.getInstance();
            for (int i = 0, n = records.size(); i < n; i++) {
                DataRecord record = records.get(i);
                calendar.setTimeInMillis(record.getTime());
                HeartRateData item = DataUtils.fromJson(record.getValue(), HeartRateData.class);
                item.time = record.getTime();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                hourlyRecords.put(hour, BloodPressureData.BloodPressureItem.fromRecord(item));
            }
        }
    }

    /**
     * Sets only the date label. The readings themselves are bound in onDataBound.
     */
    private void loadDayData() {
        dateView.setText(DataUtils.formatUiDate(activity, item.getTime()));
    }

    @Override
    protected void initViews() {
        dateView = (TextView) findView(R.id.tv_date);
        datePicker.setBackgroundColor(getResources().getColor(R.color.lineBg));
        dateView.setTextColor(getResources().getColor(R.color.date_color_blue));
        prevArrow.setImageResource(R.drawable.date_picker_left_arrow_blue);
        nextArrow.setImageResource(R.drawable.date_picker_right_arrow_blue);

        bpValueView = (TextView) findView(R.id.bp_value);
        adviceView = (TextView) findView(R.id.advice_bp);

        bpMatrixView = (BpMatrixView) findView(R.id.bp_matrix_view);
        bpMatrixView.setOnSelectChangeListener(this);
    }


    /**
     * hourlyRecords is rebuilt before it is handed to the matrix view, so the view receives this
     * day's readings.
     */
    @Override
    protected void onDataBound() {
        loadRecords(item);
        bpMatrixView.setBpData(hourlyRecords);
        loadDayData();
    }

    @Override
    public void onSelectChanged(int hourInDay) {
        this.selectedHour = hourInDay;
        BloodPressureData.BloodPressureItem record = hourlyRecords.get(hourInDay);
        // With no reading for this hour the value shows the no-value text and the advice is
        // cleared. bpLevel keeps what the last hour with a reading set.
        if (record == null) {
            bpValueView.setText(getString(R.string.cardio_no_value));
            adviceView.setText("");
        } else {
            bpValueView.setText(String.format(Locale.ENGLISH, "%d/%d", record.sbp, record.dbp));
            bpLevel = classifyBp(record);
            adviceView.setText(DataUtils.getBloodPressureAdvice(getActivity(), record));
        }
    }

    /**
     * Both numbers must cross a limit. For example, 85/55 gives 1 and 130/85 gives 2, but 130/75
     * gives 0 because dbp is not above 80.
     */
    private int classifyBp(BloodPressureData.BloodPressureItem item) {
        if (item.sbp < 90 && item.dbp < 60) {
            return 1;
        } else if (item.sbp > 120 && item.dbp > 80) {
            return 2;
        }

        return 0;
    }

    @Override
    protected ShareHelper.ShareContent createShareModel() {
        // Uses the last hour chosen in onSelectChanged. If that hour has no reading, null is
        // returned.
        BloodPressureData.BloodPressureItem bpData = hourlyRecords.get(selectedHour);
        ShareHelper.ShareContent model = null;
        if (bpData != null) {
            model = new ShareHelper.ShareContent();
            model.type = 2;
            // The date and value are taken from the views' displayed text, so the share matches
            // what is on screen.
            model.date = dateView.getText().toString();
            model.items = new ShareHelper.ShareItem[] {
                    new ShareHelper.ShareItem(getString(R.string.ui_home_sub_xueya),
                            bpValueView.getText().toString(), ""),
            };
            model.fatigueLevel = bpLevel;
        }
        return model;
    }
}
