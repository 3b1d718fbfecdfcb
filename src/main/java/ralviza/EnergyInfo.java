package ralviza;

public class EnergyInfo {
    @FieldKey(value = "Level")
    @Exported
    public int level;

    @FieldKey(value = "Energy")
    @Exported
    public int energy;

    @FieldKey(value = "NextLevelNeedEnergy")
    @Exported
    public int nextLevelNeedEnergy; // 100%时，nextLevelNeedEnergy=0 or nextLevelNeedEnergy=2147483645

    @FieldKey(value = "LatestCollectDate")
    @Exported
    public long latestCollectDate;

    @FieldKey(value = "SignedContCount")
    @Exported
    public int signedContCount;

    @FieldKey(value = "LatestSignedDate")
    @Exported
    public String latestSignedDate;

    @FieldKey(value = "SignedDayEnergy")
    @Exported
    public int signedDayEnergy;

    @FieldKey(value = "SignedDayExtraEnergy")
    @Exported
    public int signedDayExtraEnergy;

    @FieldKey(value = "BirthDayEnergy")
    @Exported
    public int birthDayEnergy;

    @FieldKey(value = "WalkEnergy")
    @Exported
    public int walkEnergy;

    @FieldKey(value = "IntensityEnergy")
    @Exported
    public int intensityEnergy;

    @FieldKey(value = "DayEnergy")
    @Exported
    public int dayEnergy;

    @FieldKey(value = "WeekEnergy")
    @Exported
    public int weekEnergy;

    @FieldKey(value = "WalkEnergySum")
    @Exported
    public int walkEnergySum;

    @FieldKey(value = "IntensityEnergySum")
    @Exported
    public int intensityEnergySum;

    @FieldKey(value = "DayEnergySum")
    @Exported
    public int dayEnergySum;

    @FieldKey(value = "WeekEnergySum")
    @Exported
    public int weekEnergySum;

    @FieldKey(value = "SignedEnergySum")
    @Exported
    public int signedEnergySum;

    @FieldKey(value = "TodaySignedEnergy")
    @Exported
    public int todaySignedEnergy;

    @FieldKey(value = "TodayDayEnergy")
    @Exported
    public int todayDayEnergy;

    @FieldKey(value = "TodayWalkEnergy")
    @Exported
    public int todayWalkEnergy;

    @FieldKey(value = "TodayIntensityEnergy")
    @Exported
    public int todayIntensityEnergy;

    @FieldKey(value = "TodayWeekEnergy")
    @Exported
    public int todayWeekEnergy;

    @Override
    public String toString() {
        return MiscTools.toJson(this, EnergyInfo.class);
    }

    /**
     * 检查当天是否有活力值产生
     */
    public boolean hasActivity() {
        // Signed energy does not count here, unlike getTodayTotalEnergy.
        return walkEnergy > 0 || intensityEnergy > 0 || dayEnergy > 0 || weekEnergy > 0;
    }

    /**
     * 获取本级别的总目标值
     */
    public int getNextLevelTarget() {
        int next;

        // 0 and 2147483645 are the full-level markers and fall through to the fallback. Below
        // 20000 the target is 20000; above that it steps by 10000. For example, energy 35000 gives
        // (15000/10000)+1 = 2 levels, so 40000, and energy 20000 gives 30000.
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
        // Full on either marker value or at level 100.
        boolean fullLevel = nextLevelNeedEnergy == 0 || nextLevelNeedEnergy == 2147483645 || level == 100;
        return !fullLevel;
    }

    // 获取今日总能量
    public int getTodayTotalEnergy() {
        // Unlike hasActivity, this total includes the signed energy.
        return todayWalkEnergy + todayIntensityEnergy + todayDayEnergy + todayWeekEnergy + todaySignedEnergy;
    }

    /**
     * 是否准备好晋级
     */
    public boolean isLevelUpReady() {
        // Strictly greater, and never true while nextLevelNeedEnergy is 0.
        return nextLevelNeedEnergy > 0 && energy > nextLevelNeedEnergy;
    }
}
