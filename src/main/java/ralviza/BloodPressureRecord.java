/*
 * Holds one measurement of blood pressure, blood flow, heart rate and breath rate, serialized by
 * Gson under short keys; id, time, state and type are inherited from BaseSportModel. describeValue
 * picks which value to emit for a type code, and RecordWrapper uses that as the upload payload.
 * getBpLevel grades the pressure pair, and computeRiskLevel grades heart rate from the state and
 * the user's age.
 */
package ralviza;

import com.google.gson.annotations.Expose;

import com.evdenor.light.model.UserModel;

import java.util.Date;
import com.google.gson.annotations.SerializedName;

public class BloodPressureRecord extends BaseSportModel {
    @Expose
    @SerializedName(value = "bph")
    public int bpHigh; // 收缩压

    @Expose
    @SerializedName(value = "bpl")
    public int bpLow; // 舒张压

    @Expose
    @SerializedName(value = "bs")
    public int bloodSpeed;

    @Expose
    @SerializedName(value = "hr")
    public int heartRate; // 心率

    @Expose
    @SerializedName(value = "rr")
    public int breathRate; // 呼吸频率

    /**
     * This is a non-static inner class whose field initializers copy the outer record's pressures
     * and flow at construction, so each describeValue call serializes a fresh snapshot under the
     * keys Sbp, Dbp and Bfr.
     */
    class BpDetail {
        @Expose
        @SerializedName(value = "Sbp")
        private int sbp = bpHigh;

        @Expose
        @SerializedName(value = "Dbp")
        private int dbp = bpLow;

        @Expose
        @SerializedName(value = "Bfr")
        private int bfr = bloodSpeed;
    }

    /**
     * Types 17 and 5 give the BpDetail JSON, 16 and 3 give the heart rate as text, and 18 and 6
     * give the breath rate. An unknown type, or a value that is not positive, gives null; e.g.
     * type 16 with heartRate 72 gives "72", and with 0 gives null.
     */
    public String describeValue(int type) { // 描述数值，根据类型来
        if (type == 17 || type == 5) {
            if (bpHigh > 0 && bpLow > 0) {
                BpDetail bpDetail = new BpDetail();
                return DataUtils.toJson(bpDetail, BpDetail.class);
            }
        } else if (type == 16 || type == 3) {
            if (heartRate > 0) {
                return String.valueOf(heartRate);
            }
        } else if (type == 18 || type == 6) {
            if (breathRate > 0) {
                return String.valueOf(breathRate);
            }
        }
        return null;
    }

    /**
     * 多个数值中存在一个异常，就是异常
     */
    public boolean isAbnormal() { // 把所有的异常都检测出来
        // When isBit2Set() holds, any of the three values counts; otherwise each value counts only
        // if its own test on type also passes.
        return (isBit2Set() && (isBpHigh() || isHeartHigh() || isBreathHigh())) ||
                (!isBit2Set() && ((matchesOutsideMask7F(type) && isBpHigh()) || (matchesBit40(type) && isHeartHigh()) || (matchesBit20(type) && isBreathHigh())));
    }

    public String getBloodPressureText() {
        return bpHigh + "/" + bpLow;
    }

    public boolean isHeartHigh() {
        return isAboveThreshold(heartRate);
    }

    public boolean isBreathHigh() {
        return  isAboveThreshold(breathRate);
    }

    public boolean isBpHigh() {
        return isAboveThreshold(bpHigh);
    }

    /**
     * 血压等级
     *
     * @return 0 血压偏低, 1 理想, 2 正常, 3 偏高, 4 高血压
     */
    public int getRiskLevel() {
        return getBpLevel(bpHigh, bpLow);
    }
    // 返回血压等级
    protected static int getBpLevel(int sbp, int dbp) { // 收缩压，舒张压
        int risk;
        // Trace: 115/75 passes every check and gives 1, 125/82 gives 2, 135/80 gives 3, and 145/80
        // gives 4. A systolic of exactly 90 or a diastolic of exactly 60 falls to 0.
        if (sbp > 90 && dbp > 60) {
            if (sbp < 140 && dbp < 90) {
                if (sbp < 130 && dbp < 85) {
                    if (sbp > 90 && sbp < 120 && dbp > 60 && dbp < 80) {
                        risk = 1;
                    } else {
                        risk = 2;
                    }
                } else {
                    risk = 3;
                }
            } else {
                risk = 4;
            }
        } else {
            risk = 0;
        }

        return risk;
    }

    /**
     * 按照用户的个人信息，返回心率等级
     *
     * @return 1 心率偏高, 0 正常, 2 心率偏低
     */
    public int getRiskLevelFor(UserModel userModel) {
        return computeRiskLevel(userModel, state, heartRate);
    }


    public static int computeRiskLevel(UserModel userModel, int state, int heartRate) { // 核心要看HR
        // The fallback user only matters for the age used in the first branch.
        if (userModel == null) {
            userModel = DataUtils.getCurrentUser();
        }

        if (clampedLowNibble(state) == 1 || clampedLowNibble(state) == 2) {
            int baseRate = 60;
            if (heartRate < baseRate) { // 心率过低
                return 2;
            }

            // HR threshold
            int age = DataUtils.getAge(userModel, 0L);
            // The limit is truncated, e.g. age 30 gives 190 × 0.85 = 161.5, which becomes 161, so
            // a rate of 162 returns 1.
            int rateThresh = (int) ((220 - age) * 0.85);
            if (heartRate > rateThresh) {
                return 1;
            }

        } else {
            // Outside clamped states 1 and 2, the band that returns 0 is 40 to 100 when
            // matchesTypeNibble(state) holds and 60 to 100 otherwise, both ends inclusive.
            if (BaseSportModel.matchesTypeNibble(state)) {
                if (heartRate < 40) {
                    return 2; // 次数过低
                } else if (heartRate > 100) {
                    return 1;
                }
            } else {
                if (heartRate < 60) {
                    return 2; // 次数过低
                } else if (heartRate > 100) {
                    return 1;
                }
            }
        }

        return 0;
    }

    @Override
    public String toString() {
        return "BPHRRRModel{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", time=" + new Date(time) +
                ", timeZone=" + timeZone +
                ", bpHigh=" + bpHigh +
                ", bpLow=" + bpLow +
                ", bloodSpeed=" + bloodSpeed +
                ", heart=" + heartRate +
                ", breath=" + breathRate +
                ", state=" + state +
                ", type=" + type +
                '}';
    }

    /**
     * All three "high" checks in this class reduce to value > 5, so a heart rate of 6 counts and 5
     * does not.
     */
    public static boolean isAboveThreshold(int value) {
        int threshold = 5;
        return value > threshold;
    }
}
