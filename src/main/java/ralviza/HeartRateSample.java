package ralviza;

/**
 * Wraps a BloodPressureRecord but always reports type 16, so getJson yields the heart rate.
 */
public class HeartRateSample extends RecordWrapper {

    public HeartRateSample(BloodPressureRecord record) {
        super(record);
    }

    @Override
    public int getType() {
        return 16;
    }
}
