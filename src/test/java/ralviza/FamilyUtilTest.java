/*
 * Checks FamilyUtil's static phone-number helpers under Robolectric. Each assertion pairs a raw
 * input with the number the helpers should give back, either normalised or rebuilt with a dial
 * code.
 */
package ralviza;

import static org.junit.Assert.assertEquals;

import com.evdenor.light.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FamilyUtilTest {

    @Before
    public void startHost() throws Exception {
        // Starts the host and forces the lazily loaded application into being before each test.
        Host.start();
        RuntimeEnvironment.getApplication();
    }

    /** A typed or picked number loses punctuation, the dial code and the carriers' IP dialling prefixes. */
    @Test
    public void typedNumbersAreNormalised() {
        assertEquals("13900010002", FamilyUtil.normalizePhoneNumber("+86 139-0001-0002", "86"));
        assertEquals("123456", FamilyUtil.normalizePhoneNumber("0044 123456", "44"));
        assertEquals("13900010002", FamilyUtil.normalizePhoneNumber("17951 13900010002", "86"));
        assertEquals("13900010002", FamilyUtil.normalizePhoneNumber("12520026 13900010002", "86"));
        assertEquals("12345", FamilyUtil.normalizePhone("12345"));
        // Even with an empty dial code, the leading +86 is still stripped in this case.
        assertEquals("13900010002", FamilyUtil.normalizePhoneNumber("+86 13900010002", ""));
        // Rebuilding goes the other way: the leading 00 is dropped and the result is written as
        // +code-number.
        assertEquals("+44-123456", FamilyUtil.buildPhoneNumber("00123456", "44"));
    }
}
