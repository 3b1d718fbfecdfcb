/*
 * Builds and fills the cards shown for history rows. bind either returns the card already tagged
 * on a recycled view of the same class, or inflates getLayoutId(), tags the new view with this
 * card, finds the title bar and calls onInflated. updateData then writes one HomeSubDataModel into
 * those views, so bind must run first. Each concrete card reads the item through getTarget with
 * its own record class and sets the title icon, time and values. OneRowCard subclasses show one
 * value cell, QuickCard arranges up to five cells over three rows, and ChrTimeCard and
 * BodyStateCard share one layout.
 */
package ralviza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainUiCardManual;
import com.evdenor.light.utils.widget.MainUiFixCardSecondTitle;

public abstract class MainCard implements CardBinder {
    protected Context context;
    protected MainUiFixCardSecondTitle titleBar;
    /**
     * view and rootView both hold the root inflated in bind; getCardView returns rootView.
     */
    public View view;
    protected View rootView;

    private LayoutInflater inflater;

    public MainCard(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The caller must use the returned card: for a recycled view of the same class it is the
     * holder stored in the view's tag, not this, and the new instance is dropped.
     */
    public MainCard bind(View view, ViewGroup parent) {
        // 复用 convertView 中同类型的卡片
        if (view != null) {
            // A non-null view must carry the MainCard tag set by an earlier bind; the class check
            // stops one card type from reusing another type's view.
            MainCard holder = (MainCard) view.getTag();
            if (holder.getClass().equals(this.getClass())) {
                return holder;
            }
        }

        // parent supplies the layout params, while attachToRoot false leaves adding the view to
        // the list.
        View viewRoot = inflater.inflate(getLayoutId(), parent, false);
        viewRoot.setTag(this);

        this.view = viewRoot;
        // Found by mst_quick_title; ChrTimeCard and BodyStateCard replace it with mst_title in
        // their updateData.
        this.titleBar = (MainUiFixCardSecondTitle) this.view.findViewById(R.id.mst_quick_title);
        this.rootView = viewRoot;
        // Called last, so overrides such as OneRowCard's can use view.
        onInflated(this.view);

        return this;
    }

    /**
     * An empty base method; QuickCard calls it before its own work.
     */
    @Override
    public void updateData(HomeSubDataModel item) {
    }

    @Override
    public View getCardView() {
        return rootView;
    }

    protected abstract int getLayoutId();

    protected void onInflated(View rootView){

    }

    /**
     * Shows a SportRecord's style name and formatted spent time on the main_ui_chr layout.
     */
    public static class ChrTimeCard extends MainCard{
        private boolean useShortTime;
        private boolean showWideDivider;

        public ChrTimeCard(Context context) {
            // The shorter constructors default to a wide divider and the full title;
            // HistoryCursorAdapter uses the three-argument form with both flags true.
            this(context, true);
        }

        public ChrTimeCard(Context context, boolean showWideDivider) {
            this(context, showWideDivider, false);
        }

        public ChrTimeCard(Context context, boolean showWideDivider, boolean useShortTime) {
            super(context);
            this.showWideDivider = showWideDivider;
            this.useShortTime = useShortTime;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.main_ui_chr;
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar = (MainUiFixCardSecondTitle) view.findViewById(R.id.mst_title);

            // Short mode clears the title text and shows a relative date; otherwise the card shows
            // the title string and the time of day.
            if(useShortTime) {
                titleBar.setTitleAndIcon("", R.drawable.icon_chr_red_32);
                titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            }else {
                titleBar.setTitleAndIcon(context.getString(R.string.ui_home_chr), R.drawable.icon_chr_red_32);
                titleBar.setTime(DataUtils.formatTimeOfDayMillis(item.getTime()));
            }
            TextView totalTimeView = (TextView) view.findViewById(R.id.tv_total_time);
            TextView styleView = (TextView) view.findViewById(R.id.tv_style);
            SportRecord record = item.getTarget(SportRecord.class);
            styleView.setText(record.getStyleName());
            totalTimeView.setText(context.getString(R.string.main_chr_totle_time) + " " + record.formatSpendTime());

            // Exactly one divider is visible: the wide one when showWideDivider is true, the thin
            // one otherwise.
            view.findViewById(R.id.divider_wide).setVisibility(showWideDivider ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.divider_thin).setVisibility(showWideDivider ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reuses ChrTimeCard's layout to show the latest mood and fatigue names. Because it is a
     * different class, bind never hands it a ChrTimeCard's view.
     */
    public static class BodyStateCard extends MainCard{
        private boolean useShortTime;
        private boolean showWideDivider;

        public BodyStateCard(Context context, boolean showWideDivider, boolean useShortTime) {
            super(context);
            this.showWideDivider = showWideDivider;
            this.useShortTime = useShortTime;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.main_ui_chr;
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar = (MainUiFixCardSecondTitle) view.findViewById(R.id.mst_title);

            if(useShortTime) {
                titleBar.setTitleAndIcon("", R.drawable.icon_chr_red_32);
                titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            }else {
                titleBar.setTitleAndIcon(context.getString(R.string.ui_home_sub_bodystate), R.drawable.icon_chr_red_32);
                titleBar.setTime(DataUtils.formatTimeOfDayMillis(item.getTime()));
            }
            TextView totalTimeView = (TextView) view.findViewById(R.id.tv_total_time);

            TextView styleView = (TextView) view.findViewById(R.id.tv_style);
            BodyState state = item.getTarget(BodyState.class);
            MoodModel mood = state.getLatestMood();
            FatigueRecord fatigue = state.getLatestFatigue();
            // With only mood or only fatigue, that name goes in tv_style and tv_total_time is
            // hidden. With both, mood goes in tv_style and fatigue in tv_total_time. With neither,
            // both views are hidden.
            if (mood != null && fatigue == null) {
                styleView.setVisibility(View.VISIBLE);
                styleView.setText(mood.getMoodName());
                totalTimeView.setVisibility(View.GONE);
            } else if (fatigue != null && mood == null) {
                styleView.setVisibility(View.VISIBLE);
                styleView.setText(fatigue.getFatigueName());
                totalTimeView.setVisibility(View.GONE);
            } else if (fatigue != null && mood != null) {
                styleView.setVisibility(View.VISIBLE);
                totalTimeView.setVisibility(View.VISIBLE);
                styleView.setText(mood.getMoodName());
                totalTimeView.setText(fatigue.getFatigueName());
            } else {
                // Every branch sets both visibilities, because a reused view keeps whatever the
                // previous row left.
                styleView.setVisibility(View.GONE);
                totalTimeView.setVisibility(View.GONE);
            }

            view.findViewById(R.id.divider_wide).setVisibility(showWideDivider ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.divider_thin).setVisibility(showWideDivider ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Arranges up to five values from a HealthDataSet into three two-column rows on main_ui_quick.
     */
    public static class QuickCard extends MainCard{
        protected boolean useShortTime;
        private boolean showWideDivider;

        public QuickCard(Context context) {
            this(context, true);
        }

        public QuickCard(Context context, boolean showWideDivider) {
            this(context, showWideDivider, false);
        }

        public QuickCard(Context context, boolean showWideDivider, boolean useShortTime) {
            super(context);
            this.showWideDivider = showWideDivider;
            this.useShortTime = useShortTime;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.main_ui_quick;
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            super.updateData(item);
            LinearLayout llFirstRow = (LinearLayout) view.findViewById(R.id.ll_first_row);
            LinearLayout llSecondRow = (LinearLayout) view.findViewById(R.id.ll_second_row);
                    LinearLayout llThirdRow = (LinearLayout) view.findViewById(R.id.ll_third_row);

            view.findViewById(R.id.divider_wide).setVisibility(showWideDivider ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.divider_thin).setVisibility(showWideDivider ? View.GONE : View.VISIBLE);

            // Everything starts hidden, so a recycled view shows only the cells filled for this
            // item; the filled rows and cells are shown again at the end.
            llFirstRow.setVisibility(View.GONE);
            llSecondRow.setVisibility(View.GONE);
            llThirdRow.setVisibility(View.GONE);

            view.findViewById(R.id.mm_first_row_first_column).setVisibility(View.GONE);
            view.findViewById(R.id.mm_first_row_second_column).setVisibility(View.GONE);
            view.findViewById(R.id.mm_second_row_first_column).setVisibility(View.GONE);
            view.findViewById(R.id.mm_second_row_second_column).setVisibility(View.GONE);
            view.findViewById(R.id.mm_third_row_first_column).setVisibility(View.GONE);

            // A non-null variable marks a claimed cell, and each entry takes the first free slot
            // in its own order of preference.
            MainUiCardManual firstRowFirstColumn = null;
            MainUiCardManual firstRowSecondColumn = null;
            MainUiCardManual secondRowFirstColumn = null;
            MainUiCardManual secondRowSecondColumn = null;
            MainUiCardManual thirdRowFirstColumn = null;

            HealthDataSet records = item.getTarget(HealthDataSet.class);

            // The pulse entry comes first and only ever lands in row 1, column 1.
            if(BaseSportModel.matchesBit40(records.timeSlot) && records.hasBloodPressureFlag()) {
                String value = String.valueOf(records.getBloodPressurePulse());
                firstRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_first_row_first_column);
                firstRowFirstColumn.setValues(context.getString(R.string.ui_home_xinlv), value, context.getString(R.string.ui_home_sub_xinlv_unit));
            }

            // Systolic/diastolic falls back to row 2, column 1 when the pulse took row 1.
            if(BaseSportModel.matchesOutsideMask7F(records.timeSlot) && records.hasBloodPressureValid()) {
                String value = records.getBloodPressureSystolic() + "/" + records.getBloodPressureDiastolic();
                if(firstRowFirstColumn == null) {
                    firstRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_first_row_first_column);
                    firstRowFirstColumn.setValues(context.getString(R.string.ui_home_sub_xueya), value);
                }else{
                    secondRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_second_row_first_column);
                    secondRowFirstColumn.setValues(context.getString(R.string.ui_home_sub_xueya), value);
                }
            }

            // The mean tries column 1 of rows 1, 2 and 3 in turn; only this entry uses row 3.
            if(BaseSportModel.matchesBit20(records.timeSlot) && records.hasBloodPressureAlert()) {
                String value = String.valueOf(records.getBloodPressureMean());
                if(firstRowFirstColumn == null) {
                    firstRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_first_row_first_column);
                    firstRowFirstColumn.setValues(context.getString(R.string.ui_home_huxi), value, context.getString(R.string.ui_home_sub_huxi_unit));
                }else if(secondRowFirstColumn == null){
                    secondRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_second_row_first_column);
                    secondRowFirstColumn.setValues(context.getString(R.string.ui_home_huxi), value, context.getString(R.string.ui_home_sub_huxi_unit));
                }else{
                    thirdRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_third_row_first_column);
                    thirdRowFirstColumn.setValues(context.getString(R.string.ui_home_huxi), value, context.getString(R.string.ui_home_sub_huxi_unit));
                }
            }

            // Fatigue takes row 1, column 1 or column 2. Column 2 is always free at this point, so
            // fatigue always gets a cell.
            if(records.hasDetailFlag() && records.hasFatigueValid()) {
                String value = records.fatigue.getFatigueName();
                if(firstRowFirstColumn == null) {
                    firstRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_first_row_first_column);
                    firstRowFirstColumn.setValues(context.getString(R.string.ui_home_fatigue), value);
                }else if(firstRowSecondColumn == null){
                    firstRowSecondColumn = (MainUiCardManual) view.findViewById(R.id.mm_first_row_second_column);
                    firstRowSecondColumn.setValues(context.getString(R.string.ui_home_fatigue), value);
                }
            }

            // Mood always gets a cell, because row 2, column 2 is claimed only here. Example: with
            // all five entries present, pulse, systolic/diastolic and mean fill column 1 of rows 1
            // to 3, fatigue takes row 1, column 2 and mood takes row 2, column 2.
            if(records.hasAlertFlag() && records.hasMoodValid()) {
                String value = records.mood.getMoodName();
                if(firstRowFirstColumn == null) {
                    firstRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_first_row_first_column);
                    firstRowFirstColumn.setValues(context.getString(R.string.ui_home_mood), value);
                }else if(firstRowSecondColumn == null){
                    firstRowSecondColumn = (MainUiCardManual) view.findViewById(R.id.mm_first_row_second_column);
                    firstRowSecondColumn.setValues(context.getString(R.string.ui_home_mood), value);
                }else if(secondRowFirstColumn == null){
                    secondRowFirstColumn = (MainUiCardManual) view.findViewById(R.id.mm_second_row_first_column);
                    secondRowFirstColumn.setValues(context.getString(R.string.ui_home_mood), value);
                }else if(secondRowSecondColumn == null){
                    secondRowSecondColumn = (MainUiCardManual) view.findViewById(R.id.mm_second_row_second_column);
                    secondRowSecondColumn.setValues(context.getString(R.string.ui_home_mood), value);
                }
            }

            // A row becomes visible only through its column-1 cell. A column-2 cell is claimed
            // only after column 1 of the same row, so its row is already shown.
            if(firstRowFirstColumn != null) {
                llFirstRow.setVisibility(View.VISIBLE);
                firstRowFirstColumn.setVisibility(View.VISIBLE);
            }
            if(firstRowSecondColumn != null) {
                firstRowSecondColumn.setVisibility(View.VISIBLE);
            }
            if(secondRowFirstColumn != null){
                llSecondRow.setVisibility(View.VISIBLE);
                secondRowFirstColumn.setVisibility(View.VISIBLE);
            }
            if(secondRowSecondColumn != null){
                secondRowSecondColumn.setVisibility(View.VISIBLE);
            }
            if(thirdRowFirstColumn != null){
                llThirdRow.setVisibility(View.VISIBLE);
                thirdRowFirstColumn.setVisibility(View.VISIBLE);
            }

            // The title is set last; GuestQuickCard then replaces the title text and icon after
            // this method returns.
            if(useShortTime){
                titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
                titleBar.setTitleAndIcon("", R.drawable.icon_quick_scan_red_32);
            }else{
                titleBar.setTime(DataUtils.formatTimeOfDayMillis(item.getTime()));
                titleBar.setTitleAndIcon(context.getString(R.string.main_today_manual_measure), R.drawable.icon_quick_scan_red_32);
            }
        }
    }

    /**
     * Uses QuickCard's layout and values, with the guest's user name and the guest icon as the
     * title.
     */
    public static class GuestQuickCard extends QuickCard{
        public GuestQuickCard(Context context, boolean showWideDivider) {
            this(context, showWideDivider, false);
        }

        public GuestQuickCard(Context context, boolean showWideDivider, boolean useShortTime) {
            super(context, showWideDivider, useShortTime);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.main_ui_quick;
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            super.updateData(item);
            // The same item is read as HealthDataSet by QuickCard.updateData and as GuestRecord
            // here, so it must yield both.
            GuestRecord response = item.getTarget(GuestRecord.class);
            // Runs after QuickCard has set the time, and the time set there is not touched by this
            // call.
            titleBar.setTitleAndIcon(response.guest.getUserName(), R.drawable.icon_guest_red_32);
        }
    }

    /**
     * Shows high/low blood pressure read from a BloodPressureRecord, for example bpHigh 120 and
     * bpLow 80 give "120/80". BloodPressureCard does the same from BloodPressureData.
     */
    public static class BloodPressureSimpleCard extends OneRowCard {

        public BloodPressureSimpleCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_blood_pressure_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));

            String value = item.getTarget(BloodPressureRecord.class).bpHigh + "/" + item.getTarget(BloodPressureRecord.class).bpLow;
            valueView.setValues(context.getString(R.string.ui_home_sub_xueya), value);
        }
    }

    public static class BloodPressureCard extends OneRowCard {

        public BloodPressureCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_blood_pressure_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            String value = item.getTarget(BloodPressureData.class).bpHigh + "/" + item.getTarget(BloodPressureData.class).bpLow;
            valueView.setValues(context.getString(R.string.ui_home_sub_xueya), value);
        }
    }

    /**
     * Reads heartRate from a BloodPressureRecord, while HeartRateCard reads it from HeartRateData.
     */
    public static class HeartRateSimpleCard extends OneRowCard {

        public HeartRateSimpleCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_heart_rate_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));

            String value = String.valueOf(item.getTarget(BloodPressureRecord.class).heartRate);
            valueView.setValues(context.getString(R.string.ui_home_xinlv), value, context.getString(R.string.ui_home_sub_xinlv_unit));
        }
    }
    public static class HeartRateCard extends OneRowCard {

        public HeartRateCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_heart_rate_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            String value = String.valueOf(item.getTarget(HeartRateData.class).heartRate);
            valueView.setValues(context.getString(R.string.ui_home_xinlv), value, context.getString(R.string.ui_home_sub_xinlv_unit));
        }
    }

    /**
     * Reads breathRate from a BloodPressureRecord, while BreathCard reads it from BreathData.
     */
    public static class BreathSimpleCard extends OneRowCard {

        public BreathSimpleCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_breath_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            String value = String.valueOf(item.getTarget(BloodPressureRecord.class).breathRate);
            valueView.setValues(context.getString(R.string.ui_home_huxi), value, context.getString(R.string.ui_home_sub_huxi_unit));
        }
    }

    public static class BreathCard extends OneRowCard {

        public BreathCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_breath_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            String value = String.valueOf(item.getTarget(BreathData.class).breathRate);
            valueView.setValues(context.getString(R.string.ui_home_huxi), value, context.getString(R.string.ui_home_sub_huxi_unit));
        }
    }

    /**
     * A step count shown with an empty label.
     */
    public static class ActivityCard extends OneRowCard {

        public ActivityCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_chr_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));

            String value;
            SportHourModel model = item.getTarget(SportHourModel.class);
            // A positive item id means the card shows the SportHourModel's step total; otherwise
            // it shows item.getValue(). Example: id 0 and value 3500 give "3500".
            if (item.getItemId() > 0L) {
                value = String.valueOf(model.getTotalSteps());
            } else {
                value = String.valueOf(item.getValue());
            }
            valueView.setValues("", value);
        }
    }

    public static class SleepCard extends OneRowCard {

        public SleepCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_sleep_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            SleepRecord record = item.getTarget(SleepRecord.class);
            String value = null;

            // FamilyMonthReport items, from HistoryCursorAdapter's filtered mode, are scored
            // against the filtered friend's user model; without a friend configuration value stays
            // null.
            if (item instanceof FamilyMonthReport) {
                FamilyFriendManager.FamilyFriend friend = ((FamilyMonthReport) item).getFilterConfig();
                if (friend != null) {
                    value = record.scoreText(friend.getUserModel());
                }
            } else {
                value = record.getScoreText();
            }
            valueView.setValues(context.getString(R.string.ui_home_sub_shuimian), value);
        }
    }

    public static class SportCard extends OneRowCard {

        public SportCard(Context context) {
            super(context);
        }

        @Override
        public void updateData(HomeSubDataModel item) {
            titleBar.setTitleAndIcon("", R.drawable.icon_sport_red_32);
            this.titleBar.setTime(DataUtils.formatRelativeDate(context, item.getTime()));
            SportHourModel model = item.getTarget(SportHourModel.class);
            String value;
            // Same choice as ActivityCard, but labelled with ui_home_sub_jibu.
            if (item.getItemId() > 0L) {
                value = String.valueOf(model.getTotalSteps());
            } else {
                value = String.valueOf(item.getValue());
            }
            valueView.setValues(context.getString(R.string.ui_home_sub_jibu), value);
        }
    }

    /**
     * Base for single-value cards on holder_one_row; each subclass writes the title, the time and
     * one MainUiCardManual cell.
     */
    public static abstract class OneRowCard extends MainCard {
        protected MainUiCardManual valueView;

        public OneRowCard(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.holder_one_row;
        }

        @Override
        protected void onInflated(View rootView) {
            super.onInflated(rootView);
            // Found once per inflation. A holder that bind returns for a recycled view keeps the
            // reference from its first inflation, so valueView is set before any updateData.
            this.valueView = (MainUiCardManual)this.view.findViewById(R.id.mm_first_row_first_column);
        }
    }



}
