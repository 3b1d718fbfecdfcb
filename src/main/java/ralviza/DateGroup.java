/*
 * Holds one day's records under a yyyyMMdd key. The item list is created once and filled through
 * addItem. The key can be set from that text or from a millisecond time.
 */
package ralviza;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * The records of one day (date as yyyyMMdd). Groups sort newest day first.
 */
public class DateGroup implements Comparable<DateGroup> {

    private String date;

    private final ArrayList<HomeSubDataModel> items = new ArrayList<HomeSubDataModel>();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDate(long time) {
        this.date = DataUtils.formatDay(time);
    }

    public ArrayList<HomeSubDataModel> getItems() {
        return items;
    }

    public void addItem(HomeSubDataModel item) {
        items.add(item);
    }

    @Override
    public int compareTo(@NonNull DateGroup other) {
        // The arguments are swapped, so a later day sorts before an earlier one. Plain string
        // order works because yyyyMMdd text has a fixed width.
        return other.date.compareTo(date);
    }
}
