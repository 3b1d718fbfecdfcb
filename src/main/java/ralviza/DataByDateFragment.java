/*
 * Shows stored records grouped by day in an expandable list with pinned headers, loading older
 * days page by page from CursorReader, or from HomeTableDao when a filter is set. Work flows
 * through one WeakMessageHandler. Message 1001 starts a page load on a new thread running
 * DateLoader, and 1020 loads everything back to a date picked in the dialog. Message 1010 pulls in
 * records newer than the tracked latest values after change broadcasts, and 1002 refreshes the
 * adapter, positions the list and schedules the spinner to stop. Shared state is the groups list
 * backing the adapter, targetDate, the cached dates list and the two latest-record trackers.
 */
package ralviza;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.DatePicker;
import com.evdenor.light.utils.widget.PinnedHeaderExpandableListView;
import android.support.v4.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves as click, child, group, swipe-refresh, back-press and message listener, so
 * every event lands in this class and ends up as a handler message or a direct list update.
 */
public class DataByDateFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, BackPressHandler, WeakMessageHandler.MessageListener, SwipeRefreshLayout.OnRefreshListener {

    private ImageView datePickerButton;

    private View rootView;

    private SwipeRefreshLayout refreshLayout;

    private PinnedHeaderExpandableListView listView;

    private DateGroupAdapter adapter;

    /**
     * The same list object is handed to DateGroupAdapter, so changes show after
     * notifyDataSetChanged; loadRecords also appends to it from a background thread.
     */
    private List<DateGroup> groups = new ArrayList<>();

    private WeakMessageHandler handler = new WeakMessageHandler(this);

    /**
     * A yyyyMMdd string that starts as tomorrow (see getTargetDate); queryDateGroups moves it to
     * the last date each query returned, and that value is the end bound of the next page.
     */
    private String targetDate;
    /**
     * Uptime in milliseconds before which refreshTask may not run; message 1002 waits out whatever
     * remains.
     */
    private long refreshDeadline;
    /**
     * Both trackers only rise. refreshList schedules incremental reloads only once both are above
     * zero, that is after some record has been loaded.
     */
    private long latestRecordTime;
    private long latestRecordDate;

    /**
     * Up to 1000 day strings loaded once by prepareDates and kept while non-null; they bound the
     * date picker and give list positions through findDateIndex.
     */
    private ArrayList<String> dates;
    /**
     * Set by setInitialSavedState; onViewCreated then loads only when groups is still empty.
     */
    private boolean restoredFromState;

    private FamilyFriendManager.FamilyFriend filter;

    private DatePickerDialog datePickerDialog;

    /**
     * New and updated records both go through refreshList, which debounces them into a single
     * reload.
     */
    private NewDataReceiver dateChangeObserver = new NewDataReceiver() {
        @Override
        public void onNewData(final int type, final long dataId) {
            refreshList(type, dataId);
        }
    };

    private UpdateDataReceiver recordChangeObserver = new UpdateDataReceiver() {
        @Override
        protected void onUpdateData(final int type, final long dataId) {
            refreshList(type, dataId);
        }
    };

    private DeleteDataReceiver deleteObserver = new DeleteDataReceiver() {
        @Override
        protected void onDeleteData(final int type, final long dataId) {
            if (type == 22) {
                return;
            }
            // Only the first item whose id matches is removed, directly from the group the adapter
            // shows; refreshList(0, 0) then either queues message 1010 or invalidates the list.
            for (int i = 0; i < groups.size(); ++i) {
                DateGroup group = groups.get(i);
                for (int j = 0; j < group.getItems().size(); ++j) {
                    HomeSubDataModel item = group.getItems().get(j);
                    if (item.getItemId() == dataId) {
                        group.getItems().remove(j);
                        refreshList(0, 0);
                        return;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_data_by_date, null);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        datePickerButton = (ImageView) rootView.findViewById(R.id.date_picker);
        datePickerButton.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_refresh_view);
        refreshLayout.setColorSchemeResources(R.color.progress_color_green,
                R.color.progress_color_red, R.color.progress_color_blue,
                R.color.progress_color_yellow);
        refreshLayout.setOnRefreshListener(this);

        listView = (PinnedHeaderExpandableListView) rootView.findViewById(R.id.listview);

        // The adapter is bound to the list and also acts as the header update listener, so it
        // supplies the pinned group headers.
        listView.setIsSupportCollapse(true);
        adapter = new DateGroupAdapter(getActivity(), groups);
        adapter.bindListView(listView);
        listView.setAdapter(adapter);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        listView.setOnChildClickListener(this);
        listView.setGroupClickListener(this, true);
        listView.setOnHeaderUpdateListener(adapter);

        // Called for its side effect of defaulting targetDate to tomorrow before any load reads
        // it; the return value is unused.
        getTargetDate();

        // Registered here and unregistered in onDestroy.
        dateChangeObserver.register();
        recordChangeObserver.register();
        deleteObserver.register();

        if (!restoredFromState || groups.isEmpty()) {
            scheduleLoad();
        }
    }

    @Override
    public void setInitialSavedState(final SavedState state) {
        // A non-null state marks the fragment as restored, so the first load can be skipped when
        // groups already holds data.
        if (state != null) {
            restoredFromState = true;
        }
        super.setInitialSavedState(state);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dateChangeObserver.unregister();
        recordChangeObserver.unregister();
        deleteObserver.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.updateHeader();
        // With the trackers set, this queues message 1010 carrying id 0, so loadRecords runs
        // without showing the spinner; before the first load it only invalidates the list.
        refreshList(0, 0);
    }

    /**
     * Each call drops a pending 1010 and queues a new one 200 ms out, so a burst of change
     * broadcasts yields one reload. The id is truncated to int and reaches loadRecords through
     * arg2.
     */
    public void refreshList(final int type, final long dataId) {
        if (latestRecordTime > 0 && latestRecordDate > 0) {
            handler.removeMessages(1010);
            Message msg = handler.obtainMessage(1010, type, (int) dataId);
            handler.sendMessageDelayed(msg, 200);
        } else {
            if (listView != null && adapter != null) {
                listView.postInvalidate();
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public boolean allowsBack() {
        boolean allowed = false;

        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            allowed = true;
            datePickerDialog.hide();
        }

        return allowed;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

    }

    @Override
    public void onRefresh() {
        // A pull gesture sends 1001 with arg1 0, so the spinner's minimum time is 1 s.
        handler.sendEmptyMessage(1001);
    }

    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
        HomeSubDataModel item = groups.get(groupPosition).getItems().get(childPosition);

        // With a filter set, the item is wrapped in FilteredRecordItem together with that filter
        // before the detail screen starts.
        item = (filter != null) ? new FilteredRecordItem(item, filter) : item;

        DataUtils.startActivityForItem((TabActivity) getActivity(), item);

        return false;
    }

    private void scheduleLoad() {
        // arg1 500 lengthens the spinner for the first load; the 10 ms delay lets onViewCreated
        // finish before the load starts.
        Message msg = handler.obtainMessage(1001, 500, 0);
        handler.sendMessageDelayed(msg, 10);
    }

    /**
     * One instance is reused by every load thread, and running keeps runs from overlapping. A
     * pageSize of 10 means a normal page ending at the fragment's targetDate; any other value,
     * 1000 from the date picker, means loading from the loader's own targetDate up to the
     * fragment's.
     */
    class DateLoader implements Runnable {

        /**
         * Volatile because it is written on load threads and read by setTarget on the main thread.
         */
        volatile boolean running = false;

        private String targetDate;

        private int pageSize = 10;

        private DateLoader() {
        }

        @Override
        public void run() {
            if (!running) {
                prepareDates();

                running = true;
                boolean fresh = false;
                // After a picker choice, setTarget(d, 1000) makes startDate d; a normal page
                // leaves it empty, so the query takes a page ending at endDate.
                String startDate = (pageSize != 10) ? targetDate : "";
                String endDate = DataByDateFragment.this.targetDate;
                // A picked date that is not below the current targetDate needs no query; the list
                // only moves to that date's position.
                if ((startDate.isEmpty() || startDate.compareTo(DataByDateFragment.this.targetDate) < 0)) {
                    final ArrayList<DateGroup> tmp = queryDateGroups(startDate, endDate, pageSize);
                    fresh = groups.isEmpty();
                    // The merge is posted to the handler queue ahead of the 1002 message sent
                    // below on the same queue, so the adapter sees the merged groups when 1002 is
                    // handled.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            groups.addAll(tmp);
                            Collections.sort(groups);
                        }
                    });

                    // queryDateGroups has just moved targetDate to the last date fetched, so the
                    // position found below points at the edge of the new page.
                    startDate = DataByDateFragment.this.targetDate;
                }

                int position = (DataByDateFragment.this.dates != null) ? DataByDateFragment.findDateIndex(DataByDateFragment.this.dates, startDate) : 0;

                // arg1 is 1 when the list was empty before this load, so 1002 jumps to the top;
                // otherwise 0 selects the group at position.
                Message msg = handler.obtainMessage(1002, fresh ? 1 : 0, position);
                msg.sendToTarget();

                // Resetting makes the next run without setTarget a normal page again.
                pageSize = 10; //Reset it
                running = false;
            }
        }

        /**
         * Ignored while a run is in progress, so a date picked during a load is dropped.
         */
        public void setTarget(final String dateStr, final int pageSize) {
            if (!running) {
                targetDate = dateStr;
                this.pageSize = pageSize;
            }
        }

        /**
         * Fills dates once with up to 1000 day strings from a fixed early start date through
         * tomorrow. If the activity is gone it returns with dates still null, so the next run
         * tries again.
         */
        private void prepareDates() {
            if (dates == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                String endDate = String.format(Locale.ENGLISH, "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                calendar.set(1910, 0, 1, 0, 0, 0);
                String startDate = String.format(Locale.ENGLISH, "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

                if (getActivity() == null) {
                    return;
                }

                if (filter == null) {
                    dates = CursorReader.queryValuesByDateType(getActivity(), startDate, endDate, 1000);
                } else {
                    dates = HomeTableDao.queryStrings(getActivity(), startDate, endDate, 1000, filter.uid);
                }
            }
        }
    }

    private final DateLoader loader = new DateLoader();

    /**
     * Runs once the spinner deadline passes. Pull-to-refresh is turned off when targetDate matches
     * the last entry of dates; with dates null the position is -1 and refresh stays enabled.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(false);
            listView.updateHeader();

            int position = (dates != null) ? findDateIndex(dates, targetDate) : -1;
            if (dates != null && position == dates.size() - 1) {
                refreshLayout.setEnabled(false);
            } else {
                refreshLayout.setEnabled(true);
            }
        }
    };

    @Override
    public void onMessage(final Message msg) {
        if (msg.what == 1001) {
            handler.removeMessages(1001);
            // scheduleLoad passes 500, so the spinner on the first load lasts at least 1.5 s.
            // onRefresh passes 0, which gives 1 s.
            refreshDeadline = SystemClock.uptimeMillis() + 1000L + msg.arg1;
            refreshLayout.setRefreshing(true);
            new Thread(loader).start();
        } else if (msg.what == 1020) {
            handler.removeMessages(1020);
            refreshDeadline = SystemClock.uptimeMillis() + 1000L;
            refreshLayout.setRefreshing(true);

            Bundle data = msg.getData();
            String dateStr = data.getString("TargetDate");

            loader.setTarget(dateStr, 1000);
            new Thread(loader).start();
        } else if (msg.what == 1010) {
            handler.removeMessages(1010);

            // arg2 holds the id given to refreshList; a positive value shows the spinner for at
            // least 500 ms, while 0 (from onResume and deletions) reloads silently.
            final int position = msg.arg2;
            if (position > 0) {
                refreshDeadline = SystemClock.uptimeMillis() + 500L;
                refreshLayout.setRefreshing(true);
            }

            if (!isDetached()) {
                // The reply to loadRecords has arg1 -1, which matches none of the positioning
                // branches in 1002, so the list refreshes in place.
                new Thread() {
                    @Override
                    public void run() {

                        loadRecords(position); // Reload the data

                        Message msg = handler.obtainMessage(1002, -1, position);
                        msg.sendToTarget();
                    }
                }.start();
            }
        } else if (msg.what == 1002) {
            // Handler treats a negative delay as zero. Example: scheduleLoad sets the deadline to
            // now plus 1500; if the load finishes after 400 ms, the spinner stays another 1100 ms.
            long delay = refreshDeadline - SystemClock.uptimeMillis();
            handler.postDelayed(refreshTask, delay);

            if (adapter != null) {
                adapter.notifyDataSetChanged();

                if (msg.arg1 == 0) {
                    // Clamped to a valid group index. Example: -1 from findDateIndex becomes 0,
                    // and 12 with 5 groups becomes 4.
                    int selectedItem = Math.max(0, Math.min(msg.arg2, groups.size() - 1));
                    listView.setSelectedGroup(selectedItem);
                    listView.expandGroup(selectedItem, true);
                } else if (msg.arg1 == 1) {
                    if (!groups.isEmpty()) {
                        listView.setSelection(0);
                        listView.expandGroup(0);
                    }
                } else if (msg.arg1 == 2) {
                    listView.setSelection(10000);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The two opposite scrolls cancel out, so the list ends where it was.
                            listView.scrollBy(100, 0);
                            listView.scrollBy(-100, 0);
                        }
                    });
                }
            }
        }
    }

    /**
     * Merges records newer than the two trackers into the day groups and returns whether the query
     * found any. The loop walks a copy of the list, but the DateGroup objects are shared, so
     * replacing an item edits the displayed group directly.
     */
    private boolean loadRecords(final long nextRefreshId) {

        if (isDetached() || getContext() == null) {
            return false;
        }

        ArrayList<DataRecord> records;

        if (filter == null) {
            records = CursorReader.queryRecordsByIds(getContext().getApplicationContext(), latestRecordTime, latestRecordDate, new Long[]{nextRefreshId});
        } else {
            records = HomeTableDao.queryRange(getContext().getApplicationContext(), filter.uid, latestRecordTime, latestRecordDate, nextRefreshId);
        }

        ArrayList<DateGroup> copiedGroups = new ArrayList<>(groups);
        ArrayList<HomeSubDataModel> items = new ArrayList<>();

        for (final DataRecord item : records) {
            items.add(new HomeSubDataModel(item));
        }

        for (final HomeSubDataModel item : items) {
            boolean found = false;
            boolean update = true; // Prevent older record from updating

            final String date = DataUtils.formatDay(item.getTime());

            for (int j = 0; j < copiedGroups.size(); j++) {
                final DateGroup group = copiedGroups.get(j);
                if (date.equals(group.getDate())) {
                    found = true;
                    boolean updated = false;
                    for (HomeSubDataModel rec : group.getItems()) {
                        // An item with the same id is replaced rather than duplicated; otherwise
                        // the item is appended to its day.
                        if (rec.getItemId() == item.getItemId()) {
                            group.getItems().remove(rec);
                            group.addItem(item);
                            updated = true;
                            break;
                        }
                    }
                    if (!updated) { // If the record is not found
                        group.addItem(item);
                    }
                    break;
                }
            }

            if (!found) {
                DateGroup newGroup = new DateGroup();
                newGroup.setDate(item.getTime());
                newGroup.addItem(item);
                // A day with no group is added only if its date does not sort before the last
                // group in the copy. Example: with last group date X, a record from a day below X
                // is skipped and leaves both trackers unchanged.
                if (copiedGroups.size() > 0 && newGroup.getDate().compareTo(copiedGroups.get(copiedGroups.size() - 1).getDate()) < 0) {
                    update = false;
                }

                if (update) {
                    // Adding to the copy as well lets later records of the same day in this batch
                    // find the new group.
                    copiedGroups.add(newGroup);
                    groups.add(newGroup);
                    Collections.sort(groups);
                }
            }

            if (update) {
                // Here latestRecordTime takes the item id, while addDateGroup feeds it record
                // times.
                if (latestRecordTime < item.getItemId()) {
                    latestRecordTime = item.getItemId();
                }

                if (latestRecordDate < item.getSequence()) {
                    latestRecordDate = item.getSequence();
                }
            }
        }

        return records.size() > 0;
    }

    /**
     * Builds one group per day for up to limit days ending at endDate, starting from startDate
     * when one is given, and skips days without records. As a side effect targetDate becomes the
     * last date returned. getActivity is checked for each day, so a detached fragment stops early
     * with what has been built.
     */
    private ArrayList<DateGroup> queryDateGroups(final String startDate, final String endDate, final int limit) {
        ArrayList<DateGroup> result = new ArrayList<>();

        if (getActivity() == null) {
            return result;
        }

        ArrayList<String> dates;
        if (filter == null) {
            if (!TextUtils.isEmpty(startDate)) {
                dates = CursorReader.queryValuesByDateType(getActivity(), startDate, endDate, limit);
            } else {
                dates = CursorReader.queryValues(getActivity(), endDate, limit);
            }
        } else {
            if (!TextUtils.isEmpty(startDate)) {
                dates = HomeTableDao.queryStrings(getActivity(), startDate, endDate, limit, filter.uid);
            } else {
                dates = HomeTableDao.queryStringsByType(getActivity(), endDate, limit, filter.uid);
            }
        }

        // When no dates come back, targetDate is left unchanged.
        if (dates.isEmpty()) {
            return result;
        }

        targetDate = dates.get(dates.size() - 1);

        for (int i = 0, count = dates.size(); i < count; ++i) {
            String date = dates.get(i);

            if (getActivity() == null) {
                return result;
            }

            ArrayList<DataRecord> items;
            if (filter == null) {
                items = CursorReader.queryRecords(getActivity(), 0, date);
            } else {
                items = HomeTableDao.queryByType(getActivity(), 0, date, filter.uid);
            }

            if (items.isEmpty()) {
                continue;
            }

            addDateGroup(result, date, items);
        }

        Collections.sort(result);

        return result;
    }

    /**
     * Defaults to tomorrow as yyyyMMdd; Calendar months are 0-based, hence the +1. Later calls
     * return whatever the loads have set.
     */
    private String getTargetDate() {
        if (targetDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            targetDate = String.format(Locale.ENGLISH, "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        }

        return targetDate;
    }

    /**
     * Needs a non-empty items list, because the group date comes from the first record rather than
     * from the date string; the caller skips empty days. Each record also raises both latest
     * trackers.
     */
    private void addDateGroup(final ArrayList<DateGroup> result, final String date, final ArrayList<DataRecord> items) {
        DateGroup group = new DateGroup();

        group.setDate(items.get(0).getDate());

        for (DataRecord item : items) {
            group.addItem(new HomeSubDataModel(item));
            if (latestRecordTime < item.getTime()) {
                latestRecordTime = item.getTime();
            }
            if (latestRecordDate < item.sequence) {
                latestRecordDate = item.sequence;
            }
        }

        result.add(group);
    }

    @Override
    public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {

        // Toggles the group and returns the result of the collapse or expand call.
        boolean expanded = parent.isGroupExpanded(groupPosition);

        if (expanded) {
            return parent.collapseGroup(groupPosition);
        } else {
            return parent.expandGroup(groupPosition);
        }
    }

    /**
     * For a list in descending order, returns the index of date, or of the entry just above it
     * when the date is absent. Example with [c, b, a]: b gives 1, bb gives 0, d gives -1, anything
     * below a gives 2, and an empty list gives -1.
     */
    public static int findDateIndex(final ArrayList<String> list, final String date) {
        int insertion = 0;

        for (int i = 0; i < list.size(); ++i) {
            insertion = date.compareTo(list.get(i));
            if (insertion == 0) {
                return i;
            } else if (insertion > 0) {
                return i - 1;
            }
        }

        return list.size() - 1;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == datePickerButton.getId()) {
            openDatePicker();
        }
    }

    private void openDatePicker() {
        // The picker bounds come from dates, so the picker cannot open until prepareDates has
        // filled it.
        if (dates == null || dates.isEmpty()) {
            ToastUtils.showToast(getActivity(), R.string.data_history_no_valid_date);
            return;
        }

        // Built once and reused; the bounds are set only at creation, so later changes to dates do
        // not move them.
        if (datePickerDialog == null) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), day = calendar.get(Calendar.DAY_OF_MONTH);

            datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSelected(final DatePicker view, final int year, final int month, final int day) {
                    // DatePicker months are 0-based, hence month + 1 to match the yyyyMMdd
                    // strings.
                    String dateStr = String.format(Locale.ENGLISH, "%04d%02d%02d", year, month + 1, day);
                    Message msg = handler.obtainMessage(1020);
                    Bundle data = new Bundle();
                    data.putString("TargetDate", dateStr);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            }, year, month, day);

            datePickerDialog.getDatePicker().setCalendarViewShown(false);

            // The minimum is the last entry of dates; the maximum never falls below it, so the
            // range stays valid even when that entry is later than now.
            Calendar calendar1 = DataUtils.parseCalendar(dates.get(dates.size() - 1));
            datePickerDialog.getDatePicker().setMinDate(calendar1.getTimeInMillis());

            Calendar cal = Calendar.getInstance();
            datePickerDialog.getDatePicker().setMaxDate(Math.max(calendar1.getTimeInMillis(), cal.getTimeInMillis()));
        }

        datePickerDialog.show();
    }

    /**
     * A filter switches every query to HomeTableDao with filter.uid. dates is loaded only once, so
     * a filter set after it was filled does not change it.
     */
    public void setFilter(final FamilyFriendManager.FamilyFriend filter) {
        this.filter = filter;
    }


}
