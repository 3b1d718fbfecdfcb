package ralviza;

/**
 * What a successful check-in brought, shown by HulkCheckInResultDialog: today's check-in energy
 * and its parts, the streak, the days left to the next streak bonus, and the level progress.
 */
public class CheckInResult {
    public int level;
    public boolean levelUp;
    public int todaySignedEnergy;
    public int signedDayEnergy;
    public int signedDayExtraEnergy;
    public int birthDayEnergy;
    public int signedContCount;
    public int daysToNextCycle;
    public int energy;
    public int nextLevelTarget;
}
