package ralviza;

/**
 * Energy gained by kind (walk, intensity, day time, week time and check-in), with the level and
 * the energy towards the next level. The energy-up dialog shows one, and the energy home screen
 * shows two: the running totals and today's part.
 */
public class HulkEnergy {
    public int level;
    public boolean levelUp;
    public int walkEnergy;
    public int intensityEnergy;
    public int dayEnergy;
    public int weekEnergy;
    public int signedEnergy;
    public int energy;
    public int nextLevelTarget;

    /**
     * Also the energy a share brings, which the share dialog shows as its count.
     */
    public int getLevel() {
        return level;
    }
}
