/*
 * Feeds hand-built byte frames to PacketParser's static parsers and checks the fields they yield:
 * fixed-layout sport and vital-sign records, battery and device-name frames, and a history
 * transfer. parseState assembles the transfer across several calls and keeps the open transfer
 * between them, so its start, chunks and end must arrive in that order.
 */
package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketParserTest {

    /**
     * Narrows each int to a byte so frames can be written with literals like 0xF8 or 0xFF; values
     * above 127 wrap to negative bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void recordsReadASignedZoneBigEndianSecondsAndUnsignedFlags() {
        // Steps: zone -8 quarters, 0x5F5E1000 s, state 0x9C, 45 minutes, 0x0102 steps.
        SportSleepModel sport = PacketParser.parseBasicRecord(bytes(1, 0xF8, 0x5F, 0x5E, 0x10, 0x00, 0x9C, 45, 1, 2));
        // Byte 1 is 0xF8, read signed as -8; the next four bytes give 0x5F5E1000 = 1600000000
        // seconds, scaled to milliseconds; 0x9C reads unsigned as 156; the last two give 1*256+2 =
        // 258.
        assertEquals(-8, sport.getTimeZone());
        assertEquals(1600000000000L, sport.getStartTime());
        assertEquals(156, sport.getState());
        assertEquals(45, sport.getDuration());
        assertEquals(258, sport.getValue());

        // Vital signs: pressure 120/80, heart 70, breathing 16, blood speed 60, type 0xE3.
        BloodPressureRecord vitals = PacketParser.parseFullPowerRecord(
                bytes(2, 4, 0x5F, 0x5E, 0x10, 0, 0, 120, 0, 80, 0, 70, 0, 16, 0, 60, 0xE3, 0));
        assertEquals(4, vitals.timeZone);
        assertEquals(120, vitals.bpHigh);
        assertEquals(80, vitals.bpLow);
        assertEquals(70, vitals.heartRate);
        assertEquals(16, vitals.breathRate);
        assertEquals(60, vitals.bloodSpeed);
        assertEquals(0xE3, vitals.type);
    }

    @Test
    public void batteryLevelIsClampedAndNamesOutsideTheirLengthAreRefused() {
        // The frame carries 0xFF where the level sits, and the parser clamps it to 100.
        CountTriple battery = PacketParser.parsePowerMeter(bytes(6, 0, 0xFF, 2, 1));
        assertEquals(100, battery.power);
        assertEquals(2, battery.status);
        assertEquals(1, battery.extra);

        byte[] name = "  HB-FW-01021024    ".getBytes(StandardCharsets.US_ASCII);
        name[0] = 0x0A;
        name[1] = 4;
        assertEquals("HB-FW-01021024", PacketParser.parseDeviceName(name));
        byte[] shortName = "  HB-1              ".getBytes(StandardCharsets.US_ASCII);
        // The same 20-byte layout with only a four-character name is refused with null rather than
        // returning the short name.
        assertNull(PacketParser.parseDeviceName(shortName));
    }

    /** A history transfer: 0E 0A count, chunks 12 of a 40-byte "name:crc" header and text, 0F 0A. */
    private static HistoryData transfer(String text, long crc) {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[40 + body.length];
        byte[] header = ("chr:" + Long.toHexString(crc)).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, payload, 0, header.length);
        System.arraycopy(body, 0, payload, 40, body.length);
        // Each chunk carries 19 payload bytes after its 0x12 marker, so this is a ceiling
        // division: 40 header bytes plus 42 bytes of text is 82, and (82+18)/19 = 5 chunks.
        int count = (payload.length + 18) / 19;
        // A non-zero count opens a transfer and must not return the shared empty instance, which a
        // zero count yields.
        assertTrue(PacketParser.parseState(bytes(0x0E, 0x0A, count)) != HistoryData.INSTANCE);
        for (int at = 0; at < payload.length; at += 19) {
            // The last chunk is shorter when the payload length is not a multiple of 19.
            byte[] chunk = new byte[1 + Math.min(19, payload.length - at)];
            chunk[0] = 0x12;
            System.arraycopy(payload, at, chunk, 1, chunk.length - 1);
            PacketParser.parseState(chunk);
        }
        return PacketParser.parseState(bytes(0x0F, 0x0A));
    }

    @Test
    public void historyTransferIsCheckedAndReadIntoPoints() {
        // Each line holds hex fields: 0x48 = 72 for the value and 0x5F5E1000 seconds =
        // 1600000000000 ms for the time; the second line, with FF, is read as a stop point.
        String text = "0C:48,0,5F5E1000,0,0\n0C:FF,0,5F5E1258,0,0\n";
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.US_ASCII));
        HistoryData history = transfer(text, crc.getValue());
        assertTrue(history.isValid());
        ArrayList<Object> points = history.parseRecords();
        assertEquals(2, points.size());
        ChartRecord first = (ChartRecord) points.get(0);
        assertEquals(72, first.value);
        assertEquals(1600000000000L, first.time);
        assertTrue(((ChartRecord) points.get(1)).isStop());

        // Flipping the lowest bit of the CRC in the header makes the same text fail validation.
        assertFalse(transfer(text, crc.getValue() ^ 1).isValid());
        assertSame(HistoryData.INSTANCE, PacketParser.parseState(bytes(0x0E, 0x0A, 0)));
        // An end of another type drops the open transfer; a chunk then has nothing to join.
        assertNull(PacketParser.parseState(bytes(0x0F, 0x06)));
        assertNull(PacketParser.parseState(bytes(0x12, 1, 2)));
    }
}
