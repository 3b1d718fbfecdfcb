/*
 * Runs a firmware update over Bluetooth LE on a worker thread that the constructor starts. run()
 * opens a GATT connection, finds the update service's command and data characteristics, and turns
 * on notifications for the command one. It then sends up to three images from a zip stream:
 * softdevice/bootloader, delta and application. The worker blocks on a shared lock while the GATT
 * callbacks update connectionState, state, errorCode and writeCompleted and wake it; device
 * replies arrive as notifications queued in responseQueue. Data chunks are chained from write
 * confirmations in batches of 4 or 8, and a handler posts connect and transfer timeouts that set
 * errorCode and wake the worker.
 */
package ralviza;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.evdenor.light.R;
import com.evdenor.light.service.LightBlueService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * MessageListener lets delayed timeout messages from the handler reach onMessage, and Runnable
 * makes run() the worker body started from the constructor.
 */
public class GattDfuUpdater implements WeakMessageHandler.MessageListener, Runnable {

    /**
     * 设备更新管理
     */
    private final LightBlueService blueService;

    /**
     * connect() uses this only when it, its device and isReady() all check out.
     */
    private final DfuController.DeviceHandle deviceHandle;

    private final DfuController controller;

    /**
     * When true, run skips the file checks, connects and enables notifications, then sets
     * STATE_ABORTED instead of sending anything.
     */
    private final boolean dryRun;

    /**
     * Maps each STATE_* code except STATE_NONE to a progress string resource.
     * SparseIntArray.append falls back to an ordered insert when a key is smaller than the last
     * one, so the unsorted order here still gives a valid lookup table.
     */
    public static final SparseIntArray statusMessages = new SparseIntArray();
    static {
        statusMessages.append(-1, R.string.msg_pg_checking_zip);
        statusMessages.append(-2, R.string.msg_pg_connection);
        statusMessages.append(-3, R.string.msg_pg_service_ready);
        statusMessages.append(-4, R.string.msg_pg_starting);
        statusMessages.append(-14, R.string.msg_pg_start_ready);
        statusMessages.append(-5, R.string.msg_pg_mt2502);
        statusMessages.append(-6, R.string.msg_pg_ble);
        statusMessages.append(-7, R.string.msg_pg_app);
        statusMessages.append(-8, R.string.msg_pg_validating);
        statusMessages.append(-19, R.string.msg_pg_reboot_bootloader);
        statusMessages.append(-9, R.string.msg_pg_disconnecting);
        statusMessages.append(-10, R.string.msg_pg_completed);
        statusMessages.append(-20, R.string.msg_pg_abort);
    }

	/**
	 * Monitor shared by waitMillis and notifyWaiters; callbacks notify on it so the worker
	 * re-checks its loop conditions.
	 */
	private final Object lock = new Object();

    /**
     * Identify the update service and its characteristics: commandUuid takes op codes and sends
     * notifications back, and dataUuid carries image sizes, CRC, init packets and firmware chunks.
     */
    private static final UUID serviceUuid     = new UUID(23296205844446L, 1523193452336828707L);
    private static final UUID commandUuid     = new UUID(23300500811742L, 1523193452336828707L); // 返回结果
    private static final UUID dataUuid        = new UUID(23304795779038L, 1523193452336828707L); // 升级数据
    private static final UUID extraUuid       = new UUID(23313385713630L, 1523193452336828707L); // 附加数据
    /**
     * Notification descriptor written by setNotifications and matched in onDescriptorWrite.
     */
    private static final UUID descriptorUuid  = new UUID(45088566677504L, -9223371485494954757L);


    /**
     * Written by the worker and by the GATT callback (STATE_STARTING to STATE_START_READY, or
     * STATE_DISCONNECTING), so both threads need the latest value.
     */
    private volatile int state;

    private volatile boolean running;
    /**
     * Cleared by writeCommand before each command write and set by onCharacteristicWrite when a
     * write to a non-data characteristic succeeds.
     */
    private volatile boolean writeCompleted;

    /**
     * 设备上传数据连接状态
     */
    private int connectionState;
    /**
     * 错误码
     */
    private int errorCode;
    /**
     * Taken from the first byte of the descriptor after a confirmed write; setNotifications
     * returns early when it already equals the requested value.
     */
    private boolean notificationsEnabled;


    /**
     * Each firmware chunk is at most 20 bytes; the array is reused between reads, and
     * writeBytesLength copies out a shorter final chunk.
     */
    private byte[] buffer = new byte[20];

    /**
     * Static and shared: run overwrites the second byte with the image type before every send,
     * e.g. a delta pass sends [1, 8].
     */
    private static final byte[] startDfuRequest = new byte[] {
            // Op Code, image type
            1, 0
    };

    private static final byte[] crcRequest = new byte[] {
            // Op Code
            2
    };

    /**
     * packetRequest and packetAckRequest go before and after the init packet in sendBlock; the
     * device's reply to the pair is checked against op 2.
     */
    private static final byte[] packetRequest = new byte[] {
            // Op Code, 0 = before the init packet
            2, 0
    };

    private static final byte[] packetAckRequest = new byte[] {
            // Op Code, 1 = after the init packet
            2, 1
    };

    private static final byte[] receiveImageRequest = new byte[] {
            // Op Code
            3
    };

    private static final byte[] validateRequest = new byte[] {
            // Op Code
            4
    };

    private static final byte[] activateResetRequest = new byte[] {
            // Op Code
            5
    };

    private static final byte[] resetRequest = new byte[] { // 重启设备
            // Op Code
            6
    };

    /**
     * Asks the device to notify after 8 packets, which matches the non-delta batch limit in
     * onCharacteristicWrite.
     */
    private static final byte[] packetCountRequest = new byte[] {
            // Op Code, number of packets before notification
            8,8,0
    };

    /**
     * Batch size 4 for delta transfers, which matches useFourPackets in onCharacteristicWrite.
     */
    private static final byte[] packetCountCrcRequest = new byte[] {
            // Op Code, number of packets before notification
            8, 4, 0
    };

    /**
     * With crcRetries++ < DATA_RETRIES, a delta image can be repeated up to three times after its
     * first try.
     */
    private static final int DATA_RETRIES = 3;

    /**
     * State codes are negative, while reportProgress sends 0–100 through the same first argument
     * of notifyResult, so the two can be told apart by sign.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CHECKING_ZIP = -1;
    private static final int STATE_CONNECTING = -2;
    private static final int STATE_SERVICES_READY = -3;
    private static final int STATE_STARTING = -4;
    private static final int STATE_UPDATING = -5;
    private static final int STATE_SOFT = -6;
    private static final int STATE_APP = -7;
    private static final int STATE_VALIDATING = -8;
    private static final int STATE_DISCONNECTING = -9;
    private static final int STATE_COMPLETE = -10;
    private static final int STATE_START_READY = -14;
    private static final int STATE_REBOOT_BOOTLOADER = -19;
    private static final int STATE_ABORTED = -20;

    /**
     * errorCode stays RESULT_OK (0) while the update is healthy; any other value stops every wait
     * loop through isActive.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_FILE_ERROR = 257;
    private static final int RESULT_FILE_INTEGRITY_ERROR = 259;
    private static final int RESULT_FILE_READ_ERROR = 260;
    private static final int RESULT_ERROR_SERVICE_DISCOVERY_NOT_STARTED = 261;
    private static final int RESULT_ERROR_SERVICE_NOT_EXISTS = 262;
    private static final int RESULT_ERROR_CHAR_NOT_FOUND = 263;
    private static final int RESULT_ERROR_INVALID_RESPONSE = 264;
    private static final int RESULT_FILE_NOT_PRESENT = 265;
    private static final int RESULT_ERROR_BAD_CRC = 272;
    private static final int RESULT_ERROR_UNEXPECTED_DISCONNECT = 384;
    private static final int RESULT_ERROR_GATT_CONN_TIMEOUT = 511;
    /**
     * Device status bytes and GATT statuses are OR'd into these bases, e.g. device status 6
     * becomes 0x206 and GATT status 133 becomes 0x485.
     */
    private static final int RESULT_DFU_STATUS = 0x200;
    private static final int RESULT_OPERATION_FAILED = 0x400;
    private static final int RESULT_ABORTED = 2048;

    /**
     * parseResponseStatus accepts only statuses 1 to 6, and run compares the result against
     * DFU_STATUS_SUCCESS.
     */
    private static final int DFU_STATUS_SUCCESS = 1;
    private static final int DFU_STATUS_DATA_CRC_ERROR = 18;

    /**
     * Bits of the zip content mask; run clears both to get the softdevice/bootloader bits for the
     * first pass.
     */
    private static final int DATA_APP = 4;
    private static final int DATA_DELTA = 8;

    private DfuZipInputStream firmwareStream;
    private BluetoothGatt gatt;
    private long bytesSent;
    private long totalSize;

    /**
     * Counts data packets since the last resume notification; it is reset when a 0x11 notification
     * arrives and before the application pass.
     */
    private int packetCounter;

    /**
     * True only during the delta pass, and chooses a batch of 4 instead of 8 packets in
     * onCharacteristicWrite.
     */
    private boolean useFourPackets;
    private String filePath;

    /**
     * Filled by onCharacteristicChanged on the callback thread and polled by the worker, so it
     * needs a concurrent queue.
     */
    private ConcurrentLinkedQueue<byte[]> responseQueue = new ConcurrentLinkedQueue<>();
    /**
     * Delivers the connect and transfer timeout messages to onMessage.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);

    /**
     * Read once when the object is built; a value of 2 makes run skip the softdevice/bootloader
     * pass.
     */
    private final int protocolVersion;

    /**
     * Message codes for the 30 s connect timeout and the per-chunk or per-reply transfer timeout.
     */
    private final static int MSG_CONNECT_TIMEOUT = 1001;
    private final static int MSG_TRANS_TIMEOUT = 1002;

    /**
     * Field initializers such as the queue and handler run before this body, and the worker is
     * started last, so the thread sees all final fields set. filePath stays null when no update
     * file is found; run then reports RESULT_FILE_NOT_PRESENT unless dryRun is set.
     */
    public GattDfuUpdater(DfuController.DeviceHandle deviceHandle, LightBlueService blueService
            , DfuController controller, boolean dryRun) {
        this.deviceHandle = deviceHandle;
        this.blueService = blueService;
        this.controller = controller;
        this.dryRun = dryRun;
        protocolVersion = blueService.getConnectState();

        File realDevice = AppUpdater.getDeviceUpdateFile();
        if (realDevice != null) {
            filePath = realDevice.getAbsolutePath();
        }
        logDebug("update device file:" + filePath);

        startWorkerThread();
    }

    private void startWorkerThread() {
        Thread mWorkerThread = new Thread(this);

        mWorkerThread.start();
    }

    /**
     * Returns true once connectGatt has been issued, with autoConnect false for a direct
     * connection; the outcome arrives only through gattCallback, which stores the gatt again when
     * connected.
     */
    public boolean connect() {
		boolean startScan = false;
        if (deviceHandle != null && deviceHandle.device != null && deviceHandle.isReady()) {
            this.gatt = deviceHandle.device.connectGatt(this.blueService, false,
                    this.gattCallback);
			startScan = true;
        }
		return startScan;
    }

    private void reportProgress() {
        // Multiplies in long before dividing to keep precision, e.g. 51200 of 204800 bytes gives
        // 5120000 / 204800 = 25 percent.
        final int percents = (int) (this.bytesSent * 100L / this.totalSize);
        this.blueService.notifyResult(percents, this.errorCode);

    }

    /**
     * Each state change is sent out together with the current errorCode.
     */
    private void setState(final int state) {
        this.state = state;
        this.blueService.notifyResult(state, this.errorCode);
    }

    /**
     * Works only after service discovery (connectionState -3) and returns false before that. It
     * clears errorCode, turns on local notification routing, then writes the descriptor;
     * notificationsEnabled changes only when onDescriptorWrite confirms the write, and run waits
     * for that.
     */
    private boolean setNotifications(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if (this.connectionState != -3) {
            return false;
        }
        this.errorCode = RESULT_OK;

        if (this.notificationsEnabled == enabled) {
            return true;
        }
        logDebug((enabled ? "Enabling " : "Disabling") + " notifications...");
        gatt.setCharacteristicNotification(characteristic, enabled);

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

        return true;
    }

    private void logError(String message) {
    }

    private void logInfo(String message) {
    }

    private void logDebug(String message) {
    }

    /**
     * A zero timeout waits until notifyWaiters is called; callers loop on their condition, so
     * spurious wakeups only cause a re-check.
     */
    private void waitForSignal() {
        waitMillis(0);
    }

    /**
     * An interrupt is swallowed and simply ends the wait early; callers re-check their condition
     * either way.
     */
    private void waitMillis(long millis) {
        try {
            synchronized (lock) {
                lock.wait(millis);
            }
        } catch (final InterruptedException e) {
        }
    }

    private void notifyWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Clearing running and waking the worker makes every wait loop see isActive() as false.
     */
    private void stopRunning() {
        this.running = false;
        notifyWaiters();
    }

    /**
     * The shared loop condition: an abort, a timeout, a disconnect or any callback error ends the
     * current wait.
     */
    private boolean isActive() {
        return this.running && this.errorCode == RESULT_OK
                && this.state != STATE_ABORTED;
    }

    /**
     * Worker body, in order: check the zip, connect and discover services, enable notifications,
     * run the image passes, then activate or reset, disconnect, finish the controller and schedule
     * a retry.
     */
    @Override
    public void run() {
        // Shared fields are reset here because the callback and timeout handlers read them
        // throughout the run.
        connectionState = 0;
        this.gatt = null;
        errorCode = RESULT_OK;
        this.state = STATE_NONE;
        running = true;

        BluetoothGattCharacteristic controlPointCharacteristic = null;
        DfuZipInputStream fileStream = null;
        boolean bootActivation = false;
        int content = 0;

        // A null path or a zero content mask (no image found in the zip) stops the update before
        // any connection is made.
        if (!dryRun && filePath == null) {
            errorCode = RESULT_FILE_NOT_PRESENT;
        } else if (!dryRun) {
            setState(STATE_CHECKING_ZIP);
            try {
                fileStream = new DfuZipInputStream(new FileInputStream(filePath), 4096, 0);
                content = fileStream.getContentTypes();
                logDebug("content == " + content);
                if (content == 0)
                    errorCode = RESULT_FILE_NOT_PRESENT;
            } catch (final IOException e) {
                e.printStackTrace();
                errorCode = RESULT_FILE_ERROR;
            }
        }

        if (errorCode == RESULT_OK) {
            // connectionState -1 marks the connect phase; the callback moves it to -2 on
            // connection and to -3 after discovery.
            setState(STATE_CONNECTING);
            connectionState = -1;
            if (connect()) {
                // If discovery has not finished within 30 s, onMessage sets
                // RESULT_ERROR_GATT_CONN_TIMEOUT, which ends the loop below.
                handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 30000);
                while (isActive() && connectionState != -3) {
                    waitMillis(1000);
                }
                // The connect timeout is removed on every outcome so it cannot fire during the
                // transfer.
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
                if (isActive() && connectionState == -3) {
                    final BluetoothGatt gatt = this.gatt;
                    // The service and characteristic lists are only logged.
                    List<BluetoothGattService> serviceList = this.gatt.getServices();
                    for (BluetoothGattService service : serviceList) {
                        logDebug("service === " + service.getUuid());
                    }
                    final BluetoothGattService dfuService = this.gatt
                            .getService(serviceUuid);
                    if (dfuService == null) {
                        errorCode = RESULT_ERROR_SERVICE_NOT_EXISTS;
                        logError("DFU service does not exists on the device");
                    } else {
                        List<BluetoothGattCharacteristic> charList = dfuService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : charList) {
                            logDebug("chars === " + characteristic.getUuid());
                        }
                        controlPointCharacteristic = dfuService
                                .getCharacteristic(commandUuid);

                        final BluetoothGattCharacteristic packetCharacteristic = dfuService
                                .getCharacteristic(dataUuid);

                        if (controlPointCharacteristic == null
                                || packetCharacteristic == null) {
                            this.logError("some characteristic not found");
                            errorCode = RESULT_ERROR_CHAR_NOT_FOUND;
                        } else {
                            // Enable notifications

                            setNotifications(gatt, controlPointCharacteristic,
                                    true);
                            // Blocks until onDescriptorWrite reports the notification descriptor
                            // as enabled, or until an error ends the run.
                            while (isActive() && !notificationsEnabled) {
                                waitForSignal();
                            }

                            final DfuZipInputStream firmwareStream = fileStream;

                            if (isActive()) {
                                setState(STATE_SERVICES_READY);

                                if (dryRun) {
                                    setState(STATE_ABORTED);
                                } else {

                                    // Initialize the stream and get total size
                                    this.totalSize = fileStream.available();
                                    // Stored in the field because the callbacks read chunks from
                                    // the same stream when they chain data writes.
                                    this.firmwareStream = fileStream;

                                    int crcRetries = 0;
                                    // Pass 0 sends softdevice/bootloader, pass 1 delta and pass 2
                                    // the application; a missing image is skipped with continue,
                                    // and a delta CRC retry decrements attemp to repeat pass 1.
                                    for (int attemp = 0; attemp < 3; ++attemp) {
                                        // start_dfu
                                        setState(STATE_STARTING);

                                        boolean isDelta = attemp == 1;
                                        useFourPackets = isDelta;
                                        boolean isApp = attemp == 2;

                                        int imageType = 0;
                                        int softSize = 0, blSize = 0, appSize = 0, deltaSize = 0;
                                        int transferSize;
                                        if (isDelta) {
                                            deltaSize = firmwareStream.getDeltaLength();
                                            if (deltaSize == 0) {
                                                continue;
                                            }
                                            imageType = DATA_DELTA;
                                            transferSize = deltaSize;
                                        } else if (isApp) {
                                            appSize = firmwareStream.getApplicationLength();
                                            if (appSize == 0) {
                                                continue;
                                            }
                                            packetCounter = 0;
                                            imageType = DATA_APP;
                                            transferSize = appSize;
                                        } else {
                                            // Removes the delta and application bits from the
                                            // content mask, e.g. content 13 (1|4|8) gives 13 & ~8
                                            // = 5, then 5 & ~4 = 1.
                                            imageType = content & (~DATA_DELTA) & (~DATA_APP);
                                            softSize = firmwareStream.getSoftdeviceLength();
                                            blSize = firmwareStream.getBootloaderLength();
                                            // A skipped softdevice/bootloader image is still added
                                            // to bytesSent, so later percentages count it as
                                            // already sent.
                                            if (imageType == 0 || protocolVersion == 2) {
                                                bytesSent += softSize + blSize;
                                                continue;
                                            }
                                            logDebug("start burn bootloader");
                                            // Marks that this pass updates the bootloader, which
                                            // ends the loop after validation and selects the
                                            // reboot-bootloader ending.
                                            bootActivation = true;
                                            transferSize = softSize + blSize;
                                        }
                                        // The chosen image type is passed to the stream before any
                                        // chunk is read from it.
                                        firmwareStream.setContentTypes(imageType);
                                        logDebug("start_dfu " + imageType);


                                        startDfuRequest[1] = (byte) imageType;
                                        // writeCommand blocks until onCharacteristicWrite confirms
                                        // the start command.
                                        writeCommand(gatt, controlPointCharacteristic, startDfuRequest);
                                        if (!isActive()) {
                                            break;
                                        }

                                        logDebug("writeimage size " + deltaSize + " : " + appSize);

                                        // write images size
                                        writeImageHeader(gatt, packetCharacteristic, softSize,
                                                blSize, appSize, deltaSize);

                                        // With retry 0 this polls once a second until the header's
                                        // write confirmation moves state from STATE_STARTING to
                                        // STATE_START_READY, or until the run stops.
                                        waitForState(STATE_START_READY, 0);
                                        if (!isActive()) {
                                            break;
                                        }
                                        logDebug("wait receive image size response");
                                        // A valid reply is [16, 1, status]; one that is missing or
                                        // malformed sets RESULT_ERROR_INVALID_RESPONSE and returns
                                        // 0.
                                        byte[] response = this.receiveResponse(false);

                                        int status = parseResponseStatus(response, 1);
                                        logDebug("start dfu status: " + status);

                                        if (status != DFU_STATUS_SUCCESS) {
                                            // The device status is kept in the low bits, e.g.
                                            // status 4 gives 0x204.
                                            errorCode = status | RESULT_DFU_STATUS;
                                            break;
                                        }

                                        if (isDelta) {
                                            // Delta images are preceded by a CRC request, a fixed
                                            // 5 s pause and then the CRC itself on the data
                                            // characteristic.
                                            writeCommand(gatt, controlPointCharacteristic, crcRequest);
                                            waitMillis(5000);
                                            if (!isActive()) {
                                                break;
                                            }
                                            // The CRC is written as a 4-byte unsigned value at
                                            // offset 0 of the data characteristic.
                                            writeIntValue(gatt, packetCharacteristic, firmwareStream.getDeltaCrc());

                                            logDebug("wait receive crc response");

                                            // Passing true discards one queued notification before
                                            // waiting for the CRC reply.
                                            response = this.receiveResponse(true);

                                            status = parseResponseStatus(response, 1);
                                            if (status == DFU_STATUS_DATA_CRC_ERROR) {
                                                if (crcRetries++ < DATA_RETRIES) {
                                                    responseQueue.clear();
                                                    // repeat the same image
                                                    attemp--;
                                                    continue;
                                                }
                                            }
                                            // Fixed 5 s pause after the CRC exchange before the
                                            // delta image is streamed.
                                            SystemClock.sleep(5000);
                                            if (!isActive()) {
                                                break;
                                            }

                                        } else if (isApp && firmwareStream.getApplicationInit() != null) {
                                            // The application init packet is sent only when the
                                            // zip provides one; sendBlock records any failure in
                                            // errorCode.
                                            sendBlock(firmwareStream.getApplicationInit(), imageType, gatt, controlPointCharacteristic, packetCharacteristic);
                                            if (!isActive()) {
                                                break;
                                            }
                                        } else if (softSize > 0 && blSize == 0
                                                && firmwareStream.getSoftdeviceInit() != null) {
                                            sendBlock(firmwareStream.getSoftdeviceInit(), imageType, gatt, controlPointCharacteristic, packetCharacteristic);
                                            if (!isActive()) {
                                                break;
                                            }
                                        } else if (softSize == 0 && blSize >= 0
                                                && firmwareStream.getBootloaderInit() != null) {
                                            // Bootloader init is chosen when no softdevice bytes
                                            // are present.
                                            sendBlock(firmwareStream.getBootloaderInit(), imageType, gatt, controlPointCharacteristic, packetCharacteristic);
                                            if (!isActive()) {
                                                break;
                                            }
                                        }

                                        logDebug("Sending the number of packets before notifications (Op Code = 8, value = "
                                                +
                                                (isDelta ? 4 : 8) + ")");
                                        // The batch size asked for here has to match the
                                        // packetCounter limit in onCharacteristicWrite, or the
                                        // sender and device would pause at different points.
                                        writeCommand(gatt, controlPointCharacteristic,
                                                isDelta ? packetCountCrcRequest : packetCountRequest);
                                        logDebug("Sending Receive Firmware Image request (Op Code = 3)");
                                        writeCommand(gatt, controlPointCharacteristic, receiveImageRequest);
                                        final long startTime = SystemClock.elapsedRealtime();
                                        // The state must be a transfer state before streaming,
                                        // because onCharacteristicWrite chains the next chunk only
                                        // in STATE_UPDATING, STATE_APP or STATE_SOFT.
                                        setState(isDelta ? STATE_UPDATING : isApp ? STATE_APP : STATE_SOFT);
                                        // Writes only the first chunk; the callbacks send the
                                        // rest, and this blocks until a non-0x11 notification is
                                        // queued, skipping one queued entry first.
                                        response = this.writeStreamAndReceive(gatt,
                                                packetCharacteristic, firmwareStream);

                                        if (!isActive() || response == null) {
                                            break;
                                        }

                                        logDebug("Transfer of "
                                                + transferSize
                                                + " bytes has taken "
                                                + (SystemClock.elapsedRealtime() - startTime)
                                                + " ms");
                                        // The transfer result must be [16, 3, status].
                                        status = parseResponseStatus(response, 3);

                                        logDebug("Response received. Op Code: "
                                                + response[0] + " Req Op Code: "
                                                + response[1] + " status: "
                                                + response[2]);

                                        if (status != DFU_STATUS_SUCCESS) {
                                            errorCode = status | RESULT_DFU_STATUS;
                                        }

                                        if (!isActive()) {
                                            break;
                                        }

                                        setState(STATE_VALIDATING);
                                        // Fixed 3 s pause before sending the validate request.
                                        SystemClock.sleep(3000);

                                        logDebug("Sending Validate request (Op Code = 4)");
                                        // Drops one queued notification so the next poll gets the
                                        // validate reply.
                                        logDebug("skip " + responseQueue.poll());
                                        writeCommand(gatt, controlPointCharacteristic, validateRequest);
                                        response = this.receiveResponse(false);

                                        // The delta pass expects two replies after validate, one
                                        // checked against op 1 and then one against op 4; other
                                        // passes expect a single op-4 reply.
                                        if (isDelta) {
                                            status = parseResponseStatus(response, 1);
                                            if (response != null) {
                                                logDebug("CRC Response received. Op Code: "
                                                        + response[0] + " Req Op Code: "
                                                        + response[1] + " status: "
                                                        + response[2]);
                                            }

                                            if (status != DFU_STATUS_SUCCESS) {
                                                errorCode = RESULT_ERROR_BAD_CRC;
                                            }
                                            if (!isActive()) {
                                                break;
                                            }

                                            // Retry 3 gives this wait a 90 s timeout instead of
                                            // the default 60 s.
                                            response = this.receiveResponseWithRetries(false, 3);
                                            status = parseResponseStatus(response, 4);
                                            if (status != DFU_STATUS_SUCCESS) {
                                                errorCode = status | RESULT_DFU_STATUS;
                                            }
                                        } else {
                                            status = parseResponseStatus(response, 4);

                                            if (response != null) {
                                                logDebug("Response received. Op Code: "
                                                        + response[0] + " Req Op Code: "
                                                        + response[1] + " status: "
                                                        + response[2]);
                                            }

                                            if (status != DFU_STATUS_SUCCESS) {
                                                errorCode = status | RESULT_DFU_STATUS;
                                            }
                                        }
                                        if (!isActive()) {
                                            break;
                                        }
                                        // After a softdevice/bootloader pass the loop stops.
                                        // bootActivation is cleared only when that image was the
                                        // zip's whole content, e.g. content 1 with imageType 1
                                        // clears it, while content 5 keeps it and leaves the
                                        // application unsent in this run.
                                        if (bootActivation) {
                                            if (content == imageType) {
                                                bootActivation = false;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // No link could be opened to the bracelet, so there is nothing to update.
                errorCode = RESULT_OPERATION_FAILED;
            }
        }


        // The shared field is cleared before the zip is closed; errors from close are ignored.
        if (fileStream != null) {
            try {
                this.firmwareStream = null;
                fileStream.close();
            } catch (final IOException e) {
            }
        }

        running = false;


        if (errorCode > 0) {
            logError("error code: " + errorCode);
        }

        // connectionState -4 marks the end of the update; the disconnect callback later sets -5.
        connectionState = -4;

        if (errorCode == RESULT_OK && this.state != STATE_ABORTED) {
            if (!bootActivation) {
                // Setting bytesSent to totalSize forces a final 100 percent report on success.
                bytesSent = totalSize;
                reportProgress();
                setState(STATE_COMPLETE);
            } else {
                setState(STATE_REBOOT_BOOTLOADER);
            }
            logDebug("Sending Activate and Reset request (Op Code = 5)");
            // Activate and reset is sent only on success, after the state has been published.
            writeCommand(gatt, controlPointCharacteristic, activateResetRequest);
            // 3 is stored after a full update and 2 after a bootloader-only pass; 2 is the value
            // the constructor's protocolVersion check tests for.
            if (!bootActivation)
                blueService.setConnectState(3);
            else
                blueService.setConnectState(2);
        } else {

            setState(STATE_DISCONNECTING);
            logDebug("Sending Reset request (Op Code = 6)");
            // When connection or discovery failed, gatt or controlPointCharacteristic is null and
            // writeCommand returns false without sending.
            writeCommand(gatt, controlPointCharacteristic, resetRequest);
            blueService.setConnectState(3);
        }

        // Fixed 2 s pause before disconnecting.
        SystemClock.sleep(2000);


        disconnectGatt();

        // The controller is told the update finished before the worker sleeps 10 s and asks the
        // service to schedule a retry.
        controller.finish();

        SystemClock.sleep(10000);
        blueService.scheduleRetry();
    }

    /**
     * Init packet exchange: op [2,0], a fixed 5 s pause, the init bytes on the data characteristic
     * without response, op [2,1], then a reply that must be [16, 2, status].
     */
    private void sendBlock(byte[] init, int imageType, final BluetoothGatt gatt,
                           final BluetoothGattCharacteristic controlPointCharacteristic,
                           final BluetoothGattCharacteristic dataCharacteristic) {
        writeCommand(gatt, controlPointCharacteristic, packetRequest);

        waitMillis(5000);
        if (!isActive()) {
            return;
        }

        writeBytes(gatt, dataCharacteristic, init);
        writeCommand(gatt, controlPointCharacteristic, packetAckRequest);

        logDebug("wait receive crc response");

        byte[] response = this.receiveResponse(false);

        int status = parseResponseStatus(response, 2);
        if (status != DFU_STATUS_SUCCESS) {
            errorCode = status | RESULT_DFU_STATUS;
        }
    }

    /**
     * Called only with retry 0, which polls once a second until this.state equals the target or
     * the run stops.
     */
    private void waitForState(int state, int retry) {
        logDebug("waitForSent " + this.state + " : " + state);
        for (int i = 0; isActive() && this.state != state; ++i) {
            if (retry != 0) {
                if (retry <= 0 || i <= retry) {
                    break;
                }
            }
            logDebug(i + " waitForSent " + this.state + " : " + state);
            waitMillis(1000);
        }
        logDebug("waitForSent done " + this.state);
    }

    /**
     * errorCode is cleared, only the first chunk is written here, and the rest are chained by the
     * callbacks until the device's result notification arrives.
     */
    private byte[] writeStreamAndReceive(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            final InputStream firmwareStream) {
        errorCode = RESULT_OK;
        this.writeNextChunk(gatt, characteristic, firmwareStream);
        return this.receiveResponse(true);
    }

    /**
     * Synchronized because the worker and the GATT callback thread both call it. A read of 0 or -1
     * bytes writes nothing, which ends the chain at the end of the stream.
     */
    private synchronized void writeNextChunk(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            final InputStream firmwareStream) {

        byte[] buffer = this.buffer;
        try {
            // StreamException is caught first and reported as an integrity error; other I/O
            // failures become read errors.
            int len = firmwareStream.read(buffer);
            if (len > 0) {
                writeBytesLength(gatt, characteristic, buffer, len);

            }
        } catch (final StreamException e) {
            errorCode = RESULT_FILE_INTEGRITY_ERROR;
        } catch (final IOException e) {
            errorCode = RESULT_FILE_READ_ERROR;
        }
    }

    /**
     * The default of 2 gives a 60 s timeout.
     */
    private byte[] receiveResponse(boolean skip) {
        return this.receiveResponseWithRetries(skip, 2);
    }

    /**
     * The timeout is 30 s per retry, e.g. 3 gives 90000 ms; when it fires, onMessage sets an error
     * that ends the wait. The loop also exits once connectionState leaves -3, and null is returned
     * when nothing was queued.
     */
    private byte[] receiveResponseWithRetries(boolean skip, int retry) {
        byte[] response = null;
        startTimeout(30000L * retry);
        if (skip) {
            logDebug("skip " + responseQueue.poll());
        }
        logDebug("waitForResponse " + this.state);
        while (isActive() && responseQueue.isEmpty() && connectionState == -3) {
            waitMillis(1000);
        }
        response = responseQueue.poll();
        logDebug("waitForResponse get " + HexUtil.bytesToHex(response));
        cancelTimeout();
        return response;
    }


    /**
     * Sends exactly len bytes; the write type is not set here, so it keeps the no-response type
     * set on the data characteristic by the earlier header and init writes.
     */
    private void writeBytesLength(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            byte[] buffer, int len) {
        // A short final read, e.g. 7 bytes, is copied into a 7-byte array so stale bytes from the
        // previous chunk are not sent.
        if (buffer.length != len) {
            byte[] buf = new byte[len];
            System.arraycopy(buffer, 0, buf, 0, len);
            buffer = buf;
        }
        characteristic.setValue(buffer);
        gatt.writeCharacteristic(characteristic);
    }

    private void writeIntValue(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            long value) {
        errorCode = RESULT_OK;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // Casting to int keeps the low 32 bits, which FORMAT_UINT32 writes little-endian at offset
        // 0.
        characteristic.setValue((int)value, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        gatt.writeCharacteristic(characteristic);
    }

    private void writeBytes(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            final byte[] bytes) {
        errorCode = RESULT_OK;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(bytes);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * A valid reply has exactly 3 bytes: 16, the requested op code and a status from 1 to 6, e.g.
     * [16, 3, 1] for op 3 returns 1. Anything else sets errorCode and returns 0, which callers
     * treat as not successful.
     */
    private int parseResponseStatus(byte[] response, int operation) {
        int status = 0;
        if (response == null || response.length != 3 || response[0] != 16 // operation Response
                || response[1] != operation || response[2] < 1 || response[2] > 6) {
            errorCode = RESULT_ERROR_INVALID_RESPONSE;
        } else {
            status = response[2];
        }
        return status;
    }

    /**
     * Sizes are written little-endian as 32-bit values: the application size in a 4-byte value, or
     * softdevice and bootloader sizes in a 16-byte value whose other bytes stay zero.
     */
    private void writeImageHeader(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            final int softdeviceImageSize,
            final int bootloaderImageSize,
            final int appSize,
            final int deltaSize) {
        errorCode = RESULT_OK;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        if (deltaSize > 0) {
            characteristic.setValue(deltaSize, BluetoothGattCharacteristic.FORMAT_UINT32, 12);
        } else if (appSize > 0) {
            // A fresh 4-byte array sets the value length before the application size is written at
            // offset 0.
            characteristic.setValue(new byte[4]);
            characteristic.setValue(appSize, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        } else {
            // Layout: softdevice size at bytes 0–3 and bootloader size at bytes 4–7, e.g.
            // bootloader 24576 gives bytes 4–7 = 00 60 00 00.
            characteristic.setValue(new byte[16]);
            characteristic.setValue(bootloaderImageSize,
                    BluetoothGattCharacteristic.FORMAT_UINT32, 4);
            characteristic.setValue(softdeviceImageSize,
                    BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        }
        gatt.writeCharacteristic(characteristic);
        logDebug("write image: " + HexUtil.bytesToHex(characteristic.getValue()));
    }

    /**
     * Returns whether the write was accepted. writeCompleted is cleared first, so an old
     * confirmation cannot satisfy the wait.
     */
    private boolean writeCommand(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] cmd) {
        boolean status = false;
        writeCompleted = false;

        if (gatt != null && characteristic != null) {
            characteristic.setValue(cmd);
            status = gatt.writeCharacteristic(characteristic);
        }
        // It blocks only when the write was accepted, until onCharacteristicWrite confirms it or
        // the run stops.
        if (status) {
            while (isActive() && !writeCompleted) {
                waitForSignal();
            }
        }
        return status;
    }

    /**
     * Runs on Bluetooth callback threads and talks to the worker only through shared fields,
     * responseQueue and notifyWaiters.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // connectionState -3 is what the connect loop in run waits for.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logDebug("Services discovered");
                GattDfuUpdater.this.connectionState = -3;
            } else {
                logError("Service discovery error: " + status);
                errorCode = RESULT_OPERATION_FAILED | status;
            }
            notifyWaiters();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            logDebug("Connection state change, status:" + status
                    + " newState: " + newState);
            // On disconnect the device cache is refreshed and the gatt closed. A drop during a
            // transfer becomes RESULT_ERROR_UNEXPECTED_DISCONNECT, a drop before an end state
            // becomes RESULT_ERROR_GATT_CONN_TIMEOUT, and otherwise the state becomes
            // disconnecting; clearing running ends every wait.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                GattDfuUpdater.this.logDebug("Disconnected from GATT server");
                GattUtil.refreshDeviceCache(gatt);
                gatt.close();
                GattDfuUpdater.this.connectionState = -5;
                if (errorCode == RESULT_OK && (state == STATE_SOFT
                        || state == STATE_APP || state == STATE_UPDATING)) {
                    errorCode = RESULT_ERROR_UNEXPECTED_DISCONNECT;
                } else if (errorCode == RESULT_OK

                                    && state != STATE_COMPLETE
                                    && state != STATE_REBOOT_BOOTLOADER
                                    && state != STATE_ABORTED
                                    && state != STATE_DISCONNECTING
                        ) {
                    errorCode = RESULT_ERROR_GATT_CONN_TIMEOUT;
                } else {
                    state = STATE_DISCONNECTING;
                }


                GattDfuUpdater.this.running = false;
            } else if (BluetoothGatt.GATT_SUCCESS == status
                    && newState == BluetoothGatt.STATE_CONNECTED) {
                // On connection the service's pending check is cancelled and the callback's gatt
                // is stored before discovery starts.
                GattDfuUpdater.this.logDebug("Connected to GATT server");
                GattDfuUpdater.this.connectionState = -2;
                blueService.cancelCheck();
                GattDfuUpdater.this.gatt = gatt;
                // When discovery starts, the method returns without waking the worker, which keeps
                // waiting for onServicesDiscovered.
                boolean success = gatt.discoverServices();
                GattDfuUpdater.this.logDebug("Attempting to start service discovery... "
                        + (success ? "succeed" : "failed"));
                if (success) {
                    return;
                }
                errorCode = RESULT_ERROR_SERVICE_DISCOVERY_NOT_STARTED;
            } else {
                GattDfuUpdater.this.logError("Connection state change error: " + status
                        + " newState: " + newState);
                // A failed or unexpected connection change keeps the GATT status in the low bits,
                // e.g. 0x400 | 8 = 0x408.
                errorCode = RESULT_OPERATION_FAILED | status;
            }
            notifyWaiters();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // A failed descriptor write sets an error that ends run's notification wait.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptorUuid.equals(descriptor.getUuid())) {
                    // ENABLE_NOTIFICATION_VALUE starts with byte 1, so enabling gives true and
                    // disabling gives false.
                    notificationsEnabled = descriptor.getValue()[0] == 1;
                }
            } else {
                logError("Descriptor" + descriptor.getUuid() + " write error: " + status);
                errorCode = RESULT_OPERATION_FAILED | status;
            }
            notifyWaiters();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            logDebug("onCharacteristicWrite  : " + status + ": "
                    + HexUtil.bytesToHex(characteristic.getValue()));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logDebug("uuid : " + characteristic.getUuid());
                // Confirmed writes to the data characteristic drive the transfer; confirmed writes
                // to any other characteristic release writeCommand.
                if (dataUuid.equals(characteristic.getUuid())) {
                    // bytesSent grows by the confirmed chunk length, e.g. 20, before progress is
                    // reported.
                    if (state == STATE_SOFT || state == STATE_APP || state == STATE_UPDATING) {
                        bytesSent += characteristic.getValue().length;
                        reportProgress();
                        logDebug("write " + bytesSent + " / "
                                + firmwareStream.available() + " / "
                                + totalSize);
                        packetCounter++;
                        // After 4 or 8 confirmed packets the chain pauses and the timeout is
                        // cancelled until a 0x11 notification resumes it.
                        if (packetCounter == (useFourPackets ? 4 : 8)) {
                            // wait for the device to ask for the next packets
                            cancelTimeout();
                            return;
                        }
                        writeNextChunk(gatt, characteristic, firmwareStream);
                        // Each chained chunk restarts the 30 s transfer timeout.
                        startTimeout(30000);
                        return;
                    } else if (state == STATE_STARTING) {
                        // The header write in the start phase is confirmed here, and waitForState
                        // in run is waiting for it.
                        state = STATE_START_READY;
                    }
                } else { // success for recieve command
                    final String status_String = valueToString(characteristic);
                    logInfo("value:" + status_String);
                    // Confirms the command that writeCommand is waiting on.
                    writeCompleted = true;
                }
            } else {
                logError("Characteristic write error: " + status);
            }
            notifyWaiters();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The first byte is the notification's op code; 0x11 asks for the next batch, and any
            // other notification is a reply for the worker.
            switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
                case 0x11:
                    final BluetoothGattCharacteristic packetCh = gatt.getService(serviceUuid).getCharacteristic(dataUuid);

                    // Packet count read as a 32-bit value at offset 1; it is only logged.
                    int packet = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
                    logInfo("received ==== " + packet);

                    // Resets the batch count and restarts the write chain with a fresh 30 s
                    // timeout.
                    packetCounter = 0;
                    writeNextChunk(gatt, packetCh, firmwareStream);
                    startTimeout(30000);
                    break;
                default:
                    logDebug("receive data: " + HexUtil.bytesToHex(characteristic.getValue()));
                    // The reply is queued for receiveResponseWithRetries, and the worker is woken
                    // to poll it.
                    responseQueue.offer(characteristic.getValue());
                    notifyWaiters();
            }
        }

        private String valueToString(final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            return value == null ? "" : HexUtil.bytesToHex(value);
        }
    };

    /**
     * Only starts the disconnect; the gatt is closed in onConnectionStateChange when the
     * disconnect arrives.
     */
    private void disconnectGatt() {

        if (gatt != null) {
            gatt.disconnect();
            gatt = null;
        }
    }

    /**
     * An abort is refused during validation and after completion.
     */
    private boolean canAbort() {
        return state != STATE_VALIDATING && state != STATE_COMPLETE;
    }


    /**
     * Acts only while running. It sets the aborted state and RESULT_ABORTED, then wakes the worker
     * so every wait ends and run takes the reset path.
     */
    public void abort() {
        logDebug("abort ota " + this.running + " @ " + this.state);
        if (this.running && canAbort()) {
            setState(STATE_ABORTED);
            errorCode = RESULT_ABORTED;
            stopRunning();
        }
    }

    /**
     * Both timeouts set an error and wake the worker: the connect timeout ends the connect loop,
     * and the transfer timeout ends a reply wait or a stalled chunk chain.
     */
    @Override
    public void onMessage(Message message) {
        if (message.what == MSG_CONNECT_TIMEOUT) {
            handler.removeMessages(MSG_CONNECT_TIMEOUT);
            errorCode = RESULT_ERROR_GATT_CONN_TIMEOUT;
            notifyWaiters();
        } else if (message.what == MSG_TRANS_TIMEOUT) {
            handler.removeMessages(MSG_TRANS_TIMEOUT);
            errorCode = RESULT_ERROR_UNEXPECTED_DISCONNECT;
            notifyWaiters();
        }
    }

    /**
     * Called when a reply arrives or a batch pauses, so no stale transfer timeout fires.
     */
    private void cancelTimeout() {
        handler.removeMessages(MSG_TRANS_TIMEOUT);
    }

    /**
     * Removing first keeps at most one transfer timeout pending, and each call restarts the
     * countdown.
     */
    private void startTimeout(long millis) {
        handler.removeMessages(MSG_TRANS_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_TRANS_TIMEOUT, millis);
    }
}
