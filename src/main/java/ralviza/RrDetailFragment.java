/*
 * Shows one day's respiration-rate readings as an hourly matrix, plus the reading for the selected
 * hour. onDataBound, called by the base class after each day change, groups the item's BreathData
 * entries into rrSamples by hour of day and hands that map to RrMatrixView. Selecting an hour
 * shows its value and stores a level from rrLevelOf. createShareModel later copies that level into
 * the share content along with the displayed texts.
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
import com.evdenor.light.utils.widget.RrMatrixView;

import java.util.Calendar;

/**
 * 显示呼吸率明细数据。
 */
public class RrDetailFragment extends DateNavFragment implements View.OnClickListener,
        SelectionHost.OnSelectChangeListener {
    private TextView rrValueView;
    private RrMatrixView rrMatrix;

    private TextView dateView;

    /**
     * Maps hour of day (0–23) to a breath entry and is rebuilt for every bound day. Hours without
     * an entry are absent, so get returns null for them.
     */
    private SparseArray<BreathData.BreathEntry> rrSamples = new SparseArray<BreathData.BreathEntry>(24);

    /**
     * The last hour chosen in the matrix, starting at 0. createShareModel reads the sample stored
     * under this index.
     */
    private int selectedIndex;

    // 当前测量所属等级
    private int rrLevel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters are not resolved against
        // container.
        rootView = inflater.inflate(R.layout.main_ui_respiration_rate_detail, null, false);
        return rootView;
    }

    private void loadRrData(HomeSubDataModel item) {
        // Cleared first, so a day with no data, or of another type, leaves the matrix empty.
        rrSamples.clear();
        // Only items of type 18 or 6 are decoded as BreathData; any other type yields no samples.
        if (item.getType() == 18 || item.getType() == 6) {
            final Calendar cal = Calendar.getInstance();

            BreathData breath = item.getTarget(BreathData.class);

            for (BreathData.BreathEntry e : breath.items) {
                cal.setTimeInMillis(e.time);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                // Entries are keyed by local hour, and a later entry in the list replaces an
                // earlier one in the same hour. For example, entries at 08:10 and 08:50 both map
                // to key 8, and the 08:50 one is kept.
                rrSamples.put(hour, e);
            }
        }
    }

    private void showDate() {
        dateView.setText(DataUtils.formatUiDate(activity, item.getTime()));
    }

    @Override
    protected void initViews() {
        // This is the same tv_date view the base class already holds as dateText.
        dateView = (TextView) findView(R.id.tv_date);
        datePicker.setBackgroundColor(getResources().getColor(R.color.lineBg));
        dateView.setTextColor(getResources().getColor(R.color.date_color_blue));
        prevArrow.setImageResource(R.drawable.date_picker_left_arrow_blue);
        nextArrow.setImageResource(R.drawable.date_picker_right_arrow_blue);
        rrValueView = (TextView) findView(R.id.rr_value);
        rrMatrix = (RrMatrixView) findView(R.id.rr_matrix_view);
        rrMatrix.setOnSelectChangeListener(this);
    }

    @Override
    protected void onDataBound() {
        loadRrData(item);
        // rrSamples must be filled before it is handed to the matrix.
        rrMatrix.setRrData(rrSamples);
        showDate();
    }

    @Override
    public void onSelectChanged(int index) {
        selectedIndex = index;

        // An hour with no reading shows the no-value text, and rrLevel is updated only when the
        // hour has a value.
        BreathData.BreathEntry e = rrSamples.get(index);

        if (e == null) {
            rrValueView.setText(getString(R.string.cardio_no_value));
        } else {
            rrLevel = rrLevelOf(e.value);
            rrValueView.setText(String.valueOf(e.value));
        }
    }

    @Override
    protected ShareHelper.ShareContent createShareModel() {
        ShareHelper.ShareContent share;

        // When the selected hour has no reading there is nothing to share, and the method returns
        // null.
        BreathData.BreathEntry e = rrSamples.get(selectedIndex);

        if (e == null) {
            share = null;
        } else {
            share = new ShareHelper.ShareContent();

            share.type = 4;
            share.date = dateView.getText().toString();
            share.items = new ShareHelper.ShareItem[]{
                    new ShareHelper.ShareItem(getString(R.string.ui_home_sub_huxi), rrValueView.getText().toString(),
                            getString(R.string.ui_home_sub_huxi_unit))
            };
            // The respiration level travels in fatigueLevel, the level field of the share content.
            share.fatigueLevel = rrLevel;
        }

        return share;
    }

    /**
     * Bands the rate against age-dependent ranges taken from DataUtils.getUserAge: 0 inside the
     * range, 1 below it, 2 above it. For example, age 30 with rr 14 is under 16, giving 1, and age
     * 12 with rr 20 lies within 12–20, giving 0. Ages under 7 always get 0.
     */
    public int rrLevelOf(int rr) {
        int level;

        int age = DataUtils.getUserAge();

        if (7 <= age && age <= 10) {
            if (rr < 15) {
                level = 1;
            } else if (15 <= rr && rr <= 30) {
                level = 0;
            } else {
                level = 2;
            }
        } else if (11 <= age && age <= 14) {
            if (rr < 12) {
                level = 1;
            } else if (12 <= rr && rr <= 20) {
                level = 0;
            } else {
                level = 2;
            }
        } else if (15 <= age && age <= 20) {
            if (rr < 12) {
                level = 1;
            } else if (12 <= rr && rr <= 30) {
                level = 0;
            } else {
                level = 2;
            }
        } else if (age > 20) {
            if (rr < 16) {
                level = 1;
            } else if (16 <= rr && rr <= 20) {
                level = 0;
            } else {
                level = 2;
            }
        } else {
            level = 0;
        }

        return level;
    }
}
