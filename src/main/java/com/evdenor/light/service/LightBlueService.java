/*
 * Runs as a sticky Android service that keeps one Bluetooth link to a device through a
 * DfuController, reconnecting through a polling loop, scanning when needed, and reporting to bound
 * clients through one CommDataCallback listener and a RemoteCallbackList of SearchCallBack.
 * Controller callbacks (onScanResult, onConnectionStateChanged, onDataReceived) feed handler
 * messages that onMessage processes; a delayed MESSAGE_CHECK_SESSION with growing delays drives
 * reconnection. Incoming packets are dispatched by command byte in handlePacket to handlers that
 * save activity, sleep, heart-rate, mood, fatigue and chr session records and queue upload models.
 * Outgoing commands go through executeCommand, which writes at once or queues bytes for a
 * background thread. The locks guard state shared between the handler thread, packet callers and
 * worker threads.
 */
package com.evdenor.light.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import ralviza.BloodPressureDao;
import ralviza.BodyState;
import ralviza.ChartRecordDao;
import ralviza.SportRecord;
import ralviza.CommDataCallback;
import ralviza.ConfigWriter;
import ralviza.HexUtil;
import ralviza.CountTriple;
import ralviza.DatabaseManager;
import ralviza.DeviceInfo;
import ralviza.DfuController;
import ralviza.BusHolder;
import ralviza.ChartRecord;
import ralviza.FatigueDao;
import ralviza.GuestInfo;
import ralviza.GuestRecord;
import ralviza.BaseSportModel;
import ralviza.BloodPressureRecord;
import ralviza.HeartRateSample;
import ralviza.HeartRateTrack;
import ralviza.HistoryData;
import ralviza.CursorReader;
import ralviza.HulkDataTable;
import ralviza.HulkUtils;
import ralviza.LongValue;
import ralviza.BaseSportModel;
import ralviza.HealthDataSet;
import ralviza.DataUtils;
import ralviza.MoodDao;
import ralviza.MoodModel;
import ralviza.NotificationHelper;
import ralviza.ObjectWrapper;
import ralviza.PacketParser;
import ralviza.ProtocolCommands;
import ralviza.DataRecord;
import ralviza.ReportHelper;
import ralviza.HealthRecord;
import ralviza.SearchCallBack;
import ralviza.ServiceBinder;
import ralviza.SleepDao;
import ralviza.SleepRecord;
import ralviza.SleepItem;
import ralviza.SportDayDao;
import ralviza.SportSegment;
import ralviza.SportSleepModel;
import ralviza.SportHourModel;
import ralviza.FatigueRecord;
import ralviza.TypedItem;
import ralviza.TypedRecord;
import ralviza.UploadDao;
import ralviza.UploadRawDataModel;
import ralviza.WeakMessageHandler;

import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements WeakMessageHandler.MessageListener so every delayed step posted to handler, and every
 * raw write posted by sendRaw, lands in onMessage on the handler's thread.
 */
public class LightBlueService extends Service implements WeakMessageHandler.MessageListener {
    private static final String TAG = "LightBlueService";
    /**
     * Base interval in milliseconds for the reconnect poll; the MESSAGE_CHECK_SESSION branch grows
     * the delay from here up to a cap of 1800000.
     */
    private static final int DEFAULT_DELAY = 60000;
    /**
     * Message codes consumed by onMessage; several branches remove their own code before
     * reposting, so at most one copy of that message is pending.
     */
    private static final int MESSAGE_SCAN_COMPLETE = 1001;
    private static final int MESSAGE_PROGRESS = 1002;
    private static final int MESSAGE_TIMEOUT = 1003;
    private static final int MESSAGE_BLUETOOTH_CHANGED = 1008;
    private static final int MESSAGE_CONNECT_DEVICE = 1009;
    private static final int MESSAGE_CHECK_SESSION = 1010;
    private static final int MESSAGE_AUTO_SYNC = 1011;
    private static final int MESSAGE_COMMAND_TIMEOUT = 1020;
    private static final int MESSAGE_DEVICE_TIMEOUT = 1030;
    private static final int MESSAGE_MODE_CHANGE = 1040;
    private static final int MESSAGE_HANDSHAKE = 1500;
    private static final int MESSAGE_CHECK_TIME = 1999;
    private static final int MESSAGE_SEND_DATA = 2001;
    private static final int MESSAGE_REPORT_SYNC = 3001;
    /**
     * Returned from onBind; clients reach the public methods of this service through it.
     */
    private ServiceBinder binder = new ServiceBinder(this);
    /**
     * Becomes true only after a bind result of 6 arrives in packet 24, either at once or two
     * seconds later through MESSAGE_HANDSHAKE. It gates sendCommand and hides the ready state 4
     * from the listener until then.
     */
    private boolean handshakeDone = false;
    private String deviceAddress;

    /**
     * Values 0 to 3 appear in this class: 0 after resetState; a successful command 999 moves 0 to
     * 1 and anything else to 2; 3 makes MESSAGE_HANDSHAKE report -99 through notifyResult and
     * return to 0. A non-zero value also selects the slower reconnect delays.
     */
    private int connectState = 0;
    /**
     * Cache for getUserKey; null forces a reload on the next call, and an empty string means no
     * stored user info was found.
     */
    private String userKey;

    /**
     * Set by packet 6 to 1 when the reported extra value is not 1, otherwise to 2. The command
     * thread sends only while it is 1, command 8 is refused while it is 2, and resets return it to
     * 0.
     */
    private int chrSyncState = 0;

    /**
     * Filled by enqueueCommand and drained by commandThread. Because BleCommand equality looks
     * only at type, at most one entry per type waits at a time.
     */
    private ConcurrentLinkedQueue<BleCommand> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Taken from the second byte of packet 14 and kept for the following 15 and 18 packets, which
     * choose between history parsing and multi-packet text by this value.
     */
    private byte currentCommandType = 0;
    /**
     * Collects text across a multi-packet transfer: packet 14 creates it, packet 18 appends to it
     * and packet 15 reads it.
     */
    private StringBuilder snBuffer;

    private SQLiteDatabase database;

    /**
     * Null between scans; the first accepted scan result creates the list and starts the 10000 ms
     * window that ends in MESSAGE_SCAN_COMPLETE.
     */
    private ArrayList<DeviceCandidate> scanResults;
    private DfuController connection;
    /**
     * Delay in milliseconds for the next MESSAGE_CHECK_SESSION. A value of 0 makes the next check
     * only arm a DEFAULT_DELAY poll when a key exists, while any non-zero value lets that check
     * start a session at once.
     */
    private int pollDelay;
    /**
     * elapsedRealtime deadline of the current sync window. Command 8 is refused while it lies in
     * the future, command 10 reports status 1 before it, and ensureSyncTask starts a new task once
     * it has passed.
     */
    private long nextSyncTime;
    private SyncTask syncTask;
    /**
     * The single client callback. Several paths set it to null after a RemoteException, which
     * stops further reports until setListener is called again.
     */
    private CommDataCallback listener;
    private RemoteCallbackList<SearchCallBack> callbacks;
    /**
     * elapsedRealtime of the last command 10 written; it limits that command to once per 60000 ms
     * and is reset to 0 when the link goes idle.
     */
    private long lastCommandTime;

    /**
     * 最后一次检查时间
     */
    private long lastCheckTime;

    private boolean chrActive;
    /**
     * True while connecting straight to the stored key address instead of scanning. connectDevice
     * sets it, and finishQuickCheck and resetSession clear it; its value also decides how the
     * "key_qc_fail" counter changes.
     */
    private boolean quickCheckMode;
    /**
     * sleepLock serialises sleep-row changes in handleActivityData with processSleepData on worker
     * threads; heartRateLock guards the non-sleep activity path; commandLock guards packet
     * handlers, the SyncTask timeout flush and batch parsing; queueLock is the wait and notify
     * monitor of the command thread.
     */
    private final Object sleepLock = new Object();
    private final Object heartRateLock = new Object();
    private final Object commandLock = new Object();
    private final Object queueLock = new Object();
    /**
     * Start time of the last sleep-begin record (state 80); a later sleep-end record (state 96)
     * uses it as the start of the night.
     */
    private long sleepStartTime;
    /**
     * Wall-clock time of the last command 10 requested by handleChrPoint, so it asks at most once
     * per 60000 ms.
     */
    private long lastChrFetchTime;
    /**
     * elapsedRealtime of the last successful command 50 sent by finishChr, limiting it to once per
     * 10000 ms.
     */
    private long lastChrSendTime;
    /**
     * CursorReader id of the current chr session record, mirrored in "key_chr_parentid" so it
     * survives a restart; 0 means no session record yet.
     */
    private long chrParentId = 0;

    /**
     * Running totals of the current chr session (time, steps, calories, length, heart samples and
     * their sum in extra) that each saved snapshot is built from.
     */
    private SportRecord chrSession = SportRecord.create();

    private EventReceiver eventReceiver = new EventReceiver();
    private WeakMessageHandler handler = new WeakMessageHandler(this);

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // On STATE_ON, restarts the poll after one second with pollDelay 1000, which is non-zero
        // so that tick goes straight to startSession; on STATE_OFF, clears all session state.
        // Other states are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    handler.removeMessages(MESSAGE_CHECK_SESSION);
                    pollDelay = 1000;
                    handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 1000);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    resetState();
                    break;
            }


        }
    };
    /**
     * observe when user change timezone, send command to notify device
     */
    private BroadcastReceiver timezoneReceiver = new BroadcastReceiver() {
        // Sends the time-sync command 1 when the controller reports state 4; sendCommand still
        // refuses it until the handshake is done.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getDeviceState() == 4) {
                sendCommand(1);
            }
        }
    };

    // sends queued commands one by one while the device is ready for them
    private Thread commandThread = new Thread() {
        // Blocks on queueLock until signalQueue calls notifyAll. On interrupt it restores the
        // interrupt flag so the loop in run sees it and ends.
        private void waitForSignal() {
            synchronized (queueLock) {
                try {
                    queueLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Each wake-up sends at most one queued command and then waits again, so every entry needs
        // a later signal (an enqueue, packet 6, packet 10 or a reset) to go out. sendRaw only
        // posts the bytes to the handler, and the 100 ms sleep spaces the posts.
        @Override
        public void run() {
            while (!isInterrupted()) {
                if (chrSyncState == 1) {
                    BleCommand item = commandQueue.poll();
                    if (item != null) {
                        while (chrSyncState != 1 && !isInterrupted()) {
                            waitForSignal();
                        }
                        sendRaw(item.command);
                        SystemClock.sleep(100L);
                    }
                }
                waitForSignal();
            }
        }
    };

    /**
     * 开始一个新的session，需要重置设备状态
     */
    private synchronized void resetState() {
        // Synchronized on the service, the same monitor as notifyRecordTime. It stops scanning,
        // disconnects and clears scan, poll, sync and handshake state; the final signal wakes the
        // command thread to find the queue empty. Nothing here reposts MESSAGE_CHECK_SESSION, so
        // polling stays stopped until something posts it again.
        cancelPending();
        resetSession();
        handler.removeMessages(MESSAGE_CONNECT_DEVICE);
        handler.removeMessages(MESSAGE_CHECK_SESSION);
        handler.removeMessages(MESSAGE_TIMEOUT);
        handler.removeMessages(MESSAGE_SEND_DATA);
        handler.removeMessages(MESSAGE_COMMAND_TIMEOUT);
        scanResults = null;
        pollDelay = 0;
        syncTask = null;
        nextSyncTime = 0;
        handshakeDone = false;
        lastCheckTime = 0;
        deviceAddress = null;
        setConnectState(0);
        commandQueue.clear();
        chrSyncState = 0;
        signalQueue();
    }

    /**
     * Reloads the key when refresh is true or nothing is cached: read through
     * DataUtils.readDeviceInfo when a "key_userinfo" object is stored, otherwise the empty string.
     * Callers use the key as the address to connect to, and an empty key means there is nothing to
     * reconnect.
     */
    private String getUserKey(boolean refresh) {
        if (refresh || userKey == null) {
            if (LightProvider.getObject("key_userinfo") != null) {
                userKey = DataUtils.readDeviceInfo();
            } else {
                userKey = "";
            }
        }
        return userKey;
    }

    /**
     * With a key, reconnects only when the controller is idle or in state 3, and returns true even
     * when it is busy and nothing is done. With no key it aborts and returns false, and the
     * MESSAGE_CHECK_SESSION branch reschedules only on true, so the poll chain stops there.
     */
    private boolean startSession() {
        boolean result = true;
        String s = getUserKey(true);
        if (!TextUtils.isEmpty(s)) {
            int state = connection.getState();
            if (DfuController.isIdle(state) || state == 3) {//自动复位
                connection.disconnect();
                connectDevice(getUserKey(false));
            }
        } else {
            abortSession();
            result = false;
        }
        return result;
    }

    /**
     * beginBroadcast and finishBroadcast must pair on a RemoteCallbackList; a RemoteException from
     * one callback is only logged so the rest are still told that the search ended.
     */
    private void abortSession() {
        connection.disconnect();
        int beginBroadcast = callbacks.beginBroadcast();
        for (int i = 0; i < beginBroadcast; i++) {
            try {
                callbacks.getBroadcastItem(i).onSearchEnd();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Opens the database once in onCreate; the DAO calls in the packet handlers all use this
     * field.
     */
    private void initDatabase() {
        DatabaseManager instance = DatabaseManager.getInstance(getApplicationContext());
        database = instance.openDatabase();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed for memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public int getConnectState() {
        return connectState;
    }

    /**
     * Written by command 999 and MESSAGE_HANDSHAKE, and also callable by other classes, which lets
     * them raise the state to 3.
     */
    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters: the database opens before any packet can arrive, and callbacks and connection
     * exist before startSession uses them. The receivers are registered on the application
     * context, so onDestroy must unregister them on that same context.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initDatabase();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getApplicationContext().registerReceiver(stateReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        getApplicationContext().registerReceiver(timezoneReceiver, filter);
        callbacks = new RemoteCallbackList<>();
        connection = new DfuController(this);
        startSession();
        commandThread.start();
        BusHolder.getBus().register(eventReceiver);
    }

    /**
     * interrupt makes a pending wait in the command thread throw, and the following signal wakes
     * it if it was between checks, so the thread leaves its loop.
     */
    @Override
    public void onDestroy() {
        if (connection != null) {
            connection.disconnect();
        }
        getApplicationContext().unregisterReceiver(stateReceiver);
        getApplicationContext().unregisterReceiver(timezoneReceiver);
        commandThread.interrupt();
        signalQueue();
        BusHolder.getBus().unregister(eventReceiver);
        super.onDestroy();
    }

    /**
     * Clears all session state first, then asks the controller to enable Bluetooth with its reset
     * flag set; the result is the controller's answer.
     */
    public boolean resetAndConnect() {
        resetState();
        return connection.ensureEnabled(true);
    }

    public boolean connect(boolean reset) {
        return connection.ensureEnabled(reset);
    }

    /**
     * Returns false unless the controller is enabled and idle. The quick path connects straight to
     * the stored key when connectState is 0, the key is non-empty, no quick attempt is running and
     * "key_qc_fail" is below 10. Otherwise it scans for address with a 50000 ms timeout. Since the
     * scan branch clears quickCheckMode, a call made while a quick attempt is still flagged scans
     * instead, so quick and scan attempts alternate.
     */
    public boolean connectDevice(String address) {
        boolean result;
        if (connect(false) && DfuController.isIdle(connection.getState())) {
            String key = getUserKey(true);
            if (connectState == 0 && !TextUtils.isEmpty(key) && !quickCheckMode && LightProvider.getScspInt("key_qc_fail") < 10) {
                quickCheckMode = true;
                deviceAddress = key;
                result = connectTo(deviceAddress);
            } else {
                // MESSAGE_TIMEOUT ends the scan after 50 seconds, reporting the results so far or
                // broadcasting onSearchStart when there are none.
                handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 50000L);
                scanResults = null;
                deviceAddress = address;
                handshakeDone = false;
                result = connection.startScan(address);
                // A scan that could not start is retried through the poll after five seconds.
                if (!result) {//失败了自动轮询
                    handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 5000L);
                }
                quickCheckMode = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Stops the scan and both scan messages; it leaves MESSAGE_CHECK_SESSION untouched, so the
     * reconnect poll keeps running.
     */
    public void cancelPending() {
        handler.removeMessages(MESSAGE_TIMEOUT);
        handler.removeMessages(MESSAGE_SCAN_COMPLETE);
        connection.stopScan();
    }

    /**
     * pollDelay 5000 is non-zero, so the immediate check goes to startSession instead of only
     * arming a poll. With connectState 0 the following delays grow from 5000 to 65000, 130000 and
     * so on.
     */
    public void scheduleRetry() {
        cancelPending();
        pollDelay = 5000;
        handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 0);
    }

    /**
     * @param address 蓝牙地址
     * @return 是否成功
     */
    public boolean connectIfIdle(String address) {
        // With no stored key it connects directly. With a key it only triggers the poll in 200 ms
        // and returns true without waiting for the outcome.
        boolean result;
        if (TextUtils.isEmpty(getUserKey(false))) {//没连接时尝试连接
            result = connectTo(address);
        } else {
            //等待连接
            handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 200L);
            result = true;
        }
        return result;
    }

    /**
     * The 30-second check acts as a watchdog: if the link never comes up, the poll looks at the
     * state again. finishQuickCheck cancels it once the link is ready.
     */
    private boolean connectTo(String address) {
        handler.removeMessages(MESSAGE_CHECK_SESSION);
        handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 30000);
        deviceAddress = address;
        return connection.connect(address);
    }

    /**
     * Clearing userKey forces the next getUserKey to reload it; the disconnect results in a later
     * onConnectionStateChanged from the controller.
     */
    public void resetSession() {
        deviceAddress = null;
        userKey = null;
        connection.disconnect();
        handshakeDone = false;
        quickCheckMode = false;
    }

    public int getDeviceState() {
        return connection.getState();
    }

    /**
     * 向设备发送命令, only after the handshake has finished
     */
    public boolean sendCommand(int... command) {
        // command[0] is the command id and any further elements are its arguments. Id 998 sends a
        // pending file when one exists in state 4; every other id needs handshakeDone, and an id
        // unknown to executeCommand throws IllegalArgumentException.
        if (command == null || command.length == 0) {
            return false;
        }
        boolean result;
        if (command[0] == 998 && connection.getState() == 4 && connection.hasPendingFile()) {
            connection.sendPendingFile();
            return true;
        }
        if (handshakeDone) {
            result = executeCommand(command);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 延迟队列
     */
    private boolean enqueueCommand(int type, byte[] command) {
        // Returns true even when the item is dropped as a duplicate. Since equality compares only
        // type, a second setMode entry of type 990 is discarded while an earlier one still waits,
        // and the earlier bytes are the ones sent.
        BleCommand item = new BleCommand(type, command);
        if (!commandQueue.contains(item)) {
            commandQueue.offer(item);
            signalQueue();
        }
        return true;
    }

    /**
     * Works only in controller state 4. Most ids write at once and return the result of the write;
     * ids 4, 5 and 990 go through the queue and the command thread instead.
     */
    private boolean executeCommand(int... command) {
        boolean result = true;
        if (getDeviceState() != 4) {
            return false;
        }
        int c = command[0];
        switch (c) {
            case 1:
                result = connection.write(ProtocolCommands.buildSyncTimeCmd());
                break;
            case 2:
                result = connection.write(ProtocolCommands.queryLog());
                break;

            case 3:
                result = connection.write(ProtocolCommands.queryHistory3());
                break;

            case 4:
                result = enqueueCommand(c, ProtocolCommands.queryHistory1());
                break;
            case 5:
                result = enqueueCommand(c, ProtocolCommands.queryHistory2());
                break;

            case 6:
                // Needs a second element holding the argument for buildCmd0x15.
                result = connection.write(ProtocolCommands.buildCmd0x15(command[1]));
                break;
            case 7:
                result = connection.write(ProtocolCommands.queryCmd0x14());
                break;
            // Ids 99, 70 and 50 break only when their write succeeds; a failure falls through to
            // the next case. Case 990 always breaks because enqueueCommand returns true, so the
            // chain never reaches case 8. For example, a failed id 99 reset tries the device-info
            // query, then setMode 0x0a, then queues setMode 0x06.
            case 99:
                if (resetDevice()) {
                    userKey = null;
                    handshakeDone = false;
                    break;
                }
            case 70:
                if (connection.write(ProtocolCommands.queryDeviceInfo())) {
                    break;
                }
            case 50:
                if (connection.write(ProtocolCommands.setMode((byte) 0x0a))) {
                    break;
                }
            case 990:
                if (enqueueCommand(c, ProtocolCommands.setMode((byte) 0x06))) {
                    break;
                }
            case 8:
                // Id 8 needs exactly one non-zero argument.
                if (command.length != 2 || command[1] == 0) {
                    result = false;
                    break;
                }
                long nextSync = SystemClock.elapsedRealtime();
                // Refused while the previous six-minute window is still open or chrSyncState is 2.
                // Called at elapsedRealtime 1000000 it sets the deadline to 1360000, and a second
                // call at 1200000 returns false.
                if (nextSyncTime > nextSync || chrSyncState == 2) {
                    return false;
                }
                notifyStatus(1);
                nextSyncTime = nextSync + 360000L;
                // flush true marks the task as started by this command, which makes SyncTask save
                // record type 14 and report status 2 or 5 when it finishes.
                syncTask = new SyncTask(command[1]);
                syncTask.flush = true;
                handler.sendEmptyMessageDelayed(MESSAGE_COMMAND_TIMEOUT, 360000L);
                result = connection.write(ProtocolCommands.buildSwitchCmd(command[1]));
                break;
            case 9:
                // Six elements (sex 0 or 1 and four values) use buildTimeCmd5, seven add one more
                // value for buildTimeCmd6; any other length or first argument returns false.
                // sendUserInfo builds both forms.
                if (command.length == 6 && (command[1] == 0 || command[1] == 1)) {
                    result = connection.write(ProtocolCommands.buildTimeCmd5(
                            command[1], command[2], command[3], command[4],
                            command[5]));
                } else if (command.length == 7 && (command[1] == 1 || command[1] == 0)) {
                    result = connection.write(ProtocolCommands.buildTimeCmd6(
                            command[1], command[2], command[3], command[4],
                            command[5], command[6]));
                } else {
                    result = false;
                    break;
                }
                break;
            case 10:
                // Only the one-element form reports the sync status, 1 while a window is open and
                // 0 otherwise; this happens even when the write below is throttled.
                if (command.length == 1) {
                    if (nextSyncTime >= SystemClock.elapsedRealtime()) {
                        notifyStatus(1);
                    } else {
                        notifyStatus(0);
                    }
                }
                long now = SystemClock.elapsedRealtime();
                // Throttled to once a minute: with lastCommandTime 100000, a call at 150000
                // returns false and one at 160000 writes.
                if (now - lastCommandTime < 60000) {
                    return false;
                }
                lastCommandTime = now;

                result = connection.write(ProtocolCommands.queryLogType1());
                break;
            case 11:
                // Asks for command 10 first, still subject to its one-minute throttle.
                sendCommand(10);
                // An argument of 1 starts a chr session and then needs command[2] as the style;
                // the start time and style go to preferences so ensureChrSession can restore them
                // after a restart. An argument of 0 is what sendChrCancel sends.
                if (command[1] == 1) {
                    chrSession.beginTime = System.currentTimeMillis();
                    int style = command[2];
                    chrSession.style = style;

                    if (style != LightProvider.getFcspInt("key_chr_style")) {
                        LightProvider.putFcspInt("key_chr_style", style);
                    }
                    LightProvider.putFcspLong("key_chr_start_time", chrSession.beginTime);
                    chrActive = true;
                }
                result = connection.write(ProtocolCommands.buildAlarmCmd(command[1]));
                break;
            case 12:
                int dayOfWeek = command[1];
                int active = command[2];
                SparseBooleanArray sportTime = new SparseBooleanArray();
                SparseBooleanArray HRTime = new SparseBooleanArray();
                SparseBooleanArray writeSportTime = new SparseBooleanArray();
                // The two arguments go to ProtocolCommands to fill the sets: active to
                // fillDefaultSets and dayOfWeek to fillWeekPattern. MESSAGE_MODE_CHANGE passes the
                // two measure modes from preferences here.
                ProtocolCommands.fillDefaultSets(active, HRTime, writeSportTime);
                ProtocolCommands.fillWeekPattern(dayOfWeek, sportTime);
                result = connection.write(ProtocolCommands.buildPlanCmd(sportTime, HRTime,
                        writeSportTime));
                break;
            case 13:
                result = connection.write(ProtocolCommands.queryFinish());
                break;
            case 19:
                result = connection.write(ProtocolCommands.queryBigData());
                break;
            case 88:
                // The single-element form sends buildIdCmd and returns false when it builds
                // nothing; the three-element form sends a pair built from the two arguments.
                if (command.length == 1) {
                    byte[] cmd = ProtocolCommands.buildIdCmd();
                    if (cmd == null) {
                        result = false;
                        break;
                    }
                    result = connection.write(cmd);
                } else if (command.length == 3) {
                    result = connection.write(ProtocolCommands.buildIdPairCmd(
                            command[1], command[2]));
                } else {
                    result = false;
                    break;
                }
                break;
            case 998:
                // Returns false here because sendCommand handles id 998 before calling this
                // method.
                return false;
            case 999:
                result = connection.write(ProtocolCommands.queryStatusA());
                if (result) {
                    // Moves connectState from 0 to 1, and from any other value to 2. Only the move
                    // to 1 copies the stored version, which packet 10 can overwrite later.
                    setConnectState(connectState == 0 ? 1 : 2);
                    connection.markActivated();
                    if (connectState == 1) {
                        backupOldVersion();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unsupoort command:" + c);
        }
        return result;
    }

    /**
     * Copies "key_device_version" into "key_oldversion" before a later device-info packet can
     * replace it.
     */
    private void backupOldVersion() {
        String oldVersion = LightProvider.getScspString("key_device_version");
        LightProvider.putScspString("key_oldversion", oldVersion);

    }

    /**
     * Writes the two status queries in order; the second is sent only when the first write
     * succeeds.
     */
    private boolean resetDevice() {
        boolean result = connection.write(ProtocolCommands.queryStatusB());
        if (result) {
            result = connection.write(ProtocolCommands.queryStatusC());
        }
        return result;
    }

    /**
     * With deviceAddress set it watches only for that address, stops the scan and connects through
     * the handler. Otherwise it collects unfiltered results: bit 0 of the flag byte means
     * connectable and bit 1 means accepted. Flags 0x03 add a connectable candidate, 0x02 a
     * non-connectable one, and 0x01 is skipped; a record with no data counts as both.
     */
    public void onScanResult(BluetoothDevice device, int rssi, DfuController.ScanRecord record) {
        if (!TextUtils.isEmpty(deviceAddress)) {
            if (device.getAddress().equals(deviceAddress)) {
                cancelPending();
                handler.sendEmptyMessage(MESSAGE_CONNECT_DEVICE);
            }
        } else if (!record.isFiltered()) {
            boolean connectable;
            boolean accepted = false;
            if (record.data != null && record.data.length >= 1) {
                // the last byte of the advertised data carries the device flags
                byte flags = record.data[record.data.length - 1];
                connectable = (flags & 1) != 0;
                if ((flags & 2) != 0) {
                    accepted = true;
                }
            } else {
                accepted = true;
                connectable = true;
            }
            if (accepted) {
                if (scanResults == null) {
                    scanResults = new ArrayList<>();
                    // Only the first accepted result starts the ten-second window; later results
                    // join the list without extending it.
                    handler.sendEmptyMessageDelayed(MESSAGE_SCAN_COMPLETE, 10000L);
                }
                DeviceCandidate candidate = new DeviceCandidate();
                candidate.device = device;
                candidate.connectable = connectable;
                candidate.rssi = rssi;
                // Type 2 when the advertised name equals this literal, otherwise 1; the best
                // candidate's type is stored in "key_device_type" at the end of the scan.
                if ("Journey".equals(record.name)) {
                    candidate.deviceType = 2;
                } else {
                    candidate.deviceType = 1;
                }
                scanResults.add(candidate);
                handler.sendEmptyMessage(MESSAGE_PROGRESS);
            }
        }
    }

    /**
     * The listener hears only status 0, and state 4 is hidden until handshakeDone;
     * MESSAGE_HANDSHAKE replays (0, 4) after setting the flag. An idle link clears command state
     * and polls again in 5000 ms when connectState is non-zero, else in 200 ms. An error in state
     * 4 drops the session and polls at once. An error in state 5 during a quick attempt polls in
     * 200 ms, which calls startSession again.
     */
    public void onConnectionStateChanged(String address, int status, int state) {
        if (listener != null && status == 0) {
            try {
                if (handshakeDone || state != 4) {
                    listener.onStringData(status, state, address);
                }
            } catch (RemoteException e) {
                listener = null;
                e.printStackTrace();
            }
        }
        if (status == 0 && DfuController.isIdle(state)) {
            pollDelay = 0;
            lastCommandTime = 0L;
            handshakeDone = false;
            chrSyncState = 0;
            commandQueue.clear();
            signalQueue();
            if (connectState != 0) {
                pollDelay = 5000;
                handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 5000L);
            } else {
                handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 200L);
            }
        } else if (status != 0 && state == 4) {
            resetSession();
            pollDelay = 5000;
            handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 0L);
        } else if (status != 0 && quickCheckMode && state == 5) {
            handshakeDone = false;
            handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, 200L);
        } else if (status == 0 && state == 4 && !handshakeDone) {
            // The link is ready: the connect check ends and the bind key follows, whose answer
            // (packet 24) starts the handshake.
            finishQuickCheck();
        }
        // On any error or idle state the preference "device_version_con" is emptied. The calling
        // identity is cleared around the provider call so it runs as this app rather than as a
        // binder caller.
        if (status != 0 || DfuController.isIdle(state)) {
            long identity = Binder.clearCallingIdentity();
            LightProvider.putFcspString("device_version_con", "");
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * A RemoteException from a listener call inside the packet handlers drops the listener; the
     * calling identity is cleared while the packet is handled.
     */
    public void onDataReceived(byte[] data) {
        long identity = Binder.clearCallingIdentity();
        try {
            handlePacket(data);
        } catch (RemoteException e) {
            listener = null;
            e.printStackTrace();
        }
        Binder.restoreCallingIdentity(identity);
    }

    public RemoteCallbackList<SearchCallBack> getCallbacks() {
        return callbacks;
    }

    /**
     * Sends a saved record id to the listener as onLongData with key 14; ids of 0 or less are
     * ignored.
     */
    private void notifyDeviceTime(long id) {
        if (id > 0L && listener != null) {
            try {
                listener.onLongData(14, id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Statuses used here: 1 when command 8 opens a window or command 10 finds one open, 0 when
     * command 10 finds none, 2 after a flushed SyncTask saves, 5 when a flushed task holds nothing
     * valid.
     */
    private void notifyStatus(int status) {
        if (listener != null) {
            try {
                listener.onStatus(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the handler's thread, which serialises the reconnect poll, scan results, delayed
     * commands and every raw write posted by sendRaw.
     */
    @Override
    public void onMessage(Message message) {
        if (message.what == MESSAGE_SCAN_COMPLETE) {
            handler.removeMessages(MESSAGE_CHECK_SESSION);
            handler.removeMessages(MESSAGE_TIMEOUT);
            // Only the best candidate is reported, and only while the controller is not idle. For
            // candidates A (connectable, -70), B (not connectable, -40) and C (connectable, -60),
            // sorting gives C, A, B, so C is reported.
            if (!DfuController.isIdle(connection.getState()) && scanResults != null && scanResults.size() > 0) {
                Collections.sort(scanResults);
                DeviceCandidate result = scanResults.get(0);
                LightProvider.putScspInt("key_device_type", result.deviceType);
                int beginBroadcast = callbacks.beginBroadcast();
                for (int i = 0; i < beginBroadcast; i++) {
                    try {
                        callbacks.getBroadcastItem(i)
                                .onDeviceFound(result.getAddress(), result.rssi);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();

                cancelPending();
                scanResults = null;
            }
        } else if (message.what == MESSAGE_TIMEOUT) {
            handler.removeMessages(MESSAGE_TIMEOUT);
            // When the scan times out with results, it ends as a normal scan completion; with none
            // it stops scanning and broadcasts onSearchStart to the callbacks.
            if (scanResults != null && scanResults.size() > 0) {
                handler.sendEmptyMessage(MESSAGE_SCAN_COMPLETE);
            } else {
                cancelPending();
                int beginBroadcast = callbacks.beginBroadcast();
                for (int i = 0; i < beginBroadcast; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onSearchStart();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        } else if (message.what == MESSAGE_PROGRESS) {
            int beginBroadcast = callbacks.beginBroadcast();
            for (int i = 0; i < beginBroadcast; i++) {
                try {
                    callbacks.getBroadcastItem(i)
                            .onSearchProgress(scanResults.size());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        } else if (MESSAGE_BLUETOOTH_CHANGED == message.what) {
            // Collapses repeated posts into one immediate session check; bind result 6 in packet
            // 24 removes any pending copy.
            handler.removeMessages(MESSAGE_BLUETOOTH_CHANGED);
            handler.sendEmptyMessage(MESSAGE_CHECK_SESSION);
        } else if (message.what == MESSAGE_CONNECT_DEVICE) {
            connectTo(deviceAddress);
        } else if (message.what == MESSAGE_CHECK_SESSION) {
            // A pending copy is removed first so this tick decides alone when the next one runs.
            handler.removeMessages(MESSAGE_CHECK_SESSION);
            if (connection.getState() == 3) {
                pollDelay = 0;
            }
            if (quickCheckMode) {
                startSession();
            } else if (pollDelay == 0 && !TextUtils.isEmpty(getUserKey(true))
                    && connection.getState() != 3) {
                pollDelay = DEFAULT_DELAY;
                handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, pollDelay);
            } else if (DfuController.isIdle(getDeviceState())) {
                if (startSession()) {
                    if (connectState != 0) {
                        pollDelay = DEFAULT_DELAY;//避免频繁轮询
                    } else {
                        // With connectState 0 the delay doubles with DEFAULT_DELAY as its floor:
                        // from 5000 it goes to 65000, 130000, 260000, 520000, 1040000, then
                        // 2080000, which is capped at 1800000.
                        pollDelay += Math.max(pollDelay, DEFAULT_DELAY);
                        if (pollDelay > 1800000L) {
                            pollDelay = 1800000;
                        }
                    }
                    handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SESSION, pollDelay);
                }
            } else {
                // A controller that is neither idle nor handled above is disconnected and the
                // search end is broadcast; no further check is scheduled here.
                abortSession();
            }
        } else if (message.what == MESSAGE_AUTO_SYNC) {
            handler.removeMessages(MESSAGE_AUTO_SYNC);
            // Called without sendCommand because handshakeDone is still false at this point; this
            // is the id command that finishQuickCheck schedules 300 ms after the link comes up.
            executeCommand(88);
        } else if (message.what == MESSAGE_DEVICE_TIMEOUT) {
            // Carries a record id posted by processSleepData so the listener is called from the
            // handler thread instead of the worker thread.
            notifyDeviceTime((long) message.obj);
        } else if (message.what == MESSAGE_COMMAND_TIMEOUT) {
            // Forces the current SyncTask to save whatever valid parts it holds, or discard them,
            // after six minutes; packet 16 also posts this message to finish early.
            handler.removeMessages(MESSAGE_COMMAND_TIMEOUT);
            synchronized (commandLock) {
                if (syncTask != null) {
                    syncTask.flush(true);
                    syncTask = null;
                }
            }
        } else if (message.what == MESSAGE_MODE_CHANGE) {
            //设定心率和血压的实测模式
            executeCommand(12,
                    LightProvider.getFcspInt("cardio_measure_mode"),
                    LightProvider.getFcspInt("body_measure_mode"));
        } else if (message.what == MESSAGE_HANDSHAKE) {
            // handshakeDone is set before the state is replayed so state 4 passes the listener
            // filter. It then asks for the log and queues history 1, plus history 2 when no serial
            // is stored. The two-element command 10 below is still throttled but reports no
            // status.
            handler.removeMessages(MESSAGE_HANDSHAKE);
            handshakeDone = true;
            onConnectionStateChanged(deviceAddress, 0, 4);
            executeCommand(2);
            executeCommand(4);
            if (TextUtils.isEmpty(LightProvider.getScspString("key_device_sn"))) {
                executeCommand(5);
            }
            if (connectState == 3) {
                notifyResult(-99, 0);
                setConnectState(0);
            }
            lastCheckTime = SystemClock.elapsedRealtime();

            UserModel userModel = (UserModel) LightProvider.getObject("key_userinfo");
            if (userModel != null && userModel.isComplete()) {
                sendUserInfo(userModel);
                executeCommand(10, 1);
                executeCommand(50);
            }
        } else if (message.what == MESSAGE_CHECK_TIME) {
            // Posts the heart-data query through sendRaw, so it is written only in state 4.
            sendRaw(ProtocolCommands.queryHeartData());
        } else if (message.what == MESSAGE_SEND_DATA) {
            // Every raw write ends here; the bytes are dropped unless they are non-empty and the
            // controller reports state 4 at that moment.
            byte[] bytes = (byte[]) message.obj;
            if (bytes != null && bytes.length > 0 && getDeviceState() == 4) {
                connection.write(bytes);
            }
        } else if (MESSAGE_REPORT_SYNC == message.what) {
            // updateLatestDate debounces this message by ten seconds, so a burst of new dates
            // starts one report run.
            handler.removeMessages(MESSAGE_REPORT_SYNC);
            TimedReportService.startReports();
        }
    }

    /**
     * Dispatches on the command byte. Record packets are handled under commandLock so they do not
     * interleave with the SyncTask timeout or batch parsing, and each first passes its time to
     * notifyRecordTime, which may resync the clock.
     */
    private void handlePacket(byte[] data) throws RemoteException {
        byte type = PacketParser.getCommand(data);
        switch (type) {
            case 1:
                synchronized (commandLock) {
                    SportSleepModel model = PacketParser.parseBasicRecord(data);
                    notifyRecordTime(model.getStartTime());
                    handleActivityData(model);
                }
                break;
            case 2:
                synchronized (commandLock) {
                    BloodPressureRecord record = PacketParser.parseFullPowerRecord(data);
                    notifyRecordTime(record.time);
                    handleHeartRateData(record);
                }
                break;
            case 3:
                synchronized (commandLock) {
                    MoodModel record = PacketParser.parseDetailRecord(data);
                    notifyRecordTime(record.time);
                    handleMoodData(record);
                }
                break;
            case 4:
                synchronized (commandLock) {
                    FatigueRecord record = PacketParser.parseSimpleRecord(data);
                    notifyRecordTime(record.time);
                    handleFatigueData(record);
                }
                break;
            case 5:
                synchronized (commandLock) {
                    PacketParser.validateRecord(data);
                }
                break;
            case 6: {
                CountTriple status = PacketParser.parsePowerMeter(data);
                // Writes to chrSyncState gate both the command thread and command 8; the signal
                // below lets a queued command go out once the state becomes 1.
                chrSyncState = status.extra != 1 ? 1 : 2;
                if (listener != null) {
                    listener.onIntData(status.power, status.status, status.extra);
                    listener.onFinish(chrSyncState);
                }
                NotificationHelper.updatePowerNotification(this, status.power, status.status, status.extra);
                signalQueue();
                break;
            }
            case 7:
                synchronized (commandLock) {
                    SleepRecord sleep = PacketParser.parseTimeRecord(data);
                    // Sleep summaries are computed on a worker thread under sleepLock, so this
                    // packet returns at once.
                    processSleepAsync(sleep.sleepTimestamp, sleep.wakeTimestamp, sleep);
                }
                break;
            case 10: {
                byte infoType = data[1];
                // A second byte of 4 carries a version string and 2 a serial number; a serial of
                // three characters or fewer is logged and dropped. The signal afterwards releases
                // the command thread for the next queued query.
                if (infoType == 4) {
                    String version = PacketParser.parseDeviceName(data);
                    if (version != null) {
                        if (!version.equals(LightProvider.getScspString("device_version_con"))) {
                            LightProvider.putFcspString("device_version_con", version);
                        }
                        if (!version.equals(LightProvider.getScspString("key_device_version"))) {
                            LightProvider.putScspString("key_device_version", version);
                        }
                        if (listener != null) {
                            listener.onStringResult(infoType, version);
                        }
                    }
                } else if (infoType == 2) {
                    String sn = PacketParser.parseSerial(data);
                    if (sn.length() > 3) {
                        if (!sn.equals(LightProvider.getScspString("key_device_sn"))) {
                            LightProvider.putScspString("key_device_sn", sn);
                        }
                        if (listener != null) {
                            listener.onStringResult(infoType, sn);
                        }
                    } else {
                        Log.e(TAG, "parseDeviceSN wrong sn:" + sn);
                    }
                }
                signalQueue();
                break;
            }
            case 14:
                // Falls through on purpose: packet 14 records the transfer type, then shares the
                // handling of packets 15 and 18.
                currentCommandType = data[1];
            case 15:
            case 18:
                // For type 10, only packet 15 with real history reaches processBatch; a null
                // result or HistoryData.INSTANCE cancels the chr measurement and checks for a
                // stale session instead. Packets 14 and 18 with real history do nothing here.
                if (currentCommandType == 10) {
                    HistoryData history = PacketParser.parseState(data);
                    if (history != null && history != HistoryData.INSTANCE) {
                        if (type == 15) {
                            processBatch(history);
                        }
                    } else {
                        sendChrCancel();
                        checkChrTimeout();
                    }
                } else {
                    handleMultiPacket(data);
                }
                break;
            case 16:
                synchronized (commandLock) {
                    DeviceInfo event = PacketParser.parseDeviceInfo(data);
                    // Type 38 reports that there is no serial and type 238 is ignored. Types 2, 6,
                    // 7, 9 and 11 with bit 1 of minor force the sync flush. Type 12 with one of
                    // the listed major values ends the chr session with a stop command and
                    // broadcasts the major value.
                    if (event.type == 38) {
                        if (listener != null) {
                            listener.onStringResult(2, "No SN");
                        }
                    } else if (event.type != 238) {
                        if (event.type != 2 && event.type != 9 && event.type != 6 && event.type != 7 && event.type != 11) {
                            if (event.type == 12 && (event.major == 50 || event.major == 53 || event.major == 54
                                    || event.major == 51 || event.major == 49)) {
                                stopChr(true);
                                Intent intent = new Intent("com.evdenor.light.action.BROADCAST_CHR_HW_STOPPED");
                                intent.putExtra("extra.extra", event.major);
                                sendBroadcast(intent);
                            }
                        } else if ((event.minor & 2) != 0) {
                            handler.sendEmptyMessage(MESSAGE_COMMAND_TIMEOUT);
                        }
                    }
                }
                break;
            case 21: {
                // The status byte is passed to the listener as an error code.
                int value = PacketParser.getStatusByte(data);
                if (listener != null) {
                    listener.onError(value);
                }
                break;
            }
            case 22:
                synchronized (commandLock) {
                    BloodPressureRecord record = PacketParser.parsePowerRecord(data);
                    notifyRecordTime(record.time);
                    handleQuickHeartRate(record);
                }
                break;
            case 23:
                synchronized (commandLock) {
                    handleChrPoint(PacketParser.parseStatusRecord(data));
                }
                break;
            case 24: {
                int bindResult = PacketParser.getSubType(data);
                // Bind results 3 and 4 are only logged, and results other than 6 are ignored, so
                // no handshake follows.
                if (bindResult == 3) {
                    Log.e(TAG, "it's already bind by other device:" + deviceAddress);
                    break;
                }
                if (bindResult == 4) {
                    Log.e(TAG, "not send the bind key to device:" + deviceAddress);
                    break;
                }
                if (bindResult == 6) {
                    handler.removeMessages(MESSAGE_BLUETOOTH_CHANGED);
                    // From connectState 0 or 3 it syncs time, schedules the mode command for
                    // DataUtils.isSpecialDevice, and runs the handshake two seconds later; from 1
                    // or 2 the handshake is done at once and command 999 follows.
                    if (connectState != 2 && connectState != 1) {
                        executeCommand(1);
                        if (DataUtils.isSpecialDevice()) {
                            handler.sendEmptyMessageDelayed(MESSAGE_MODE_CHANGE, 1000L);
                        }
                        handler.sendEmptyMessageDelayed(MESSAGE_HANDSHAKE, 2000L);
                        ReportHelper.reportConnectDaily();
                        break;
                    }
                    handshakeDone = true;
                    executeCommand(999);
                }
                break;
            }
            case 25:
                // The parsed result is not kept here, and the hex conversion in packet 26 is also
                // discarded.
                PacketParser.parseUserModel(data);
                break;
            case 26:
                HexUtil.bytesToHex(data);
                break;
            default:
                break;
        }
    }

    /**
     * Packet 14 opens a new buffer and, when data[2] is 0, closes at once through a one-byte
     * packet 15, so an empty transfer still saves. Packet 18 appends bytes from index 1 decoded
     * with the platform charset, which needs a buffer opened by 14. Packet 15 saves through
     * ConfigWriter under currentCommandType.
     */
    private void handleMultiPacket(byte[] data) {
        if (data[0] == 14) {
            snBuffer = new StringBuilder();
            if (data[2] == 0) {
                handleMultiPacket(new byte[]{15});
            }
        } else if (data[0] == 18) {
            String txt = new String(data, 1, data.length - 1);
            snBuffer.append(txt);
        } else if (data[0] == 15) {
            // Text longer than 40 characters keeps only what follows the first 40: a 50-character
            // buffer saves its last 10 characters, while a 30-character buffer is saved whole.
            String sn = snBuffer.substring(snBuffer.length() > 40 ? 40 : 0);
            ConfigWriter.save(currentCommandType, sn);
            // Types 6, 7 and 8 each queue the next setMode (7, 8 and 9) as type 990, chaining the
            // transfers; type 9 ends the chain and clears the buffer.
            if (currentCommandType == 6) {
                enqueueCommand(990, ProtocolCommands.setMode((byte) 0x7));
            } else if (currentCommandType == 7) {
                enqueueCommand(990, ProtocolCommands.setMode((byte) 0x8));
            } else if (currentCommandType == 8) {
                enqueueCommand(990, ProtocolCommands.setMode((byte) 0x9));
            } else if (currentCommandType == 9) {
                currentCommandType = 0;
                snBuffer = null;
            }
        }
    }

    /**
     * notifyAll must hold the same monitor that waitForSignal waits on.
     */
    private void signalQueue() {
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
    }

    /**
     * process fatigue data
     */
    private void handleFatigueData(FatigueRecord record) {
        // Records without bit 2 join the quick-check SyncTask. Others are stored on their own: a
        // valid one is saved first as a journal DataRecord whose id becomes parentId for the
        // fatigue row, the day summary is updated when HulkUtils reports active, and the id
        // reaches the listener. The raw upload is queued even for an invalid record.
        if (!record.isBit2Set()) {
            handleQuickFatigue(record);
        } else {
            if (record.isValid()) {
                DataRecord entry = BodyState.toJournal(record);
                record.parentId = CursorReader.getInstance().save(entry);
                FatigueDao.getInstance().insertRecord(database, record);
                if (HulkUtils.isHulkActive()) {
                    BodyState event = DataUtils.fromJson(entry.getValue(), BodyState.class);
                    String date = DataUtils.formatDay(record.time);
                    HealthRecord dataByDate = HulkDataTable.getInstance().findByDate(date);
                    if (dataByDate == null) {
                        dataByDate = new HealthRecord(date);
                    }
                    HealthRecord.setFatigueScores(dataByDate, event);
                    dataByDate.timeZone = record.getTimeZone();
                    HulkDataTable.getInstance().save(dataByDate);
                }
                notifyDeviceTime(entry.getId());
            } else {
                Log.e(TAG, "wrong fatigue: " + record);
            }
            UploadRawDataModel dm = new UploadRawDataModel(record);
            UploadDao.getInstance().insert(dm);
        }
    }

    /**
     * process mood data
     */
    private void handleMoodData(MoodModel record) {
        // Follows the same path as handleFatigueData, with isComplete as the check, MoodDao for
        // the row and setMediumScores for the day summary.
        if (!record.isBit2Set()) {
            handleQuickMood(record);
        } else {
            if (record.isComplete()) {
                DataRecord entry = BodyState.toJournal(record);
                record.parentId = CursorReader.getInstance().save(entry);
                MoodDao.getInstance().insertMood(database, record);
                if (HulkUtils.isHulkActive()) {
                    BodyState event = DataUtils.fromJson(entry.getValue(), BodyState.class);
                    String date = DataUtils.formatDay(record.time);
                    HealthRecord dataByDate = HulkDataTable.getInstance().findByDate(date);
                    if (dataByDate == null) {
                        dataByDate = new HealthRecord(date);
                    }
                    HealthRecord.setMediumScores(dataByDate, event);
                    dataByDate.timeZone = record.getTimeZone();
                    HulkDataTable.getInstance().save(dataByDate);
                }
                notifyDeviceTime(entry.getId());
            } else {
                Log.e(TAG, "wrong mood: " + record);
            }
            UploadRawDataModel dm = new UploadRawDataModel(record);
            UploadDao.getInstance().insert(dm);
        }
    }

    /**
     * process step data
     *
     * @param sportSleepModel current data
     */
    private void handleStepData(SportSleepModel sportSleepModel) {
        // Only models starting at or after the session start count. Totals go into chrSession,
        // then into the stored session record when one exists, or into a new type-19 record whose
        // id is kept in chrParentId and preferences. If the stored record is missing, the totals
        // stay only in memory.
        ensureChrSession();
        if (sportSleepModel.getStartTime() >= chrSession.beginTime) {
            SportHourModel stepData = new SportHourModel(sportSleepModel);
            stepData.calcMetricsDefault();
            chrSession.calories += stepData.calories;
            chrSession.length += stepData.length;
            chrSession.step += stepData.getTotalSteps();
            chrSession.sports.add(sportSleepModel);
            if (chrParentId != 0) {
                DataRecord byId = CursorReader.getInstance().findById(chrParentId);
                if (byId != null) {
                    SportRecord data = DataUtils.fromJson(byId.getValue(), SportRecord.class);
                    data.calories = chrSession.calories;
                    data.length = chrSession.length;
                    data.step = chrSession.step;
                    data.sports = chrSession.sports;

                    byId.setValue(DataUtils.toJson(data, SportRecord.class));
                    CursorReader.getInstance().save(byId);
                }
            } else {
                DataRecord entry = new DataRecord();
                entry.setTimeAndZone(sportSleepModel.getTimeZone(), sportSleepModel.getStartTime());
                entry.setType(19);
                entry.setValue(DataUtils.toJson(chrSession, SportRecord.class));
                chrParentId = CursorReader.getInstance().save(entry);
                LightProvider.putFcspLong("key_chr_parentid", chrParentId);
            }
        }
    }

    /**
     * Restores the session after a restart from "key_chr_parentid": it reloads the record, sets
     * spendTime to now minus the start, adds valued heart samples to extra (80 and 90 add 170),
     * and marks the session active. When no start time is known it falls back to
     * "key_chr_start_time".
     */
    private void ensureChrSession() {
        if (chrParentId == 0) {
            chrParentId = LightProvider.getFcspLong("key_chr_parentid");
            if (chrParentId != 0) {
                DataRecord byId = CursorReader.getInstance().findById(chrParentId);
                if (byId != null) {
                    SportRecord data = DataUtils.fromJson(byId.getValue(), SportRecord.class);
                    chrParentId = byId.getId();
                    data.spendTime = System.currentTimeMillis() - data.beginTime;
                    chrSession = new SportRecord(data);
                    if (chrSession.hearts != null && !chrSession.hearts.isEmpty()) {
                        for (ChartRecord point : chrSession.hearts) {
                            int value = point.value;
                            if (point.hasValue()) {
                                chrSession.extra += value;
                            }
                        }
                    }
                    chrActive = true;
                }
            }
        }
        if (chrSession.beginTime == 0) {
            chrSession.beginTime = LightProvider.getFcspLong("key_chr_start_time");
        }
    }

    /**
     * A stop point ends the session with its own time and broadcasts the stop. Any other point
     * updates the last-fetch preference, asks for command 10 at most once a minute, saves a fresh
     * snapshot into the session record, stores the point under chrParentId and broadcasts that id.
     */
    private void handleChrPoint(ChartRecord point) {
        if (point.isStop()) {
            finishChr(true, point.time);
            sendBroadcast(new Intent("com.evdenor.light.action.BROADCAST_CHR_HW_STOPPED"));
        } else {
            ensureChrSession();
            long now = System.currentTimeMillis();
            LightProvider.putFcspLong("key_chr_last_get_chr_time", now);
            if (now - lastChrFetchTime >= 60000L) {
                sendCommand(10);
                lastChrFetchTime = now;
            }
            SportRecord data = SportRecord.create();
            if (chrParentId != 0) {
                data.style = chrSession.style;
            } else {
                data.style = LightProvider.getFcspInt("key_chr_style");
            }
            // The start falls back to the stored start time, then to now, which is written back so
            // later points share it.
            if (chrSession.beginTime == 0) {
                long startTime = LightProvider.getFcspLong("key_chr_start_time");
                if (startTime == 0) {
                    LightProvider.putFcspLong("key_chr_start_time", now);
                    startTime = now;
                }
                chrSession.beginTime = startTime;
            }
            data.beginTime = chrSession.beginTime;
            chrSession.spendTime = now - chrSession.beginTime;
            data.spendTime = chrSession.spendTime;
            data.calories = chrSession.calories;
            data.step = chrSession.step;
            data.length = chrSession.length;
            int value = point.value;
            if (point.hasValue()) {
                if (chrSession.highHeart < value) {
                    chrSession.highHeart = value;
                }
                if (chrSession.lowHeart > value) {
                    chrSession.lowHeart = value;
                }
                chrSession.extra += value;
                chrSession.hearts.add(point);
                data.latestHeart = value;
            }
            int size = chrSession.hearts.size();
            if (size > 0) {
                // Integer average over all stored samples: an extra of 450 over 5 samples gives
                // 90.
                data.averageHeart = chrSession.extra / size;
            }
            data.highHeart = chrSession.highHeart;
            data.lowHeart = chrSession.lowHeart;
            data.hearts = chrSession.hearts;
            data.sports = chrSession.sports;
            DataRecord entry = new DataRecord();
            entry.setTimeAndZone(point.timeZone, point.time);
            entry.setType(19);
            entry.setValue(DataUtils.toJson(data, SportRecord.class));
            if (chrParentId == 0) {
                chrParentId = CursorReader.getInstance().save(entry);
                LightProvider.putFcspLong("key_chr_parentid", chrParentId);
            } else {
                entry.setId(chrParentId);
                CursorReader.getInstance().save(entry);
            }
            point.parentId = chrParentId;
            ChartRecordDao.insertRecord(point);
            Intent intent = new Intent("com.evdenor.light.action.BROADCAST_CHR_DATA_RECEIVERED");
            intent.putExtra("extra.extra", chrParentId);
            sendBroadcast(intent);
        }
    }

    /**
     * Passes 0 as the stop time, so no stop-time preference is written.
     */
    private void stopChr(boolean sendStop) {
        finishChr(sendStop, 0L);
    }

    /**
     * With sendStop, command 50 goes out at most once per 10000 ms and only when sendCommand
     * accepts it, and a non-zero stop time is stored. Stored points are uploaded as HeartRateTrack
     * segments, and the session record is deleted when it holds no heart samples. The preferences
     * and in-memory state are then cleared in every case, with the style reset to 1.
     */
    private void finishChr(boolean sendStop, long stopTime) {
        if (sendStop) {
            if (SystemClock.elapsedRealtime() - lastChrSendTime >= 10000L && sendCommand(50)) {
                lastChrSendTime = SystemClock.elapsedRealtime();
            }
            if (stopTime != 0L) {
                LightProvider.putFcspLong("key_chr_stop_time", stopTime);
            }
        }
        if (chrParentId == 0L) {
            chrParentId = LightProvider.getFcspLong("key_chr_parentid");
        }
        if (chrParentId != 0L) {
            ArrayList<ChartRecord> points = ChartRecordDao.queryByParentId(chrParentId);
            if (points != null && !points.isEmpty()) {
                notifyDeviceTime(chrParentId);
                UploadDao.getInstance().insertAll(new HeartRateTrack(points).toSegments());
            }
            DataRecord byId = CursorReader.getInstance().findById(chrParentId);
            if (byId != null) {
                SportRecord data = DataUtils.fromJson(byId.getValue(), SportRecord.class);
                if (data.hearts == null || data.hearts.isEmpty()) {
                    CursorReader.getInstance().deleteById(chrParentId);
                }
            }
        }
        LightProvider.putFcspLong("key_chr_parentid", 0L);
        LightProvider.putFcspLong("key_chr_start_time", 0L);
        LightProvider.putFcspLong("key_chr_last_get_chr_time", 0L);
        LightProvider.putFcspInt("key_chr_style", 1);
        chrSession.reset();
        lastChrFetchTime = 0L;
        chrParentId = 0L;
        chrActive = false;
    }

    /**
     * Ends a session marked in preferences, without a stop command, when no point has arrived for
     * six minutes by the wall clock. With the last point at 1000000 and now at 1360000 the
     * difference is exactly 360000, so it stops.
     */
    private void checkChrTimeout() {
        if (LightProvider.getFcspLong("key_chr_parentid") != 0L || LightProvider.getFcspLong("key_chr_start_time") != 0L) {
            long lastTime = LightProvider.getFcspLong("key_chr_last_get_chr_time");
            if (System.currentTimeMillis() - lastTime >= 360000L) {
                stopChr(false);
                sendBroadcast(new Intent("com.evdenor.light.action.BROADCAST_CHR_HW_STOPPED"));
            }
        }
    }

    /**
     * process bphrrr data
     */
    private void handleHeartRateData(BloodPressureRecord through) {
        // Records without bit 2 join the quick-check SyncTask. Others that pass isAbnormal are
        // inserted, and each positive row id reaches the listener. Upload models are chosen by
        // masks on getType2 and tagged with the cardio measure mode, even for records that failed
        // the check.
        if (!through.isBit2Set()) {
            handleQuickHeartRate(through);
        } else {
            if (through.isAbnormal()) {
                long[] ids = BloodPressureDao.getInstance().insertRecord(database,
                        through);
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] > 0) {
                            notifyDeviceTime(ids[i]);
                        }
                    }
                }
            } else {
                Log.e(TAG, "wrong bphrrr: " + through);
            }
            int mode = LightProvider.getFcspInt("cardio_measure_mode");
            if (BaseSportModel.matchesOutsideMask7F(through.getType2())) {
                UploadRawDataModel model = new UploadRawDataModel((new TypedRecord(through)),
                        mode);
                UploadDao.getInstance().insert(model);
            }
            if (BaseSportModel.matchesBit40(through.getType2())) {
                UploadRawDataModel model = new UploadRawDataModel(new HeartRateSample(through), mode);
                UploadDao.getInstance().insert(model);
            }
            if (BaseSportModel.matchesBit20(through.getType2())) {
                UploadRawDataModel model = new UploadRawDataModel(new TypedItem(through), mode);
                UploadDao.getInstance().insert(model);
            }
        }
    }

    /**
     * A record dated more than a minute ahead of the phone clock triggers a time sync, at most
     * once per ten minutes. A record at now plus 90000 ms with the last check fifteen minutes ago
     * sends the sync and restamps lastCheckTime.
     */
    private synchronized void notifyRecordTime(long updateTime) {
        long now = SystemClock.elapsedRealtime();
        if (updateTime > System.currentTimeMillis() + 60000) {//write occur after 1 min, we should sync time
            if (lastCheckTime + 10 * 60 * 1000 < now) {//10 min
                sendRaw(ProtocolCommands.buildSyncTimeCmd());
                lastCheckTime = now;
            }
        }
    }

    /**
     * Valid history is parsed on a new thread under commandLock: mood, fatigue and blood-pressure
     * records go to their handlers, and chart points are merged into the latest type-19 record.
     * Invalid history sends queryConfigC instead. Afterwards the chr cancel and stale-session
     * check run, except after the early return below.
     */
    private void processBatch(final HistoryData through) {
        if (through == null) {
            checkChrTimeout();
        } else {
            new Thread() {
                @Override
                public void run() {
                    if (through.isValid()) {
                        sendRaw(ProtocolCommands.queryConfigB());
                        synchronized (commandLock) {
                            ArrayList<Object> parseResult = through.parseRecords();
                            long maxStamp = 0;
                            boolean finished = false;
                            ArrayList<ChartRecord> damanOne = new ArrayList<>(0);
                            for (Object entry : parseResult) {
                                if (entry instanceof BloodPressureRecord) {
                                    BloodPressureRecord data1 = (BloodPressureRecord) entry;
                                    maxStamp = Math.max(maxStamp, data1.getStartTime());
                                    handleHeartRateData(data1);
                                } else if (entry instanceof MoodModel) {
                                    MoodModel dataEntry = (MoodModel) entry;
                                    maxStamp = Math.max(maxStamp, dataEntry.getStartTime());
                                    handleMoodData(dataEntry);
                                } else if (entry instanceof FatigueRecord) {
                                    FatigueRecord dataEntry = (FatigueRecord) entry;
                                    maxStamp = Math.max(maxStamp, dataEntry.getStartTime());
                                    handleFatigueData(dataEntry);
                                } else if (entry instanceof ChartRecord) {
                                    damanOne.add((ChartRecord) entry);
                                }
                            }
                            if (!damanOne.isEmpty()) {
                                int size1 = damanOne.size();
                                ArrayList<ChartRecord> currentLine = new ArrayList<>();
                                long startStamp = 0;
                                long endStamp = 0;
                                // Keeps points up to and including the first stop point; endStamp
                                // is set only when a stop point is found.
                                for (int point = 0; point < size1; point++) {
                                    ChartRecord e1 = damanOne.get(point);
                                    if (startStamp == 0) {
                                        startStamp = e1.time;// start point
                                    }
                                    currentLine.add(e1);
                                    if (e1.isStop()) {
                                        finished = true;
                                        endStamp = e1.time;//fill final point
                                        break;
                                    }
                                }
                                ArrayList<DataRecord> records = CursorReader.getInstance().queryListByType
                                        (19, true, 1);
                                // Needs exactly one type-19 record; otherwise run returns here,
                                // also skipping the cancel and timeout check at its end.
                                if (records == null || records.size() != 1) {
                                    return;
                                }
                                DataRecord entry = records.get(0);
                                SportRecord batchData = DataUtils.fromJson(entry.getValue(), SportRecord
                                        .class);
                                ChartRecord endRecord = currentLine.get(currentLine.size() - 1);
                                // Points starting before the record began are not merged, and
                                // finished is cleared so the session stays open.
                                if (startStamp >= batchData.beginTime) {
                                    if (finished) {
                                        currentLine.remove(endRecord);
                                    }
                                    if (!currentLine.isEmpty()) {
                                        // With a live session, points merge only when the latest
                                        // record is that session, and the merged statistics are
                                        // copied back into chrSession.
                                        if (chrParentId != 0) {
                                            if (entry.getId() == chrParentId) {
                                                mergeChrPoints(batchData, currentLine);

                                                chrSession.hearts = batchData.hearts;
                                                chrSession.extra = batchData.extra;
                                                chrSession.averageHeart = batchData.averageHeart;
                                                chrSession.highHeart = batchData.highHeart;
                                                chrSession.lowHeart = batchData.lowHeart;
                                                chrSession.spendTime = batchData.spendTime;

                                                entry.setTimeAndZone(endRecord.timeZone, endRecord.time);
                                                entry.setValue(DataUtils.toJson(batchData,
                                                        SportRecord.class));
                                                CursorReader.getInstance().save(entry);
                                            }
                                        } else {
                                            long parentId = LightProvider.getFcspLong
                                                    ("key_chr_parentid");
                                            if (parentId == 0) {//第一次测量
                                                finished = false;
                                            }
                                            long stopTime = LightProvider.getFcspLong
                                                    ("key_chr_stop_time");

                                            // Points starting at or before the stored stop time
                                            // belong to the latest record. Later points start a
                                            // new session record: its valued points are inserted
                                            // under the new id, and the id is saved and loaded
                                            // into memory by ensureChrSession.
                                            if (startStamp <= stopTime) {
                                                mergeChrPoints(batchData, currentLine);

                                                entry.setTimeAndZone(endRecord.timeZone, endRecord.time);
                                                entry.setValue(DataUtils.toJson(batchData,
                                                        SportRecord.class));
                                                long entryId = CursorReader.getInstance().save(entry);
                                                notifyDeviceTime(entryId);
                                            } else {
                                                SportRecord chrData = SportRecord.create();
                                                chrData.beginTime = startStamp;
                                                mergeChrPoints(chrData, currentLine);
                                                DataRecord dataRecord = new DataRecord();
                                                dataRecord.setType(19);
                                                dataRecord.setTimeAndZone(endRecord.timeZone, endRecord.time);
                                                dataRecord.setValue(DataUtils.toJson(chrData,
                                                        SportRecord.class));
                                                long recordId = CursorReader.getInstance()
                                                        .save(dataRecord);

                                                for (ChartRecord record : currentLine) {
                                                    record.parentId = recordId;
                                                    if (record.hasValue()) {
                                                        ChartRecordDao.insertRecord(record);
                                                    }
                                                }

                                                LightProvider.putFcspLong("key_chr_parentid", recordId);
                                                ensureChrSession();
                                            }
                                            LightProvider.putFcspLong("key_chr_stop_time", 0L);
                                        }
                                    }
                                } else {
                                    finished = false;
                                }

                                // A finished batch ends the session at the stop point without a
                                // stop command. Otherwise the last point's time becomes the
                                // last-get time that checkChrTimeout measures six minutes from.
                                if (finished) {
                                    finishChr(false, endStamp);
                                    Intent chrfin = new Intent("com.evdenor.light.action.BROADCAST_CHR_HW_STOPPED");
                                    sendBroadcast(chrfin);
                                } else {
                                    LightProvider.putFcspLong("key_chr_last_get_chr_time",
                                            endRecord.time);
                                }
                            }
                        }
                    } else {
                        sendRaw(ProtocolCommands.queryConfigC());
                    }
                    sendChrCancel();
                    checkChrTimeout();
                }
            }.start();
        }
    }

    /**
     * Sends the stop form of command 11 once; the preference is set only when sendCommand returns
     * true, so a refused send is tried again on the next call.
     */
    private void sendChrCancel() {
        if (!LightProvider.getFcspBoolean("chr_cancel_command_sent")) {
            //发送停止命令
            if (sendCommand(11, 0)) {
                LightProvider.putFcspBoolean("chr_cancel_command_sent", true);
            }
        }
    }

    /**
     * Only valued points are added. The average is taken over all samples: existing 80 and 100
     * with new 90 and 110 sum to 380 over 4, giving 95. With no valued new points the heart
     * statistics stay as they were. currentLine must not be empty.
     */
    private void mergeChrPoints(SportRecord batchData, ArrayList<ChartRecord> currentLine) {
        ArrayList<ChartRecord> records = new ArrayList<>(0);
        int count = 0;
        int size2 = currentLine.size();
        for (int k = 0; k < size2; k++) {
            ChartRecord e2 = currentLine.get(k);
            if (e2.hasValue()) {
                int png = e2.value;
                if (batchData.highHeart < png) {
                    batchData.highHeart = png;
                }
                if (batchData.lowHeart > png) {
                    batchData.lowHeart = png;
                }
                count += png;
                records.add(e2);
            }
        }
        if (count != 0) {
            int listSize = batchData.hearts.size();
            for (int k = 0; k < listSize; k++) {
                count += batchData.hearts.get(k).value;
            }
            batchData.hearts.addAll(records);
            batchData.extra += count;
            batchData.averageHeart = count / batchData.hearts.size();
        }
        // The duration runs from the record start to the last point; 0 becomes 30000, and the
        // stored duration only grows. A start of 1000000 and a last point at 1600000 give 600000.
        long spendTime = currentLine.get(size2 - 1).time - batchData.beginTime;
        if (spendTime == 0) {
            spendTime = 30000;
        }
        if (spendTime > batchData.spendTime) {
            batchData.spendTime = spendTime;
        }
    }

    /**
     * Callable from any thread; the write happens later on the handler thread, and only in state
     * 4.
     */
    private void sendRaw(byte[] data) {
        handler.obtainMessage(MESSAGE_SEND_DATA, data).sendToTarget();
    }

    /**
     * Sleep models (with a sub-state) are handled under sleepLock and activity models under
     * heartRateLock. An upload model is queued for each one, except a sleep begin with a zero
     * start time, which returns early.
     */
    private void handleActivityData(SportSleepModel model) {
        if (model.hasSubState()) {
            synchronized (sleepLock) {
                if (model.getState() == 64) {
                    Log.e(TAG, "sleep data return rem!");
                } else if (model.getState() == 80) {
                    if (model.getStartTime() != 0) {
                        sleepStartTime = model.getStartTime();
                    } else {
                        return;
                    }
                    Calendar displayCalendar = DataUtils.getDisplayCalendar(model
                            .getStartTime());
                    ArrayList<DataRecord> dataRecords = CursorReader.getInstance().queryByDate
                            (DataUtils.formatDayOf(displayCalendar),
                                    8, null);

                    long recordId = 0;
                    if (dataRecords != null && dataRecords.size() > 0) {
                        recordId = dataRecords.get(0).getId();
                    }
                    SleepDao.getInstance().deleteByParent(database, model.getStartTime(),
                            recordId);
                } else if (model.getState() == 96) {
                    long finalStartTime = this.sleepStartTime;

                    // Without a recorded start, the start is estimated as midnight of the wake day
                    // minus twelve hours and negated: for a midnight T the result is -(T -
                    // 43200000). processSleepData takes the absolute value.
                    if (finalStartTime == 0 && model.getStartTime() != 0) {
                        Calendar calendar = DataUtils.getDisplayCalendar(model
                                .getStartTime());
                        DataUtils.clearTimeOfDay(calendar);
                        // a negative start marks an estimated bedtime
                        finalStartTime = 0 - Math.max(calendar.getTimeInMillis() - 12 *
                                3600000L, finalStartTime);
                    }

                    processSleepAsync(finalStartTime, model.getStartTime(),
                            new SleepRecord(model.getTimeZone(), model.getStartTime(), 0, 0, 0));
                } else if (model.getState() != 128) {
                    SleepDao.getInstance().insert(database, model);
                }
            }
        } else {
            long notifyTime;
            synchronized (heartRateLock) {
                notifyTime = SportDayDao.getInstance().insert(database, model);
                if (HulkUtils.isHulkActive() && model.getValue() > 0) {
                    new SportSegment(model);
                    int type = model.getState();
                    String dateText = DataUtils.formatDay(model.getStartTime());
                    HealthRecord dataByDate = HulkDataTable.getInstance().findByDate(dateText);
                    if (dataByDate == null) {
                        dataByDate = new HealthRecord(dateText);
                    }
                    dataByDate.sitting += model.getValue();
                    // A day segment needs state 1 or 2, at least 5 units of duration and an
                    // integer rate of at least 60: value 600 over 8 gives 75 and is appended,
                    // while 400 over 8 gives 50 and is not.
                    if ((type == 1 || type == 2)
                            && model.getDuration() >= 5 && model.getValue() / model.getDuration() >= 60) {
                        HealthRecord.appendRecord(dataByDate, model);
                    }
                    dataByDate.timeZone = model.getTimeZone();
                    HulkDataTable.getInstance().save(dataByDate);
                }

                // While a session is marked as started, steps go to handleStepData. Otherwise the
                // model is added to the latest type-19 record when it starts inside that record's
                // span, weighted by the share inside it. With the span ending at 1600000, a start
                // of 1500000 and a duration of 200000, the weight is 100000 / 200000 = 0.5.
                if (LightProvider.getFcspLong("key_chr_start_time") != 0) {
                    handleStepData(model);
                } else {
                    ArrayList<DataRecord> records = CursorReader.getInstance().queryListByType
                            (19, true, 1);
                    if (records != null && records.size() == 1) {
                        DataRecord entry = records.get(0);
                        SportRecord batchData = DataUtils.fromJson(entry.getValue(), SportRecord.class);
                        if (model.getStartTime() >= batchData.beginTime && model.getStartTime() <=
                                batchData
                                        .beginTime + batchData.spendTime) {
                            SportHourModel stepData = new SportHourModel(model);
                            stepData.calcMetricsDefault();
                            float weight = 1;
                            long endChr = batchData.beginTime + batchData.spendTime;
                            long endSport = model.getStartTime() + model.getDuration();
                            if (endChr < endSport) {
                                weight = (float) (endChr - model.getStartTime()) / model.getDuration();
                            }
                            stepData.calcMetricsDefault();
                            batchData.calories += weight * stepData.calories;
                            batchData.length += weight * stepData.length;
                            batchData.step += weight * stepData.getTotalSteps();
                            batchData.sports.add(model);

                            entry.setValue(DataUtils.toJson(batchData, SportRecord.class));
                            CursorReader.getInstance().save(entry);
                        }
                    }
                }
            }
            long lastUpdated = LightProvider.getFcspLong("last_upload_steps_to_qq");
            // Moves the stored upload mark back to this model's start when the model is older.
            if (model.getStartTime() < lastUpdated) {
                LightProvider.putFcspLong("last_upload_steps_to_qq", model.getStartTime());
            }
            notifyDeviceTime(notifyTime);
        }
        UploadRawDataModel dm = new UploadRawDataModel(model);
        UploadDao.getInstance().insert(dm);
    }

    /**
     * Removes the pending timeout too, so a cleared task is not flushed again later.
     */
    private void clearSyncTask() {
        syncTask = null;
        nextSyncTime = 0;
        handler.removeMessages(MESSAGE_COMMAND_TIMEOUT);
    }

    /**
     * One thread per call; sleepLock inside processSleepData keeps them from running at once.
     */
    private void processSleepAsync(final long start, final long end, final SleepRecord defaultData) {
        new Thread() {
            @Override
            public void run() {
                processSleepData(start, end, defaultData);
            }
        }.start();
    }

    /**
     * Does nothing when both times are 0. The day of the start, or of the end when the start is 0,
     * selects that day's sleep record. An end of 0 with an existing record deletes the record and
     * its rows. Otherwise the rows between start and end are merged, their gaps are filled, and a
     * summary is saved under the wake time.
     */
    private void processSleepData(long start, long end, SleepRecord mixData) {
        synchronized (sleepLock) {
            if (start != 0 || end != 0) {
                long absStart = Math.abs(start);
                long uniTime = absStart > 0 ? absStart : end;
                Calendar displayCalendar = DataUtils.getDisplayCalendar(uniTime);
                ArrayList<DataRecord> records = CursorReader.getInstance().queryByDate(DataUtils
                        .formatDayOf(displayCalendar), 8, null);

                DataRecord entry = null;

                if (records != null && records.size() > 0) {
                    if (records.size() > 1) {
                        Log.e(TAG, "more than one sleep record: " + records.size());
                    }
                    entry = records.get(0);
                }
                if (entry != null) {
                    if (end == 0) {
                        SleepDao.getInstance().deleteByParent(database, entry.getId());
                        CursorReader.getInstance().deleteById(entry.getId());
                        return;
                    }
                    SleepRecord data = DataUtils.fromJson(entry.getValue(), SleepRecord.class);
                    if (data.sleepTimestamp == absStart && data.wakeTimestamp == end) {
                        Log.e(TAG, "wrong wake command: " + end + ":" + mixData);
                    }
                }
                ArrayList<SportSleepModel> models = SleepDao.getInstance().queryByTimeRange(database,
                        absStart, end);
                if (models != null && models.size() > 0) {
                    Collections.sort(models);
                    int size = models.size();
                    long sleepTime = start > 0 ? start : 0;

                    ArrayList<SportSleepModel> recalc = new ArrayList<>();
                    ArrayList<SportSleepModel> toDelete = new ArrayList<>();

                    int startIndex = 0;
                    int lastState = 0;
                    // A row in the same state as the previous one that starts exactly where the
                    // previous row ended is folded into the first row of the run. Light 10 minutes
                    // at t followed by light 5 minutes at t+600000 becomes one light row of 15
                    // minutes, and the second row is dropped.
                    for (int i = 0; i < size; i++) {
                        SportSleepModel item = models.get(i);
                        if (item.getState() == lastState) {
                            if (sleepTime == item.getStartTime()) {
                                SportSleepModel last = models.get(startIndex);
                                last.setDuration(last.getDuration() + item.getDuration());
                                toDelete.add(item);
                            }
                        } else {
                            startIndex = i;
                        }
                        lastState = item.getState();
                        // Gaps between rows are filled with light sleep: deep 10 minutes at t
                        // followed by awake at t+900000 gets a 5-minute light row. An estimated
                        // start counts as 0, so no leading gap is added.
                        addSleepGap(recalc, sleepTime, item.getStartTime(), mixData.wakeTimezone);
                        sleepTime = item.getStartTime() + item.getDuration() * 60000L;
                    }
                    addSleepGap(recalc, sleepTime, end, mixData.wakeTimezone);

                    if (recalc.size() > 0 || toDelete.size() > 0) {
                        if (recalc.size() > 0) {
                            Log.w(TAG, "process sleep lost: " + recalc);
                            ConfigWriter.log("lost: " + recalc);
                        }
                        if (toDelete.size() > 0) {
                            Log.w(TAG, "process sleep delete: " + toDelete);
                            ConfigWriter.log("delete: " + toDelete);
                        }
                        models.removeAll(toDelete);
                        models.addAll(recalc);
                        Collections.sort(models);
                    }

                    size = models.size();

                    for (int point = 0; point < size; point++) {
                        SportSleepModel item = models.get(point);

                        if (point == 0) {
                            mixData.sleepTimestamp = item.getStartTime();
                            mixData.sleepTimezone = item.getTimeZone();
                        }
                        // The summary adds durations by state: 16 counts as awake time and awake
                        // count, 32 as light, 48 as deep, and anything else as unknown; the first
                        // row sets the sleep start and zone.
                        if (item.getState() == 16) {
                            mixData.wakeTimes += item.getDuration();
                            mixData.wakeCount++;
                        } else if (item.getState() == 32) {
                            mixData.lightSleepTime += item.getDuration();
                        } else if (item.getState() == 48) {
                            mixData.deepSleepTime += item.getDuration();
                        } else {
                            mixData.unknownTime += item.getDuration();
                        }
                    }

                    mixData.samples = models.toArray(new SportSleepModel[models.size()]);
                }

                // Nothing is saved when the summary has no sleep. Otherwise the day's record is
                // reused or a new type-8 record is made, the score is recomputed, and on a
                // successful save the rows in range are linked to it, an upload is queued and the
                // id goes to the listener through the handler.
                if (!mixData.hasSleep()) {
                    Log.e(TAG, "wrong summary of sleep data: " + mixData);
                } else {
                    if (entry == null) {
                        entry = new DataRecord();
                        entry.setType(8);
                    }
                    entry.setTimeAndZone(mixData.wakeTimezone, mixData.wakeTimestamp);
                    mixData.resetScore();
                    mixData.getScore();
                    entry.setValue(DataUtils.toJson(mixData, SleepRecord.class));
                    ConfigWriter.log("SleepFin: " + entry.getValue());
                    if (CursorReader.getInstance().save(entry) > 0) {
                        SleepItem di = new SleepItem(mixData);
                        UploadRawDataModel dm = new UploadRawDataModel(di);
                        UploadDao.getInstance().insert(dm);

                        SleepDao.getInstance().updateParentForRange(database, entry.getId(),
                                mixData.sleepTimestamp, mixData.wakeTimestamp);
                        handler.obtainMessage(MESSAGE_DEVICE_TIMEOUT, entry.getId()).sendToTarget();
                    }
                    if (HulkUtils.isHulkActive()) {
                        String dateText = DataUtils.formatDay(entry.getTime());
                        HealthRecord dataByDate = HulkDataTable.getInstance().findByDate(dateText);
                        if (dataByDate == null) {
                            dataByDate = new HealthRecord(dateText);
                        }
                        dataByDate.timeZone = entry.getTimeZone();
                        HealthRecord.setDurationMinutes(dataByDate, mixData);
                        HulkDataTable.getInstance().save(dataByDate);
                    }
                }
            }
        }
    }

    private void addSleepGap(ArrayList<SportSleepModel> saved, long sleepTime, long end, int
            timezone) {
        // Only a positive start earlier than the end makes a gap. The length is truncated to whole
        // minutes, so 150000 ms gives 2.
        if (sleepTime > 0 && sleepTime < end) {
            SportSleepModel model = new SportSleepModel();
            model.setTimeAndZone(timezone, sleepTime);
            model.setDuration((int) ((end - sleepTime) / 60 / 1000));
            model.setState(32);
            saved.add(model);
        }
    }

    private void ensureSyncTask(BaseSportModel record) {
        // A new task starts when there is none, the window has expired, or the record's type with
        // bit 0 set differs from the slot: types 0x22 and 0x23 share slot 0x23, while 0x42 starts
        // a new one. A new task restarts the six-minute timeout.
        if (syncTask == null || nextSyncTime < SystemClock.elapsedRealtime() || (record.type | 1) != syncTask.timeSlot) {
            syncTask = new SyncTask(record.type);
            handler.sendEmptyMessageDelayed(MESSAGE_COMMAND_TIMEOUT, 360000L);
            nextSyncTime = SystemClock.elapsedRealtime() + 360000L;
        }
    }

    private void handleQuickHeartRate(BloodPressureRecord record) {
        if ((record.type & ~0x1f) == 0) {
            Log.e(TAG, "processQuickCheck error:" + record.toString());
        }
        ensureSyncTask(record);
        // A record whose type differs only in bit 0 is moved onto the slot: 0x22 arriving while
        // the slot is 0x23 is stored as 0x23.
        if (record.type != syncTask.timeSlot) {
            Log.w(TAG, "quick check fetch wrong type: " + record.type + ", expect " + syncTask.timeSlot);
            record.type = syncTask.timeSlot;
        }
        syncTask.bloodPressure = record;
        syncTask.flush(false);
    }

    private void handleQuickMood(MoodModel record) {
        // Stores the mood part and saves as soon as every part the slot asks for has arrived.
        ensureSyncTask(record);
        syncTask.mood = record;
        syncTask.flush(false);
    }

    private void handleQuickFatigue(FatigueRecord record) {
        // Same as the mood path, for the fatigue part.
        ensureSyncTask(record);
        syncTask.fatigue = record;
        syncTask.flush(false);
    }

    /**
     * Sends the current state and address before the listener is stored; a RemoteException from
     * that first call is only logged, and the listener is kept anyway.
     */
    public void setListener(CommDataCallback listener) {
        if (null == listener) {
            this.listener = null;
        } else {
            try {
                listener.onStringData(0, getDeviceState(), deviceAddress);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            this.listener = listener;
        }
    }

    public void cancelCheck() {
        handler.removeMessages(MESSAGE_CHECK_SESSION);
    }

    /**
     * Cancels the 30-second connect watchdog. With connectState 0, a link reached in quick mode
     * resets "key_qc_fail" to 0 and any other link adds 1; after 10 such links connectDevice stops
     * trying the quick path. The id command follows 300 ms later through MESSAGE_AUTO_SYNC.
     */
    public void finishQuickCheck() {
        long identity = Binder.clearCallingIdentity();
        cancelCheck();
        String key = getUserKey(false);
        if (key != null) {
            if (connectState == 0) {
                if (!quickCheckMode) {
                    LightProvider.putScspInt("key_qc_fail",
                            LightProvider.getScspInt("key_qc_fail") + 1);
                } else {
                    LightProvider.putScspInt("key_qc_fail", 0);
                }
            }
            quickCheckMode = false;
            handler.sendEmptyMessageDelayed(MESSAGE_AUTO_SYNC, 300);
        }
        Binder.restoreCallingIdentity(identity);
    }

    /**
     * A RemoteException drops the listener, as in the other report paths.
     */
    public void notifyResult(int key, int value) {
        if (listener != null) {
            try {
                listener.onIntResult(key, value);
            } catch (RemoteException e) {
                listener = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * send user info to the device
     */
    private void sendUserInfo(UserModel userModel) {
        // Sex goes in as the first argument, so command 9 returns false unless it is 0 or 1;
        // height and weight are truncated to int. The legacy form adds the detect mode as a
        // seventh element and so uses buildTimeCmd6.
        if (DataUtils.isLegacyDevice()) {
            sendCommand(9, userModel.getSex(), userModel.getYear(),
                    (int) userModel.getHeight(), (int) userModel.getWeight(), userModel
                            .getHandType(), userModel.getDetectMode());
        } else {
            sendCommand(9, userModel.getSex(), userModel.getYear(),
                    (int) userModel.getHeight(), (int) userModel.getWeight(), userModel
                            .getHandType());
        }
    }

    /**
     * Keeps the newest date of two groups of record types under separate preferences, compared
     * with String.compareTo. Each newer date restarts the ten-second MESSAGE_REPORT_SYNC, so three
     * dates within five seconds start one report run ten seconds after the last.
     */
    private void updateLatestDate(DataRecord entry) {
        int type = entry.getType();

        if (type == 14 || type == 17 || type == 10
                || type == 19
                || type == 16 || type == 18
                || type == 9
                || type == 25) {
            if (LightProvider.getScspString("latest_data_date").compareTo(entry.getDate())
                    < 0) {
                LightProvider.putScspString("latest_data_date", entry.getDate());
                handler.removeMessages(MESSAGE_REPORT_SYNC);
                handler.sendEmptyMessageDelayed(MESSAGE_REPORT_SYNC, 10000);
            }
        } else if (type == 8 || type == 7) {
            if (LightProvider.getScspString("latest_sport_data_date").compareTo
                    (entry.getDate()) < 0) {
                LightProvider.putScspString("latest_sport_data_date", entry.getDate());
                handler.removeMessages(MESSAGE_REPORT_SYNC);
                handler.sendEmptyMessageDelayed(MESSAGE_REPORT_SYNC, 10000);
            }
        }
    }

    /**
     * Scan candidate ordered by Collections.sort at the end of a scan.
     */
    class DeviceCandidate implements Comparable {
        public int rssi;
        public int deviceType;
        public boolean connectable;
        public BluetoothDevice device;

        private DeviceCandidate() {
        }

        public String getAddress() {
            return device.getAddress();
        }

        @Override
        public int compareTo(@Nullable Object another) {
            return compareByPriority((DeviceCandidate) another);
        }

        /**
         * Connectable candidates sort first, then stronger signal: for rssi -50 against -80 it
         * returns -80 - (-50) = -30, so -50 comes first. A null argument sorts after this one.
         */
        public int compareByPriority(@Nullable DeviceCandidate another) {
            return another == null ? -1 : (connectable != another.connectable) ? (connectable ?
                    -1 : 1) : (another.rssi - rssi);
        }
    }

    /**
     * 蓝牙命令
     */
    class BleCommand {
        /**
         * The type is the executeCommand id, and the only field that equals looks at.
         */
        int type;
        byte[] command;

        private BleCommand(int type, byte[] command) {
            this.type = type;
            this.command = command;
        }

        /**
         * Compares type only, so commandQueue.contains treats two commands of the same type as
         * duplicates even when their bytes differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BleCommand that = (BleCommand) o;

            return type == that.type;

        }

        @Override
        public String toString() {
            return "BLECommand{" +
                    "type=" + type +
                    ", command=" + Arrays.toString(command) +
                    '}';
        }
    }

    /**
     * Collects one quick-check set of blood pressure, mood and fatigue parts under one time slot
     * until every part the slot asks for has arrived or the timeout forces it. flush is true when
     * command 8 started it, which chooses record type 14 and the status reports.
     */
    class SyncTask extends HealthDataSet {
        boolean flush;

        public SyncTask(int type) {
            // The slot is the type with bit 0 set: 0x22 gives 0x23.
            timeSlot = type | 1;
        }

        /**
         * Each part is needed only when its flag is set in the slot; with only the extended flags
         * set, the task can finish once blood pressure arrives.
         */
        public boolean canFinish() {
            return (!hasExtendedFlags() || bloodPressure != null) && (!hasAlertFlag() || mood != null) && (!hasDetailFlag() || fatigue != null);
        }

        /**
         * Saves when at least one part is present, flagged and passes its check. The time and zone
         * come from the first non-null of blood pressure, mood and fatigue, then failing parts are
         * dropped. A guest with height and weight gives a type-25 GuestRecord; otherwise the type
         * is 14 or 15. After a successful save the part rows are linked to it. The task and the
         * guest preference are cleared even when the save fails.
         */
        public void flush(boolean force) {
            if (force || canFinish()) {
                handler.removeMessages(MESSAGE_COMMAND_TIMEOUT);
                boolean dataOk = (bloodPressure != null && hasExtendedFlags() && bloodPressure.isAbnormal()) ||
                        (mood != null && hasAlertFlag() && mood.isComplete()) ||
                        (fatigue != null && hasDetailFlag() && fatigue.isValid());
                if (dataOk) {
                    long time;
                    int zone;
                    if (bloodPressure != null) {
                        time = bloodPressure.time;
                        zone = bloodPressure.timeZone;
                    } else if (mood != null) {
                        time = mood.time;
                        zone = mood.timeZone;
                    } else {
                        time = fatigue.time;
                        zone = fatigue.timeZone;
                    }

                    if (mood != null && !mood.isComplete()) {
                        mood = null;
                    }
                    if (fatigue != null && !fatigue.isValid()) {
                        fatigue = null;
                    }
                    if (bloodPressure != null && !bloodPressure.isAbnormal()) {
                        bloodPressure = null;
                    }

                    DataRecord entry = new DataRecord();
                    String guest = LightProvider.getFcspString("key_current_guest_info");
                    GuestInfo guestInfo = DataUtils.fromJson(guest, GuestInfo.class);
                    int recordType;
                    String json;
                    if (guestInfo.hasHeightAndWeight()) {
                        recordType = 25;
                        GuestRecord record = new GuestRecord(this);
                        record.guest = guestInfo;
                        json = DataUtils.toJson(record, GuestRecord.class);
                    } else {
                        recordType = flush ? 14 : 15;
                        json = DataUtils.toJson(this, SyncTask.class);
                    }
                    entry.setType(recordType);
                    entry.setValue(json);
                    entry.setTimeAndZone(zone, time);
                    if (CursorReader.getInstance().save(entry) > 0) {
                        if (bloodPressure != null && bloodPressure.isAbnormal()) {
                            bloodPressure.parentId = entry.getId();
                            BloodPressureDao.getInstance().insertRecord(database, bloodPressure);
                        }

                        if (mood != null && mood.isComplete()) {
                            mood.parentId = entry.getId();
                            MoodDao.getInstance().insertMood(database, mood);
                        }
                        if (fatigue != null && fatigue.isValid()) {
                            fatigue.parentId = entry.getId();
                            FatigueDao.getInstance().insertRecord(database, fatigue);
                        }
                        notifyRecords();
                        notifyDeviceTime(entry.getId());

                        if (flush) {
                            notifyStatus(2);
                        }
                    }
                    syncTask = null;
                    nextSyncTime = 0;
                    LightProvider.putFcspString("key_current_guest_info", "");
                } else {
                    // With nothing valid, a command-8 task reports status 5, and uploads are still
                    // queued for whatever parts the task holds.
                    if (flush) {
                        notifyStatus(5);
                    }
                    clearSyncTask();
                    notifyRecords();
                }
            }
        }

        /**
         * Uploads nothing for a guest. Otherwise blood pressure is uploaded by its type bits
         * (0x20, 0x40, and any bit above 0x7f), and mood and fatigue are uploaded whole.
         */
        private void notifyRecords() {
            GuestInfo guestInfo = DataUtils.fromJson(LightProvider.getFcspString(
                    "key_current_guest_info"), GuestInfo.class);
            boolean guest = guestInfo.hasHeightAndWeight();

            if (bloodPressure != null) {
                if ((bloodPressure.type & 0x20) != 0 && !guest) {
                    UploadRawDataModel model = new UploadRawDataModel((new
                            TypedItem(bloodPressure)), false);
                    UploadDao.getInstance().insert(model);
                }
                if ((bloodPressure.type & 0x40) != 0 && !guest) {
                    UploadRawDataModel model = new UploadRawDataModel(new HeartRateSample
                            (bloodPressure), false);
                    UploadDao.getInstance().insert(model);
                }
                if ((bloodPressure.type & ~0x7f) != 0 && !guest) {
                    UploadRawDataModel model = new UploadRawDataModel
                            (new TypedRecord(bloodPressure), false);
                    UploadDao.getInstance().insert(model);
                }
            }
            if (mood != null && !guest) {
                UploadRawDataModel model = new UploadRawDataModel(mood, false);
                UploadDao.getInstance().insert(model);
            }
            if (fatigue != null && !guest) {
                UploadRawDataModel model = new UploadRawDataModel(fatigue, false);
                UploadDao.getInstance().insert(model);
            }
        }
    }

    public class EventReceiver {
        @Subscribe
        public void onEvent(ObjectWrapper e) {
            updateLatestDate(e.value);
        }

        @Subscribe
        public void onEvent(LongValue e) {
            notifyDeviceTime(e.value);
        }
    }
}
