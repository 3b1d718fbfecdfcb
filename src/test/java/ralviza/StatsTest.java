package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Statistics sampling is out of 10000, and event types travel as int codes. */
public class StatsTest {

    @Test
    public void fullRateSamplesEveryCommitAndZeroNone() {
        for (int i = 0; i < 200; i++) {
            assertTrue(Stats.sampled(10000));
            assertFalse(Stats.sampled(0));
        }
    }

    @Test
    public void groupSamplingFollowsItsOwnRate() {
        Stats.Counter.setSampling(0);
        Stats.Gauge.setSampling(10000);
        assertFalse(Stats.Counter.checkSampled("m", "p"));
        assertTrue(Stats.Gauge.checkSampled("m", "p"));
        Stats.setSampling(10000);
        assertTrue(Stats.Counter.checkSampled("m", "p"));
    }

    @Test
    public void eventTypeComesBackFromItsCode() {
        for (EventType type : EventType.values()) {
            assertEquals(type, EventType.fromValue(type.getValue()));
        }
        assertNull(EventType.fromValue(-1));
    }
}
