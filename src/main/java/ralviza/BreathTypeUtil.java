package ralviza;

/**
 * Groups the raw values of the measures into the few kinds the screens show.
 */
public class BreathTypeUtil {

    /** Bits of a tag record's type: the measures it holds. */
    public static final int TYPE_HEART_RATE = 1;
    public static final int TYPE_BLOOD_PRESSURE = 2;
    public static final int TYPE_BLOOD_SUGAR = 4;

    /**
     * The breath type of a reading: 1 calm, 2 adaptable, 3 under pressure. Values outside that
     * range count as the nearest type.
     */
    public static int getTypeIndex(int typeValue) {
        if (typeValue <= 1) {
            return 1;
        }
        if (typeValue >= 3) {
            return 3;
        }
        return typeValue;
    }

    /**
     * Turns a level of the 1 (best) to 5 (worst) scale into 1 good, 2 normal or 3 bad.
     */
    public static int levelOf(int level) {
        if (level <= 1) {
            return 1;
        }
        if (level <= 3) {
            return 2;
        }
        return 3;
    }

    public static boolean isBloodPressure(int type) {
        return (type & TYPE_BLOOD_PRESSURE) != 0;
    }

    public static boolean isHeartRate(int type) {
        return (type & TYPE_HEART_RATE) != 0;
    }

    public static boolean isBloodSugar(int type) {
        return (type & TYPE_BLOOD_SUGAR) != 0;
    }
}
