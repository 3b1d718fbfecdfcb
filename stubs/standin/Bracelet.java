// Stand-in for the bracelet itself (the health band the app pairs with), not its firmware: a plain
// simulation the app reaches through Android's Bluetooth API as Robolectric shadows it. It
// advertises as "37 Light" with the data service, accepts the GATT link, offers the service
// DfuController uses (Nordic UART layout: commands written to ...0002, packets notified on ...0003
// once descriptor 2902 is on) and answers the frames ProtocolCommands builds with the packets
// PacketParser reads, from readings it simulates itself (seeded, so runs repeat): heart rate, blood
// pressure, breathing, steps, sleep, fatigue, mood, battery, firmware version and serial number.
// Started as a "Journey" (the other model the app knows) it advertises that name instead. Either
// keeps the measure plan the app sets (0C 23: heart-rate half hours, mood and vital-sign hours).
// Asked to prepare an update (0C 11 03) it restarts in its bootloader, which offers only the
// firmware update service (Nordic legacy DFU layout: control point ...1531 written and notified,
// image written to ...1532), takes an image, checks it against the CRC16 of its init packet and,
// once activated, restarts running it: the simulated firmware reports the version text the image
// starts with. Start it with Bracelet.start(context) before the app scans.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

public class Bracelet {

    public static final String NAME = "37 Light";
    public static final String ADDRESS = "E4:37:5A:21:0C:6B";

    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    /** Bytes of one notification at the default ATT MTU (23). */
    private static final int NOTIFY_SIZE = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random(37);
    private final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattService dfuService =
            new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic dfuControl = new BluetoothGattCharacteristic(DFU_CONTROL,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private String version = "HB-FW-01021024";
    private String name = NAME;
    private final String serial = String.format(Locale.US, "LB%09d",
            Long.parseLong(ADDRESS.replace(":", ""), 16) % 1000000000L);

    /** The link the app holds, and whether it switched notifications on. */
    private BluetoothGatt gatt;
    private boolean notifying;
    private long nextSend;

    // What the bracelet keeps between links.
    private long boundKey;
    private long clockOffset;
    private int zone = TimeZone.getDefault().getRawOffset() / (15 * (int) MINUTE);
    private String profile = "";
    private final long wornSince = System.currentTimeMillis();
    // Worn for over a day, so the first sync holds each of the last 24 full hours (a night among them).
    private long syncedUntil = wornSince - 25 * HOUR;
    private final boolean[] heartSlots = new boolean[48];
    private final boolean[] vitalHours = new boolean[24];
    private final boolean[] moodHours = new boolean[24];
    private boolean chrRunning;
    private boolean charging;

    // The bootloader: what the next image-characteristic write carries (0 nothing, 1 image sizes,
    // 2 init packet, 3 image, 4 delta CRC), the size announced, the receipt interval, what came.
    private boolean inBootloader;
    private int dfuStep;
    private long dfuSize;
    private int dfuReceipt;
    private int dfuPackets;
    private final ByteArrayOutputStream dfuInit = new ByteArrayOutputStream();
    private final ByteArrayOutputStream dfuImage = new ByteArrayOutputStream();
    private byte[] dfuValidated;
    private int chrHeart = 96;
    private final List<String> history = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    private final Runnable chrTick = new Runnable() {
        @Override
        public void run() {
            chrHeart = Math.max(85, Math.min(150, chrHeart + random.nextInt(9) - 4));
            chrPoint(chrHeart);
            handler.postDelayed(this, 10000L);
        }
    };

    private Bracelet(BluetoothDevice device) {
        this.device = device;
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        dfuControl.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        dfuService.addCharacteristic(dfuControl);
        dfuService.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Factory plan, the app's default modes: a heart reading every full hour, vital signs at
        // 10:00, mood and fatigue at 17:00.
        for (int i = 0; i < 48; i += 2) {
            heartSlots[i] = true;
        }
        vitalHours[10] = true;
        moodHours[17] = true;
    }

    /**
     * Puts the bracelet in range of the phone: switches the phone's Bluetooth on (as its user
     * would), makes the bracelet's advertisement visible to LE scans and accepts GATT links to it.
     */
    public static Bracelet start(Context context) {
        return start(context, NAME);
    }

    /** As {@link #start(Context)}, advertising the model named: "37 Light" or "Journey". */
    public static Bracelet start(Context context, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) {
            shadowOf(adapter).setEnabled(true);
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        }
        final Bracelet bracelet = new Bracelet(adapter.getRemoteDevice(ADDRESS));
        bracelet.name = name;
        shadowOf(bracelet.device).setGattConnectionInterceptor(bracelet::accept);
        ScanResult advert = new ScanResult(bracelet.device, ScanRecord.parseFromBytes(bracelet.advertisement()),
                -58, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(advert);
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
        return bracelet;
    }

    public String getAddress() {
        return ADDRESS;
    }

    /** The wearer puts the bracelet on its charger (or takes it off); it reports its battery at once. */
    public void setCharging(boolean on) {
        charging = on;
        if (gatt != null && notifying && !inBootloader) {
            send(battery());
        }
    }

    /** Whether a phone's bind key holds it. */
    public boolean isBound() {
        return boundKey != 0;
    }

    /** The firmware version it runs. */
    public String getVersion() {
        return version;
    }

    /** The plan it measures by: heart-rate half hours (0 is 00:00, 1 is 00:30), vital-sign and mood hours. */
    public String getPlan() {
        return "heart " + on(heartSlots) + ", vitals " + on(vitalHours) + ", mood " + on(moodHours);
    }

    private static List<Integer> on(boolean[] slots) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i]) {
                out.add(i);
            }
        }
        return out;
    }

    private byte[] advertisement() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3); // flags: LE general discoverable, no BR/EDR
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
        ad.write(17);
        ad.write(0x07); // complete list of 128-bit service UUIDs
        ad.write(uuid, 0, uuid.length);
        byte[] name = this.name.getBytes(StandardCharsets.US_ASCII);
        ad.write(name.length + 1);
        ad.write(0x09); // complete local name
        ad.write(name, 0, name.length);
        // Manufacturer data under the company id kept for tests (0xFFFF); its last byte holds the
        // bracelet's flags: bit 0 connectable, bit 1 open to binding.
        ad.write(new byte[]{4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x03}, 0, 5);
        return ad.toByteArray();
    }

    private void accept(BluetoothGatt g) {
        final ShadowBluetoothGatt link = shadowOf(g);
        link.addDiscoverableService(inBootloader ? dfuService : service);
        link.allowCharacteristicNotification(inBootloader ? dfuControl : notify);
        link.setGattCallback(new Link(link.getGattCallback()));
        handler.postDelayed(() -> {
            if (!link.isClosed()) {
                link.notifyConnection(ADDRESS);
            }
        }, 50L);
    }

    // ---- What the bracelet sends ----

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /** Queues packets as notifications, one every 20 ms, never interleaving two answers. */
    private void send(byte[]... packets) {
        for (final byte[] packet : packets) {
            nextSend = Math.max(nextSend, SystemClock.uptimeMillis()) + 20;
            handler.postAtTime(() -> {
                BluetoothGatt g = gatt;
                BluetoothGattCharacteristic c = inBootloader ? dfuControl : notify;
                if (g != null && notifying) {
                    c.setValue(packet);
                    shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, packet);
                }
            }, nextSend);
        }
    }

    private void note(String text) {
        log.add(now() + " " + text);
        if (log.size() > 40) {
            log.remove(0);
        }
    }

    private ByteBuffer record(int command, int size, long seconds) {
        return ByteBuffer.allocate(size).put((byte) command).put((byte) zone).putInt((int) seconds);
    }

    private byte[] battery() {
        // About 2% an hour on the wrist; the status byte is 2 on the charger, 0 off it; the last
        // byte tells a running continuous heart rate session.
        long level = Math.max(5, 86 - (System.currentTimeMillis() - wornSince) / (30 * MINUTE));
        return new byte[]{6, 0, (byte) level, (byte) (charging ? 2 : 0), (byte) (chrRunning ? 1 : 0)};
    }

    private static byte[] text(int kind, String value, int width) {
        byte[] packet = new byte[2 + width];
        packet[0] = 0x0A;
        packet[1] = (byte) kind;
        Arrays.fill(packet, 2, packet.length, (byte) ' ');
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, packet, 2, Math.min(width, bytes.length));
        return packet;
    }

    private byte[] activity(long seconds, int state, int minutes, int value) {
        return record(1, 10, seconds).put((byte) state).put((byte) minutes).putShort((short) value).array();
    }

    private byte[] vitals(long seconds, int type, boolean pressure, boolean heart, boolean breath) {
        return record(2, 18, seconds)
                .putShort((short) (pressure ? 108 + random.nextInt(24) : 0))
                .putShort((short) (pressure ? 68 + random.nextInt(16) : 0))
                .putShort((short) (heart ? 62 + random.nextInt(22) : 0))
                .putShort((short) (breath ? 13 + random.nextInt(7) : 0))
                .putShort((short) (pressure ? 55 + random.nextInt(20) : 0))
                .put((byte) type).put((byte) 0).array();
    }

    private byte[] mood(long seconds, int type) {
        // 5 is calm, near the middle of the mood chart; 1 to 4 lie in one quadrant each
        // (positions in millionths of the chart's radius).
        int value = 1 + random.nextInt(5);
        int x = value == 5 ? random.nextInt(500000) - 250000 : (value == 1 || value == 4 ? 1 : -1) * (400000 + random.nextInt(500000));
        int y = value == 5 ? random.nextInt(500000) - 250000 : (value <= 2 ? 1 : -1) * (400000 + random.nextInt(500000));
        return record(3, 17, seconds).put((byte) value).putInt(x).putInt(y).put((byte) type).put((byte) 0).array();
    }

    private byte[] fatigue(long seconds, int type) {
        return record(4, 9, seconds).put((byte) (1 + random.nextInt(4))).put((byte) type).put((byte) 0).array();
    }

    /**
     * Everything recorded since the last sync, for each full hour gone: steps while awake, the
     * planned heart readings and checks, and the night when its wake-up hour is over.
     */
    private byte[][] unsyncedRecords() {
        List<byte[]> out = new ArrayList<>();
        long zoneMillis = zone * 15 * MINUTE;
        long end = (now() * 1000 + zoneMillis) / HOUR * HOUR;
        long local = (syncedUntil + zoneMillis + HOUR - 1) / HOUR * HOUR;
        for (; local + HOUR <= end; local += HOUR) {
            long hourStart = (local - zoneMillis) / 1000;
            int hour = (int) (local / HOUR % 24);
            if (hour >= 8 && hour < 22) {
                boolean run = random.nextInt(6) == 0;
                int minutes = run ? 10 + random.nextInt(20) : 5 + random.nextInt(40);
                out.add(activity(hourStart, run ? 2 : 1, minutes, minutes * (run ? 150 + random.nextInt(20) : 95 + random.nextInt(20))));
            }
            for (int half = 0; half < 2; half++) {
                if (heartSlots[hour * 2 + half]) {
                    out.add(vitals(hourStart + half * 1800 + 120, 0x43, false, true, false));
                }
            }
            if (vitalHours[hour]) {
                out.add(vitals(hourStart + 600, 0xE3, true, true, true));
            }
            if (moodHours[hour]) {
                out.add(mood(hourStart + 1200, 0x13));
                out.add(fatigue(hourStart + 1200, 0x0B));
            }
            if (hour == 7) {
                night(hourStart - 8 * 3600 + random.nextInt(45) * 60, hourStart + random.nextInt(40) * 60, out);
            }
        }
        syncedUntil = local - zoneMillis;
        return out.toArray(new byte[0][]);
    }

    /** A sleep start marker, the sleep stages (light 32, deep 48, awake 16) and the summary. */
    private void night(long asleep, long awake, List<byte[]> out) {
        out.add(activity(asleep, 80, 0, 0));
        int[] cycle = {32, 48, 32, 16};
        long t = asleep;
        for (int i = 0; t < awake; i++) {
            int state = cycle[i % cycle.length];
            int minutes = state == 16 ? 2 + random.nextInt(5) : state == 48 ? 20 + random.nextInt(30) : 15 + random.nextInt(30);
            minutes = (int) Math.min(minutes, (awake - t) / 60);
            if (minutes <= 0) {
                break;
            }
            out.add(activity(t, state, minutes, random.nextInt(12)));
            t += minutes * 60L;
        }
        out.add(ByteBuffer.allocate(13).put((byte) 7).put((byte) zone).putInt((int) awake)
                .put((byte) zone).putInt((int) asleep).putShort((short) ((awake - asleep) / 60)).array());
    }

    /** A multi-packet transfer: start (0E), chunks (12) of a 40-byte "name:crc" header and text, end (0F). */
    private byte[][] transfer(int type, String name, List<String> lines) {
        StringBuilder body = new StringBuilder();
        for (String line : lines) {
            body.append(line).append('\n');
        }
        byte[] text = body.toString().getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(text);
        byte[] header = (name + ":" + Long.toHexString(crc.getValue()).toUpperCase(Locale.US)).getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[40 + text.length];
        System.arraycopy(header, 0, payload, 0, header.length);
        System.arraycopy(text, 0, payload, 40, text.length);
        int size = NOTIFY_SIZE - 1;
        int count = (payload.length + size - 1) / size;
        byte[][] packets = new byte[count + 2][];
        packets[0] = new byte[]{0x0E, (byte) type, (byte) count};
        for (int i = 0; i < count; i++) {
            int from = i * size;
            byte[] chunk = new byte[1 + Math.min(size, payload.length - from)];
            chunk[0] = 0x12;
            System.arraycopy(payload, from, chunk, 1, chunk.length - 1);
            packets[i + 1] = chunk;
        }
        packets[count + 1] = new byte[]{0x0F, (byte) type};
        return packets;
    }

    private void chrPoint(int value) {
        long t = now();
        if (gatt != null && notifying) {
            send(record(0x17, 9, t).put((byte) value).put((byte) 0).put((byte) 0).array());
        } else {
            // Kept for the next history transfer while nobody listens.
            history.add("0C:" + Integer.toString(value, 16) + "," + Integer.toString(zone, 16) + ","
                    + Long.toString(t, 16) + ",0,0");
            if (history.size() > 150) {
                history.remove(0);
            }
        }
    }

    // ---- What the bracelet receives ----

    private void receive(byte[] c) {
        StringBuilder hex = new StringBuilder();
        for (byte b : c) {
            hex.append(String.format("%02X", b));
        }
        note("got " + hex);
        if (c[0] == 0x18) {
            // The phone's bind key: bound to the first phone that sends one until unbound.
            if (c.length < 10 || c[1] != 0x01) {
                send(new byte[]{0x18, 4});
                return;
            }
            long key = ByteBuffer.wrap(c, 2, 8).getLong();
            if (boundKey != 0 && boundKey != key) {
                send(new byte[]{0x18, 3});
                return;
            }
            boundKey = key;
            send(new byte[]{0x18, 6});
        } else if (c[0] == 0x09 && c.length >= 10) {
            // The phone's clock: time zone in quarter hours, then seconds since the epoch.
            zone = c[1];
            clockOffset = ByteBuffer.wrap(c, 2, 8).getLong() - System.currentTimeMillis() / 1000;
        } else if (c[0] == 0x0D && c.length >= 13) {
            // The wearer: sex, birth year, height, weight, hand (and detect mode) as digits.
            profile = new String(c, 1, c.length - 1, StandardCharsets.US_ASCII);
            byte[] echo = new byte[13];
            echo[0] = 0x19;
            System.arraycopy(c, 1, echo, 1, 12);
            send(echo);
        } else if (c[0] == 0x0C && c.length >= 2) {
            command(c[1], c.length > 2 ? c[2] & 0xFF : -1, c);
        }
    }

    private void command(int code, int arg, byte[] c) {
        switch (code) {
            case 0x02:
                if (arg == 5) {
                    send(battery());
                } else if (arg == 1) {
                    send(unsyncedRecords());
                }
                break;
            case 0x04:
                if (arg == 1) {
                    send(text(0x04, version, 18));
                } else if (arg == 2) {
                    send(text(0x02, serial, 11));
                }
                break;
            case 0x05:
                byte[] info = new byte[2 + serial.length()];
                info[0] = 0x10;
                info[1] = (byte) 0xEE;
                System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, info, 2, serial.length());
                send(info);
                break;
            case 0x10:
                if (arg == 0x0A) {
                    send(history.isEmpty() ? new byte[][]{{0x0E, 0x0A, 0}} : transfer(0x0A, "chr", history));
                } else if (arg == 0x0B) {
                    history.clear(); // the app kept the transfer
                } else if (arg >= 6 && arg <= 9) {
                    send(transfer(arg, "log" + arg, arg == 6 ? settings() : log));
                }
                break;
            case 0x11:
                if (arg == 5) {
                    boundKey = 0; // unbind
                } else if (arg == 4) {
                    history.clear(); // reset: recorded data and wearer are dropped
                    syncedUntil = now() * 1000;
                    profile = "";
                } else if (arg == 3) {
                    restart(true); // prepare the update: into the bootloader
                }
                break;
            case 0x12:
                send(record(0x16, 9, now()).put((byte) (62 + random.nextInt(22))).put((byte) 0x41).put((byte) 0).array());
                break;
            case 0x18:
                measure(arg);
                break;
            case 0x22:
                if (arg == 1 && !chrRunning) {
                    chrRunning = true;
                    handler.postDelayed(chrTick, 10000L);
                } else if (arg == 0 && chrRunning) {
                    chrRunning = false;
                    handler.removeCallbacks(chrTick);
                    chrPoint(0xFF); // the stop point
                }
                break;
            case 0x23:
                if (c.length >= 14) {
                    for (int i = 0; i < 48; i++) {
                        heartSlots[i] = (c[2 + i / 8] >> (i % 8) & 1) != 0;
                    }
                    for (int i = 0; i < 24; i++) {
                        moodHours[i] = (c[8 + i / 8] >> (i % 8) & 1) != 0;
                        vitalHours[i] = (c[11 + i / 8] >> (i % 8) & 1) != 0;
                    }
                }
                break;
            default:
                break; // noted in the log only
        }
    }

    /**
     * Restarts (in its bootloader or running its firmware), which the next link finds at once;
     * the current link drops a moment later.
     */
    private void restart(boolean bootloader) {
        note("restart" + (bootloader ? " into bootloader" : ""));
        final BluetoothGatt g = gatt;
        inBootloader = bootloader;
        dfuStep = 0;
        handler.postDelayed(() -> {
            if (g != null && g == gatt) {
                shadowOf(g).notifyDisconnection(ADDRESS);
            }
        }, 100L);
    }

    private static long u32(byte[] v, int at) {
        return v.length < at + 4 ? 0 : ByteBuffer.wrap(v, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    /** A request on the bootloader's control point; answers are 16, the request, a status (1 done). */
    private void dfuRequest(byte[] c) {
        switch (c[0]) {
            case 1: // start: the image sizes follow
                dfuStep = 1;
                dfuInit.reset();
                dfuImage.reset();
                dfuValidated = null;
                break;
            case 2: // init packet: 0 it follows, 1 it is complete; alone, the delta's CRC follows
                if (c.length == 1) {
                    dfuStep = 4;
                } else if (c[1] == 0) {
                    dfuStep = 2;
                } else {
                    dfuStep = 0;
                    send(new byte[]{16, 2, 1});
                }
                break;
            case 8: // a receipt every n image packets
                dfuReceipt = c.length >= 3 ? (c[1] & 0xFF) | (c[2] & 0xFF) << 8 : 0;
                break;
            case 3: // the image follows
                dfuStep = 3;
                dfuPackets = 0;
                break;
            case 4: // validate: the size announced and the init packet's CRC16 (its last two bytes)
                byte[] image = dfuImage.toByteArray();
                byte[] init = dfuInit.toByteArray();
                boolean ok = image.length == dfuSize && (init.length < 2
                        || crc16(image) == ((init[init.length - 2] & 0xFF) | (init[init.length - 1] & 0xFF) << 8));
                dfuValidated = ok ? image : null;
                send(new byte[]{16, 4, (byte) (ok ? 1 : 5)});
                break;
            case 5: // activate the image and restart running it
                if (dfuValidated != null) {
                    String text = new String(dfuValidated, 0, Math.min(18, dfuValidated.length), StandardCharsets.US_ASCII).trim();
                    if (text.matches("[\\x21-\\x7E]{9,18}")) {
                        version = text;
                    }
                    note("now running " + version);
                }
                restart(false);
                break;
            case 6: // reset: restart without the new image
                restart(false);
                break;
            default:
                send(new byte[]{16, c[0], 3}); // not supported
                break;
        }
    }

    /** A write to the bootloader's image characteristic, read as the last request announced. */
    private void dfuData(byte[] v) {
        if (dfuStep == 1) {
            dfuStep = 0;
            dfuSize = v.length == 4 ? u32(v, 0) : u32(v, 12) != 0 ? u32(v, 12) : u32(v, 0) + u32(v, 4) + u32(v, 8);
            send(new byte[]{16, 1, 1});
        } else if (dfuStep == 2) {
            dfuInit.write(v, 0, v.length);
        } else if (dfuStep == 4) {
            dfuStep = 0;
            send(new byte[]{16, 1, 1});
        } else if (dfuStep == 3) {
            dfuImage.write(v, 0, v.length);
            dfuPackets++;
            if (dfuImage.size() >= dfuSize) {
                dfuStep = 0;
                send(new byte[]{16, 3, (byte) (dfuImage.size() == dfuSize ? 1 : 4)});
            } else if (dfuReceipt > 0 && dfuPackets % dfuReceipt == 0) {
                send(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).putInt(dfuImage.size()).array());
            }
        }
    }

    /** CRC-16-CCITT (initial value FFFF), as Nordic's init packets carry it. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = (crc >>> 8 | crc << 8) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    private List<String> settings() {
        return Arrays.asList("version=" + version, "serial=" + serial, "bound=" + (boundKey != 0),
                "zone=" + zone, "profile=" + profile, "heart=" + Arrays.toString(heartSlots),
                "vitals=" + Arrays.toString(vitalHours), "mood=" + Arrays.toString(moodHours));
    }

    /**
     * A measurement on demand: bit 0x80 blood pressure, 0x40 heart rate, 0x20 breathing, 0x10
     * mood, 0x08 fatigue. Status 1 when it starts, the readings (type = mask | 1) and status 2 when
     * done, status 5 when nothing was asked.
     */
    private void measure(final int mask) {
        if ((mask & 0xF8) == 0) {
            send(new byte[]{0x15, 5});
            return;
        }
        send(new byte[]{0x15, 1});
        int seconds = Math.min(30, ((mask & 0x80) != 0 ? 30 : 0) + ((mask & 0x40) != 0 ? 20 : 0)
                + ((mask & 0x20) != 0 ? 30 : 0)) + ((mask & 0x18) != 0 ? 120 : 0);
        handler.postDelayed(() -> {
            long t = now();
            int type = mask | 1;
            if ((mask & 0xE0) != 0) {
                send(vitals(t, type, (mask & 0x80) != 0, (mask & 0x40) != 0, (mask & 0x20) != 0));
            }
            if ((mask & 0x10) != 0) {
                send(mood(t, type));
            }
            if ((mask & 0x08) != 0) {
                send(fatigue(t, type));
            }
            send(new byte[]{0x15, 2});
        }, seconds * 1000L);
    }

    /**
     * Wraps the app's GATT callback on a link to the bracelet: it sees the link's state and each
     * command written, and passes everything on. The shadow calls back at once, inside the app's
     * own call; Android calls back later, so the app hears of it from the main looper, as it
     * would on a phone.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                notifying = false;
            } else if (g == gatt) {
                gatt = null;
                notifying = false;
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            if (g == gatt && CLIENT_CONFIG.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            if (g == gatt && WRITE.equals(c.getUuid()) && c.getValue() != null && c.getValue().length > 0) {
                final byte[] command = c.getValue().clone();
                handler.post(() -> receive(command));
            } else if (g == gatt && inBootloader && c.getValue() != null && c.getValue().length > 0) {
                final byte[] value = c.getValue().clone();
                handler.post(() -> {
                    if (DFU_CONTROL.equals(c.getUuid())) {
                        dfuRequest(value);
                    } else {
                        dfuData(value);
                    }
                });
            }
            handler.post(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        // Notifications come from send(), already on the main looper; the rest is passed on as is.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { app.onPhyUpdate(g, tx, rx, status); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { app.onPhyRead(g, tx, rx, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { app.onCharacteristicRead(g, c, v, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorRead(g, d, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { app.onDescriptorRead(g, d, status, v); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) { app.onReliableWriteCompleted(g, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
        @Override public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) { app.onConnectionUpdated(g, interval, latency, timeout, status); }
    }
}
