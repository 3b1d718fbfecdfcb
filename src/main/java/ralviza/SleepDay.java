package ralviza;

import com.evdenor.light.model.UserModel;

import java.io.Serializable;

/**
 * One night as the older sleep screens show it: bedtime and wake time, the level of the time not
 * covered by segments, minutes of deep sleep and of waking, the wake count and the segments.
 */
public class SleepDay implements Serializable {

    public long startTime;

    public long endTime;

    public int level;

    public int deepMinutes;

    public int wakeMinutes;

    public int wakeCount;

    public SportSleepModel[] segments;

    /**
     * The sleep score from 0 to 100, scored as SleepRecord scores a night.
     */
    public int getScore(UserModel user) {
        SleepRecord night = new SleepRecord(DataUtils.getTimeZoneOffsetQuarters(), endTime,
                DataUtils.getTimeZoneOffsetQuarters(), startTime, 0);
        int asleep = (int) Math.max(0, (endTime - startTime) / 60000) - wakeMinutes;
        night.deepSleepTime = deepMinutes;
        night.lightSleepTime = Math.max(0, asleep - deepMinutes);
        night.wakeCount = wakeCount;
        night.wakeTimes = wakeMinutes;
        return night.computeScore(user);
    }

    public String getScoreText(UserModel user) {
        return String.valueOf(getScore(user));
    }
}
