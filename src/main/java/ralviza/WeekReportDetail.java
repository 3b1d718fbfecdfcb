/*
 * One dated level value for weekly charts, implementing ScoreHolder. The level is value, the start
 * time is time, and the end time and score are separate fields without @Expose. setTime also
 * caches a day label.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class WeekReportDetail implements ScoreHolder,Serializable {
    @Expose
    @SerializedName("v")
    public int value;



    @Expose
    @SerializedName("t")
    private long time;

    private long timestamp;
    private float score;
    private String timeText;

    public WeekReportDetail() {

    }

    /**
     * Gson sets time by reflection without calling this setter, so timeText stays null after
     * deserialization until setTime runs.
     */
    public void setTime(long time) {
        this.time = time;
        this.timeText=formatTime();
    }

    public String formatTime(){
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return DataUtils.formatDayOf(calendar);
    }

    @Override
    public long getStartTime() {
        return time;
    }

    @Override
    public int getLevel() {
        return value;
    }

    @Override
    public String toString() {
        return "WeekReportDetailModelV2{" +
                "value=" + value +
                ", time=" + time +
                '}';
    }

    /**
     * Copies each field, all primitives or a String, so the copy is fully independent of the
     * original.
     */
    public static WeekReportDetail copy(WeekReportDetail old) {
        WeekReportDetail copy = new WeekReportDetail();

        copy.value = old.value;
        copy.time = old.time;
        copy.timestamp = old.timestamp;
        copy.score = old.score;
        copy.timeText = old.timeText;

        return copy;
    }

    /**
     * The end time is kept in timestamp, apart from the exposed time field.
     */
    @Override
    public long getEndTime() {
        return timestamp;
    }

    @Override
    public void setEndTime(long endTime) {
        this.timestamp=endTime;
    }

    @Override
    public float getScore() {
        return score;
    }

    @Override
    public void setScore(float score) {
        this.score = score;
    }
}
