package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnergyInfoTest {

    private static EnergyInfo info(int energy, int nextLevelNeedEnergy) {
        EnergyInfo info = new EnergyInfo();
        info.energy = energy;
        info.nextLevelNeedEnergy = nextLevelNeedEnergy;
        return info;
    }

    /** The energy ring's target: the cloud's figure, else 20000 and then steps of 10000 past the energy. */
    @Test
    public void nextLevelTargetFollowsTheCloudElseTheEnergy() {
        assertEquals(30000, info(100, 30000).getNextLevelTarget());
        assertEquals(20000, info(19999, 0).getNextLevelTarget());
        assertEquals(30000, info(20000, 0).getNextLevelTarget());
        assertEquals(40000, info(35000, 2147483645).getNextLevelTarget());
    }

    /** Levelling up needs more energy than the next level asks, and never at the top level. */
    @Test
    public void levelUpNeedsMoreThanTheTarget() {
        assertTrue(info(20001, 20000).isLevelUpReady());
        assertFalse(info(20000, 20000).isLevelUpReady());
        assertFalse(info(50000, 0).isLevelUpReady());
    }
}
