/*
 * Shows the stored records as a two-column staggered list, newest first, with a month label
 * wherever the calendar month changes and one card per record whose visible rows depend on the
 * record type. A background thread reads every row through CursorReader, sorts the rows with
 * RecordTimeComparator and posts them to the handler, where showRecords replaces the contents of
 * the one list the adapter holds. Message 1002 then switches between the empty view and the list
 * and refreshes the adapter. On resume, if a load has recorded an id or sequence mark, message
 * 1001 starts a background sync that merges only newer rows into a copy of the list. Each
 * background thread posts its list before sending 1002, so the handler always replaces the list
 * before it redraws.
 */
package ralviza;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.MyRecordActivity;
import com.evdenor.light.utils.widget.EmptyView;
import com.evdenor.light.utils.widget.WaterFallOneRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the listener of its own WeakMessageHandler, so both 1001 and 1002 arrive in
 * onMessage on the handler's thread.
 */
public class DataRecordFragment extends Fragment implements WeakMessageHandler.MessageListener {

    /**
     * The single list shared with WaterfallAdapter. It is only cleared and refilled in place and
     * never reassigned, so the adapter's reference stays current. After every load or sync its
     * contents are sorted newest first.
     */
    private ArrayList<HomeSubDataModel> records = new ArrayList<HomeSubDataModel>();

    private View rootView;
    private RecyclerView recyclerView;
    private WaterfallAdapter adapter;
    private EmptyView emptyView;

    /**
     * Highest item id seen so far. It is taken from getItemId during the full load and from getId
     * during a sync, and it is passed to queryRecordsByIds as a bound for the next sync. It only
     * grows: loading ids 3, 7 and 5 leaves it at 7.
     */
    private long latestStamp;
    /**
     * Highest sequence seen during the full load, or highest uptime seen during a sync, and the
     * second bound for queryRecordsByIds. When both marks are still 0, onResume schedules no sync.
     */
    private long latestEndStamp;

    // 消息 1001: 同步新记录, 1002: 刷新列表
    private WeakMessageHandler handler = new WeakMessageHandler(this);
    /**
     * True only when setInitialSavedState received a non-null state; onCreate then skips the full
     * reload if records are already present.
     */
    private boolean dataLoaded;

    /**
     * Sorts records newest first by getTime. With times 200 and 100 compare returns -1, so 200
     * comes first. A null on either side counts as equal to the other record.
     */
    static class RecordTimeComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            return compareRecords((HomeSubDataModel) o1, (HomeSubDataModel) o2);
        }

        public int compareRecords(HomeSubDataModel record1, HomeSubDataModel record2) {
            if (record1 == null || record2 == null) {
                return 0;
            }
            long time1 = record1.getTime();
            long time2 = record2.getTime();
            // Explicit comparisons are used instead of returning the difference, because casting a
            // long difference such as 5000000000 - 0 to int would overflow and give the wrong
            // sign.
            if (time1 > time2) {
                return -1;
            }
            if (time1 < time2) {
                return 1;
            }
            return 0;
        }

    };

    /**
     * Feeds the fragment's shared record list to card views. It reads the list only when the list
     * is counted or a card is bound, so a change to the list contents must be followed by
     * notifyDataSetChanged, which message 1002 does.
     */
    static class WaterfallAdapter extends RecyclerView.Adapter<WaterfallViewHolder> {

        private TabActivity activity;
        private ArrayList<HomeSubDataModel> records;

        public WaterfallAdapter(TabActivity activity, ArrayList<HomeSubDataModel> records) {
            this.activity = activity;
            this.records = records;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public WaterfallViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // The card is inflated with attachToRoot false because RecyclerView adds the view to
            // the parent itself. Every item uses this one layout.
            LinearLayout guestLayout = (LinearLayout) LayoutInflater.from(activity).inflate(
                    R.layout.main_ui_waterfall_item, parent, false);
            return new WaterfallViewHolder(activity, guestLayout);
        }

        /**
         * The month label is shown for position 0, and otherwise only when this record's calendar
         * month differs from the record just before it. Both the year and the month are compared.
         */
        @Override
        public void onBindViewHolder(WaterfallViewHolder holder, int position) {
            boolean showMonth = true;
            if (position > 0) {
                long previousTime = records.get(position - 1).getTime();
                long currentTime = records.get(position).getTime();
                // Calendar.getInstance uses the default time zone, so month boundaries follow
                // local time, not UTC.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(previousTime);
                // Year*12+month gives one number per calendar month. Month 11 of year Y gives
                // Y*12+11 and month 0 of year Y+1 gives Y*12+12, so the label shows there. The
                // same month one year apart differs by 12, so that case shows the label too.
                int lastMonth = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
                c.setTimeInMillis(currentTime);
                showMonth = lastMonth != c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
            }
            holder.bind(records.get(position), showMonth);
        }

    }

    /**
     * Holds the views of one card, looked up once when the holder is created, and fills them for
     * each record in bind. The month-label format comes from a string resource and is built once
     * per holder.
     */
    static class WaterfallViewHolder extends RecyclerView.ViewHolder {
        private TabActivity activity;
        private SimpleDateFormat dateFormat;
        public LinearLayout itemLayout;
        public TextView monthLabel;
        public TextView dateText;
        public TextView messageText;
        private WaterFallOneRow guestLayout;
        public WaterFallOneRow heartRateItem;
        public WaterFallOneRow bloodPressureItem;
        public WaterFallOneRow breathItem;
        public WaterFallOneRow fatigueItem;
        public WaterFallOneRow moodItem;
        public WaterFallOneRow sportItem;
        public WaterFallOneRow sleepItem;
        public LinearLayout chrLayout;

        public WaterfallViewHolder(TabActivity activity, LinearLayout guestLayout) {
            super(guestLayout);
            this.activity = activity;
            dateFormat = new SimpleDateFormat(
                    activity.getResources().getString(R.string.dateformat_month_label));
            // 获取单条view
            itemLayout = guestLayout;
            monthLabel = (TextView) guestLayout.findViewById(R.id.month_label);
            dateText = (TextView) guestLayout.findViewById(R.id.date);
            messageText = (TextView) guestLayout.findViewById(R.id.message);
            // this.guestLayout is the nested WaterFallOneRow for the guest name. It is not the
            // same view as the constructor's guestLayout parameter, which is the whole card.
            this.guestLayout = (WaterFallOneRow) guestLayout.findViewById(R.id.guest_layout);
            this.heartRateItem = (WaterFallOneRow) guestLayout.findViewById(R.id.hr_layout);
            this.bloodPressureItem = (WaterFallOneRow) guestLayout.findViewById(R.id.bp_layout);
            this.breathItem = (WaterFallOneRow) guestLayout.findViewById(R.id.rr_layout);
            this.fatigueItem = (WaterFallOneRow) guestLayout.findViewById(R.id.fatigue_layout);
            this.moodItem = (WaterFallOneRow) guestLayout.findViewById(R.id.mood_layout);
            this.sportItem = (WaterFallOneRow) guestLayout.findViewById(R.id.sport_layout);
            this.sleepItem = (WaterFallOneRow) guestLayout.findViewById(R.id.sleep_layout);
            this.chrLayout = (LinearLayout) guestLayout.findViewById(R.id.chr_layout);
        }

        /**
         * Holders are recycled, so every optional row is hidden first. Without that reset, a row
         * shown for an earlier record would stay visible on this card. The method then fills the
         * month label, the relative date, the memo and the rows for the record's type, and finally
         * sets the click that opens MyRecordActivity with this record.
         */
        public void bind(final HomeSubDataModel record, boolean showMonth) {
            // 初始化所有view控件
            monthLabel.setVisibility(View.INVISIBLE);
            messageText.setVisibility(View.GONE);
            guestLayout.setVisibility(View.GONE);
            heartRateItem.setVisibility(View.GONE);
            bloodPressureItem.setVisibility(View.GONE);
            breathItem.setVisibility(View.GONE);
            fatigueItem.setVisibility(View.GONE);
            moodItem.setVisibility(View.GONE);
            sportItem.setVisibility(View.GONE);
            sleepItem.setVisibility(View.GONE);
            chrLayout.setVisibility(View.GONE);
            // 判断月份是否展示
            if (showMonth) {
                monthLabel.setVisibility(View.VISIBLE);
                monthLabel.setText(dateFormat.format(new Date(record.getTime())));
            }
            dateText.setText(DataUtils.formatRelativeDate(LightApplication.getInstance(),
                    record.getTime()));
            // The value is parsed as JSON and only its "jdata" object is read as ReminderData. A
            // JSONException is only logged, which leaves content null, so no memo line is shown.
            String s = record.getValue();
            ReminderData content = null;
            try {
                JSONObject o = new JSONObject(s);
                JSONObject data = o.optJSONObject("jdata");
                if (data != null) {
                    content = DataUtils.fromJson(data.toString(), ReminderData.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // content memo读取
            String text = null;
            if (content != null) {
                text = content.memo;
            }
            // TextUtils.isEmpty is true for both null and "", so an empty memo also keeps the
            // message line hidden.
            if (!TextUtils.isEmpty(text)) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(text);
            }
            // 根据type，显示对应内容
            String title = "";
            String text1 = "";
            String text2 = "";
            // Several type codes share one display: 3 and 16 fill the heart-rate row, 5 and 17 the
            // blood-pressure row, and 6 and 18 the breathing row. Types 14, 15 and 25 can show
            // several rows at once. Any other type shows only the date, the memo and the optional
            // month label.
            switch (record.getType()) {

                case 3:
                case 16: // 心率
                    heartRateItem.setVisibility(View.VISIBLE);
                    title = activity.getResources().getString(R.string.ui_home_sub_xinlv);
                    text1 = String.valueOf(record.getTarget(HeartRateData.class).heartRate);
                    text2 = activity.getString(R.string.ui_home_sub_xinlv_unit);
                    heartRateItem.setContent(title, text1, text2);
                    break;

                case 5: // 血压
                case 17:
                    bloodPressureItem.setVisibility(View.VISIBLE);
                    title = activity.getResources().getString(R.string.ui_home_sub_xueya);
                    // Blood pressure is shown here as high/low with no spaces, unlike the " / "
                    // form used for types 14, 15 and 25. getTarget is called once for each of the
                    // two values.
                    text1 = record.getTarget(HeartRateData.class).bpHigh + "/"
                            + record.getTarget(HeartRateData.class).bpLow;
                    text2 = "";
                    bloodPressureItem.setContent(title, text1, text2);
                    break;

                case 6: // 呼吸率
                case 18:
                    breathItem.setVisibility(View.VISIBLE);
                    title = activity.getResources().getString(R.string.ui_home_sub_huxi);
                    text1 = String.valueOf(record.getTarget(HeartRateData.class).breathRate);
                    text2 = activity.getString(R.string.ui_home_sub_huxi_unit);
                    breathItem.setContent(title, text1, text2);
                    break;

                case 7: // 计步
                    sportItem.setVisibility(View.VISIBLE);
                    title = activity.getResources().getString(R.string.ui_home_sub_jibu);
                    SportHourModel data = record.getTarget(SportHourModel.class);
                    // With a positive item id the total comes from SportHourModel. Otherwise the raw
                    // value string is shown as it is.
                    if (record.getItemId() > 0) {
                        text1 = String.valueOf(data.getTotalSteps());
                    } else {
                        text1 = String.valueOf(record.getValue());
                    }
                    text2 = "";
                    sportItem.setContent(title, text1, text2);
                    break;

                case 8: // 睡眠
                    sleepItem.setVisibility(View.VISIBLE);
                    title = activity.getResources().getString(R.string.ui_home_sub_shuimian);
                    text1 = record.getTarget(SleepRecord.class).getScoreText();
                    text2 = "";
                    sleepItem.setContent(title, text1, text2);
                    break;

                case 14:
                case 15:
                    // Each row here needs both a BaseSportModel test on timeSlot and the matching
                    // has... check to pass, so one record can show any subset of the five rows.
                    HealthDataSet measure = record.getTarget(HealthDataSet.class);
                    if (BaseSportModel.matchesBit40(measure.timeSlot)) {
                        if (measure.hasBloodPressureFlag()) {
                            heartRateItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_xinlv);
                            text1 = String.valueOf(measure.getBloodPressurePulse());
                            text2 = activity.getString(R.string.ui_home_sub_xinlv_unit);
                            heartRateItem.setContent(title, text1, text2);
                        }
                    }
                    if (BaseSportModel.matchesOutsideMask7F(measure.timeSlot)) {
                        if (measure.hasBloodPressureValid()) {
                            bloodPressureItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_xueya);
                            text1 = measure.getBloodPressureSystolic() + " / "
                                    + measure.getBloodPressureDiastolic();
                            text2 = "";
                            bloodPressureItem.setContent(title, text1, text2);
                        }
                    }
                    if (BaseSportModel.matchesBit20(measure.timeSlot)) {
                        if (measure.hasBloodPressureAlert()) {
                            breathItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_huxi);
                            text1 = String.valueOf(measure.getBloodPressureMean());
                            text2 = activity.getString(R.string.ui_home_sub_huxi_unit);
                            breathItem.setContent(title, text1, text2);
                        }
                    }
                    if (measure.hasDetailFlag()) {
                        if (measure.hasFatigueValid()) {
                            fatigueItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_fatigue);
                            // The fatigue level is 1-based: level 1 picks index 0 of
                            // dt_fatigue_type. A level of 0, or one larger than the array, would
                            // throw ArrayIndexOutOfBoundsException, so levels are expected to run
                            // from 1 to the array length.
                            text1 = LightApplication.getInstance().getResources()
                                    .getStringArray(R.array.dt_fatigue_type)[measure.getFatigueLevel() - 1];
                            text2 = "";
                            fatigueItem.setContent(title, text1, text2);
                        }
                    }
                    if (measure.hasAlertFlag()) {
                        if (measure.hasMoodValid()) {
                            moodItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_mood);
                            // The mood level follows the same 1-based indexing rule, using
                            // dt_mood_type.
                            text1 = LightApplication.getInstance().getResources()
                                    .getStringArray(R.array.dt_mood_type)[measure.getMoodLevel() - 1];
                            text2 = "";
                            moodItem.setContent(title, text1, text2);
                        }
                    }
                    break;

                // Only this type fills chrLayout. Its two TextViews are looked up on each bind
                // instead of in the constructor.
                case 19:
                    chrLayout.setVisibility(View.VISIBLE);
                    SportRecord chrData = record.getTarget(SportRecord.class);
                    text1 = chrData.getStyleName();
                    text2 = activity.getString(R.string.main_chr_totle_time) + "  "
                            + chrData.formatSpendTime();
                    TextView styleName = (TextView) chrLayout.findViewById(R.id.chr_type);
                    TextView spendTime = (TextView) chrLayout.findViewById(R.id.chr_time);
                    styleName.setText(text1);
                    spendTime.setText(text2);
                    break;

                case 22: // 心情疲惫
                    // If the BodyState has no records yet, loadRecords(activity, 0) fills them
                    // during bind, before the latest mood and fatigue are read. Either result can
                    // still be null, and then its row stays hidden and gets no content.
                    BodyState bodyState = record.getTarget(BodyState.class);
                    if (!bodyState.hasRecords()) {
                        bodyState.loadRecords(activity, 0);
                    }
                    MoodModel mood = bodyState.getLatestMood();
                    FatigueRecord fatigue = bodyState.getLatestFatigue();
                    if (fatigue != null) {
                        fatigueItem.setVisibility(View.VISIBLE);
                        fatigueItem.setContent(activity.getString(R.string.ui_home_sub_fatigue),
                                fatigue.getFatigueName(), null);
                    }
                    if (mood != null) {
                        moodItem.setVisibility(View.VISIBLE);
                        moodItem.setContent(activity.getString(R.string.ui_home_sub_mood), mood.getMoodName(),
                                null);
                    }
                    break;

                case 25: // 访客模式
                    // A guest record shows the guest's user name in its own row and then the same
                    // five flag-gated rows as types 14 and 15, read from the GuestRecord instead
                    // of a HealthDataSet.
                    GuestRecord guest = record.getTarget(GuestRecord.class);
                    guestLayout.setVisibility(View.VISIBLE);
                    guestLayout.setContent("", guest.guest.getUserName(), "");
                    // 根据flag处理其他type
                    if (BaseSportModel.matchesBit40(guest.timeSlot)) {
                        if (guest.hasBloodPressureFlag()) {
                            heartRateItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_xinlv);
                            text1 = String.valueOf(guest.getBloodPressurePulse());
                            text2 = activity.getString(R.string.ui_home_sub_xinlv_unit);
                            heartRateItem.setContent(title, text1, text2);
                        }
                    }
                    if (BaseSportModel.matchesOutsideMask7F(guest.timeSlot)) {
                        if (guest.hasBloodPressureValid()) {
                            bloodPressureItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_xueya);
                            text1 = guest.getBloodPressureSystolic() + " / "
                                    + guest.getBloodPressureDiastolic();
                            text2 = "";
                            bloodPressureItem.setContent(title, text1, text2);
                        }
                    }
                    if (BaseSportModel.matchesBit20(guest.timeSlot)) {
                        if (guest.hasBloodPressureAlert()) {
                            breathItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_huxi);
                            text1 = String.valueOf(guest.getBloodPressureMean());
                            text2 = activity.getString(R.string.ui_home_sub_huxi_unit);
                            breathItem.setContent(title, text1, text2);
                        }
                    }
                    if (guest.hasDetailFlag()) {
                        if (guest.hasFatigueValid()) {
                            fatigueItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_fatigue);
                            text1 = LightApplication.getInstance().getResources()
                                    .getStringArray(R.array.dt_fatigue_type)[guest.getFatigueLevel() - 1];
                            text2 = "";
                            fatigueItem.setContent(title, text1, text2);
                        }
                    }
                    if (guest.hasAlertFlag()) {
                        if (guest.hasMoodValid()) {
                            moodItem.setVisibility(View.VISIBLE);
                            title = activity.getResources().getString(R.string.ui_home_sub_mood);
                            text1 = LightApplication.getInstance().getResources()
                                    .getStringArray(R.array.dt_mood_type)[guest.getMoodLevel() - 1];
                            text2 = "";
                            moodItem.setContent(title, text1, text2);
                        }
                    }
                    break;

                default:
                    break;
            }
            // 设置点击每个item的跳转
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openWithData(MyRecordActivity.class, record, true);
                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the full load off the main thread, then posts 1002 so the UI thread redraws. It is
        // skipped when the fragment was restored with a saved state and already holds records.
        if (!dataLoaded || records.isEmpty()) {
            new Thread(new Runnable() {
                public void run() {
                    loadRecords();
                    handler.obtainMessage(1002, -1, 0).sendToTarget();
                }
            }).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in rootView because onActivityCreated looks up the list and the empty
        // view from it.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_data_record, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Two columns with vertical scrolling give the staggered layout the cards are designed
        // for.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        // The adapter receives the shared records list itself, not a copy. The host activity must
        // be a TabActivity, or this cast throws ClassCastException.
        adapter = new WaterfallAdapter((TabActivity) getActivity(), records);
        recyclerView.setAdapter(adapter);
        emptyView = (EmptyView) rootView.findViewById(R.id.empty);
        // Sets the first empty-or-list state from whatever records exist now. If the background
        // load has not finished yet, the later 1002 message corrects it.
        if (records.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // A sync is scheduled only after a load or sync has set a mark. The 200 ms delay,
            // together with removeMessages in onMessage, lets rapid resumes end in a single sync.
            if (latestStamp > 0 || latestEndStamp > 0) {
                handler.sendEmptyMessageDelayed(1001, 200L);
            }
        }

    }

    /**
     * A non-null state marks the data as already loaded, so the next onCreate does not reload it
     * while records are present.
     */
    @Override
    public void setInitialSavedState(SavedState state) {
        if (state != null) {
            dataLoaded = true;
        }
        super.setInitialSavedState(state);
    }

    /**
     * Rows are collected and sorted in a local list first, then copied into the shared list on the
     * UI thread. This keeps the adapter's reference valid. A null cursor leaves the shared list
     * empty. The cursor is closed in finally even when reading throws.
     */
    private void loadRecords() {
        Cursor cursor = null;
        // This local list shadows the field. The field itself is changed only inside the runnable
        // that showRecords posts.
        ArrayList<HomeSubDataModel> records = new ArrayList<HomeSubDataModel>();
        try {
            cursor = CursorReader.queryAll(getActivity());
            while (cursor != null && cursor.moveToNext()) {
                HomeSubDataModel row = new HomeSubDataModel(CursorReader.readRecord(cursor));
                records.add(row);
                // The marks come from getItemId and getSequence of the wrapped rows.
                if (latestStamp < row.getItemId()) {
                    latestStamp = row.getItemId();
                }
                if (latestEndStamp < row.getSequence()) {
                    latestEndStamp = row.getSequence();
                }
            }
            Collections.sort(records, new RecordTimeComparator());
            showRecords(records);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Hands the rows to the UI thread, which replaces the shared list's content, so the adapter
     * never sees the list change while it binds or counts. Posted before 1002, so it runs first.
     */
    private void showRecords(final ArrayList<HomeSubDataModel> records) {
        handler.post(new Runnable() {
            public void run() {
                DataRecordFragment.this.records.clear();
                DataRecordFragment.this.records.addAll(records);
            }
        });
    }

    /**
     * Fetches rows past latestStamp/latestEndStamp and merges them into a copy of the shared list,
     * sorts it again and hands it to the UI thread. It returns at once when the fragment is
     * detached.
     */
    private void syncRecords() {
        if (getActivity() == null)
            return;
        // The merge works on a copy, so the adapter's list changes only when showRecords posts the
        // merged result.
        ArrayList<HomeSubDataModel> records = new ArrayList<HomeSubDataModel>(this.records);
        ArrayList<DataRecord> sourceRecords = CursorReader.queryRecordsByIds(getActivity(), latestStamp,
                latestEndStamp, new Long[] {
                    0L
                });
        // Both marks move forward with each fetched row, so the next sync starts past the newest
        // id and uptime seen.
        for (int i = 0; i < sourceRecords.size(); ++i) {
            DataRecord record = sourceRecords.get(i);
            if (latestStamp < record.getId()) {
                latestStamp = record.getId();
            }
            if (latestEndStamp < record.uptime) {
                latestEndStamp = record.uptime;
            }
            boolean replaced = false;
            boolean removed = false;
            // Type 22 rows with item id 0 are matched by time, all others by item id. A present
            // row (not deleted and, but for type 22, still a favorite) replaces the first match and
            // stops the search; an absent row removes each match it meets.
            boolean present = !record.deleted && (record.favorite || record.getType() == 22);
            // Example: a present row with id 9 and list ids [4, 9, 9] replaces the first 9 and
            // stops, leaving the second 9 in place. An absent row with id 9 removes both.
            for (int j = 0; j < records.size(); ++j) {
                // 类型22且没有id的记录按时间匹配
                if (record.getType() == 22 && record.getId() == 0) {
                    if (records.get(j).getTime() == record.getTime()) {
                        if (!record.deleted) {
                            records.set(j, new HomeSubDataModel(record));
                            replaced = true;
                            break;
                        } else {
                            // Decrementing j after removal keeps the index on the element that
                            // slid into the freed slot, so that element is not skipped.
                            records.remove(j--);
                            removed = true;
                        }
                    }
                } else {
                    if (records.get(j).getItemId() == record.getId()) {
                        if (present) {
                            records.set(j, new HomeSubDataModel(record));
                            replaced = true;
                            break;
                        } else {
                            records.remove(j--);
                            removed = true;
                        }
                    }
                }
            }
            // A present row that matched nothing is appended, and the sort below puts it in place.
            // For example, a new favorite with id 12 is added, while a deleted id 12 that was
            // never listed changes nothing.
            if (!replaced && !removed && present) {
                records.add(new HomeSubDataModel(record));
            }
        }
        // The copy is sorted again because replacements and appends can break the newest-first
        // order.
        Collections.sort(records, new RecordTimeComparator());
        showRecords(records);
    }

    @Override
    public void onMessage(Message msg) {
        // removeMessages drops any further queued 1001, so a burst of resumes starts one sync
        // thread. The sync runs off the handler's thread and ends by sending 1002.
        if (msg.what == 1001) {
            handler.removeMessages(1001);
            new Thread() {
                public void run() {
                    syncRecords();
                    handler.obtainMessage(1002, -1, 0).sendToTarget();
                }
            }.start();
        } else if (msg.what == 1002) {
            // A 1002 can arrive before onActivityCreated has built the list and adapter. It is
            // ignored then, and onActivityCreated shows the records that are already present.
            if (recyclerView == null || adapter == null) {
                return;
            }
            if (records.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                recyclerView.postInvalidate();
                // The second refresh is skipped once the fragment is detached and getActivity
                // returns null.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                            recyclerView.scrollBy(0, 0);
                        }
                    });
                }
            }
        }
    }

}
