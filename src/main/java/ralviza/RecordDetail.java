package ralviza;

/**
 * The day summary of one measure (blood pressure 17, heart rate 16, breath 18) kept as the JSON
 * of a home record. Each new reading of the day is merged in with fillFrom.
 */
public interface RecordDetail {

    void fillFrom(BloodPressureRecord record);
}
