/*
 * Checks the byte layout of commands that ProtocolCommands builds: the clock and bind-key frames,
 * the wearer's profile as ASCII digits, and the weekly measurement plan packed into bit masks. The
 * host and the lazily loaded application are started before each test.
 */
package ralviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.SparseBooleanArray;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProtocolCommandsTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
        RuntimeEnvironment.getApplication();
    }

    @Test
    public void clockAndBindKeyGoOutAsBigEndianNumbers() {
        // The time is read before the command is built, and the delta of 2 allows the sent seconds
        // to lag a little behind.
        long before = System.currentTimeMillis() / 1000;
        byte[] clock = ProtocolCommands.buildSyncTimeCmd();
        assertEquals(10, clock.length);
        assertEquals(9, clock[0]);
        // The zone byte is the raw offset in quarter hours: 900000 ms is 15 minutes, so an offset
        // of 28800000 ms gives 32.
        assertEquals((byte) (TimeZone.getDefault().getRawOffset() / 900000), clock[1]);
        long sent = ByteBuffer.wrap(clock, 2, 8).getLong();
        assertEquals(before, sent, 2);

        byte[] bind = ProtocolCommands.buildIdCmd();
        assertEquals(0x18, bind[0]);
        assertEquals(1, bind[1]);
        assertEquals(LightApplication.getBindDeviceId(), ByteBuffer.wrap(bind, 2, 8).getLong());
    }

    @Test
    public void wearerIsSentAsFixedWidthDigits() {
        byte[] wearer = ProtocolCommands.buildTimeCmd5(1, 1980, 170, 65, 0);
        assertEquals(0x0D, wearer[0]);
        // Fields are zero-padded to fixed widths: 1, 1980, 170, 065 and 0 give the twelve digits
        // shown.
        assertEquals("119801700650", new String(wearer, 1, 12, StandardCharsets.US_ASCII));
        byte[] legacy = ProtocolCommands.buildTimeCmd6(0, 1990, 160, 50, 1, 7);
        assertEquals("0199016005011", new String(legacy, 1, 13, StandardCharsets.US_ASCII));
    }

    @Test
    public void measurePlanPacksSlotsLowBitFirstWithTheAfternoonSetBeforeTheMorningSet() {
        SparseBooleanArray heart = new SparseBooleanArray();
        SparseBooleanArray morning = new SparseBooleanArray();
        SparseBooleanArray afternoon = new SparseBooleanArray();
        ProtocolCommands.fillWeekPattern(0, heart);
        ProtocolCommands.fillDefaultSets(0, morning, afternoon);
        byte[] plan = ProtocolCommands.buildPlanCmd(heart, morning, afternoon);
        byte[] expected = new byte[14];
        expected[0] = 0x0C;
        expected[1] = 0x23;
        // The default week pattern fills six bytes with 0x55, every other bit set starting from
        // the low bit.
        Arrays.fill(expected, 2, 8, (byte) 0x55);
        expected[10] = 0x02; // afternoon slot 17
        expected[12] = 0x04; // morning slot 10
        assertArrayEquals(expected, plan);
    }
}
