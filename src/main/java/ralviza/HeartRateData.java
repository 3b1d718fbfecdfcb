package ralviza;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The heart-rate day record (type 16): the latest reading's values plus one entry per reading
 * of the day.
 */
public class HeartRateData extends BloodPressureRecord implements RecordDetail {

    public ArrayList<HeartRateEntry> items = new ArrayList<>();

    @Override
    public void fillFrom(BloodPressureRecord record) {
        copyReading(this, record);
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(HeartRateEntry.fromRecord(record));
    }

    /**
     * Copies the time, flags and values of a reading into a day summary.
     */
    static void copyReading(BloodPressureRecord target, BloodPressureRecord record) {
        target.time = record.time;
        target.timeZone = record.timeZone;
        target.type = record.type;
        target.state = record.state;
        target.bpHigh = record.bpHigh;
        target.bpLow = record.bpLow;
        target.bloodSpeed = record.bloodSpeed;
        target.heartRate = record.heartRate;
        target.breathRate = record.breathRate;
    }

    /**
     * One heart-rate reading of the day: its time, the rate and the measuring state.
     */
    public static class HeartRateEntry implements Serializable {
        public long time;
        public int value;
        public int state;

        public static HeartRateEntry fromRecord(BloodPressureRecord record) {
            HeartRateEntry entry = new HeartRateEntry();
            entry.time = record.time;
            entry.value = record.heartRate;
            entry.state = record.state;
            return entry;
        }
    }
}
