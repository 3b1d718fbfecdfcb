package ralviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HexDecoderTest {

    private static byte[] hex(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void decodesDataRecordsInOrder() throws Exception {
        // Two data records at 0x0000 and 0x0004, then end of file.
        HexDecoder decoder = new HexDecoder(hex(
                ":0400000001020304F2\n:02000400AABB95\n:00000001FF\n"), 0);
        assertEquals(6, decoder.available());
        byte[] out = new byte[6];
        assertEquals(6, decoder.read(out));
        assertArrayEquals(new byte[]{1, 2, 3, 4, (byte) 0xAA, (byte) 0xBB}, out);
        assertEquals(-1, decoder.read(out));
    }

    @Test
    public void skipsTheBootRecordArea() throws Exception {
        // The first record lies below the 0x1000 boot area and is left out; the second, placed by
        // an extended linear address record at 0x00011000, is kept.
        HexDecoder decoder = new HexDecoder(hex(
                ":020FF0001122CC\n:020000040001F9\n:02100000334477\n:00000001FF\n"), 0x1000);
        byte[] out = new byte[decoder.available()];
        decoder.read(out);
        assertArrayEquals(new byte[]{0x33, 0x44}, out);
    }

    @Test
    public void rejectsAWrongChecksum() {
        try {
            new HexDecoder(hex(":0400000001020304F3\n"), 0);
            fail("a wrong checksum must be refused");
        } catch (StreamException expected) {
            // expected
        }
    }

    @Test
    public void rejectsALineWithoutColon() {
        try {
            new HexDecoder(hex("0400000001020304F2\n"), 0);
            fail("a line without ':' must be refused");
        } catch (StreamException expected) {
            // expected
        }
    }
}
