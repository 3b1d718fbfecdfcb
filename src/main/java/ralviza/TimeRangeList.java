/*
 * Keeps a Gson-serialized list of ranges under "list", each with "s" and "e", and answers whether
 * a time falls on a day covered by any range. contains truncates the time to the start of its day
 * before an inclusive comparison.
 */
package ralviza;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Calendar;
import com.google.gson.annotations.SerializedName;

/**
 * 时间区间列表
 */

public class TimeRangeList {
    @Expose
    @SerializedName(value = "list")
    private ArrayList<TimeRange> ranges; // 时间区间的列表


    public boolean isInAnyRange(long time) {
        // A list that was never added to, or was absent in the JSON, means no time matches.
        if (ranges == null) {
            return false;
        }
        for (TimeRange timeRange : ranges) {
            if (timeRange.contains(time)) {
                return  true; // 如果包含在任何一个区间
            }
        }

        return  false;
    }

    public void addRange(long start, long end) {
        if (ranges == null) {
            ranges = new ArrayList<>(1);
        }

        ranges.add(new TimeRange(start, end));
    }

    class TimeRange {
        @Expose
        @SerializedName(value = "s")
        private long start; // 开始的时间

        @Expose
        @SerializedName(value = "e")
        private long end; // 结束的时间

        public TimeRange(long s, long e) {
            this.start = s;
            this.end = e;
        }

        public boolean contains(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // Uses the default time zone of Calendar.getInstance, so start and end must be day
            // starts in that zone. A range that begins mid-day misses its first day, because the
            // truncated time is earlier than start.
            DataUtils.clearTimeOfDay(calendar);

            time = calendar.getTimeInMillis();
            return time >= this.start && time <= this.end;
        }
    }
}
