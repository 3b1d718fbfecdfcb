package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingInterpolatorTest {

    private final LoadingInterpolator interpolator = new LoadingInterpolator(null);

    @Test
    public void runsFromStartToEndThroughTheMiddle() {
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-6f);
        assertEquals(0.5f, interpolator.getInterpolation(0.5f), 1e-6f);
        assertEquals(1f, interpolator.getInterpolation(1f), 1e-6f);
    }

    @Test
    public void crawlsInTheMiddleAndRunsAtTheEnds() {
        float middleStep = interpolator.getInterpolation(0.55f) - interpolator.getInterpolation(0.45f);
        float startStep = interpolator.getInterpolation(0.1f) - interpolator.getInterpolation(0f);
        assertTrue(middleStep < startStep);
        // Symmetric about the centre: 0.5 + 4 * (-0.25)^3 = 0.4375.
        assertEquals(0.4375f, interpolator.getInterpolation(0.25f), 1e-6f);
        assertEquals(0.5625f, interpolator.getInterpolation(0.75f), 1e-6f);
    }

    @Test
    public void neverLeavesTheRange() {
        for (int i = 0; i <= 100; i++) {
            float y = interpolator.getInterpolation(i / 100f);
            assertTrue(y >= 0f && y <= 1f);
        }
    }
}
