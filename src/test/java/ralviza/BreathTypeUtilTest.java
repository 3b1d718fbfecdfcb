package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The detail screens index their three-entry level and type arrays with these results. */
public class BreathTypeUtilTest {

    @Test
    public void typeIndexStaysWithinTheThreeBreathTypes() {
        assertEquals(1, BreathTypeUtil.getTypeIndex(0));
        assertEquals(1, BreathTypeUtil.getTypeIndex(1));
        assertEquals(2, BreathTypeUtil.getTypeIndex(2));
        assertEquals(3, BreathTypeUtil.getTypeIndex(3));
        assertEquals(3, BreathTypeUtil.getTypeIndex(9));
    }

    @Test
    public void levelsOfTheFivePointScaleFallIntoGoodNormalBad() {
        assertEquals(1, BreathTypeUtil.levelOf(1));
        assertEquals(2, BreathTypeUtil.levelOf(2));
        assertEquals(2, BreathTypeUtil.levelOf(3));
        assertEquals(3, BreathTypeUtil.levelOf(4));
        assertEquals(3, BreathTypeUtil.levelOf(5));
    }

    @Test
    public void tagTypeBitsNameTheMeasuresHeld() {
        int type = BreathTypeUtil.TYPE_BLOOD_PRESSURE | BreathTypeUtil.TYPE_BLOOD_SUGAR;
        assertTrue(BreathTypeUtil.isBloodPressure(type));
        assertTrue(BreathTypeUtil.isBloodSugar(type));
        assertFalse(BreathTypeUtil.isHeartRate(type));
    }
}
