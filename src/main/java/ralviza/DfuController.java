package ralviza;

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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.evdenor.light.service.LightBlueService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's Bluetooth LE link to the bracelet, owned by LightBlueService: it scans, connects
 * over GATT, discovers the bracelet's data service, switches on notifications of its notify
 * characteristic and writes commands to its write characteristic one at a time. Everything it
 * learns goes back to the service: scan results to onScanResult, link changes to
 * onConnectionStateChanged(address, gattStatus, state) and notified packets to onDataReceived.
 * A pending firmware file is sent over the bracelet's DFU service by a GattDfuUpdater.
 *
 * States: 0 idle, 1 scanning, 2 connecting, 3 connected (services not ready yet), 4 ready for
 * commands, 5 disconnected after a failure. 0 and 5 count as idle.
 */
public class DfuController {

    private static final String TAG = "DfuController";

    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_DISCONNECTED = 5;

    /**
     * The bracelet's data service (the Nordic UART service layout): commands are written to
     * WRITE_UUID, packets arrive as notifications of NOTIFY_UUID.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The firmware update service the bracelet's bootloader offers (GattDfuUpdater's). */
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

    private final LightBlueService service;

    private volatile int state = STATE_IDLE;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private DeviceHandle deviceHandle;

    /**
     * Commands waiting for the previous write to complete; GATT takes one write at a time.
     */
    private final ConcurrentLinkedQueue<byte[]> writeQueue = new ConcurrentLinkedQueue<>();
    private boolean writing;

    private boolean updating;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (state == STATE_SCANNING && result.getDevice() != null) {
                service.onScanResult(result.getDevice(), result.getRssi(), new ScanRecord(result));
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed: " + errorCode);
            if (state == STATE_SCANNING) {
                state = STATE_IDLE;
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            String address = g.getDevice().getAddress();
            if (g != gatt) {
                // A link that was closed meanwhile.
                g.close();
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                setState(address, STATE_CONNECTED, status);
                if (!g.discoverServices()) {
                    Log.e(TAG, "discoverServices not started");
                    closeGatt();
                    setState(address, STATE_DISCONNECTED, BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                int previous = state;
                closeGatt();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    setState(address, STATE_IDLE, status);
                } else if (previous == STATE_READY) {
                    // A link error while ready: the service drops the session and checks again.
                    state = STATE_DISCONNECTED;
                    service.onConnectionStateChanged(address, status, STATE_READY);
                } else {
                    setState(address, STATE_DISCONNECTED, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            String address = g.getDevice().getAddress();
            BluetoothGattService dataService = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE_UUID) : null;
            BluetoothGattCharacteristic notify = dataService != null ? dataService.getCharacteristic(NOTIFY_UUID) : null;
            writeCharacteristic = dataService != null ? dataService.getCharacteristic(WRITE_UUID) : null;
            if (notify == null || writeCharacteristic == null) {
                if (dataService == null && g.getService(DFU_SERVICE_UUID) != null && hasPendingFile()) {
                    // The bracelet restarted in its bootloader for the update command 999 asked for.
                    sendPendingFile();
                    return;
                }
                Log.e(TAG, "bracelet service not found on " + address + ", status " + status);
                service.onConnectionStateChanged(address, status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status, STATE_CONNECTED);
                return;
            }
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor == null) {
                // Nothing to switch on: the link is ready as it is.
                setState(address, STATE_READY, BluetoothGatt.GATT_SUCCESS);
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(descriptor)) {
                service.onConnectionStateChanged(address, BluetoothGatt.GATT_FAILURE, STATE_CONNECTED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt || !CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                return;
            }
            String address = g.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setState(address, STATE_READY, status);
            } else {
                service.onConnectionStateChanged(address, status, STATE_CONNECTED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "write failed: " + status);
            }
            synchronized (writeQueue) {
                writing = false;
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    service.onDataReceived(value);
                }
            }
        }
    };

    public DfuController(LightBlueService service) {
        this.service = service;
    }

    /**
     * True for the states without a link: idle (0) and disconnected after a failure (5).
     */
    public static boolean isIdle(int state) {
        return state == STATE_IDLE || state == STATE_DISCONNECTED;
    }

    /**
     * True when the link is not busy scanning or connecting: idle (0), ready (4) or disconnected (5).
     */
    public static boolean isDeviceStateActive(int state) {
        return isIdle(state) || state == STATE_READY;
    }

    public int getState() {
        return state;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Whether Bluetooth is there and switched on. With reset, a link left over from before the
     * adapter went off is dropped so the next connect starts clean.
     */
    public boolean ensureEnabled(boolean reset) {
        BluetoothAdapter adapter = getAdapter();
        boolean enabled = adapter != null && adapter.isEnabled();
        if (reset && !enabled) {
            closeGatt();
            state = STATE_IDLE;
        }
        return enabled;
    }

    /**
     * Starts an LE scan; every advertisement goes to LightBlueService.onScanResult, which picks
     * the device (the given address, or the best candidate when it is null). False when Bluetooth
     * is off or a link is up.
     */
    public boolean startScan(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled() || !isIdle(state)) {
            return false;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        state = STATE_SCANNING;
        try {
            scanner.startScan(scanCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "startScan: " + e);
            state = STATE_IDLE;
            return false;
        }
        return true;
    }

    public void stopScan() {
        if (state != STATE_SCANNING) {
            return;
        }
        state = STATE_IDLE;
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                Log.e(TAG, "stopScan: " + e);
            }
        }
    }

    /**
     * Opens the GATT link to the bracelet at the address. The result arrives through
     * onConnectionStateChanged; state 4 means commands can be written.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled() || address == null
                || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        stopScan();
        closeGatt();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (deviceHandle == null || deviceHandle.device == null
                || !address.equals(deviceHandle.device.getAddress())) {
            deviceHandle = new DeviceHandle(device);
        }
        state = STATE_CONNECTING;
        gatt = device.connectGatt(service, false, gattCallback);
        if (gatt == null) {
            state = STATE_DISCONNECTED;
            return false;
        }
        service.onConnectionStateChanged(address, BluetoothGatt.GATT_SUCCESS, STATE_CONNECTING);
        return true;
    }

    /**
     * Stops scanning and closes the link; the caller knows it did so, so nothing is reported.
     */
    public void disconnect() {
        stopScan();
        closeGatt();
        state = STATE_IDLE;
    }

    /**
     * Queues one command for the write characteristic. False when the link is not ready.
     */
    public boolean write(byte[] data) {
        if (data == null || state != STATE_READY || gatt == null || writeCharacteristic == null) {
            return false;
        }
        synchronized (writeQueue) {
            writeQueue.offer(data);
            if (!writing) {
                writeNext();
            }
        }
        return true;
    }

    /**
     * Called with writeQueue held.
     */
    private void writeNext() {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        byte[] next;
        while (g != null && characteristic != null && (next = writeQueue.poll()) != null) {
            characteristic.setValue(next);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (g.writeCharacteristic(characteristic)) {
                writing = true;
                return;
            }
            Log.e(TAG, "writeCharacteristic refused, dropping " + next.length + " bytes");
        }
        writing = false;
    }

    /**
     * The bracelet took the activation command: it is bound to this phone and may be updated.
     */
    public void markActivated() {
        if (deviceHandle != null) {
            deviceHandle.activated = true;
        }
    }

    /**
     * A downloaded firmware file waits and the connected bracelet is activated.
     */
    public boolean hasPendingFile() {
        return !updating && deviceHandle != null && deviceHandle.isReady()
                && AppUpdater.getDeviceUpdateFile() != null;
    }

    /**
     * Hands the bracelet to a GattDfuUpdater, which opens its own link to the DFU service and
     * reports progress through LightBlueService.notifyResult; finish() ends the update.
     */
    public void sendPendingFile() {
        if (!hasPendingFile()) {
            return;
        }
        updating = true;
        stopScan();
        closeGatt();
        state = STATE_CONNECTED;
        new GattDfuUpdater(deviceHandle, service, this, false);
    }

    /**
     * The firmware update is over (done or failed): the link is idle again and the service
     * schedules its reconnect.
     */
    public void finish() {
        updating = false;
        closeGatt();
        state = STATE_IDLE;
    }

    private void setState(String address, int newState, int status) {
        state = newState;
        service.onConnectionStateChanged(address, status, newState);
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        writeCharacteristic = null;
        synchronized (writeQueue) {
            writeQueue.clear();
            writing = false;
        }
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /**
     * The bracelet the link was opened to; activated once it took the activation command.
     */
    public static class DeviceHandle {
        public final BluetoothDevice device;
        boolean activated;

        public DeviceHandle(BluetoothDevice device) {
            this.device = device;
        }

        public boolean isReady() {
            return device != null && activated;
        }
    }

    /**
     * What one advertisement tells: the device name, the manufacturer data (whose last byte
     * carries the bracelet's flags) and whether it is not a bracelet at all (it advertises
     * services, but not the bracelet's).
     */
    public static class ScanRecord {
        public final String name;
        public final byte[] data;
        private final boolean filtered;

        public ScanRecord(ScanResult result) {
            android.bluetooth.le.ScanRecord record = result.getScanRecord();
            String deviceName = record != null ? record.getDeviceName() : null;
            if (deviceName == null && result.getDevice() != null) {
                try {
                    deviceName = result.getDevice().getName();
                } catch (SecurityException e) {
                    deviceName = null;
                }
            }
            name = deviceName;
            byte[] manufacturerData = null;
            if (record != null) {
                SparseArray<byte[]> specific = record.getManufacturerSpecificData();
                if (specific != null && specific.size() > 0) {
                    manufacturerData = specific.valueAt(0);
                }
            }
            data = manufacturerData;
            List<ParcelUuid> uuids = record != null ? record.getServiceUuids() : null;
            filtered = uuids != null && !uuids.isEmpty() && !uuids.contains(new ParcelUuid(SERVICE_UUID));
        }

        public boolean isFiltered() {
            return filtered;
        }
    }
}
