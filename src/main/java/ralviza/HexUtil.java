/*
 * Parsing, hex and byte-order helpers, plus timestamp formatting. Each parse method returns the
 * caller's fallback when parsing throws for any reason. bytesToHex and hexToBytes turn bytes into
 * hex text and back, but in different text layouts. The int/long pack and read methods use the
 * big-endian layout, with an option for little-endian. formatTime reuses one lazily created
 * formatter and sets its time zone again on every call.
 */
package ralviza;

import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HexUtil {

    /* Date time */
    private static SimpleDateFormat dateFormat;

    /**
     * Any exception falls back to defVal, so null, empty, non-numeric or out-of-range text all
     * return it.
     */
    public static int parseIntOr(String val, int defVal) {
        try {
            return Integer.parseInt(val);
        } catch (Exception ignored) {
        }

        return defVal;
    }

    /**
     * Parses radix 16 without a prefix: "ff" gives 255, but "ffffffff" exceeds the int range,
     * throws, and returns defVal.
     */
    public static int parseHexIntOr(String val, int defVal) {
        try {
            return Integer.parseInt(val, 16);
        } catch (Exception ignored) {
        }

        return defVal;
    }

    public static long parseHexLongOr(String val, int defVal) {
        try {
            return Long.parseLong(val, 16);
        } catch (Exception ignored) {
        }

        return defVal;
    }

    public static long parseLongOr(String val, long defVal) {
        try {
            return Long.parseLong(val);
        } catch (Exception ignored) {
        }

        return defVal;
    }


    public static float parseFloatOr(String val, float defVal) {
        try {
            return Float.parseFloat(val);
        } catch (Exception ignored) {
        }

        return defVal;
    }

    /**
     * Whole values print with no fraction part, so 3.0f gives "3" while 2.5f gives "2.5".
     */
    public static String floatToString(float val) {
        return (val == (long)val) ? String.format(Locale.getDefault(), "%d", (int)val) :
            String.format(Locale.getDefault(), "%s", val);
    }

    /**
     * One static formatter is built on first use. Its zone is reset on each call, so an earlier
     * call's offset never carries over. Output is year-to-second digits followed by a numeric
     * offset such as +0800.
     */
    private static SimpleDateFormat getDateFormat(int timezoneOffsetMinutes) {
        if (dateFormat == null) {
             dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.ENGLISH);
        }
        dateFormat.setTimeZone(DataUtils.getTimeZoneByOffset(timezoneOffsetMinutes));
        return dateFormat;
    }

    public static String formatTime(long timeMillis, int timezoneOffsetMinutes) {
        return getDateFormat(timezoneOffsetMinutes).format(new Date(timeMillis));
    }

    /* Convert bytes hex string */
    @Nullable
    public static String bytesToHex(byte[] bytes) {
        if(bytes == null){
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension: byte -1 gives "ff", not "ffffffff". Single
            // digits are zero-padded, so 0x0a gives "0a".
            String s = Integer.toHexString(b & 0xff);
            if (s.length() == 1) {
                s = "0" + s;
            }
            // Every byte is followed by a space, so {0x0a, 0xff} gives "0a ff " with a trailing
            // space. hexToBytes expects text without these separators.
            builder.append(s).append(" ");
        }

        return builder.toString();
    }

    @Nullable
    public static byte[] hexToBytes(String text) {
        if(text == null){
            return null;
        }
        int len = text.length();
        // Two characters make one byte: "0aff" gives {0x0a, (byte)0xff}.
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(text.charAt(i), 16) << 4)
                + Character.digit(text.charAt(i + 1), 16));
        }
        return bytes;
    }

    public static byte[] intToBytes(int val, int bytesCount) {
        byte[] bytes = new byte[bytesCount];
        // Fills from the last index with the lowest byte, giving big-endian order.
        // intToBytes(0x1234, 2) gives {0x12, 0x34}, and a count below the value's width drops the
        // high bytes.
        for(int i = 0, j = bytesCount - 1; i <= j; i++) {
            bytes[j - i] = (byte)(val >> 8 * i & 0xFF);
        }

        return bytes;
    }

    public static byte[] longToBytes(long val, int bytesCount) {
        byte[] bytes = new byte[bytesCount];
        for(int i = 0, j = bytesCount - 1; i <= j; i++) {
            bytes[j - i] = (byte)(val >> 8 * i & 0xFF);
        }

        return bytes;
    }

    //BigEndian
    public static int readIntBE(byte[] data, int offset, int size) {
        return readIntOrdered(data,offset,size,false);
    }

    private static int readIntOrdered(byte[] data, int offset, int size, boolean littleEndian) {
        int res = 0;
        for (int i = 0; i < size; i++) {
            // Masking keeps bytes at or above 0x80 from adding a negative value.
            int value = 0xff & data[offset + i] ;
            // Big-endian shifts the first byte highest: {0x12, 0x34} reads as 0x1234, while
            // little-endian reads as 0x3412.
            res += value << 8*(littleEndian?i:size - 1 - i);
        }
        return res;
    }

    //BigEndian
    public static  long readLongBE(byte[] data, int offset, int size) {
        return readLongOrdered(data,offset,size,false);
    }

    public static long readLongOrdered(byte[] data, int offset, int size, boolean littleEndian) {
        long res = 0;
        for (int i = 0; i < size; i++) {
            // Same as readIntOrdered, but it builds a long, so size can reach 8 bytes.
            long value = 0xff & data[offset + i];
            res += value << 8*(littleEndian?i:size - 1 - i);
        }
        return res;
    }
}
