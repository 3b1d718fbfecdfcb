/*
 * Gson model of a user's energy and level state, read from PascalCase keys. Its helpers derive
 * activity, the level target, fullness and today's total from the raw fields. Only
 * getNextLevelTarget computes a fallback value; the other helpers read the fields directly.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnergyInfo {
    @SerializedName(value = "Level")
    @Expose
    public int level;

    @SerializedName(value = "Energy")
    @Expose
    public int energy;

    @SerializedName(value = "NextLevelNeedEnergy")
    @Expose
    public int nextLevelNeedEnergy; // 100%时，nextLevelNeedEnergy=0 or nextLevelNeedEnergy=2147483645

    @SerializedName(value = "LatestCollectDate")
    @Expose
    public long latestCollectDate;

    @SerializedName(value = "SignedContCount")
    @Expose
    public int signedContCount;

    @SerializedName(value = "LatestSignedDate")
    @Expose
    public String latestSignedDate;

    @SerializedName(value = "SignedDayEnergy")
    @Expose
    public int signedDayEnergy;

    @SerializedName(value = "SignedDayExtraEnergy")
    @Expose
    public int signedDayExtraEnergy;

    @SerializedName(value = "BirthDayEnergy")
    @Expose
    public int birthDayEnergy;

    @SerializedName(value = "WalkEnergy")
    @Expose
    public int walkEnergy;

    @SerializedName(value = "IntensityEnergy")
    @Expose
    public int intensityEnergy;

    @SerializedName(value = "DayEnergy")
    @Expose
    public int dayEnergy;

    @SerializedName(value = "WeekEnergy")
    @Expose
    public int weekEnergy;

    @SerializedName(value = "WalkEnergySum")
    @Expose
    public int walkEnergySum;

    @SerializedName(value = "IntensityEnergySum")
    @Expose
    public int intensityEnergySum;

    @SerializedName(value = "DayEnergySum")
    @Expose
    public int dayEnergySum;

    @SerializedName(value = "WeekEnergySum")
    @Expose
    public int weekEnergySum;

    @SerializedName(value = "SignedEnergySum")
    @Expose
    public int signedEnergySum;

    @SerializedName(value = "TodaySignedEnergy")
    @Expose
    public int todaySignedEnergy;

    @SerializedName(value = "TodayDayEnergy")
    @Expose
    public int todayDayEnergy;

    @SerializedName(value = "TodayWalkEnergy")
    @Expose
    public int todayWalkEnergy;

    @SerializedName(value = "TodayIntensityEnergy")
    @Expose
    public int todayIntensityEnergy;

    @SerializedName(value = "TodayWeekEnergy")
    @Expose
    public int todayWeekEnergy;

    @Override
    public String toString() {
        return DataUtils.toJson(this, EnergyInfo.class);
    }

    /**
     * 检查当天是否有活力值产生
     */
    public boolean hasActivity() {
        // Signed-in energy and birthday energy do not count toward this check.
        return walkEnergy > 0 || intensityEnergy > 0 || dayEnergy > 0 || weekEnergy > 0;
    }

    /**
     * 获取本级别的总目标值
     */
    public int getNextLevelTarget() {
        // Trace: a usable nextLevelNeedEnergy is returned as is. Otherwise, energy 35000 gives
        // 15000 / 10000 + 1 = 2 levels and a target of 40000, energy 20000 gives 30000, and
        // anything below 20000 gives 20000.
        int next;

        // 2147483645 and any non-positive value fall through to the computed target.
        if (nextLevelNeedEnergy != 2147483645 && nextLevelNeedEnergy > 0) {
            next = nextLevelNeedEnergy;
        } else if (energy >= 20000) {
            int levels = (energy - 20000) / 10000 + 1;
            next =  20000 + levels * 10000; // 每升一级，活力值增加10000
        } else {
            next = 20000; // 初始化是20000
        }

        return next;
    }

    public boolean isLevelNotFull() {
        // A level is full when either marker value (0 or 2147483645) is present or level is
        // exactly 100.
        boolean fullLevel = nextLevelNeedEnergy == 0 || nextLevelNeedEnergy == 2147483645 || level == 100;
        return !fullLevel;
    }

    // 获取今日总能量
    public int getTodayTotalEnergy() {
        return todayWalkEnergy + todayIntensityEnergy + todayDayEnergy + todayWeekEnergy + todaySignedEnergy;
    }

    /**
     * 是否准备好晋级
     */
    public boolean isLevelUpReady() {
        // The comparison is strict, so energy equal to the requirement is not yet ready, and a
        // non-positive requirement is never ready.
        return nextLevelNeedEnergy > 0 && energy > nextLevelNeedEnergy;
    }
}
