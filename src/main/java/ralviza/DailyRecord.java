package ralviza;

import java.io.Serializable;

/**
 * A blood-pressure reading as the older blood-pressure screens show it: time, flags, systolic
 * (high) and diastolic (low) pressure.
 */
public class DailyRecord implements Serializable {

    public long time;

    public int type;

    public int highValue;

    public int lowValue;

    public static DailyRecord fromSample(SampleRecord sample) {
        DailyRecord record = new DailyRecord();
        record.time = sample.timestamp;
        record.type = sample.type;
        record.highValue = sample.bpHigh;
        record.lowValue = sample.bpLow;
        return record;
    }

    /**
     * 0 normal, 1 high (from 140/90), 2 low (up to 90/60).
     */
    public int levelIndex() {
        if (highValue >= 140 || lowValue >= 90) {
            return 1;
        }
        if (highValue <= 90 || lowValue <= 60) {
            return 2;
        }
        return 0;
    }
}
