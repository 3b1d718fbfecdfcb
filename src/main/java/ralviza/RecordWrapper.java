/*
 * Adapts a BloodPressureRecord to UploadRawDataModel.RawDataSource, passing id, start time, time
 * zone and state straight through to the record. A subclass chooses getType, and that type decides
 * through describeValue which value getJson returns.
 */
package ralviza;

public abstract class RecordWrapper implements UploadRawDataModel.RawDataSource {
    protected BloodPressureRecord record;


    public RecordWrapper(BloodPressureRecord record) {
        this.record = record;
    }

    @Override
    public long getId() {
        return record.getId();
    }

    @Override
    public long getStartTime() {
        return record.getStartTime();
    }

    @Override
    public int getTimeZone() {
        return record.getTimeZone();
    }

    @Override
    abstract public int getType(); // 抽象类型

    @Override
    public String getJson() {
        // Returns null when the record's value for this type is not positive or the type is
        // unknown to describeValue.
        return record.describeValue(getType());
    }

    @Override
    public int getState() {
        return record.getState();
    }
}
