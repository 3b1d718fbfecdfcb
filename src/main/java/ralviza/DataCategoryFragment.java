/*
 * Lists data categories as rows with an icon and title, and opens the history or report screen for
 * the row that is tapped. Most rows send HistoryActivity a numeric type; 17, 16 and 18 are the
 * same codes the cardio screen uses for blood pressure, heart rate and breath. The body-state row
 * opens a tab, and the two report rows open ReportListActivity with a tab name. Whatever callback
 * was set with setCallback is passed along as "extra.data", so it has to be set before the tap to
 * take effect. The host activity must be a TabActivity, because every screen is opened through it.
 */
package ralviza;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdenor.light.R;
import com.evdenor.light.activity.ReportListActivity;
import com.evdenor.light.activity.fragment.NewFragmentActivity;
import com.evdenor.light.activity.home.HistoryActivity;
import com.evdenor.light.utils.widget.HolderByCategoryOneRow;

public class DataCategoryFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private HolderByCategoryOneRow sportRow, sleepRow, bloodPressureRow, heartRateRow, respirationRow, bodyStateRow, chrRow, quickScanRow, guestQuickScanRow;
    private HolderByCategoryOneRow weekReportRow, monthReportRow;
    private FamilyFriendManager.FamilyFriend callback;

    /**
     * Only the callback present at tap time is sent, and when it is null the extra is left off.
     */
    public void setCallback(FamilyFriendManager.FamilyFriend callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent and kept in rootView for the lookups in
        // onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_data_by_category, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each row is found by its layout id, and onClick later compares against these same ids.
        sportRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.sport);
        sleepRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.sleep);
        bloodPressureRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.blood_pressure);
        heartRateRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.heart_rate);
        respirationRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.respiration);
        bodyStateRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.body_state);
        chrRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.chr);
        quickScanRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.quick_scan);
        guestQuickScanRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.guest_quick_scan);
        weekReportRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.week_report);
        monthReportRow = (HolderByCategoryOneRow) rootView.findViewById(R.id.month_report);

        sportRow.setIcon(R.drawable.icon_sport_grey_32);
        sleepRow.setIcon(R.drawable.icon_sleep_grey_32);
        bloodPressureRow.setIcon(R.drawable.icon_blood_pressure_grey_32);
        heartRateRow.setIcon(R.drawable.icon_heart_rate_grey_32);
        respirationRow.setIcon(R.drawable.icon_breath_grey_32);
        bodyStateRow.setIcon(R.drawable.icon_mood_grey_32);
        chrRow.setIcon(R.drawable.icon_chr_grey_32);
        quickScanRow.setIcon(R.drawable.icon_quick_scan_grey_32);
        guestQuickScanRow.setIcon(R.drawable.icon_guest_grey_32);
        weekReportRow.setIcon(R.drawable.icon_week_report_grey_32);
        monthReportRow.setIcon(R.drawable.icon_month_report_grey_32);

        sportRow.setTitle(R.string.ui_home_sub_jibu);
        sleepRow.setTitle(R.string.ui_home_sub_shuimian);
        bloodPressureRow.setTitle(R.string.ui_home_sub_xueya);
        heartRateRow.setTitle(R.string.ui_home_sub_xinlv);
        respirationRow.setTitle(R.string.ui_home_sub_huxi);
        bodyStateRow.setTitle(R.string.ui_home_sub_bodystate);
        chrRow.setTitle(R.string.ui_home_sub_chr);
        quickScanRow.setTitle(R.string.main_today_manual_measure);
        guestQuickScanRow.setTitle(R.string.main_today_guest);
        weekReportRow.setTitle(R.string.data_history_week_report);
        monthReportRow.setTitle(R.string.data_history_month_report);

        sportRow.setOnClickListener(this);
        sleepRow.setOnClickListener(this);
        bloodPressureRow.setOnClickListener(this);
        heartRateRow.setOnClickListener(this);
        respirationRow.setOnClickListener(this);
        bodyStateRow.setOnClickListener(this);
        chrRow.setOnClickListener(this);
        quickScanRow.setOnClickListener(this);
        guestQuickScanRow.setOnClickListener(this);
        weekReportRow.setOnClickListener(this);
        monthReportRow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Row to type code: sport 7, sleep 8, blood pressure 17, heart rate 16, respiration 18,
        // chr 19, quick scan 14, guest quick scan 25; a click from any other view does nothing.
        if (id == sportRow.getId()) {
            openHistory(7);
        } else if (id == sleepRow.getId()) {
            openHistory(8);
        } else if (id == bloodPressureRow.getId()) {
            openHistory(17);
        } else if (id == heartRateRow.getId()) {
            openHistory(16);
        } else if (id == respirationRow.getId()) {
            openHistory(18);
        } else if (id == bodyStateRow.getId()) {
            ((TabActivity) getActivity()).openTab(NewFragmentActivity.class, "history_body_state", callback);
        } else if (id == chrRow.getId()) {
            openHistory(19);
        } else if (id == quickScanRow.getId()) {
            openHistory(14);
        } else if (id == guestQuickScanRow.getId()) {
            openHistory(25);
        } else if (id == weekReportRow.getId()) {
            // The week and month rows share one screen and differ only in the "tab" extra,
            // "week_report" or "month_report".
            Intent intent = new Intent(getActivity(), ReportListActivity.class);
            intent.putExtra("tab", "week_report");
            if (callback != null) {
                intent.putExtra("extra.data", callback);
            }
            ((TabActivity) getActivity()).openIntent(intent);
        } else if (id == monthReportRow.getId()) {
            Intent intent = new Intent(getActivity(), ReportListActivity.class);
            intent.putExtra("tab", "month_report");
            if (callback != null) {
                intent.putExtra("extra.data", callback);
            }
            ((TabActivity) getActivity()).openIntent(intent);
        }
    }

    private void openHistory(int type) {
        // The fragment must be attached to a TabActivity, or this cast fails.
        TabActivity activity = (TabActivity) getActivity();
        Intent intent = new Intent(activity, HistoryActivity.class);
        // HistoryActivity reads this code to choose which category of history to show.
        intent.putExtra("extra.type", type);

        if (callback != null) {
            intent.putExtra("extra.data", callback);
        }

        activity.openIntent(intent);
    }
}
