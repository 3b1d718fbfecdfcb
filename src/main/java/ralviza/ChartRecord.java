package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One point of a continuous heart-rate session (table "chr"): the heart rate measured at a time.
 * Points sort by time. The bracelet ends a session with a point whose value is 0xFF.
 */
public class ChartRecord extends BaseSportModel implements Comparable<ChartRecord> {

    private static final int STOP_VALUE = 0xFF;

    @Expose
    @SerializedName(value = "v")
    public int value;

    /**
     * Heart-rate zone of the point, 1 to 6, set by the detail screen for drawing the curve.
     */
    public int level;

    public boolean isStop() {
        return value == STOP_VALUE;
    }

    /**
     * A point carries a heart rate when its value is positive and it is not the stop point.
     */
    public boolean hasValue() {
        return value > 0 && !isStop();
    }

    @Override
    public int compareTo(ChartRecord another) {
        return time < another.time ? -1 : (time == another.time ? 0 : 1);
    }

    @Override
    public String toString() {
        return "ChartRecord{" + "id=" + id + ", parentId=" + parentId + ", time=" + time
                + ", timeZone=" + timeZone + ", value=" + value + ", type=" + type + ", state=" + state + '}';
    }
}
