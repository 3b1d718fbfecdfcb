/*
 * Builds the byte arrays sent to the device, one static method per command; most commands start
 * with 0x0C followed by one or two selector bytes. fillWeekPattern and fillDefaultSets fill
 * SparseBooleanArrays of 48 and 24 slots, which are the sizes buildPlanCmd packs through
 * toBitBytes. Time and identity commands take their values from the clock, the time zone offset
 * and the stored bound device id. No method keeps state between calls.
 */
package ralviza;

import android.util.SparseBooleanArray;

import com.evdenor.light.LightApplication;

import java.util.Locale;

public final class ProtocolCommands {
    public static byte[] queryDeviceInfo() {
        return new byte[]{(byte) 0x0C, (byte) 0x05};
    }
    public static byte[] setMode(byte mode) {
        return new byte[]{(byte) 0x0C, (byte) 0x10, mode};
    }
    public static byte[] queryStatusA() {
        return new byte[]{(byte) 0x0C, (byte) 0x11, (byte) 0x03};
    }
    public static byte[] queryStatusB() {
        return new byte[]{(byte) 0x0C, (byte) 0x11, (byte) 0x05};
    }
    public static byte[] queryStatusC() {
        return new byte[]{(byte) 0x0C, (byte) 0x11, (byte) 0x04};
    }
    public static byte[] queryConfigB() {
        return new byte[]{(byte) 0x0C, (byte) 0x10, (byte) 0x0B};
    }
    public static byte[] queryConfigC() {
        return new byte[]{(byte) 0x0C, (byte) 0x10, (byte) 0x0C};
    }
    public static byte[] queryLog() {
        return new byte[]{(byte) 0x0C, (byte) 0x02, (byte) 0x05};
    }
    public static byte[] queryLogType1() {
        return new byte[]{(byte) 0x0C, (byte) 0x02, (byte) 0x01};
    }
    /**
     * After the 0x0D byte, month, year, day, seconds and timezone are written as ASCII decimal
     * digits of widths 1, 4, 3, 3 and 1; e.g. 7, 1, 45, 9, 2 give "700010450092". The widths are
     * minimums, so a value with more digits lengthens the string and pushes later fields past the
     * 12 bytes copied; each value must fit its width.
     */
    public static byte[] buildTimeCmd5(int month, int year, int day, int seconds, int timezone) {
        byte[] timeBuf = new byte[13];
        timeBuf[0] = (byte) 0x0D;
         byte[] bytes = String.format(Locale.US, "%01d%04d%03d%03d%01d", month, year, day, seconds, timezone).getBytes();
        System.arraycopy(bytes, 0, timeBuf, 1, 12);
        return timeBuf;
    }
    /**
     * Same layout as buildTimeCmd5 plus one extra digit: safeEgg is reduced to 0 or 1 (e.g. 5
     * becomes 1), giving 13 digits in a 14-byte array.
     */
    public static byte[] buildTimeCmd6(int month, int year, int day, int seconds, int timezone, int safeEgg) {
        if (safeEgg == 0) {
            safeEgg = 0;

        } else {
            safeEgg = 1;
        }
        byte[] timeBuf = new byte[14];
        timeBuf[0] = (byte) 0x0D;
        byte[] bytes = String.format(Locale.US, "%01d%04d%03d%03d%01d%01d", month, year, day, seconds, timezone, safeEgg).getBytes();
        System.arraycopy(bytes, 0, timeBuf, 1, 13);
        return timeBuf;
    }
    public static byte[] queryBigData() {
        return new byte[]{(byte) 0x0C, (byte) 0x20};
    }
    public static byte[] queryHistory1() {
        return new byte[]{(byte) 0x0C, 4, 1};
    }
    public static byte[] queryHeartData() {
        return new byte[]{(byte) 0x0C, (byte) 0x12};
    }
    public static byte[] queryHistory2() {
        return new byte[]{(byte) 0x0C, 4, 2};
    }
    public static byte[] queryHistory3() {
        return new byte[]{(byte) 0x0C, 4, 3};
    }
    public static byte[] buildSyncTimeCmd() {
        // The offset is cast to a byte, so only values in -128..127 survive unchanged.
        byte timezone = (byte) DataUtils.getTimeZoneOffsetQuarters();
        final byte[] timeCmd = new byte[10];
        // Layout: byte 0 is 9, byte 1 is the time zone value, and bytes 2 to 9 hold the current
        // Unix time in seconds as the eight bytes from HexUtil.longToBytes.
        timeCmd[0] = 9;
        timeCmd[1] = timezone;
        long time = System.currentTimeMillis() / 1000;
        byte[] arr = HexUtil.longToBytes(time, 8);
        System.arraycopy(arr, 0, timeCmd, 2, arr.length);

        return timeCmd;
    }
    public static byte[] buildSwitchCmd(int param) {
        // The parameter goes out as the single byte HexUtil.intToBytes returns for width 1.
        return new byte[]{(byte) 0x0C, (byte) 0x18, HexUtil.intToBytes(param, 1)[0]};
    }
    public static byte[] buildAlarmCmd(int alarmIdx) {
        return new byte[]{(byte) 0x0C, (byte) 0x22, HexUtil.intToBytes(alarmIdx, 1)[0]};
    }
    // 0C 23 [48 bit] [24 bit] [24 bit]
    public static byte[] buildPlanCmd(final SparseBooleanArray task1,
                                      final SparseBooleanArray task2, final SparseBooleanArray task3) {
        // Layout: bytes 0–1 are the header, 2–7 hold the 48 slots of task1, 8–10 the 24 slots of
        // task3, and 11–13 the 24 slots of task2, so task3 comes before task2.
        final byte[] cmd = new byte[14];
        cmd[0] = (byte) 0x0C; // start
        cmd[1] = 0x23;

        byte[] buf = toBitBytes(task1, 48);
        System.arraycopy(buf, 0, cmd, 2, buf.length); // 6个字节

        buf = toBitBytes(task3, 24);
        System.arraycopy(buf, 0, cmd, 8, buf.length); // 3个字节

        buf = toBitBytes(task2, 24);
        System.arraycopy(buf, 0, cmd, 11, buf.length); // 3个字节
        return cmd;
    }
    public static byte[] queryFinish() {
        return new byte[]{(byte) 0x0C, 0x25};
    }

    /**
     * Clears result, then marks 48 slots. Mode 0 marks every 2nd slot, mode 1 every 4th and mode 2
     * every 8th, each starting at slot 0. Mode 3 marks slots 10, 12 and 14; mode 4 marks 16, 18
     * and 20; mode 5 marks 16 and 42. Any other mode leaves the set empty, which packs to all-zero
     * bytes.
     */
    public static void fillWeekPattern(final int mode, final SparseBooleanArray result) {
        result.clear();

        if (mode == 0) {
            for (int i = 0; i < 48; i++) {
                result.put(i, i % 2 == 0);
            }
        } else if (mode == 1) {
            for (int i = 0; i < 48; i++) {
                result.put(i, i % 4 == 0);
            }
        } else if (mode == 2) {
            for (int i = 0; i < 48; i++) {
                result.put(i, i % 8 == 0);
            }
        } else if (mode == 3) {
            for (int i = 0; i < 48; i++) {
                result.put(i, i == 10 || i == 12 || i == 14);
            }
        } else if (mode == 4) {
            for (int i = 0; i < 48; i++) {
                result.put(i, i == 16 || i == 18 || i == 20);
            }
        } else if (mode == 5) {
            for (int i = 0; i < 48; i++) {
                result.put(i, i == 16 || i == 42);
            }
        }
    }

    public static void fillDefaultSets(final int mode,
                                       final SparseBooleanArray morning, final SparseBooleanArray afternoon) {
        // Mode 0 marks slot 10 in morning and slot 17 in afternoon, out of 24. Mode 1 marks every
        // index from DataUtils.getBodyMeasureModes in both sets. Any other mode leaves both sets
        // untouched, since clearing happens inside each branch.
        if (mode == 0) {
            morning.clear();
            for (int i = 0; i < 24; i++) {
                morning.put(i, i == 10);
            }

            afternoon.clear();
            for (int i = 0; i < 24; i++) {
                afternoon.put(i, i == 17);
            }
        } else if (mode == 1) {
            morning.clear();
            afternoon.clear();

            final int[] params = DataUtils.getBodyMeasureModes();
            for (int i = 0; i < params.length; i++) {
                // Indices of 24 or more are stored, but buildPlanCmd ignores them because it packs
                // only 24 slots.
                morning.put(params[i], true);
                afternoon.put(params[i], true);
            }
        }
    }

    private static byte[] toBitBytes(final SparseBooleanArray sparseArray, final int count) {
        // e.g. 48 slots give 6 bytes and 24 give 3; a count not divisible by 8 rounds up, and the
        // extra bits are still read from the array.
        final int length = (int) Math.ceil(count / 8d); // round-up division
        final byte[] resultArray = new byte[length]; // 存储结果

        for (int i = 0; i < resultArray.length; i++) {
            byte bits = 0;
            for (int j = 0; j < 8; j++) {
                // Bits are packed low bit first: slot i*8+j sets bit j of byte i, and missing keys
                // read as false. For example, slots 0 and 9 set give bytes 0x01 and 0x02.
                boolean value = sparseArray.get(i *8 + j);
                // 1 << 7 is 128, which the compound assignment narrows to the byte 0x80.
                if (value) bits |= (1 << j);
            }

            resultArray[i] = bits;
        }

        return resultArray;
    }

    public static byte[] queryCmd0x14() {
        return new byte[]{(byte) 0x0C, (byte) 0x14, (byte) 0x00};
    }

    public static byte[] buildCmd0x15(int value) {
        return new byte[]{(byte) 0x0C, (byte) 0x15, HexUtil.intToBytes(value, 1)[0]};
    }

    // 没有保存的标识时返回 null
    public static byte[] buildIdCmd() {
        long storedId = LightApplication.getBindDeviceId();
        byte[] cmd;
        if (storedId == 0L) {
            cmd = null;
        } else {
            // Layout: 0x18, 0x01, then the id as the eight bytes from HexUtil.longToBytes, ten
            // bytes in all.
            byte[] idBytes = HexUtil.longToBytes(storedId, 8);
            cmd = new byte[10];
            cmd[0] = (byte) 0x18;
            cmd[1] = (byte) 0x01;
            System.arraycopy(idBytes, 0, cmd, 2, 8);
        }
        return cmd;
    }

    public static byte[] buildIdPairCmd(int first, int second) {
        // Uses the same ten-byte 0x18 0x01 header as buildIdCmd, with first and second taking four
        // bytes each in place of the 8-byte id.
        byte[] cmd = new byte[10];
        cmd[0] = (byte) 0x18;
        cmd[1] = (byte) 0x01;
        byte[] firstBytes = HexUtil.intToBytes(first, 4);
        byte[] secondBytes = HexUtil.intToBytes(second, 4);
        System.arraycopy(firstBytes, 0, cmd, 2, 4);
        System.arraycopy(secondBytes, 0, cmd, 6, 4);
        return cmd;
    }
}
