/*
 * Checks how DfuZipInputStream reads a firmware archive. It serves the data bytes of the Intel HEX
 * images it selects, one after another, keeps the init packet apart, and refuses archives that
 * hold other files. The zip helper builds each archive in memory from alternating entry names and
 * texts.
 */
package ralviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class DfuZipInputStreamTest {

    /**
     * Arguments come in name and text pairs, so an odd count fails on the missing text.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.US_ASCII));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void servesTheSelectedImagesOneAfterTheOther() throws Exception {
        // A bootloader record at 0x2000 and an application record at 0x3000; the init packet is kept aside.
        DfuZipInputStream firmware = new DfuZipInputStream(new ByteArrayInputStream(zip(
                "bootloader.hex", ":022000001122AB\n:00000001FF\n",
                "application.hex", ":0330000033445501\n:00000001FF\n",
                "application.dat", "init")), 4096, 0);
        // Both images are present, so both of their bits are set.
        assertEquals(2 | 4, firmware.getContentTypes());
        assertArrayEquals("init".getBytes(StandardCharsets.US_ASCII), firmware.getApplicationInit());
        // The 5 counts the data bytes of both records: 0x11 and 0x22 from the bootloader, and
        // 0x33, 0x44 and 0x55 from the application. Checksums such as 0xAB make each record's
        // bytes sum to 0 mod 256.
        assertEquals(5, firmware.available());
        byte[] all = new byte[8];
        assertEquals(5, firmware.read(all));
        // The read fills five bytes, bootloader first, and leaves the rest of the buffer
        // untouched.
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0, 0, 0}, all);

        // Selecting 4 and 8 returns 4. The application alone is left, since available then counts
        // its three bytes, and bit 8, with no image behind it, is dropped.
        assertEquals(4, firmware.setContentTypes(4 | 8));
        assertEquals(3, firmware.available());
        byte[] app = new byte[20];
        assertEquals(3, firmware.read(app));
        assertEquals(0x33, app[0]);
        // At the end, read returns 0 here, not -1.
        assertEquals(0, firmware.read(app));
    }

    @Test
    public void refusesAnArchiveWithOtherFiles() throws Exception {
        try {
            new DfuZipInputStream(new ByteArrayInputStream(zip("application.hex", ":00000001FF\n", "readme.txt", "x")), 4096, 0);
            fail("an unknown entry must be refused");
        } catch (IOException expected) {
            // expected
        }
    }
}
