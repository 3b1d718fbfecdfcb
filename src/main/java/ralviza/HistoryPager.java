/*
 * Pages rows from a database cursor into a list of dated items for display. It loads up to 40 rows
 * at first and 40 more whenever a caller reads within 10 items of the end. Each row becomes an
 * item labeled with its month and day. When the day after a row's date does not match the previous
 * item's label, a "..." placeholder with no entry or row is placed before it. Indexes passed to
 * getLabel, getEntry and getRow count these placeholders, and position holds the next cursor row
 * to read.
 */
package ralviza;

import android.database.Cursor;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistoryPager {
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM.dd");
    private Cursor cursor;
    private ArrayList<HistoryItem> items = new ArrayList<>();
    private int position = 0;
    private HistoryListener listener;

    public HistoryPager(Cursor cursor, HistoryListener listener) {
        this.cursor = cursor;
        this.listener = listener;
        if (cursor.getCount() > 40) {
            fillItems(40, true);
        } else {
            fillItems(cursor.getCount(), true);
        }
    }

    // true for has data, false for not
    private boolean fillItems(int count, boolean absolute) {
        boolean hasData = false;
        for (int i = 0; i < count; i++) {
            int loc;
            // The constructor reads from row 0, and later loads continue from position.
            if (absolute) {
                loc = i;
            } else {
                loc = position;
            }
            position++;
            // Reaching the end of the cursor stops the load early.
            if (loc >= cursor.getCount()) {
                break;
            }
            cursor.moveToPosition(loc);
            BodyState entry = readEntry(cursor);
            String label = formatDate(entry.getTime());
            if (items.size() > 0) {
                // Adds one day in milliseconds. Example: if the previous label is 03.05, a row on
                // 03.04 gives 03.05, which matches, while a row on 03.02 gives 03.03, so "..." is
                // inserted. Labels carry no year.
                long tmr = entry.getTime() + 86400000L;
                if (!formatDate(tmr).equals(items.get(items.size() - 1).label)) {
                    HistoryItem placeholder = new HistoryItem();
                    placeholder.label = "...";
                    placeholder.entry = null;
                    items.add(placeholder);
                }
            }
            HistoryItem history = new HistoryItem();
            history.label = label;
            history.entry = entry;
            history.row = readRow(cursor);
            items.add(history);
            hasData = true;
        }
        return hasData;
    }

    public int size() {
        return items.size();
    }

    public String getLabel(int position) {
        return items.get(position).label;
    }

    private static String formatDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return DATE_FORMAT.format(cal.getTime());
    }

    @Nullable
    public BodyState getEntry(int position) {
        // onNearEnd fires only when the load actually added rows.
        if (position + 10 > items.size() && fillItems(40, false)) {
            if (listener != null) {
                listener.onNearEnd();
            }
        }
        if (position >= items.size()) {
            return null;
        }
        // Placeholders also return null here.
        return items.get(position).entry;
    }

    public HomeSubDataModel getRow(int position) {
        return items.get(position).row;
    }

    @Nullable
    private BodyState readEntry(Cursor cursor) {
        return new HomeSubDataModel(CursorReader.readRecord(cursor)).getTarget(BodyState.class);
    }

    @Nullable
    private HomeSubDataModel readRow(Cursor cursor) {
        return new HomeSubDataModel(CursorReader.readRecord(cursor));
    }

    public void updateRow(HomeSubDataModel modifiedRow) {
        for (int i = 0;i < items.size(); i++) {
            // placeholder items carry no row
            if (items.get(i).row != null && items.get(i).row.getTime() == modifiedRow.getTime()) {
                items.get(i).row = modifiedRow;
                items.get(i).entry = modifiedRow.getTarget(BodyState.class);
                // Only the first item with the same time is replaced.
                break;
            }
        }
    }

    public static class HistoryItem {
        public String label;
        public BodyState entry;
        public HomeSubDataModel row;
    }

    public static interface HistoryListener {
        void onNearEnd();
    }
}
