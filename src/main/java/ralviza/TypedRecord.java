/*
 * Wraps a record with the fixed type 17, so its JSON is the blood pressure detail or null.
 */
package ralviza;

public class TypedRecord extends RecordWrapper {
    public TypedRecord(BloodPressureRecord record) {
        super(record);
    }

    @Override
    public int getType() {
        return 17;
    }
}
