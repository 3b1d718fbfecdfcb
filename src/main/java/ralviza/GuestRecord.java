package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A measurement set taken for a guest (record type 25): the measured parts as in HealthDataSet,
 * plus the guest they belong to. The JSON stays readable as a HealthDataSet.
 */
public class GuestRecord extends HealthDataSet {

    @Expose
    @SerializedName(value = "guest")
    public GuestInfo guest;

    public GuestRecord() {
    }

    /**
     * Copies the measured parts and the description of a finished measurement set.
     */
    public GuestRecord(HealthDataSet source) {
        timeSlot = source.timeSlot;
        fatigue = source.fatigue;
        mood = source.mood;
        bloodPressure = source.bloodPressure;
        setDescription(source.getDescription());
    }
}
