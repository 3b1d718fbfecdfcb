/*
 * Shows one day's step activity as an hourly matrix, with figures for the selected hour and day
 * totals with a score. onDataBound calls loadSportData, which resolves the user: the family
 * friend's for a FamilyMonthReport, the current user otherwise. It decodes the item's
 * SportHourModel and, when hourly data is missing, rebuilds it from SportHourDao and stores the
 * JSON back. Non-null hours go into hourlySports for the matrix. showDayTotals then fills the
 * totals and scoreLevel, which createShareModel copies. The sync button, visible only on today's
 * own record, leads to an upload through SyncDialog or to SocialNetworkActivity.
 */
package ralviza;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.set.SocialNetworkActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.utils.widget.JibuMatrixView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 显示运动分时明细数据。
 */
public class SportDetailFragment extends DateNavFragment implements View.OnClickListener,
        SelectionHost.OnSelectChangeListener {
    private JibuMatrixView sportMatrix;
    private TextView distValueView;
    private TextView distUnitView;
    private TextView calView;
    private TextView calValueView;
    private TextView distValueDayView;
    private TextView calValueDayView;
    private TextView scoreValueDayView;
    private TextView stepsValueDayView;
    private TextView nutritionDescView;
    private TextView syncButton;
    /**
     * Created each time the dialog is opened, and dismissed through this field after a dialog
     * button is handled.
     */
    private SyncDialog syncDialog;

    /**
     * Maps an index in the day's hours array (0–23) to that hour's model; hours without data are
     * absent.
     */
    private SparseArray<SportHourModel> hourlySports = new SparseArray<SportHourModel>(24);

    // 当天总运动数据
    private SportHourModel sportData;

    // 当前日期所在运动等级（[0, 2]）
    private int scoreLevel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_ui_sport_detail, null, false);
        return rootView;
    }

    @Override
    protected ShareHelper.ShareContent createShareModel() {
        ShareHelper.ShareContent share = new ShareHelper.ShareContent();

        share.type = 1;
        // The share items reuse texts already displayed, so showDayTotals must have run before
        // this.
        share.date = dateText.getText().toString();
        share.items = new ShareHelper.ShareItem[]{
                new ShareHelper.ShareItem(getString(R.string.share_sport_pts), scoreValueDayView.getText().toString(),
                        getString(R.string.ui_sport_unit_pts)),
                new ShareHelper.ShareItem(getString(R.string.share_sport_steps), stepsValueDayView.getText().toString(),
                        getString(R.string.ui_sport_unit_steps)),
                new ShareHelper.ShareItem(getString(R.string.share_sport_dist), distValueDayView.getText().toString(),
                        getString(R.string.ui_sport_unit_km)),
        };
        share.fatigueLevel = scoreLevel;
        return share;
    }

    /**
     * The result is cleared first. Without a user it stays empty and sportData is set to an empty model.
     */
    private void loadSportData(HomeSubDataModel item, SparseArray<SportHourModel> result) {
        result.clear();

        UserModel user = resolveUser();
        if (user == null) {
            sportData = new SportHourModel();
            return;
        }

        SportHourModel totalSports = item.getTarget(SportHourModel.class);

        // When the hourly breakdown is missing and the item is not a family report, the day is
        // rebuilt by adding each stored hour through addHour. The JSON is written both into the
        // in-memory item and, through CursorReader.updateValue, for its id.
        if (totalSports.hours == null && !(item instanceof FamilyMonthReport)) {
            List<SportHourModel> source = SportHourDao.listByParentViaProvider(
                    activity, item.getItemId());
            totalSports = new SportHourModel();
            for (SportHourModel hourly : source) {
                totalSports.addHour(hourly);
            }
            String value = DataUtils.toJson(totalSports, SportHourModel.class);
            item.setValue(value);
            CursorReader.updateValue(activity, item.getItemId(), value);
        }

        // When length is 0, calcMetrics is run with the resolved user before the totals are used.
        if (totalSports.length == 0) {
            totalSports.calcMetrics(user);
        }

        // Assigned before the hours array is padded, so showDayTotals reads this same object.
        sportData = totalSports;

        // A model still without hours, such as a family report's, gets an empty 24-slot array, so
        // the loop below adds nothing.
        if (totalSports.hours == null) {
            totalSports.hours = new SportHourModel[24];
        }

        // The array index becomes the key, and null slots are skipped.
        for (int i = 0, n = totalSports.hours.length; i < n; ++i) {
            SportHourModel sport = totalSports.hours[i];
            if (sport != null) {
                result.put(i, sport);
            }
        }
    }

    @Nullable
    private UserModel resolveUser() {
        UserModel user;
        // Family reports use the friend from getFilterConfig. A missing friend gives null, which
        // loadSportData turns into an empty model.
        if (item instanceof FamilyMonthReport) {
            FamilyMonthReport family = (FamilyMonthReport) item;
            FamilyFriendManager.FamilyFriend friend = family.getFilterConfig();
            if (friend == null) {
                user = null;
            } else {
                user = friend.getUserModel();
            }
        } else {
            user = DataUtils.getCurrentUser();
        }
        return user;
    }

    private void showDayTotals() {
        dateText.setText(DataUtils.formatUiDate(activity, item.getTime()));

        // calories is divided by 1000 for display, and its integer part feeds formatCalories. For
        // example, 245,600 shows "245.6" and calls formatCalories(245).
        float cal = sportData.calories / 1000f;
        nutritionDescView.setText(formatCalories((int) cal));
        calValueDayView.setText(String.format(Locale.getDefault(), "%.1f", cal));
        stepsValueDayView.setText(String.valueOf(String.valueOf(sportData.getTotalSteps())));
        // length is divided by 1000 and shown to one decimal; for example, 3,400 shows "3.4".
        distValueDayView.setText(String.format(Locale.getDefault(), "%.1f", new Float(sportData.length / 1000f)));
        scoreValueDayView.setText(String.valueOf(sportData.getActivityScore()));
        // scoreLevel is recomputed here so createShareModel sees the current day's band.
        scoreLevel = scoreLevelOf(sportData.getActivityScore());

        // Sync is offered only for the current user's own record dated today.
        if (item instanceof FamilyMonthReport || !DataUtils.isToday(activity, item.getTime())) {
            syncButton.setVisibility(View.GONE);
        } else {
            syncButton.setVisibility(View.VISIBLE);
        }
    }

    private int scoreLevelOf(int score) {
        // A score up to 60 gives 1, over 60 and under 80 gives 0, and 80 or more gives 2.
        return score <= 60 ? 1 : 60 < score && score < 80 ? 0 : 2;
    }

    @Override
    protected void initViews() {
        Resources res = activity.getResources();
        datePicker.setBackgroundColor(res.getColor(R.color.sport_detail_bg));
        dateText.setTextColor(res.getColor(R.color.markDashLine_sport));
        prevArrow.setImageResource(R.drawable.date_picker_left_arrow);
        nextArrow.setImageResource(R.drawable.date_picker_right_arrow);

        sportMatrix = (JibuMatrixView) findView(R.id.sport_view);
        sportMatrix.setOnSelectChangeListener(this);
        nutritionDescView = (TextView) findView(R.id.sport_cal_desc_day);
        calValueView = (TextView) findView(R.id.sport_cal_value_hr);
        distValueView = (TextView) findView(R.id.sport_dist_value_hr);
        distUnitView = (TextView) findView(R.id.sport_dist_unit_hr);
        calView = (TextView) findView(R.id.sport_step_value_hr);
        scoreValueDayView = (TextView) findView(R.id.sport_score_value_day);
        distValueDayView = (TextView) findView(R.id.sport_dist_value_day);
        stepsValueDayView = (TextView) findView(R.id.sport_step_value_day);
        calValueDayView = (TextView) findView(R.id.sport_cal_value_day);
        syncButton = (TextView) findView(R.id.sport_sync_btn);
        syncButton.setOnClickListener(this);

        DataUtils.setBoldFont(new TextView[]{
                calValueView,
                distValueView,
                calView,
                distValueDayView,
                scoreValueDayView,
                stepsValueDayView,
                calValueDayView});
    }

    @Override
    protected void onDataBound() {
        loadSportData(item, hourlySports);
        sportMatrix.setSportData(hourlySports);
        showDayTotals();
    }

    /**
     * Breaks cal into counts of the food units in cal_food_values, starting from the last entry
     * and taking as many whole units as fit. Anything below the first entry returns an empty
     * string. For example, with values 100, 250, 500 and 1000, cal 1360 gives one 1000 and skips
     * 500. It then takes one 250, and the remaining 110 counts as one 100.
     */
    private String formatCalories(int cal) {
        int[] calCfg = getResources().getIntArray(R.array.cal_food_values);
        String[] calUnitCfg = getResources().getStringArray(R.array.cal_food_names);
        StringBuilder desc;
        if (cal < calCfg[0]) {
            return "";
        } else {
            desc = new StringBuilder();
            for (int i = calCfg.length - 1; i >= 0; i--) {
                int n = cal / calCfg[i];
                int rest = cal % calCfg[i];
                // 剩余热量已接近最小单位的整数倍时，直接以最小单位计数
                if (i < calCfg.length / 2 && cal % calCfg[0] <= 10) {
                    n = cal / calCfg[0];
                    rest = cal % calCfg[0];
                    // Setting i to 0 makes this iteration the last one.
                    i = 0;
                }
                if (n > 0) {
                    desc.append(String.format(calUnitCfg[i], n));
                } else {
                    // When no whole unit fits, cal is left unchanged for the next, smaller unit.
                    rest = cal;
                }
                cal = rest;
            }
            // The joined unit texts are inserted into the ui_sport_cal_desc template.
            return String.format(getString(R.string.ui_sport_cal_desc), desc.toString());
        }
    }

    @Override
    public void onSelectChanged(int index) {
        // Hours without data return null from the map and show the no-value text.
        SportHourModel hourlySport = hourlySports.get(index);

        if (hourlySport == null) {
            // 无数据。
            String noneStr = getString(R.string.sport_no_value);
            distValueView.setText(noneStr);
            calView.setText(noneStr);
            calValueView.setText(noneStr);
        } else {
            // 有数据。
            hourlySport.calcMetricsDefault();

            String distText;
            String unitText;

            // Distances of 1000 or more show in km to one decimal; for example, 1,500 shows "1.5".
            // Shorter distances show the raw value with the metre unit, for example "840".
            if (hourlySport.length >= 1000) {
                distText = String.format(Locale.getDefault(), "%.1f", hourlySport.length / 1000f);
                unitText = activity.getString(R.string.ui_sport_unit_km);
            } else {
                distText = String.valueOf(hourlySport.length);
                unitText = activity.getString(R.string.ui_sport_unit_m);
            }

            distValueView.setText(distText);
            distUnitView.setText(unitText);
            calView.setText(String.valueOf(hourlySport.getTotalSteps()));
            // Hourly calories use the same division by 1000 as the day total.
            calValueView.setText(String.format(Locale.getDefault(), "%.1f", hourlySport.calories / 1000f));
        }
    }

    @Override
    public void onClick(View ui) {
        // super.onClick handles the date arrows, so those taps still navigate.
        super.onClick(ui);

        int id = ui.getId();

        if (id == R.id.sport_sync_btn) {
            // When neither QqAuth nor WeChatHelper is bound, SocialNetworkActivity opens instead
            // of the dialog.
            if (!WeChatHelper.isBound() && !QqAuth.isBound()) {
                // 没有任何第三方登录--跳转到社会化页面
                openIntent(new Intent(activity, SocialNetworkActivity.class));
            } else {
                syncDialog = new SyncDialog(activity);
                syncDialog.setItemClickListener(this);
                syncDialog.show();
            }
        } else if (id == R.id.sync_dlg_left || id == R.id.sync_dlg_center) {
            // Dialog buttons carry their option as an Integer tag: 1 starts the QqAuth upload and
            // 2 the WeChatHelper upload.
            int option = (Integer) ui.getTag();
            onSyncOption(option);
            syncDialog.dismiss();
        } else if (id == R.id.sync_dlg_more) {
            openIntent(new Intent(activity, SocialNetworkActivity.class));
            syncDialog.dismiss();
        }
    }

    private void onSyncOption(int id) {
        if (id == 1) {
            uploadQqSteps();
        } else if (id == 2) {
            uploadWxSteps();
        }
    }

    private void uploadQqSteps() {
        // Without a network a toast is shown and nothing is uploaded.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.err_no_network);
            return;
        }

        if (QqAuth.isBound()) {
            ArrayList jibuList = QqAuth.collectStepRecords(activity);
            // When there are no step records, no upload task is started.
            if (!jibuList.isEmpty()) {
                new QqAuth.QqUploadTask(activity, getString(R.string.sn_qq_uploading_steps),
                        jibuList) {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                    }
                }.execute();
            }
        }
    }

    private void uploadWxSteps() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.err_no_network);
            return;
        }

        // The upload task starts only while WeChatHelper reports a bound account.
        if (WeChatHelper.isBound()) {
            new WeChatHelper.SportSyncTask(activity, getString(R.string.sn_wx_uploading_steps)).execute();
        }
    }
}
