package ralviza;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The breath-rate day record (type 18): the latest reading's values plus one entry per reading
 * of the day.
 */
public class BreathData extends BloodPressureRecord implements RecordDetail {

    public ArrayList<BreathEntry> items = new ArrayList<>();

    @Override
    public void fillFrom(BloodPressureRecord record) {
        HeartRateData.copyReading(this, record);
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(BreathEntry.fromRecord(record));
    }

    /**
     * One breath-rate reading of the day: its time, the rate and the measuring state.
     */
    public static class BreathEntry implements Serializable {
        public long time;
        public int value;
        public int state;

        public static BreathEntry fromRecord(BloodPressureRecord record) {
            BreathEntry entry = new BreathEntry();
            entry.time = record.time;
            entry.value = record.breathRate;
            entry.state = record.state;
            return entry;
        }
    }
}
