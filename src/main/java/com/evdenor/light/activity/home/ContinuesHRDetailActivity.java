/*
 * Shows one continuous heart-rate record as summary rows, time per heart-rate zone and a
 * heart-rate curve, and lets the user change the record's activity style. onCreate reads the
 * record from the launching intent. A record with no heart samples is deleted remotely and only a
 * notice is shown; otherwise loadData fills the screen from the SportRecord in three steps:
 * summary rows, then zone statistics, then the curve, which reuses the zone thresholds. A style
 * chosen in the picker is held only in styleIndex until back is pressed, when confirmStyleChange
 * asks whether to save it to the provider. resultState records whether the record was deleted or
 * updated, and onDestroy turns that into one broadcast, while two event-bus handlers react to
 * record updates and to favorite and share requests.
 */
package com.evdenor.light.activity.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.SportRecord;
import ralviza.ChrInfoItemView;
import ralviza.ChrSectionItemView;
import ralviza.ConfirmDialog;
import ralviza.UpdateDataReceiver;
import ralviza.BaseFragment;
import ralviza.BusHolder;
import ralviza.Creator;
import ralviza.CursorReader;
import ralviza.HomeSubDataModel;
import ralviza.DataUtils;
import ralviza.DeleteDataReceiver;
import ralviza.ChartRecord;
import ralviza.FilteredRecordItem;
import ralviza.TabActivity;
import ralviza.PickerPopup;
import ralviza.DataRecord;
import ralviza.RecordEvents;
import ralviza.ShareHelper;
import ralviza.ToastUtils;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.CHRCurveView;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.evdenor.light.utils.widget.NumberPicker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;

/**
 * As ShareHelper.ShareCallback it supplies a capture of this screen through getShareBitmap.
 */
public class ContinuesHRDetailActivity extends TabActivity implements View.OnClickListener, ShareHelper.ShareCallback {

    /**
     * Record passed in by the launcher; RecordChangeHandler may replace it with a newer copy that
     * has the same item id.
     */
    private HomeSubDataModel entityData;
    /**
     * Parsed payload of entityData; buildZoneStats rewrites each heart sample's level and may
     * lower its value, and drawHeartRateCurve sorts the samples in place.
     */
    private SportRecord chrData;
    private TextView dateView;
    private LinearLayout itemContainer;
    private LinearLayout hrSectionContainer;
    private MainTitleBar titleBar;
    /**
     * Created anew on each click of the style row and kept so that back can dismiss it first.
     */
    private PickerPopup stylePickerDialog;
    private TextView styleView;
    private View hrSectionLayout;

    /**
     * Registered only between onResume and onPause, so only a foreground screen answers favorite
     * and share events.
     */
    private EventHandler eventHandler = new EventHandler();
    /**
     * Registered in onCreate only for a valid record, and unregistered in onDestroy.
     */
    private RecordChangeHandler recordHandler = new RecordChangeHandler();
    // 0: unchanged, 1: invalid record deleted, 2: style updated
    private int resultState = 0;
    private CHRCurveView curveView;
    private int[] styleNameResIds = new int[]{R.string.ui_chr_style_drive,
            R.string.ui_chr_style_sport, R.string.ui_chr_style_walk,
            R.string.ui_chr_style_movie, R.string.ui_chr_style_date,
            R.string.ui_chr_style_shopping, R.string.ui_chr_style_sleep, R.string.ui_chr_style_other};

    /**
     * Zone number 1..6 to its upper heart-rate threshold, zone 1 being the maximum; stays null
     * when the record has fewer than two samples, so buildShareData then shares null levels.
     */
    private SparseArray<Double> sparseArray;
    private int maxHeartRate;
    private double hrLimit50, hrLimit60, hrLimit70, hrLimit80, hrLimit90, maxHrLimit;
    /**
     * A picker position, not a style type; convert it with keyToValue(int) before saving it or
     * looking up its name.
     */
    private int styleIndex;
    /**
     * Style type to picker position; for example, type 5 sits at position 0, which shows the first
     * name in styleNameResIds.
     */
    public SparseIntArray keyToValue = new SparseIntArray(8);
    /**
     * Inverse of keyToValue: picker position to style type, e.g. 0 to 5. Both maps have to be
     * edited together with styleNameResIds.
     */
    public SparseIntArray ValueToKey;
    /**
     * Summary rows in display order; they are copied into the share content after the style entry.
     */
    private ArrayList<ShareHelper.ShareItem> detailItems;


    public ContinuesHRDetailActivity() {
        keyToValue.put(5, 0);
        keyToValue.put(1, 1);
        keyToValue.put(3, 2);
        keyToValue.put(6, 3);
        keyToValue.put(4, 4);
        keyToValue.put(8, 5);
        keyToValue.put(2, 6);
        keyToValue.put(7, 7);

        ValueToKey = new SparseIntArray(8);
        ValueToKey.put(0, 5);
        ValueToKey.put(1, 1);
        ValueToKey.put(2, 3);
        ValueToKey.put(3, 6);
        ValueToKey.put(4, 4);
        ValueToKey.put(5, 8);
        ValueToKey.put(6, 2);
        ValueToKey.put(7, 7);
        detailItems = new ArrayList<>();
    }

    /**
     * The shared image is a capture of this screen.
     */
    @Override
    public Bitmap getShareBitmap() {
        return ShareHelper.captureScreen(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher has to put a HomeSubDataModel under extra.data; no extras, or an object of
        // a different type, fails here.
        entityData = (HomeSubDataModel) getIntent().getExtras().getSerializable("extra.data");
        chrData = entityData.getTarget(SportRecord.class);
        // An empty record cannot be shown. It is deleted remotely, resultState becomes 1 so
        // onDestroy broadcasts the deletion, and the method returns before any view is bound or
        // recordHandler is registered.
        if (chrData == null || chrData.hearts == null || chrData.hearts.isEmpty()) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(getString(R.string.ui_chr_invalid_check_tip));
            dialog.setConfirmButton(R.string.dialog_got_it, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            CursorReader.deleteRemote(entityData.getItemId());
            resultState = 1;
            dialog.show();
            return;
        }
        loadData();
        BusHolder.getBus().register(recordHandler);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_chr_detail;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusHolder.getBus().register(eventHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusHolder.getBus().unregister(eventHandler);
    }

    /**
     * Despite its name, turns a picker position into a style type by reading ValueToKey; e.g.
     * position 6 gives type 2.
     */
    private int keyToValue(int key) {
        return ValueToKey.get(key);
    }

    /**
     * Turns a style type into a picker position by reading keyToValue; an unknown type yields 0
     * because SparseIntArray.get returns 0 for a missing key.
     */
    private int valueToKey(int value) {
        return keyToValue.get(value);
    }

    public void loadData() {//加载数据
        titleBar = (MainTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.ui_home_sub_chr), this);
        titleBar.setFavorite(entityData.favorite);
        styleView = (TextView) findViewById(R.id.tv_style);
        styleView.setText(chrData.getStyleName());
        // styleIndex starts at the saved style, so confirmStyleChange sees no change until the
        // picker moves.
        styleIndex = valueToKey(chrData.style);
        dateView = (TextView) findViewById(R.id.date);
        itemContainer = (LinearLayout) findViewById(R.id.item);
        hrSectionContainer = (LinearLayout) findViewById(R.id.hr_section);
        hrSectionLayout = findViewById(R.id.hr_section_layout);
        curveView = (CHRCurveView) findViewById(R.id.chrhr_view);
        // Filtered items get no favorite or share icons and no click listener on the style row, so
        // their style cannot be changed here.
        if (entityData instanceof FilteredRecordItem) {
            titleBar.setFavoriteViewVisibility(View.INVISIBLE);
            titleBar.setShareViewVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.ll_style_select).setOnClickListener(this);
        }
        dateView.setText(DataUtils.formatRelativeDate(this, entityData.getTime()));
        buildSummaryItems();

        // Zone stats have to run before the curve because they fill sparseArray and set each
        // sample's level, and setData receives both.
        if (chrData.hearts.size() > 1) {
            buildZoneStats();
            drawHeartRateCurve(); //保存的数据少于两条不需要绘制
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_style_select) {
            PickerPopup.OnPickListener listener = new PickerPopup.OnPickListener() {
                @Override
                public void onPicked(NumberPicker picker, int oldVal) {
                    // Only the label and styleIndex change here; nothing is saved until back is
                    // pressed.
                    styleIndex = picker.getValue();
                    int type = keyToValue(styleIndex);
                    styleView.setText(chrData.styleNameOf(type));
                }
            };
            // Names are listed in picker-position order, so position i shows styleNameResIds[i].
            String[] stateSelectionStrings = new String[styleNameResIds.length];
            for (int i = 0; i < styleNameResIds.length; i++) {
                stateSelectionStrings[i] = getString(styleNameResIds[i]);
            }

            stylePickerDialog = new PickerPopup(this, listener, getString(R.string.ui_chr_detail_style_tips));
            NumberPicker picker = stylePickerDialog.getPicker();
            picker.setDisplayedValues(stateSelectionStrings);
            picker.setLines(1);
            picker.setMinValue(0);
            picker.setMaxValue(stateSelectionStrings.length - 1);
            // Opens on the current choice; wrapping is off, so the wheel stops at the first and
            // last styles.
            picker.setValue(styleIndex);
            picker.setWrapSelectorWheel(false);
            stylePickerDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker; only the next back press checks for an unsaved style.
        if (stylePickerDialog != null && stylePickerDialog.isShowing()) {
            stylePickerDialog.dismiss();
        } else {
            // When a change dialog is shown, its buttons call finish instead.
            if (!confirmStyleChange()) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Turns resultState into one broadcast keyed by type 19 and the item id; state 0 sends
        // nothing.
        if (resultState == 1) {
            DeleteDataReceiver.sendDeleteBroadcast(19, entityData.getItemId());
        } else if (resultState == 2) {
            UpdateDataReceiver.sendUpdateData(19, entityData.getItemId());
        }
        BusHolder.getBus().unregister(recordHandler);
    }

    private boolean confirmStyleChange() {
        // Compares the picked style type with the saved one; after an invalid-record delete (state
        // 1), no dialog is offered.
        final int type = keyToValue(styleIndex);
        boolean isChanged = resultState != 1 && type != chrData.style;
        if (isChanged) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(getString(R.string.ui_chr_detail_state_change_tips, chrData.styleNameOf(type)));
            // Cancel leaves the record untouched and closes the screen.
            dialog.setCancelButton(R.string.dialog_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long itemId = entityData.getItemId();
                    // Reloads the record from the provider and changes only its style field before
                    // writing its value back, rather than saving the in-memory copy whose heart
                    // samples buildZoneStats has changed.
                    DataRecord record = CursorReader.findByIdFromProvider(getApplicationContext(), itemId);
                    HomeSubDataModel entity = new HomeSubDataModel(record);
                    SportRecord data = entity.getTarget(SportRecord.class);
                    data.style = type;
                    entity.setJsonField(data, SportRecord.class);
                    CursorReader.updateValue(getApplicationContext(), itemId, entity.getValue());
                    // State 2 makes onDestroy send the update broadcast.
                    resultState = 2;
                    finish();
                }
            });
            dialog.show();
        }
        return isChanged;
    }

    private void drawHeartRateCurve() {

        long spendTime = chrData.spendTime;
        long beginTime = chrData.beginTime;
        curveView.setVisibility(View.VISIBLE);
        Collections.sort(chrData.hearts); //对心率图数据进行排序
        // Receives the zone thresholds built by buildZoneStats together with the time span the
        // samples cover.
        curveView.setData(chrData.hearts, beginTime, spendTime, sparseArray);//设置数据分布情况
    }

    private void buildZoneStats() {

        ArrayList<ChartRecord> arrayList = chrData.hearts;
        //获取极限心率设置心率阀值
        maxHeartRate = DataUtils.getMaxHeartRate();
        // Thresholds are fractions of the maximum; with a maximum of 200 they are 100, 120, 140,
        // 160 and 180.
        hrLimit50 = maxHeartRate * 0.5;
        hrLimit60 = maxHeartRate * 0.6;
        hrLimit70 = maxHeartRate * 0.7;
        hrLimit80 = maxHeartRate * 0.8;
        hrLimit90 = maxHeartRate * 0.9;
        maxHrLimit = maxHeartRate;
        // Kept in the field for the curve and for sharing; the local variable of the same name
        // below holds sample counts instead.
        sparseArray = new SparseArray<Double>(6);
        sparseArray.put(1, maxHrLimit);
        sparseArray.put(2, hrLimit90);
        sparseArray.put(3, hrLimit80);
        sparseArray.put(4, hrLimit70);
        sparseArray.put(5, hrLimit60);
        sparseArray.put(6, hrLimit50);

        // Shadows the field: maps a zone number to how many samples fall in it.
        SparseArray<Integer> sparseArray = new SparseArray<>();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            ChartRecord eventRecord = arrayList.get(i);
            int v = eventRecord.value;
            //对心率区间赋值1-6
            int zone = getHrZone(v);
            // The zone is taken before clamping, so a reading above the maximum still counts in
            // zone 1 while its plotted value is capped.
            eventRecord.level = zone;
            if (v > maxHeartRate) {
                eventRecord.value = maxHeartRate;
            }
            if (sparseArray.get(zone) != null) {//对心率区间进行统计
                sparseArray.put(zone, sparseArray.get(zone) + 1);
            } else {
                sparseArray.put(zone, 1);
            }
        }
        // Seconds per sample, truncated to a whole number: 600000 ms over 120 samples gives 5, and
        // 590000 ms gives 4 rather than 4.9. Size is at least 2 here, so the division never hits
        // zero.
        float distance = (int) (chrData.spendTime / (size * 1000l));
        // Rows are added from zone 1 (highest) down to 6, and only for zones that have samples.
        if (sparseArray.get(1) != null) {
            addZoneRow(1, sparseArray.get(1) * distance);
        }
        if (sparseArray.get(2) != null) {
            addZoneRow(2, sparseArray.get(2) * distance);
        }
        if (sparseArray.get(3) != null) {
            addZoneRow(3, sparseArray.get(3) * distance);
        }
        if (sparseArray.get(4) != null) {
            addZoneRow(4, sparseArray.get(4) * distance);
        }
        if (sparseArray.get(5) != null) {
            addZoneRow(5, sparseArray.get(5) * distance);
        }
        if (sparseArray.get(6) != null) {
            addZoneRow(6, sparseArray.get(6) * distance);
        }
    }

    /**
     * Upper bounds are inclusive: with a maximum of 200, a reading of 150 falls in (140, 160] and
     * gives 3, while 181 or anything above gives 1.
     */
    private int getHrZone(float v) {
        int g = v <= hrLimit50 ? 6
                : (v > hrLimit50 && v <= hrLimit60) ? 5
                : (v > hrLimit60 && v <= hrLimit70) ? 4
                : (v > hrLimit70 && v <= hrLimit80) ? 3
                : (v > hrLimit80 && v <= hrLimit90) ? 2
                : 1;
        return g;
    }

    private void addZoneRow(int zone, float second) {
        ChrSectionItemView chrSectionItemView = new ChrSectionItemView(this);
        // Rounds to whole minutes: 30 samples at 5 s give 150 s, which Math.round turns into 3.
        int min = Math.round(second / 60);
        chrSectionItemView.setSection(zone, min);
        // The zone section stays as the layout set it until its first row arrives.
        if (this.hrSectionLayout.getVisibility() == View.GONE) {
            this.hrSectionLayout.setVisibility(View.VISIBLE);
        }
        this.hrSectionContainer.addView(chrSectionItemView);
    }

    private void buildSummaryItems() {
        boolean isNeedAddLine = false;
        // Only items of type 19 get summary rows; any other type leaves the container empty and
        // the share list holding only the style.
        if (entityData.getType() == 19) {
            // Each row is also added to detailItems, so sharing shows the same figures in the same
            // order.
            if (chrData.highHeart != 0) {
                addSummaryRow(true, getString(R.string.ui_chr_high_hr), String.valueOf(chrData.highHeart), getString(R.string.ui_chr_hr_unit));
                detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_high_hr), String.valueOf(chrData.highHeart), getString(R.string.ui_chr_hr_unit)));
            }
            if (chrData.lowHeart != 0) {
                addSummaryRow(true, getString(R.string.ui_chr_low_hr), String.valueOf(chrData.lowHeart), getString(R.string.ui_chr_hr_unit));
                detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_low_hr), String.valueOf(chrData.lowHeart), getString(R.string.ui_chr_hr_unit)));
            }
            // No thin divider follows the average, the last heart-rate row; the thicker group
            // divider may go below it.
            if (chrData.averageHeart != 0) {
                addSummaryRow(false, getString(R.string.ui_chr_avera_hr), String.valueOf(chrData.averageHeart), getString(R.string.ui_chr_hr_unit));
                detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_avera_hr), String.valueOf(chrData.averageHeart), getString(R.string.ui_chr_hr_unit)));
            }
            // Position just after the heart-rate rows, where the 5 dp group divider is inserted if
            // any activity row follows.
            int index = itemContainer.getChildCount();

            // Shown divided by 1000, and only when that quotient is nonzero.
            if (chrData.calories / 1000 != 0) {
                addSummaryRow(true, getString(R.string.ui_chr_calories), String.valueOf(chrData.calories / 1000), getString(R.string.ui_chr_calories_unit));
                detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_calories), String.valueOf(chrData.calories / 1000), getString(R.string.ui_chr_calories_unit)));
                isNeedAddLine = true;
            }
            if (chrData.length != 0) {
                int distance = chrData.length;
                float spendTime = chrData.spendTime / (3600f * 1000);//转化为小时
                float len = distance / 1000f;//以千米为单位
                if (spendTime != 0f) {
                    // Kilometres per hour: 5000 m over 1800000 ms is 5 km / 0.5 h = 10.00. Speeds
                    // under 0.01 are left out.
                    float speed = len / spendTime;
                    if (speed >= 0.01) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        addSummaryRow(true, getString(R.string.ui_chr_avera_speed), decimalFormat.format(speed), getString(R.string.ui_chr_speed_unit));
                        detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_avera_speed), decimalFormat.format(speed), getString(R.string.ui_chr_speed_unit)));
                    }
                }
                // A kilometre or more is shown in km with two decimals; less is shown as the raw
                // length, e.g. 750, with the length unit.
                if (len >= 1) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    addSummaryRow(true, getString(R.string.ui_chr_distance), decimalFormat.format(len), getString(R.string.ui_sport_unit_km));
                    detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_distance), decimalFormat.format(len), getString(R.string.ui_sport_unit_km)));
                    isNeedAddLine = true;
                } else {
                    addSummaryRow(true, getString(R.string.ui_chr_distance), String.valueOf(distance), getString(R.string.ui_chr_lenght_unit));
                    detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_distance), String.valueOf(distance), getString(R.string.ui_chr_lenght_unit)));
                    isNeedAddLine = true;
                }
            }
            if (chrData.step != 0) {
                addSummaryRow(true, getString(R.string.ui_chr_step), String.valueOf(chrData.step), getString(R.string.ui_home_sub_jibu_unit));
                detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_step), String.valueOf(chrData.step), getString(R.string.ui_home_sub_jibu_unit)));
                isNeedAddLine = true;
            }
            if (chrData.spendTime != 0) {
                // No divider follows the last row.
                addSummaryRow(false, getString(R.string.ui_chr_spend_time), chrData.formatSpendTime(), "");
                detailItems.add(new ShareHelper.ShareItem(getString(R.string.ui_chr_spend_time), String.valueOf(chrData.formatSpendTime()), ""));
                isNeedAddLine = true;
            }

            // Inserted at index rather than appended, so it separates the heart-rate rows from the
            // rows added after them.
            if (isNeedAddLine) {
                View line = new View(this);
                line.setBackgroundColor(getResources().getColor(R.color.main_ui_divide_color));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) DataUtils.dpToPx(this, 5));
                itemContainer.addView(line, index, lp);
            }
        }
    }

    /**
     * Appends an info row and, when asked, a 1 px divider inset 20 dp on each side.
     */
    private void addSummaryRow(boolean isNeedAddLine, String text1, String text2, String text3) {
        ChrInfoItemView view = new ChrInfoItemView(this);
        view.setInfo(text1, text2, text3);
        itemContainer.addView(view);

        if (isNeedAddLine) {
            View line = new View(this);
            line.setBackgroundColor(getResources().getColor(R.color.main_ui_divide_color));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.leftMargin = (int) DataUtils.dpToPx(this, 20);
            lp.rightMargin = (int) DataUtils.dpToPx(this, 20);
            itemContainer.addView(line, lp);
        }
    }


    /**
     * Item 0 is the saved style name with no unit, so a style picked but not yet confirmed is not
     * shared; levels is null when zone stats never ran.
     */
    protected ShareHelper.ShareContent buildShareData() {
        ShareHelper.ShareContent content = new ShareHelper.ShareContent();
        content.chrData = chrData;
        content.levels = sparseArray;//区间阀值
        content.date = dateView.getText().toString();
        content.type = 9;
        final int size = detailItems.size() + 1;
        content.items = new ShareHelper.ShareItem[size];

        content.items[0] = new ShareHelper.ShareItem(getString(R.string.share_chr_state), chrData.getStyleName(), null);
        for (int i = 1; i < size; i++) {
            content.items[i] = detailItems.get(i - 1);
        }
        return content;
    }

    /**
     * Keeps entityData and the favorite icon in step with bus updates for the same item id; events
     * for other items are ignored.
     */
    class RecordChangeHandler {
        private RecordChangeHandler() {}

        @Subscribe
        public void onEvent(RecordEvents.Wrapper wrapper) {
            if (entityData.getItemId() == wrapper.item.getItemId()) {
                entityData = wrapper.item;
                titleBar.setFavorite(entityData.favorite);
            }
        }
    }

    public class EventHandler {

        @Subscribe
        public void onEvent(RecordEvents event) {
            // Not yet favorited: the journal dialog opens, and its host only passes the loading
            // flag to the favorite icon while its other callbacks do nothing. Already favorited:
            // the record opens in MyRecordActivity.
            if (!entityData.favorite) {
                ShareHelper.showJournalDialog(ContinuesHRDetailActivity.this, entityData, new BaseFragment.FragmentHost() {
                    @Override
                    public void showEmptyState() {

                    }

                    @Override
                    public void hideEmptyState() {

                    }

                    @Override
                    public void showErrorState() {

                    }

                    @Override
                    public void onDataReady() {

                    }

                    @Override
                    public void onItemLoaded() {

                    }

                    @Override
                    public void setLoading(boolean isSaving) {
                        titleBar.setFavorite(isSaving);
                    }
                });
            } else {
                openWithData(MyRecordActivity.class, entityData, true);
            }
        }

        @Subscribe
        public void onEvent(Creator creator) {
            ShareHelper.ShareContent content = buildShareData();
            if (null != content) {
                ShareHelper.showShareDialog(ContinuesHRDetailActivity.this, content);
            } else {
                ToastUtils.showToast(ContinuesHRDetailActivity.this, R.string.detail_cannot_share);
            }
        }
    }
}
