/*
 * Decodes raw device packets into model objects. Byte 0 is the command, and most record types
 * share a header: a signed byte at 1, then a big-endian 4-byte seconds timestamp at 2..5 that is
 * converted to milliseconds. Record parsers copy fixed offsets into their models, and some return
 * null when the main value is zero. parseState is a synchronized state machine that assembles
 * multi-packet history transfers in the static currentState across calls. Other parsers read ASCII
 * fields for the user profile, device name, serial and firmware info.
 */
package ralviza;

import android.util.Log;

import com.evdenor.light.model.UserModel;

import java.util.Arrays;

public class PacketParser {

    public static byte getCommand(byte[] data) {
        // Throws on an empty array, like every other parser here that indexes fixed offsets.
        return data[0];
    }

    public static SportSleepModel parseBasicRecord(byte[] data) {
        int zone = readSignedType(data);
        // Seconds are multiplied by 1000 to give epoch milliseconds, as in every timestamped
        // record here; bytes 6 and 7 are single-byte values and 8..9 a two-byte value, so the
        // packet needs at least 10 bytes.
        long time = HexUtil.readLongBE(data, 2, 4) * 1000;
        byte json = data[6];
        int step = HexUtil.readIntBE(data, 7, 1);
        int walk = HexUtil.readIntBE(data, 8, 2);
        SportSleepModel model = new SportSleepModel();
        model.setTimeAndZone(zone, time);
        model.setDuration(step);
        model.setState(json & 0xFF);
        model.setValue(walk);
        return model;
    }

    public static MoodModel parseDetailRecord(byte[] data) {
        // This layout needs 17 bytes: a one-byte value at 6, two 4-byte counts at 7 and 11, and
        // two flag bytes at 15 and 16 that are masked to 0..255.
        int time_not_in_main_sleep = readSignedType(data);
        long real_data_timestamp = HexUtil.readLongBE(data, 2, 4) * 1000;
        int sleepquality = HexUtil.readIntBE(data, 6, 1);
        int enwakenum = HexUtil.readIntBE(data, 7, 4);
        int illuminationnum = HexUtil.readIntBE(data, 11, 4);
        byte sleepContinuity = data[15];
        byte sleepRelaxation = data[16];
        MoodModel record = new MoodModel();
        record.time = real_data_timestamp;
        record.timeZone = time_not_in_main_sleep;
        record.moodValue = sleepquality;
        record.type = sleepContinuity & 0xFF;
        record.state = sleepRelaxation & 0xFF;
        record.positionX = enwakenum;
        record.positionY = illuminationnum;
        return record;
    }

    public static FatigueRecord parseSimpleRecord(byte[] data) {
        int time_not_in_main_sleep = readSignedType(data);
        long real_data_timestamp = HexUtil.readLongBE(data, 2, 4) * 1000;
        int sleepquality = HexUtil.readIntBE(data, 6, 1);
        byte sleepContinuity = data[7];
        byte sleepRelaxation = data[8];
        FatigueRecord record = new FatigueRecord();
        record.time = real_data_timestamp;
        record.timeZone = time_not_in_main_sleep;
        record.value = sleepquality;
        record.type = sleepContinuity & 0xFF;
        record.state = sleepRelaxation & 0xFF;
        return record;
    }

    public static void validateRecord(byte[] data) {
        int time_not_in_main_sleep = readSignedType(data);
        long real_data_timestamp = HexUtil.readLongBE(data, 2, 4) * 1000;
        int enwakenum = HexUtil.readIntBE(data, 6, 1);
        long intoBedTime = HexUtil.readLongBE(data, 7, 4) * 1000;
        int sleepRelaxation = HexUtil.readIntBE(data, 11, 1);
        long outOfBedTime = HexUtil.readLongBE(data, 12, 4) * 1000;
        int sleepContinuity = HexUtil.readIntBE(data, 16, 1);
    }

    public static SleepRecord parseTimeRecord(byte[] data) {
        // Unlike the other records, byte 1 is read unsigned here, and there are two timestamps, at
        // 2 and 7, with a one-byte value at 6 and a two-byte value at 11 between and after them.
        int dateDurationTime = HexUtil.readIntBE(data, 1, 1);
        long startTimestamp = HexUtil.readLongBE(data, 2, 4) * 1000;
        int intoBedTime = HexUtil.readIntBE(data, 6, 1);
        long stopTimestamp = HexUtil.readLongBE(data, 7, 4) * 1000;
        int outOfBedTime = HexUtil.readIntBE(data, 11, 2);
        return new SleepRecord(dateDurationTime, startTimestamp, intoBedTime, stopTimestamp, outOfBedTime);
    }

    public static BloodPressureRecord parsePowerRecord(byte[] data) {
        int zone = readSignedType(data);
        long realtime = HexUtil.readLongBE(data, 2, 4) * 1000;
        int power = HexUtil.readIntBE(data, 6, 1);
        byte flagA = data[7];
        byte flagB = data[8];
        // A zero value byte yields null, so callers must handle missing records; the fields this
        // packet doesn't carry are set to -1.
        if (power > 0) {
            BloodPressureRecord r = new BloodPressureRecord();
            r.timeZone = zone;
            r.time = realtime;
            r.bpHigh = -1;
            r.bpLow = -1;
            r.bloodSpeed = -1;
            r.heartRate = power;
            r.breathRate = -1;
            r.type = flagA & 0xff;
            r.state = flagB & 0xff;
            return r;
        }
        return null;
    }

    public static ChartRecord parseStatusRecord(byte[] data) {
        int time_not_in_main_sleep = readSignedType(data);
        long real_data_timestamp = HexUtil.readLongBE(data, 2, 4) * 1000;
        int status = HexUtil.readIntBE(data, 6, 1);
        byte flagA = data[7];
        byte flagB = data[8];
        // As in parsePowerRecord, a zero value means no record and null is returned.
        if (status > 0) {
            ChartRecord r = new ChartRecord();
            r.timeZone = time_not_in_main_sleep;
            r.time = real_data_timestamp;
            r.value = status;
            r.type = flagA & 0xff;
            r.state = flagB & 0xff;
            return r;
        }
        return null;
    }

    public static CountTriple parsePowerMeter(byte[] data) {
        CountTriple trip = new CountTriple();
        int h0 = HexUtil.readIntBE(data, 1, 2);
        // The two-byte level is clamped into 0..100 and logged when out of range; e.g. 0x00C8 =
        // 200 becomes 100.
        if (h0 > 100) {
            logError("parsePowerMeter error data %d", h0);
            trip.power = 100;
        } else if (h0 < 0) {
            logError("parsePowerMeter error data %d", h0);
            trip.power = 0;
        } else {
            trip.power = h0;
        }
        trip.status = HexUtil.readIntBE(data, 3, 1);
        trip.extra = HexUtil.readIntBE(data, 4, 1);
        return trip;
    }

    public static int getSubType(byte[] data) {
        int type = HexUtil.readIntBE(data, 1, 1);
        return type;
    }

    public static UserModel parseUserModel(byte[] data) {
        UserModel model = null;
        String temp = new String(data, 1, 12);
        // trim drops surrounding whitespace and control bytes such as NUL padding, so any short or
        // padded profile fails this check and null is returned.
        if (temp.trim().length() != 12) {
            return null;
        }
        model = new UserModel();
        model.setSex(temp.charAt(0) == '0' ? 0 : 1);
        // Only a 4-digit year is sent, so January 1 is appended, e.g. "1990" becomes "19900101";
        // height and weight are three decimal digits each, with 0 on a parse failure.
        String birth = temp.substring(1, 5) + "0101";
        model.setDateOfBirth(birth);
        model.setHeight(HexUtil.parseIntOr(temp.substring(5, 8), 0));
        model.setWeight(HexUtil.parseIntOr(temp.substring(8, 11), 0));
        model.setHandType(temp.charAt(11) == '0' ? 0 : 1);
        return model;
    }

    private static HistoryData currentState;

    /**
     * Command 0x0E with byte 1 equal to 0x0A starts a transfer: a count of 0 returns the shared
     * HistoryData.INSTANCE, and any other count creates a new currentState. Command 0x12 appends
     * the packet after its command byte to the transfer in progress. Command 0x0F with 0x0A
     * returns the pending state, and any other 0x0F clears it. Command 0x10 returns INSTANCE, and
     * unknown commands return null. The method is synchronized because every call reads and
     * replaces the static currentState.
     */
    public static synchronized HistoryData parseState(byte[] data) {
        HistoryData state = null;
        switch (data[0]) {
            case (byte) 0x0E:
                if (data[1] == 0x0A) {
                    int exp = HexUtil.readIntBE(data, 2, 1);
                    if (exp == 0) {
                        state = HistoryData.INSTANCE;
                    } else {
                        currentState = new HistoryData();
                        currentState.setExpectedCount(exp);
                        state = currentState;
                    }
                    break;
                }
                // falls through
            case (byte) 0x12:
                // A chunk with no transfer in progress, including a 0x0E that isn't a start
                // packet, falls into the 0x0F handling below; since currentState is null there,
                // the result is null.
                if (currentState != null) {
                    currentState.appendChunk(Arrays.copyOfRange(data, 1, data.length));
                    state = currentState;
                    break;
                }
                // falls through
            case (byte) 0x0F:
                // A 0x0F packet with 0x0A hands back the pending state without clearing it; any
                // other 0x0F drops the partial transfer.
                if (data[1] == 0x0A && currentState != null) {
                    state = currentState;
                } else {
                    currentState = null;
                }
                break;
            case (byte) 0x10:
                state = HistoryData.INSTANCE;
                break;
        }
        return state;
    }

    // =================
    // DeviceName Info
    // =================

    public static synchronized String parseDeviceName(byte[] data) {
        // Bytes 2..19 are decoded and trimmed, and only names of 9 to 18 characters are accepted;
        // shorter or blank results give null.
        String temp = new String(data, 2, 18).trim();
        if (temp.length() <= 8 || temp.length() > 18) {
            return null;
        }
        return temp;
    }

    public static String parseSerial(byte[] data) {
        // Reads exactly 11 bytes from offset 2 without trimming, so the packet must hold at least
        // 13 bytes.
        return new String(data, 2, 11);
    }

    public static BloodPressureRecord parseFullPowerRecord(byte[] data) {
        int zone = readSignedType(data);
        long time = HexUtil.readLongBE(data, 2, 4) * 1000;
        int heartrate = HexUtil.readIntBE(data, 6, 2);
        int lowpress = HexUtil.readIntBE(data, 8, 2);
        int bloodspeed = HexUtil.readIntBE(data, 10, 2);
        int highpress = HexUtil.readIntBE(data, 12, 2);
        int breathrate = HexUtil.readIntBE(data, 14, 2);
        byte flagA = data[16];
        byte flagB = data[17];
        // This full layout needs 18 bytes: five two-byte big-endian values from offset 6 to 15,
        // then two flag bytes.
        BloodPressureRecord r = new BloodPressureRecord();
        r.timeZone = zone;
        r.time = time;
        r.bpHigh = heartrate;
        r.bpLow = lowpress;
        r.bloodSpeed = breathrate;
        r.heartRate = bloodspeed;
        r.breathRate = highpress;
        r.type = flagA & 0xff;
        r.state = flagB & 0xff;
        return r;
    }

    public static int getStatusByte(byte[] data) {
        return data[1] & 0xFF;
    }

    // 第二个字节按有符号数读取
    private static int readSignedType(byte[] data) {
        // One unsigned byte is turned into two's complement, e.g. 0xF8 = 248 becomes -8, giving a
        // range of -128..127.
        int timeZone = HexUtil.readIntBE(data, 1, 1);
        if (timeZone > 127) {
            timeZone -= 256;
        }
        return timeZone;
    }

    // =====================
    // Device info
    // =====================

    public static DeviceInfo parseDeviceInfo(byte[] data) {
        DeviceInfo info = new DeviceInfo();
        info.type = HexUtil.readIntBE(data, 1, 1);
        // Type 0xEE packets carry only a serial in the rest of the packet, so the version fields
        // stay unset.
        if (info.type == 0xee) {
            info.serial = new String(data, 2, data.length - 2);
        } else {
            info.major = HexUtil.readIntBE(data, 2, 1);
            info.minor = HexUtil.readIntBE(data, 3, 1);
            // part1 and part2 are two ASCII hex characters each and part3 and part4 one character
            // each, parsed with 0 as the fallback; a serial follows only when the packet runs past
            // byte 9.
            info.part1 = HexUtil.parseHexIntOr(new String(data, 4, 2), 0);
            info.part2 = HexUtil.parseHexIntOr(new String(data, 6, 2), 0);
            info.part3 = HexUtil.parseHexIntOr(new String(data, 8, 1), 0);
            info.part4 = HexUtil.parseHexIntOr(new String(data, 9, 1), 0);
            if (data.length > 10)
                info.serial = new String(data, 10, data.length - 10);
        }
        return info;
    }

    private static void logError(String msg, Object... args) {
        // The message is formatted with String.format before logging, so it must match the
        // argument types, such as %d for int.
        Log.e("ParseUtils", String.format(msg, args));
    }

}
