package ralviza;

import android.content.Context;

/**
 * One measurement of heart rate and blood pressure (records of type 3 and 5) as the older detail
 * screens read it: a BloodPressureRecord plus the time of the home record it came with.
 */
public class SampleRecord extends BloodPressureRecord {

    public long timestamp;

    /**
     * The heart-rate level index of the detail screens: 0 normal, 1 high, 2 low, judged for the
     * current user from the measuring state and the rate.
     */
    public static int computeLevel(Context context, int state, int heartRate) {
        return computeRiskLevel(null, state, heartRate);
    }
}
