/*
 * Drives the home screen of NewHomeActivity by filling its fixed summary cards and a vertical list
 * of dynamic cards from HomeSubDataModel records. Records arrive in bulk through setRecords or one
 * at a time through addRecord. They are grouped by a category derived from their type, kept newest
 * first, and rendered by updateCards into either the fixed cards or inflated cards stacked in
 * manualView. Dynamic cards are tracked by record item id, so a repeated id replaces its card
 * instead of adding another. A separate measuring card and a failure tip share the same container;
 * the measuring state is restored from values persisted through LightProvider.
 */
package ralviza;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.fragment.NewFragmentActivity;
import com.evdenor.light.activity.home.ContinuesHRDetailActivity;
import com.evdenor.light.activity.home.MonthReportActivity;
import com.evdenor.light.activity.home.MonthReportActivityV2;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.activity.home.WeekReportActivity;
import com.evdenor.light.activity.home.WeekReportActivityV2;
import com.evdenor.light.activity.set.NewUserHelpActivity;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainUiFixCardSecond;
import com.evdenor.light.utils.widget.MainUiFixCardSecondTitle;
import com.evdenor.light.utils.widget.MainUiFixCardSport;
import com.evdenor.light.utils.widget.MainUiFixCardTop;
import com.evdenor.light.utils.widget.MainUiFixCardTopTitle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/**
 * Adapter object, not a list adapter: it owns references into the activity's view tree and acts as
 * the click listener for the four summary sections.
 */
public class HomeViewAdapter implements View.OnClickListener {

    /**
     * Header rows that show the time of the record behind each fixed section; resetCards blanks
     * them.
     */
    private MainUiFixCardTopTitle cardioBodyTimeTitle;
    private MainUiFixCardTopTitle bodyStateTimeTitle;
    private MainUiFixCardTopTitle sleepTitle;
    private MainUiFixCardTopTitle sportTitle;

    /**
     * Fixed cardio cards, filled together from up to three records taken within five minutes of
     * each other.
     */
    private MainUiFixCardTop heartCard;
    private MainUiFixCardTop ambulatoryCard;
    private MainUiFixCardTop breathCard;

    private MainUiFixCardSecond moodCard;
    private MainUiFixCardSecond fatigueCard;

    private MainUiFixCardSport sportCard;
    private MainUiFixCardSport sleepCard;

    /**
     * Container for all dynamic cards; measuringView and tipView are inserted at its top and
     * removed again by their own methods.
     */
    private NewHomeActivity homeActivity;
    private LinearLayout manualView;
    private View measuringView;
    private CountDownTimer measuringTimer;
    private TipCard tipView;

    /**
     * Records from the last setRecords call, plus any added since through addRecord; setRecords
     * compares new input against it to decide between a full rebuild and a diff.
     */
    private ArrayList<HomeSubDataModel> cachedRecords = new ArrayList<HomeSubDataModel>();

    /**
     * Must be constructed after the activity's layout is set, since initViews looks every view up
     * through the activity's findViewById.
     */
    public HomeViewAdapter(NewHomeActivity homeActivity2) {
        this.homeActivity = homeActivity2;
        initViews();
    }

    /**
     * The casts assume the layout declares these ids with exactly these widget types; the four
     * section containers send their clicks to onClick.
     */
    private void initViews() {
        findView(R.id.ll_sport).setOnClickListener(this);
        findView(R.id.ll_sleep).setOnClickListener(this);
        findView(R.id.ll_body).setOnClickListener(this);
        findView(R.id.ll_cardio).setOnClickListener(this);

        sleepCard = (MainUiFixCardSport) findView(R.id.mc1_sleep);
        sportCard = (MainUiFixCardSport) findView(R.id.mc1_sport);
        heartCard = (MainUiFixCardTop) findView(R.id.mt_heart);
        ambulatoryCard = (MainUiFixCardTop) findView(R.id.mt_ambulatory);
        breathCard = (MainUiFixCardTop) findView(R.id.mt_breath);
        cardioBodyTimeTitle = (MainUiFixCardTopTitle) findView(R.id.mtt_cardio_body_time);

        moodCard = (MainUiFixCardSecond) findView(R.id.ms_mood);
        fatigueCard = (MainUiFixCardSecond) findView(R.id.ms_fatigue);
        bodyStateTimeTitle = (MainUiFixCardTopTitle) findView(R.id.mtt_body_state_time);

        sleepTitle = (MainUiFixCardTopTitle) findView(R.id.mtt_sleep_title);
        sportTitle = (MainUiFixCardTopTitle) findView(R.id.mtt_sport_title);

        manualView = (LinearLayout) findView(R.id.ll_manual_view);
    }

    /**
     * Besides resetting each fixed card to the default text, removeAllViews also drops every
     * dynamic card, the measuring card and the tip from manualView; viewsByTime is left as it is,
     * and clear() empties it.
     */
    public void resetCards() {

        String def = getString(R.string.main_today_default);

        bodyStateTimeTitle.setTime("");
        moodCard.setValue(def);
        fatigueCard.setValue(def);

        cardioBodyTimeTitle.setTime("");
        heartCard.setValue(def);
        ambulatoryCard.setValue(def);
        breathCard.setValue(def);

        sleepCard.setValue(def);
        sleepTitle.setTime("");

        sportCard.setValue(def);
        sportTitle.setTime("");

        manualView.removeAllViews();
    }


    /**
     * Builds a weekly or monthly report card from the record's JSON value; updateCards only calls
     * it for types 12, 13, 20 and 21, and any other type would leave the title and description
     * empty, the icon -1 and no click listener.
     */
    private void addReportCard(final HomeSubDataModel record, boolean insertToBegin) {
        View reportView = LayoutInflater.from(homeActivity).inflate(R.layout.main_ui_report_card, null, false);

        int type = record.getType();

        String title = "";
        String desc = "";
        View.OnClickListener listener = null;
        int iconId = -1;
        // Types 12 and 20 are weekly reports; they differ only in the model class the JSON is
        // parsed into and in the activity opened on click.
        if ((type == 12) || (type == 20)) {
            String duration;
            if (type == 12) {
                WeekReport model = DataUtils.fromJson(record.getValue(), WeekReport.class);
                desc = model.getTitle();
                duration = model.getDateRange();
            } else {
                WeekReportV2 model = DataUtils.fromJson(record.getValue(), WeekReportV2.class);
                desc = model.getTitle();
                duration = model.getDateRange();
            }
            ((TextView)reportView.findViewById(R.id.tv_report_duration)).setText(duration);
            iconId = R.drawable.icon_week_report_red_32;
            title = getString(R.string.ui_home_sub_zhoubao);
            listener =  (type == 12) ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homeActivity.openWithPayload(WeekReportActivity.class, record);
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homeActivity.openWithPayload(WeekReportActivityV2.class, record);
                }
            };
        } else if ((type == 13) || (type == 21)) {
            title = getString(R.string.ui_home_sub_yuebao);
            if (type == 13) {
                iconId = R.drawable.icon_month_report_red_32;
                HeartSummary model = DataUtils.fromJson(record.getValue(), HeartSummary.class);
                desc = model.getDateText();
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        homeActivity.openWithPayload(MonthReportActivity.class, record);
                    }
                };
            } else {
                iconId = R.drawable.icon_month_report_red_32;
                SleepReport model = DataUtils.fromJson(record.getValue(), SleepReport.class);
                desc = model.getDateText();
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        homeActivity.openWithPayload(MonthReportActivityV2.class, record);
                    }
                };
            }
        }

        MainUiFixCardSecondTitle eTitle = reportView.findViewById(R.id.mst_title);
        eTitle.setTitleAndIcon(title, iconId);
        eTitle.setTime(DataUtils.formatTimeOfDayMillis(record.getTime()));

        TextView eDesc = reportView.findViewById(R.id.tv_report_desc);
        eDesc.setText(desc);

        reportView.setOnClickListener(listener);
        // Registering under the item id lets a later record with the same id swap this card out in
        // addCard instead of adding a duplicate.
        addCard(reportView, insertToBegin, record.getItemId());
    }

    /**
     * Unlike other dynamic cards it is appended at the bottom, so addCard neither places it at
     * index 0 nor runs the expand animation.
     */
    private void addWelcomeCard(final HomeSubDataModel record) {
        View welcome = LayoutInflater.from(homeActivity).inflate(R.layout.main_ui_welcome, null);
        MainUiFixCardSecondTitle eTitle = welcome.findViewById(R.id.mst_title);
        eTitle.setTime(DataUtils.formatTimeOfDayMillis(record.getTime()));
        welcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(homeActivity, NewUserHelpActivity.class);
                launchIntent(intent);
            }
        });
        addCard(welcome, false, record.getItemId());
    }

    /**
     * The record is stored as the view tag so that setRecords can later compare the old record's
     * style with a new one for the same item id.
     */
    private void addHeartRateCard(final HomeSubDataModel record, boolean atStart) {
        MainCard ChrCard = new MainCard.ChrTimeCard(homeActivity).bind(null, null);
        ChrCard.updateData(record);
        ChrCard.getCardView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the record up by item id when clicked, so the activity gets the version
                // currently held in recordsByType; findRecordByTime returns null if no record in
                // the category has that id.
                homeActivity.openWithPayload(ContinuesHRDetailActivity.class,
                    findRecordByTime(toCategory(record.getType()), record.getItemId()));
            }
        });
        View view = ChrCard.getCardView();
        view.setTag(record);
        addCard(view, atStart, record.getItemId());

    }

    /**
     * Quick-measure card; on click the current record for its item id is wrapped in a one-element
     * list and opened on the "measure" section of NewFragmentActivity.
     */
    private void addMeasureCard(final HomeSubDataModel record, boolean atStart) {
        MainCard quickCard = new MainCard.QuickCard(homeActivity).bind(null, null);
        quickCard.updateData(record);
        quickCard.getCardView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<HomeSubDataModel> newRecord = new ArrayList<>();
                newRecord.add(findRecordByTime(toCategory(record.getType()), record.getItemId()));
                openActivity(NewFragmentActivity.class, "measure", newRecord);
            }
        });
        addCard(quickCard.getCardView(), atStart, record.getItemId());
    }

    /**
     * Same as addMeasureCard but built as a GuestQuickCard and opened on the "guest_measure"
     * section.
     */
    private void addGuestMeasureCard(final HomeSubDataModel record, boolean atStart) {
        MainCard quickCard = new MainCard.GuestQuickCard(homeActivity, true).bind(null, null);
        quickCard.updateData(record);
        quickCard.getCardView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<HomeSubDataModel> newRecord = new ArrayList<HomeSubDataModel>();
                newRecord.add(findRecordByTime(toCategory(record.getType()), record.getItemId()));
                openActivity(NewFragmentActivity.class, "guest_measure", newRecord);
            }
        });
        addCard(quickCard.getCardView(), atStart, record.getItemId());
    }

    /**
     * Renders every category in recordsByType. SparseArray iterates keys in ascending order, so
     * the order is sport (7), sleep (8), mood and fatigue (22), cardio (1001) and then the dynamic
     * cards (1003); categories updateCards does not handle are skipped.
     */
    private void flushRecords() {
        SparseArray<ArrayList<HomeSubDataModel>> records = recordsByType;
        int size = records.size();
        int category;
        ArrayList<HomeSubDataModel> list;
        for (int i = 0; i < size; i++) {
            category = records.keyAt(i);
            list = records.get(category);
            updateCards(category, list);
        }
    }

    /**
     * Expects a non-empty list sorted newest first, as insertRecord leaves it; the cardio, sleep
     * and sport branches read index 0 without checking.
     */
    private void updateCards(int category, ArrayList<HomeSubDataModel> records) {

        //心率
        if (category == TYPE_CATEGORY_CARDIO) {
            boolean hasBloodPressure = false;
            boolean hasBreathRate = false;
            boolean hasHeartRate = false;

            // Groups the newest record with at most two following records that are each under five
            // minutes (300000 ms) from it. Example: times 10:00, 9:58 and 9:50 keep the first two,
            // and 9:50 is ten minutes away, so the loop breaks there.
            int SIZE = records.size() >= 3 ? 3 : records.size();
            HomeSubDataModel latestClosestRecord = records.get(0);
            long timeMillis = latestClosestRecord.getTime();
            cardioBodyTimeTitle.setTime(DataUtils.formatTimeOfDayMillis(timeMillis));

            ArrayList<HomeSubDataModel> closestRecords = new ArrayList<>();
            closestRecords.add(latestClosestRecord);
            for (int i = 1;i < SIZE;i ++) {
                HomeSubDataModel eRecord = records.get(i);
                long diffTime = Math.abs(timeMillis - eRecord.getTime());
                if (diffTime < 5 * 60 * 1000) {
                    closestRecords.add(eRecord);
                } else {
                    break;
                }
            }

            // When two kept records are of the same kind, the later one in the list, which is the
            // older, is written last and is what the card shows.
            for (HomeSubDataModel record : closestRecords) {
                int type = record.getType();
                switch (type) {
                case 3:
                case 16:
                    HeartRateData heartRateData = record.getTarget(HeartRateData.class);
                    heartCard.setValue(String.valueOf(heartRateData.heartRate));
                    hasHeartRate = true;
                    break;
                case 6:
                case 18:
                    hasBreathRate = true;
                    // Breath-rate records are parsed as BloodPressureRecord and their breathRate
                    // field is shown.
                    BloodPressureRecord    breathRecord = record.getTarget(BloodPressureRecord.class);
                    breathCard.setValue(String.valueOf(breathRecord.breathRate));
                    break;
                case 5:
                case 17:
                    ambulatoryCard.setValue(record.getTarget(BloodPressureRecord.class).getBloodPressureText());
                    hasBloodPressure = true;
                    break;
                }
            }

            // A cardio card with no matching record in the group is reset to the default, so a
            // value from an earlier, older group does not linger.
            if (!hasBloodPressure) {
                ambulatoryCard.setValue(getString(R.string.main_today_default));
            }
            if (!hasBreathRate) {
                breathCard.setValue(getString(R.string.main_today_default));
            }
            if (!hasHeartRate) {
                heartCard.setValue(getString(R.string.main_today_default));
            }

        } else if (category == TYPE_CATEGORY_MOOD_FATIGUE) {
            // Walks from the oldest record to the newest so the newest is written last and wins; a
            // null mood or fatigue leaves whatever an older record wrote.
            for (int i = records.size() - 1;i >= 0; i--) {
                HomeSubDataModel eRecord = records.get(i);
                bodyStateTimeTitle.setTime(DataUtils.formatTimeOfDayMillis(eRecord.getTime()));
                BodyState bodyState = eRecord.getTarget(BodyState.class);
                MoodModel mood = bodyState.getLatestMood();
                FatigueRecord fatigue = bodyState.getLatestFatigue();
                if (mood != null) {
                    moodCard.setValue(mood.getMoodName());
                }
                if (fatigue != null) {
                    fatigueCard.setValue(fatigue.getFatigueName());
                }
            }

        } else if (category == TYPE_CATEGORY_SLEEP) {
            HomeSubDataModel record = records.get(0);
            SleepRecord sleepRecord = record.getTarget(SleepRecord.class);
            // The score depends on the current user as well as the record, so the same sleep
            // record may show a different score for another user.
            int sleepScore = sleepRecord.computeScore(DataUtils.getCurrentUser());
            sleepCard.setValue(String.valueOf(sleepScore));
            sleepTitle.setTime(DataUtils.formatTimeOfDayMillis(record.getTime()));
        } else if (category == TYPE_CATEGORY_SPORT) {
            HomeSubDataModel record = records.get(0);
            SportHourModel sportHourModel = record.getTarget(SportHourModel.class);
            String step = "";
            // A positive item id means the value is a SportHourModel and its total steps are
            // shown; otherwise the raw value is shown as the step count.
            if (record.getItemId() > 0) {
                step = String.valueOf(sportHourModel.getTotalSteps());
            } else {
                step = String.valueOf(record.getValue());
            }

            sportCard.setValue(step);
            sportTitle.setTime(DataUtils.formatTimeOfDayMillis(record.getTime()));
        } else if (category == TYPE_CATEGORY_HOME_RIGHT) {
            // Iterates oldest to newest, inserting each at the top, so the newest ends first.
            // Example: [C, B, A] newest first adds A, then B above it, then C above both, giving
            // C, B, A; welcome cards are appended at the bottom instead.
            for (int i = records.size() - 1;i >= 0;i--) {
                HomeSubDataModel record = records.get(i);
                int type = record.getType();
                switch (type) {
                case 14:
                case 15:
                    addMeasureCard(record, true);
                    break;
                case 1:
                case 2:
                    addWelcomeCard(record);
                    break;
                case 12:
                case 13:
                case 20:
                case 21:
                    addReportCard(record, true);
                    break;
                case 19:
                    addHeartRateCard(record, true);
                    break;
                case 25:
                    addGuestMeasureCard(record, true);
                    break;
                }
            }

        }
    }


    /**
     * Category to records; each list is kept sorted newest first by recordComparator.
     */
    private SparseArray<ArrayList<HomeSubDataModel>> recordsByType = new SparseArray<>(0);
    /**
     * Item id to the dynamic card currently shown for it in manualView, despite the field's name.
     */
    private LongSparseArray<View> viewsByTime = new LongSparseArray<View>();

    /**
     * Orders records by descending time. Example: times 200 and 100 give -1, so the record at 200
     * sorts first. Collections.sort is stable, so records with equal times keep their insertion
     * order.
     */
    private Comparator<HomeSubDataModel> recordComparator = new Comparator<HomeSubDataModel>() {
        @Override
        public int compare(HomeSubDataModel lhs, HomeSubDataModel rhs) {
            return compareRecords(lhs, rhs);
        }
        public int compareRecords(HomeSubDataModel first, HomeSubDataModel second) {
            long t1 = first.getTime();
            long t2 = second.getTime();

            return (t1 > t2) ? -1 : ((t1 == t2) ? 0 : 1);
        }
    };

    /**
     * Appends rather than prepends, so among records with equal times the input order of
     * setRecords is kept.
     */
    private void queueRecord(HomeSubDataModel record) {

        insertRecord(recordsByType, record);

    }

    /**
     * Cardio and dynamic-card categories use values outside the raw types; sleep and sport reuse
     * raw type values because toCategory leaves types 7 and 8 unchanged.
     */
    private static final int TYPE_CATEGORY_CARDIO = 1001;//心脏部分
    private static final int TYPE_CATEGORY_HOME_RIGHT = 1003;
    private static final int TYPE_CATEGORY_SLEEP = 8;//睡眠
    private static final int TYPE_CATEGORY_SPORT = 7;//运动
    private static final int TYPE_CATEGORY_MOOD_FATIGUE = 22; //心情疲劳

    /**
     * Maps a record type to the category used as its key in recordsByType. Example: type 17 maps
     * to 1001 (cardio), type 10 to 22, type 25 to 1003, and type 8, which no branch lists, stays
     * 8.
     */
    private int toCategory(int type) {

        // 其他类型（如睡眠、运动）直接以类型值作为分类
        int category = type;

        if (type == 3 || type == 16) {
            category = TYPE_CATEGORY_CARDIO;
        } else if (type == 6
            || type == 18
            || type == 5
            || type == 17) {
            category = TYPE_CATEGORY_CARDIO;
        } else if (type == 9
                || type == 10
                || type == 22) {
              category = TYPE_CATEGORY_MOOD_FATIGUE;
        } else if (type == 1
                || type == 2
                || type == 12
                || type == 14
                || type == 15
                || type == 19
                || type == 25
                || type == 13
                || type == 20
                || type == 21) {
            category = TYPE_CATEGORY_HOME_RIGHT;
        }

        return category;
    }

    /**
     * Inserts at the head of its category before sorting, so the new record precedes older ones
     * with the same time. The cache gets it only if no equal record is already present: an entry
     * with the same item id is replaced, otherwise it is prepended.
     */
    public synchronized void addRecord(HomeSubDataModel record) {

        SparseArray<ArrayList<HomeSubDataModel>> records = recordsByType;
        insertRecord(records, record, true);

        if (!cachedRecords.contains(record)) {
            boolean modified = false;
            for (int i = 0;i < cachedRecords.size();i++) {
                HomeSubDataModel eRecord = cachedRecords.get(i);
                if (eRecord.getItemId() == record.getItemId()) {
                    cachedRecords.set(i, record);
                    modified = true;
                    break;
                }
            }

            if (!modified) {
                cachedRecords.add(0, record);
            }
        }

        // Drawn right away: for cardio the whole group is redrawn, and for other categories the
        // record alone is drawn.
        showRecord(record);
    }

    /**
     * Empties the cache so the next setRecords does a full rebuild; recordsByType is kept until
     * that call clears it.
     */
    public synchronized void clear() {
        resetCards();
        cachedRecords.clear();
        viewsByTime.clear();
    }

    /**
     * Rebuilds when nothing is cached yet or the new list is non-empty. An empty list with a
     * filled cache resets the cards and the cache.
     */
    public synchronized void setRecords(ArrayList<HomeSubDataModel> records) {

        // In both rebuild paths recordsByType is rebuilt from the new list alone, while dynamic
        // cards already in manualView stay unless they are explicitly removed.
        if (cachedRecords.isEmpty() || !records.isEmpty()) {
            long beginTime = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d HH:mm", Locale.getDefault());

            ArrayList<HomeSubDataModel> copyToStart = new ArrayList<>(records);
            recordsByType.clear();

            // Nothing shown yet: group everything, then render all categories in one pass.
            if (cachedRecords.isEmpty()) {

                for (int i = 0;i < copyToStart.size();++i) {
                    queueRecord(copyToStart.get(i));
                }
                flushRecords();

            } else {

                // Diff path: after the loop copyToStart holds only records absent from the cache,
                // and oldRecords only cached records absent from the input, compared with equals.
                // Example: cache [A, B, C] and input [B, C, D] leave copyToStart [D] and
                // oldRecords [A], an equal count of one.
                ArrayList<HomeSubDataModel> oldRecords = new ArrayList<>(cachedRecords);
                Iterator<HomeSubDataModel> iterator = copyToStart.iterator();
                HomeSubDataModel record;
                while(iterator.hasNext()) {
                    record = iterator.next();
                    queueRecord(record);
                    if (oldRecords.contains(record)) {
                        iterator.remove();
                        oldRecords.remove(record);
                    }
                }

                int size = copyToStart.size();
                int oldSize = oldRecords.size();

                // Equal counts are treated as in-place updates: only type 19 cards are rebuilt,
                // and only when their style changed. If there are more new than gone records they
                // are drawn; otherwise the cards of the gone records are removed and the new ones drawn.
                if (size == oldSize) {
                    if (oldSize != 0) {
                        int type;
                        for (int i = 0; i < size; i++) {
                            record = copyToStart.get(i);
                            type = record.getType();
                            switch (type) {
                            case 19:
                                // Only a type 19 record whose item id already has a card is
                                // compared; a style change rebuilds the card, and addCard swaps it
                                // in at the old card's place.
                                View chrView = viewsByTime.get(record.getItemId());
                                if (chrView != null) {
                                    SportRecord oldChr =
                                        ((HomeSubDataModel) chrView.getTag()).getTarget(SportRecord.class);
                                    SportRecord newChr = record.getTarget(SportRecord.class);
                                    if (oldChr.style != newChr.style) {
                                        addHeartRateCard(record, false);
                                        Log.i(TAG, "update chr");
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else if (size > oldSize) {
                    for (int i = 0;i < size;i++) {
                        record = copyToStart.get(i);
                        showRecord(record);
                    }
                } else {
                    for (int i = 0;i < oldSize;i++) {
                        removeCard(oldRecords.get(i).getItemId());
                    }
                    for (int i = 0;i < size;i++) {
                        showRecord(copyToStart.get(i));
                    }
                }
            }
            // The cache is replaced with the full input list, not just the new records, so the
            // next diff runs against exactly this list.
            cachedRecords.clear();
            cachedRecords.addAll(records);
        } else {
            // Empty input with a filled cache: clear() already removed the measuring card and tip
            // from manualView, so their fields are dropped here and the timer is cancelled so it
            // no longer updates the detached view.
            clear();
            cancelMeasuringTimer();
            measuringView = null;
            measuringTimer = null;
            tipView = null;
        }
    }

    /**
     * Cardio is redrawn from its whole category list because the fixed cardio cards combine nearby
     * records; any other category is drawn from this record alone, so a sleep or sport card shows
     * it even if a newer record exists.
     */
    private void showRecord(HomeSubDataModel record) {
        int category = toCategory(record.getType());
        if (category == TYPE_CATEGORY_CARDIO) {
            updateCards(category, recordsByType.get(category));
        } else {
            ArrayList<HomeSubDataModel> eRecords = new ArrayList<>();
            eRecords.add(record);
            updateCards(category, eRecords);
        }
    }

    public void insertRecord(SparseArray<ArrayList<HomeSubDataModel>> records, HomeSubDataModel record) {
        insertRecord(records, record, false);
    }

    /**
     * A category's first record gets a new one-element list, which needs no sort; an existing list
     * is re-sorted after every insertion, so atStart only settles ties.
     */
    public void insertRecord(SparseArray<ArrayList<HomeSubDataModel>> records, HomeSubDataModel record, boolean atStart) {
        int category = toCategory(record.getType());

        if (records.get(category) != null) {
            ArrayList<HomeSubDataModel> list = records.get(category);
            if (atStart) {
                list.add(0, record);
            } else {
                list.add(record);
            }
            Collections.sort(list, recordComparator);
        } else {
            ArrayList<HomeSubDataModel> list = new ArrayList<HomeSubDataModel>();
            list.add(record);
            records.put(category, list);
        }
    }

    private View findView(int resId) {
        return homeActivity.findViewById(resId);
    }

    private String getString(int resId) {
        return homeActivity.getString(resId);
    }

    public void launchIntent(Intent intent) {
        homeActivity.openIntent(intent);
    }

    /**
     * The section key names the section NewFragmentActivity opens on, and the payload is passed
     * through unchanged.
     */
    public void openActivity(Class<?> cls, String tab, Object payload) {
        homeActivity.openTab(cls, tab, payload);
    }

    /**
     * In every caller recordTime is the record's item id. An existing card under that key is
     * swapped for the new view; otherwise the view goes to the top with an expand animation, or to
     * the bottom without one.
     */
    public void addCard(View view, boolean atStart, long recordTime) {

        if (viewsByTime.get(recordTime) != null) {
            View oldView = viewsByTime.get(recordTime);
            viewsByTime.remove(recordTime);
            ExpandAnimations.swapViews(manualView, oldView, view);
        } else {
            if (atStart) {
                manualView.addView(view, 0);
            } else {
                manualView.addView(view);
            }
            if (atStart) {
                ExpandAnimations.expand(view);
            }
        }
        // Adding any dynamic card ends a running measurement display, which also clears the
        // persisted measuring values.
        stopMeasuring();
        viewsByTime.put(recordTime, view);
    }

    /**
     * Does nothing when no card is registered under the key.
     */
    private void removeCard(long recordTime) {
        if (viewsByTime.get(recordTime) != null) {
            View view = viewsByTime.get(recordTime);
            viewsByTime.remove(recordTime);
            manualView.removeView(view);
        }
    }

    /**
     * Relies on startMeasuring setting measuringView and measuringTimer together. Clearing the
     * prefs stops a later startMeasuring from restoring the same measurement.
     */
    public synchronized void stopMeasuring() {
        if (measuringView != null) {
            manualView.removeView(measuringView);
            measuringView = null;
            measuringTimer.cancel();
            measuringTimer = null;
            clearMeasuringPrefs();
        }
    }

    /**
     * A measuring_time of 0 is what startMeasuring and stopMeasuringIfRunning treat as no
     * measurement in progress.
     */
    private void clearMeasuringPrefs() {
        LightProvider.putFcspInt("measuring_time", 0);
        LightProvider.putFcspLong("measuring_start_time", 0L);
    }

    /**
     * Restores the measuring card from persisted values: measuring_time is the total duration in
     * seconds and measuring_start_time the start in milliseconds. It only runs when no measuring
     * card is shown and the duration is non-zero.
     */
    public synchronized void startMeasuring() {
        if (measuringView == null) {
            int time = LightProvider.getFcspInt("measuring_time");
            if (time != 0) {
                long startTime = LightProvider.getFcspLong("measuring_start_time");

                long time1 = System.currentTimeMillis();
                long timePast = time1 - startTime;
                int elapsed = (int) (timePast / 1000);
                // The card is shown only while the measurement can still be running; a start in
                // the future or one whose duration has passed clears the prefs instead. Example:
                // time 60 and a start 75 s ago give elapsed 75, which exceeds 60.
                if (elapsed >= 0 && elapsed <= time) {

                    removeMeasureFailTip();

                    final String[] items = getMeasuringItems();
                    measuringView = LayoutInflater.from(homeActivity).inflate(R.layout.main_ui_measuring_running, null, true);
                    final ImageView iconView = measuringView.findViewById(R.id.iv_icon);
                    final TextView eDesc = measuringView.findViewById(R.id.tv_desc);
                    final TextView eDescItems = measuringView.findViewById(R.id.tv_desc_items);
                    final TextView eStatus = measuringView.findViewById(R.id.tv_status);
                    final RelativeLayout rlDesc = measuringView.findViewById(R.id.rl_desc);
                    // Measure specs of 0 ask for the unconstrained size, giving the icon's natural
                    // width before the card has been laid out.
                    iconView.measure(0,0);
                    int iconViewWidth = iconView.getMeasuredWidth();

                    RelativeLayout.LayoutParams eDescLp = (RelativeLayout.LayoutParams) eDesc.getLayoutParams();

                    String descItemTotal = homeActivity.getString(R.string.main_measuring_item_tip_2_total, items[1]);
                    String descItemEtc = homeActivity.getString(R.string.main_measuring_item_tip_2_etc, items[1]);
                    // Reserves room for the longer of the two count texts, compared by character
                    // count, so either variant fits when the description is cut.
                    int eDescItemWidth = (int) eDescItems.getPaint().measureText(descItemEtc.length() > descItemTotal.length() ? descItemEtc : descItemTotal);
                    RelativeLayout.LayoutParams eDescItemLp = (RelativeLayout.LayoutParams) eDescItems.getLayoutParams();//"2" 和 "项待测" 占的空间
                    eDescItems.setText(items[1]);

                    // Space not available to the description: icon, count text, the widest status
                    // "100%" and the margins. Example: screen 1080 with container margins 40 and
                    // 40 and fixed space 400 leaves 600 px.
                    int fixedSpace = iconViewWidth + eDescItemWidth + (int) eStatus.getPaint().measureText("100%");
                    fixedSpace += eDescLp.leftMargin;
                    fixedSpace += eDescItemLp.rightMargin;

                    LinearLayout.LayoutParams rlDescLp = (LinearLayout.LayoutParams) rlDesc.getLayoutParams();
                    int screenWidth = LightApplication.getInstance().getScreenWidth();
                    int avaWidth = screenWidth - rlDescLp.leftMargin - rlDescLp.rightMargin - fixedSpace;

                    int textWidthOfDesc = (int) eDesc.getPaint().measureText(items[0]);

                    if (avaWidth < textWidthOfDesc) {
                        //描述过长，截断并加省略号
                        String ellipsis = getString(R.string.ellipsis);
                        int widthEllipsis = (int) eDesc.getPaint().measureText(ellipsis);
                        int cutIndex = 0;
                        // Searches down from the full length for the longest prefix that still
                        // fits together with the ellipsis; if none fits, cutIndex stays 0 and only
                        // the ellipsis is shown.
                        for (int i = items[0].length();i >= 0;i--) {
                            int textlen = (int) eDesc.getPaint().measureText(items[0].substring(0, i));
                            if (textlen + widthEllipsis <= avaWidth) {
                                cutIndex = i;
                                break;
                            }
                        }
                        String cutDesc = items[0].substring(0, cutIndex) + ellipsis;
                        eDesc.setText(cutDesc);
                        eDescItems.setText(descItemEtc);
                    } else { //正常显示
                        eDesc.setText(items[0]);
                        eDescItems.setText(descItemTotal);
                    }

                    // Progress is a percentage, and step is the percent per second of the full
                    // measurement. Example: time 60 gives step 1.667; resumed with elapsed 15, the
                    // timer runs 45 s and a tick at 44 s remaining yields 100 - 73.33 = 26.
                    final float step = 100f / time;
                    final ProgressBar progressBar = measuringView.findViewById(R.id.pb_progress_bar);
                    progressBar.setMax(100);
                    // Counts down only the remaining seconds, ticking once per second, so a
                    // resumed measurement keeps its progress in line with real time.
                    measuringTimer = new CountDownTimer((time - elapsed) * 1000L, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int progress = (int) (100 - ((millisUntilFinished / 1000) * step));
                            // Capped at 99 so the bar never reads complete while the timer runs;
                            // onFinish does nothing, so the card keeps its last value until
                            // stopMeasuring removes it.
                            if (progress >= 100) {
                                progress = 99;
                            }
                            eStatus.setText(homeActivity.getString(R.string.main_measuring_progress_format,
                                String.valueOf(progress)));
                            progressBar.setProgress(progress);
                        }
                        @Override
                        public void onFinish() {
                        }
                    };
                    // Inserted at the top of manualView, above every dynamic card.
                    manualView.addView(measuringView, 0);
                    ExpandAnimations.expand(measuringView);
                    measuringTimer.start();
                } else {
                    clearMeasuringPrefs();
                }
            }
        }
    }

    /**
     * At most one tip is shown; closing it removes it and clears the field so a later failure can
     * show it again, and startMeasuring also removes it.
     */
    public void showMeasureFailTip() {
        if (tipView == null) {
            tipView = new TipCard(homeActivity);
            tipView.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manualView.removeView(tipView);
                    tipView = null;
                }
            });
            String first = getString(R.string.main_measuring_fail_first_tip);
            String second = getString(R.string.main_measuring_fail_second_tip);
            tipView.showTip(first, second, new TipCard.OnSpanClickListener() {
                @Override
                public void onSpanClick(View widget) {
                    Intent intent = new Intent(homeActivity, NewUserHelpActivity.class);
                    launchIntent(intent);
                }
            });
            manualView.addView(tipView, 0);
        }
    }

    /**
     * Checks the persisted duration instead of measuringView, so it runs stopMeasuring whenever a
     * measurement is recorded; stopMeasuring then does nothing if no card is on screen.
     */
    public synchronized void stopMeasuringIfRunning() {
        int time = LightProvider.getFcspInt("measuring_time");
        if (time != 0) {
            stopMeasuring();
        }
    }

    private void removeMeasureFailTip() {
        if (tipView != null) {
            manualView.removeView(tipView);
            tipView = null;
        }
    }

    /**
     * Only stops the ticks; the measuring card and both fields stay set.
     */
    public void cancelMeasuringTimer() {
        if (measuringTimer != null) {
            measuringTimer.cancel();
        }
    }

    private final static String TAG = HomeViewAdapter.class.getSimpleName();

    /**
     * Builds the measuring description from the measuring_type bit flags: items[0] lists the
     * measured items, items[1] their count as text. If no counted flag is set, both entries stay
     * null.
     */
    private String[] getMeasuringItems() {
        String[] items = new String[2];
        StringBuilder descItems = new StringBuilder();
        int totalItems = 0;

        int type = LightProvider.getFcspInt("measuring_type");

        // Any bit above the low seven counts as blood pressure, which always comes first, so it is
        // appended without a leading comma. Example: 0xC0 has bit 0x80 and 0x40 set, giving blood
        // pressure and heart rate with a count of 2.
        if ((type & ~0x7f) != 0) {
            DataUtils.appendWithComma(descItems, getString(R.string.main_today_body_blood_pressure), false);
            totalItems++;
        }

        // Each later item gets a comma only when something was already appended; bits 1, 2 and 4
        // add no item.
        if ((type & 0x40) != 0) {
            DataUtils.appendWithComma(descItems, getString(R.string.ui_home_xinlv), totalItems > 0);
            totalItems++;
        }
        if ((type & 0x20) != 0) {
            DataUtils.appendWithComma(descItems, getString(R.string.ui_home_huxi), totalItems > 0);
            totalItems++;
        }
        if ((type & 0x10) != 0) {
            DataUtils.appendWithComma(descItems, getString(R.string.ui_home_mood), totalItems > 0);
            totalItems++;
        }
        if ((type & 8) != 0) {
            DataUtils.appendWithComma(descItems, getString(R.string.ui_home_fatigue), totalItems > 0);
            totalItems++;
        }

        if (totalItems > 0) {
            items[0] = homeActivity.getString(R.string.main_measuring_item_tip_1, descItems.toString());
            items[1] = String.valueOf(totalItems);
        }

        return items;
    }

    /**
     * Each summary section opens NewFragmentActivity on its own section key with that category's
     * current list, which is null when the category holds no records.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_sport) {
            openActivity(NewFragmentActivity.class, "sport", getRecords(TYPE_CATEGORY_SPORT));
        } else if (id == R.id.ll_sleep) {
            openActivity(NewFragmentActivity.class, "sleep", getRecords(TYPE_CATEGORY_SLEEP));
        } else if (id == R.id.ll_cardio) {
            openActivity(NewFragmentActivity.class, "cardio", getRecords(TYPE_CATEGORY_CARDIO));
        } else if (id == R.id.ll_body) {
            openActivity(NewFragmentActivity.class, "body_state", getRecords(TYPE_CATEGORY_MOOD_FATIGUE));
        }
    }

    /**
     * Returns the stored list itself, so callers see later insertions and sorting.
     */
    private ArrayList<HomeSubDataModel> getRecords(int category) {
        return recordsByType.get(category);
    }

    /**
     * Matches on item id even though the parameter is named time; returns null when no record in
     * the category has that id.
     */
    private HomeSubDataModel findRecordByTime(int category, long time) {
        for (HomeSubDataModel record : getRecords(category)) {
            if (record.getItemId() == time) {
                return record;
            }
        }
        return null;
    }

}
