/*
 * Collects a history transfer that arrives in byte chunks, checks it against a CRC32 carried in a
 * header, and turns the verified text into typed records. Callers use the shared INSTANCE in this
 * order: setExpectedCount first, since it creates the chunk list, then appendChunk for each piece
 * in arrival order, then isValid, and parseRecords only after isValid returns true. The first 40
 * bytes of the stream form the header and are kept apart from the payload. The checksum parsed
 * from the header is compared with the CRC of everything after it. header, checksum, chunks and
 * text persist across these calls, and the header is filled and parsed inside synchronized blocks
 * on lock.
 */
package ralviza;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public class HistoryData {
    public final static HistoryData INSTANCE = new HistoryData();

    private ArrayList<byte[]> chunks;
    /**
     * isValid treats a value of 0 or less as meaning no transfer has been started.
     */
    public int expectedCount = 0;

    /**
     * 0 means the header has not been parsed yet and -1 means it was malformed. Any other value is
     * the CRC32 that the payload must match.
     */
    private long checksum = 0;
    /**
     * Fixed 40-byte header buffer, filled from the front of the stream. Its text ends at the first
     * zero byte.
     */
    private byte[] header = new byte[40];
    private int headerLength = 0;

    /**
     * Payload decoded as text. It is set only once isValid has confirmed the CRC, and is reused
     * after that.
     */
    private String text;

    private final Object lock = new Object();

    public void setExpectedCount(int count) {
        expectedCount = count;
        // Replaces any earlier chunk list, so it starts a new payload. header, headerLength and
        // checksum are not reset here.
        chunks = new ArrayList<>(count);
    }

    public void appendChunk(byte[] chunk) {
        // The check is repeated inside the lock so that two threads cannot both copy into the same
        // header slots. Example: with 30 header bytes already held and a 25-byte chunk, 10 bytes
        // complete the header and the remaining 15 are kept as payload.
        if (headerLength < header.length) {
            synchronized (lock) {
                if (headerLength < header.length) {
                    int bytes = Math.min(chunk.length, header.length - headerLength);
                    System.arraycopy(chunk, 0, header, headerLength, bytes);
                    headerLength += bytes;
                    // A chunk used up entirely by the header adds nothing to the payload.
                    if (bytes == chunk.length) {
                        return;
                    } else {
                        chunk = Arrays.copyOfRange(chunk, bytes, chunk.length);
                    }
                }
            }
        }
        // Parsing happens when the header first becomes full. Any nonzero result, including -1,
        // stops later calls from parsing it again.
        if (checksum == 0 && headerLength >= header.length) {
            synchronized (lock) {
                int length = 0;
                // Looks for the zero terminator. If all 40 bytes are nonzero, the header is
                // treated as malformed.
                while (length < header.length && header[length] != 0) {
                    length++;
                }
                if (length >= header.length) {
                    checksum = -1;
                } else {
                    // The header text must contain exactly one colon, and the hex after it is the
                    // checksum. Example: the text "a:1F" gives checksum 31, while "a:" splits into
                    // one part and gives -1.
                    String[] comma = new String(header, 0, length).split(":");
                    if (comma.length != 2) {
                        checksum = -1;
                    } else {
                        checksum = HexUtil.parseHexLongOr(comma[1], -1);
                    }
                }
                if (checksum == -1) {
                    Log.e("HistoryData", "crc error: " + HexUtil.bytesToHex(header));
                }
            }
        }
        // Needs setExpectedCount to have run first, since chunks is created there.
        chunks.add(chunk);
    }

    public boolean isValid() {
        // A checksum of 0 means the header is not complete yet, so the payload cannot be judged.
        if (expectedCount <= 0 || chunks == null || checksum == 0) {
            return false;
        }
        // A cached text means the CRC already matched on an earlier call.
        if (text != null) {
            return true;
        }

        CRC32 crc = new CRC32();
        ByteArrayOutputStream s1 = new ByteArrayOutputStream(chunks.size());
        CheckedOutputStream s2 = new CheckedOutputStream(s1, crc);
        try {
            // The CRC covers only the payload chunks, in arrival order, and not the header. Any
            // null entry fails the check.
            for (int i = 0, c = chunks.size();i < c; i++) {
                byte[] chunk = chunks.get(i);
                if (chunk == null) {
                    return false;
                }
                s2.write(chunk);
            }
            // CRC32 values are never negative, so the -1 left by a malformed header never matches
            // and the result stays false.
            if (crc.getValue() == checksum) {
                // Decoded with the platform default charset.
                text = s1.toString();
                return true;
            }
        } catch (Exception ex) {
            Log.e("HistoryData", ex.getMessage());
        } finally {
            try {
                s2.close();
                s1.close();
            } catch (IOException e) {}
        }
        return false;
    }

    /**
     * Needs isValid() to have returned true first, because text is set only there. Fields are hex,
     * and a field that does not parse becomes 0. Times arrive in seconds and are stored in
     * milliseconds. Example: "0C:1E,1,5F5E1000,0,0" gives value 30, time zone 1, time 1600000000 s =
     * 1600000000000 ms.
     */
    public ArrayList<Object> parseRecords() {
        ArrayList<Object> records = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line holds a hex type code, a colon, and comma-separated hex fields. A line
                // with another shape, an unknown code or the wrong field count is logged below and
                // skipped.
                String[] colon = line.split(":");
                boolean handled = false;
                if (colon.length == 2) {
                    String argString = colon[1];
                    String[] comma = argString.split(",");
                    // Type 02 carries all readings in this order: high, low, heart rate, breath
                    // rate and blood speed, followed by zone, time, type and state.
                    if (colon[0].equals("02")) {
                        if (comma.length == 9) {
                            handled = true;
                            BloodPressureRecord r = new BloodPressureRecord();
                            r.timeZone = HexUtil.parseHexIntOr(comma[5], 0);
                            // Multiplying by 1000L turns the product into a long, so a second
                            // count such as 1600000000 does not overflow int.
                            r.time = HexUtil.parseHexIntOr(comma[6], 0) * 1000L;
                            r.bpHigh = HexUtil.parseHexIntOr(comma[0], 0);
                            r.bpLow = HexUtil.parseHexIntOr(comma[1], 0);
                            r.heartRate = HexUtil.parseHexIntOr(comma[2], 0);
                            r.breathRate = HexUtil.parseHexIntOr(comma[3], 0);
                            r.bloodSpeed = HexUtil.parseHexIntOr(comma[4], 0);
                            r.type = HexUtil.parseHexIntOr(comma[7], 0);
                            r.state = HexUtil.parseHexIntOr(comma[8], 0);
                            records.add(r);
                        }
                    } else if (colon[0].equals("07")) {
                        if (comma.length == 5) {
                            handled = true;
                            FatigueRecord r = new FatigueRecord();
                            r.value = HexUtil.parseHexIntOr(comma[0], 0);
                            r.timeZone = HexUtil.parseHexIntOr(comma[1], 0);
                            r.time = HexUtil.parseHexIntOr(comma[2], 0) * 1000L;
                            r.type = HexUtil.parseHexIntOr(comma[3], 0);
                            r.state = HexUtil.parseHexIntOr(comma[4], 0);
                            records.add(r);
                        }
                    } else if (colon[0].equals("06")) {
                        if (comma.length == 7) {
                            handled = true;
                            MoodModel r = new MoodModel();
                            // The positions are parsed as long, unlike the other fields.
                            r.positionX = HexUtil.parseHexLongOr(comma[0], 0);
                            r.positionY = HexUtil.parseHexLongOr(comma[1], 0);
                            r.moodValue = HexUtil.parseHexIntOr(comma[2], 0);
                            r.timeZone = HexUtil.parseHexIntOr(comma[3], 0);
                            r.time = HexUtil.parseHexIntOr(comma[4], 0) * 1000L;
                            r.type = HexUtil.parseHexIntOr(comma[5], 0);
                            r.state = HexUtil.parseHexIntOr(comma[6], 0);
                            records.add(r);
                        }
                    } else if (colon[0].equals("0B")) {
                        // One line yields two records sharing time zone, time and flags: the fatigue
                        // record first, then the mood record.
                        if (comma.length == 8) {
                            handled = true;
                            MoodModel m = new MoodModel();
                            m.positionX = HexUtil.parseHexLongOr(comma[1], 0);
                            m.positionY = HexUtil.parseHexLongOr(comma[2], 0);
                            m.moodValue = HexUtil.parseHexIntOr(comma[3], 0);
                            m.timeZone = HexUtil.parseHexIntOr(comma[5], 0);
                            m.time = HexUtil.parseHexIntOr(comma[6], 0) * 1000L;
                            m.type = HexUtil.parseHexIntOr(comma[7], 0);
                            m.state = HexUtil.parseHexIntOr(comma[7], 0);

                            FatigueRecord f = new FatigueRecord();
                            // Field 4 is the fatigue value. The remaining fields are copied from
                            // the mood record.
                            f.value = HexUtil.parseHexIntOr(comma[4], 0);
                            f.timeZone = m.timeZone;
                            f.time = m.time;
                            f.type = m.type;
                            f.state = m.state;

                            records.add(f);
                            records.add(m);
                        }
                    } else if (colon[0].equals("09")) {
                        if (comma.length == 5) {
                            handled = true;
                            BloodPressureRecord r = new BloodPressureRecord();
                            // This line carries only the breath rate, so -1 marks the other
                            // readings as absent.
                            r.bpHigh = -1;
                            r.bpLow = -1;
                            r.heartRate = -1;
                            r.bloodSpeed = -1;
                            r.breathRate = HexUtil.parseHexIntOr(comma[0], 0);
                            r.timeZone = HexUtil.parseHexIntOr(comma[1], 0);
                            r.time = HexUtil.parseHexIntOr(comma[2], 0) * 1000L;
                            r.type = HexUtil.parseHexIntOr(comma[3], 0);
                            r.state = HexUtil.parseHexIntOr(comma[4], 0);
                            records.add(r);
                        }
                    } else if (colon[0].equals("0C")) {
                        if (comma.length == 5) {
                            handled = true;
                            ChartRecord r = new ChartRecord();
                            r.value = HexUtil.parseHexIntOr(comma[0], 0);
                            r.timeZone = HexUtil.parseHexIntOr(comma[1], 0);
                            r.time = HexUtil.parseHexIntOr(comma[2], 0) * 1000L;
                            r.type = HexUtil.parseHexIntOr(comma[3], 0);
                            r.state = HexUtil.parseHexIntOr(comma[4], 0);
                            records.add(r);
                        }
                    }
                }
                // Lines that produce no record are only logged and do not stop parsing.
                if (!handled) {
                    Log.w("HistoryData", "parseHistoryData wrong data " + line);
                }
            }
        } catch (IOException ex) {
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
            }
        }
        return records;
    }
}
