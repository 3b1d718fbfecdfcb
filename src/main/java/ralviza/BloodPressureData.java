package ralviza;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The blood-pressure day record (type 17): the latest reading's values plus one item per reading
 * of the day.
 */
public class BloodPressureData extends BloodPressureRecord implements RecordDetail {

    public ArrayList<BloodPressureItem> items = new ArrayList<>();

    @Override
    public void fillFrom(BloodPressureRecord record) {
        HeartRateData.copyReading(this, record);
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(BloodPressureItem.fromRecord(record));
    }

    /**
     * One blood-pressure reading of the day: its time, systolic and diastolic pressure.
     */
    public static class BloodPressureItem implements Serializable {
        public long time;
        public int sbp;
        public int dbp;

        public static BloodPressureItem fromRecord(BloodPressureRecord record) {
            BloodPressureItem item = new BloodPressureItem();
            item.time = record.time;
            item.sbp = record.bpHigh;
            item.dbp = record.bpLow;
            return item;
        }

        /**
         * The level of the reading, as BloodPressureRecord.getRiskLevel gives it.
         */
        public int getLevel() {
            return getBpLevel(sbp, dbp);
        }
    }
}
