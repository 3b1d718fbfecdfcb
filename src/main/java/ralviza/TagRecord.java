package ralviza;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A measurement the user put a name (tag) on. type says which measures it holds (the bits of
 * BreathTypeUtil); the values are in up to three readings, looked up in the order primary,
 * secondary, fallback. It may also carry the exercise intensity before the measurement (1..5)
 * and the rest level after it (1..4).
 */
public class TagRecord implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("type")
    public int type;

    @Expose
    @SerializedName("primary")
    public Reading primary;

    @Expose
    @SerializedName("secondary")
    public Reading secondary;

    @Expose
    @SerializedName("fallback")
    public Reading fallback;

    @Expose
    @SerializedName("extra")
    private int extraIndex;

    @Expose
    @SerializedName("last")
    private int lastLevel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSystolic() {
        Reading r = find(BreathTypeUtil.TYPE_BLOOD_PRESSURE);
        return r == null ? 0 : r.systolic;
    }

    public int getDiastolic() {
        Reading r = find(BreathTypeUtil.TYPE_BLOOD_PRESSURE);
        return r == null ? 0 : r.diastolic;
    }

    public int getHeartRate() {
        Reading r = find(BreathTypeUtil.TYPE_HEART_RATE);
        return r == null ? 0 : r.heartRate;
    }

    public float getBloodSugar() {
        Reading r = find(BreathTypeUtil.TYPE_BLOOD_SUGAR);
        return r == null ? 0 : r.bloodSugar;
    }

    public int getExtraIndex() {
        return extraIndex;
    }

    public int getLastLevel() {
        return lastLevel;
    }

    /**
     * The first reading that holds a value of the given measure.
     */
    private Reading find(int measure) {
        Reading[] readings = {primary, secondary, fallback};
        for (Reading r : readings) {
            if (r != null && r.has(measure)) {
                return r;
            }
        }
        return null;
    }

    /**
     * One reading: its level on the 1 (best) to 5 (worst) scale and its values.
     */
    public static class Reading implements Serializable {

        @Expose
        @SerializedName("level")
        public int level;

        @Expose
        @SerializedName("sbp")
        public int systolic;

        @Expose
        @SerializedName("dbp")
        public int diastolic;

        @Expose
        @SerializedName("hr")
        public int heartRate;

        @Expose
        @SerializedName("bs")
        public float bloodSugar;

        boolean has(int measure) {
            if (measure == BreathTypeUtil.TYPE_BLOOD_PRESSURE) {
                return systolic > 0 && diastolic > 0;
            }
            if (measure == BreathTypeUtil.TYPE_HEART_RATE) {
                return heartRate > 0;
            }
            return bloodSugar > 0;
        }

        /**
         * Blood-pressure band of the reading: 0 low, 1 ideal, 2 normal, 3 raised, 4 high.
         */
        public int getLevelIndex() {
            return BloodPressureRecord.getBpLevel(systolic, diastolic);
        }

        /**
         * Blood-sugar band of the reading in mmol/L: 0 low (below 3.9), 1 normal (up to 6.1),
         * 2 high. The bands are the same for every screen that asks.
         */
        public int getLevelIndex(Context context) {
            if (bloodSugar < 3.9f) {
                return 0;
            }
            if (bloodSugar <= 6.1f) {
                return 1;
            }
            return 2;
        }
    }
}
