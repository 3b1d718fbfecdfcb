/*
 * Holds one night's sleep summary and scores it. computeScore subtracts five capped penalties from
 * 100: duration off the age-based target, wake count, a low deep-to-light ratio, wake share, and
 * lateness from minutesSince. It then scales the result by 10/11 and caches it until resetScore.
 */
package ralviza;

import com.evdenor.light.model.UserModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class SleepRecord implements Serializable {
    public int wakeTimezone;
    @Expose
    @SerializedName("e")
    public long wakeTimestamp;
    public int sleepTimezone;
    @Expose
    @SerializedName("b")
    public long sleepTimestamp;
    public int extra;
    @Expose
    @SerializedName("wt")
    public int wakeTimes;
    @Expose
    @SerializedName("wc")
    public int wakeCount;
    @Expose
    @SerializedName("ls")
    public int lightSleepTime;
    @Expose
    @SerializedName("ds")
    public int deepSleepTime;
    @Expose
    @SerializedName("ut")
    public int unknownTime;
    @Expose
    @SerializedName("data")
    public SportSleepModel[] samples;
    @Expose
    @SerializedName("sc")
    private int sleepScore = -1;

    public boolean hasSleep() {
        return deepSleepTime + lightSleepTime > 0;
    }

    public long timestamp;

    private SleepRecord() {

    }

    public SleepRecord(int wakeTimezone, long wakeTimestamp, int sleepTimezone, long sleepTimestamp, int extra) {
        this.wakeTimezone = wakeTimezone;
        this.wakeTimestamp = wakeTimestamp;
        this.sleepTimezone = sleepTimezone;
        this.sleepTimestamp = sleepTimestamp;
        this.extra = extra;
    }

    /**
     * Returns {bedtime hour, bedtime minute, target} by age at timestamp: under 13 gives 21:30 and
     * 115; 13–17 gives 22:00 and 90; 18–29 keeps 22:30 and 80; 30–59 gives 70 when getSex() is 1,
     * else 75; 60 and over gives 65.
     */
    public static int[] targetsFor(UserModel user, long timestamp) {
        int[] target = new int[]{22 /* bedtime hour */, 30 /* bedtime minute */, 80 /* recommended duration */};
        final int age = DataUtils.getAge(user, timestamp);
        if (age < 13) {
            //儿童
            target[2] = 115;
            target[0] = 21;
        } else if (age < 18) {
            //青少年
            target[1] = 0;
            target[2] = 90;
        } else if (age < 30) {
            //大学生
        } else if (age < 60) {
            //中年人
            target[2] = user.getSex() == 1 ? 70 : 75;
        } else {
            //老年人--60~
            target[2] = 65;
        }
        return target;
    }

    /**
     * Minutes by which sleep started after hour:minute, in the sleep time zone, or 0 if it did not
     * start later. Only hour and minute are reset, so the seconds cancel out. Example with 22:30:
     * 23:45 gives 75, 01:10 gives 160 and 21:00 gives 0.
     */
    private int minutesSince(int hour, int minute) {
        Calendar cal = Calendar.getInstance(DataUtils.getTimeZoneByOffset(sleepTimezone));
        cal.setTimeInMillis(sleepTimestamp);
        if (cal.get(Calendar.HOUR_OF_DAY) < 18) {
            // sleep starting before 18:00 is measured against the previous evening's bedtime
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        long delta = sleepTimestamp - cal.getTimeInMillis();
        return delta <= 0 ? 0 : (int) (delta / 60000);
    }

    /**
     * A stored score above 0 is returned as is, while 0 and -1 recompute. Total sleep of 1 or less
     * scores 0.
     */
    public synchronized int computeScore(UserModel user) {
        if (sleepScore > 0) {
            return sleepScore;
        } else {
            final float sleep = Math.max(1, deepSleepTime + lightSleepTime);
            if (sleep == 1f) {
                sleepScore = 0;
                return 0;
            }
            user = user == null ? DataUtils.getCurrentUser() : user;
            int[] target = targetsFor(user, sleepTimestamp);
            // Gaps under 2 count as 0. A shortfall costs 65/target per unit and an excess costs
            // 0.33, capped at 65.
            float sleepTime = (float) (sleep / 6 - (float) target[2]);
            if (Math.abs(sleepTime) < 2) sleepTime = 0f;
            float k = sleepTime < 0 ? 65f / (0f + target[2]) : 0.33f;
            float sleepTimeOut = 65f;
            sleepTime = Math.min(k * Math.abs(sleepTime), sleepTimeOut);
            float sleepCount = (float) wakeCount;
            k = 1.5f;//1/0.666666f
            float sleepCountOut = 10f;
            sleepCount = Math.min(k * sleepCount, sleepCountOut);
            float sleepTimes = (float) wakeTimes;
            float deepSleep = (float) deepSleepTime;
            float light = Math.max(lightSleepTime, 1);
            // light is floored at 1 to avoid division by zero, and a ratio under 0.25 costs up to
            // 10 points.
            float lessDeep = Math.max(0.25f - (deepSleep / light), 0) * 100;
            float lessDeepOut = 10f;
            lessDeep = Math.min(lessDeep, lessDeepOut);
            k = 150f;
            float softSleep = Math.min((sleepTimes / (sleep + sleepTimes)) * k, 8f);
            float timeInBed = minutesSince(target[0], target[1]);
            // One point per full 30 minutes past the target bedtime, capped at 7.
            float timeInBedIn = (float) Math.floor(timeInBed / 30);
            float timeInBedOut = (float) 7f;
            timeInBed = Math.min(timeInBedIn, timeInBedOut);
            // Example, age 25 (target 80): deep 120, light 360, wakeCount 2, wakeTimes 10, asleep
            // at 23:15. The duration gives 0, wakes 3, deep ratio 0, wake share 10/490×150 ≈ 3.06
            // and lateness 1. (100 − 7.06) × 10/11 ≈ 84.49, which rounds to 84.
            sleepScore = Math.max(Math.round((100f - (sleepTime + sleepCount + lessDeep + softSleep + timeInBed))
                    * (10f / 11f)), 0);
            return sleepScore;
        }
    }

    public void resetScore() {
        sleepScore = -1;
    }

    public synchronized int getScore() {
        return computeScore(DataUtils.getCurrentUser());
    }

    public String getScoreText() {
        return String.valueOf(getScore());
    }

    public String scoreText(UserModel user) {
        return String.valueOf(computeScore(user));
    }

    @Override
    public String toString() {
        return "SleepFinData{" +
                "tzWake=" + wakeTimezone +
                ", timeWake=" + new Date(wakeTimestamp) +
                ", tzSleep=" + sleepTimezone +
                ", timeSleep=" + new Date(sleepTimestamp) +
                ", extra=" + extra +
                ", wakeTime=" + wakeTimes +
                ", wakeCount=" + wakeCount +
                ", lightSleepTime=" + lightSleepTime +
                ", deepSleepTime=" + deepSleepTime +
                ", unknownTime=" + unknownTime +
                '}';
    }
}
