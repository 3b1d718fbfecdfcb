/*
 * Sets up each process of the app: it registers two global broadcast receivers, then branches on
 * the process name. The main process builds a Handler, storage directories, the image loader, a
 * binding to LightBlueService and a DataSyncJob; any other process only starts reporting and
 * upload work. In the main process the bound ILightBlueService is the hub. Its CommDataCallback
 * records state in fields such as connectionState and deviceState and re-broadcasts each event,
 * and calls made before binding completes wait in two queues that onServiceConnected drains.
 * Static getters load values from LightProvider once and cache them, and most static helpers reach
 * through instance, so onCreate must run first.
 */
package com.evdenor.light;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import ralviza.AppConstants;
import ralviza.AppUpdater;
import ralviza.CommDataCallback;
import ralviza.ConfigWriter;
import ralviza.CryptoHelper;
import ralviza.DataSyncJob;
import ralviza.DataUtils;
import ralviza.DeviceConnectStateReceiver;
import ralviza.DeviceInfoReceiver;
import ralviza.DfuController;
import ralviza.FamilyFriendManager;
import ralviza.HexUtil;
import ralviza.ILightBlueService;
import ralviza.LightJobCreator;
import ralviza.NewDataReceiver;
import ralviza.OtaProgressReceiver;
import ralviza.PowerMeterReceiver;
import ralviza.QuickScanReceiver;
import ralviza.ReportHelper;
import ralviza.SearchCallBack;
import ralviza.SupportedLocales;
import ralviza.TKeyReadReceiver;
import ralviza.ToastUtils;
import ralviza.WorkingStatusReceiver;

import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.LightBlueService;
import com.evdenor.light.service.TimedReportService;
import com.evdenor.light.service.UploadService;
import com.tencent.tauth.Tencent;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LightApplication extends Application {
	
	/**
	 * Guards creating and clearing the QQ SDK client; getTencent's unlocked first read relies on
	 * tencent being volatile.
	 */
	private static final Object lock = new Object();
	private static LightApplication instance = null;// 单例应用程序
	/**
	 * Serial cache where null means "not read yet"; setting it back to null makes the next
	 * getDeviceSn read DataUtils again.
	 */
	private static String deviceSn;
	private static String versionName;
	private static String uid;
	
	private Handler handler;
	private int screenWidth, screenHeight;
	private float density;
	private LocalBroadcastManager receiverManager; // 应用内广播管理器
	/**
	 * Last result and state pushed by onStringData, or reset on disconnect; deviceState starts at
	 * 5, the same value used when no service is bound.
	 */
	private int connectionState;
	private int deviceState = 5;
	private int bleState;
	private int sessionState;
	private int lastState;
	
	private static int versionCode;// 应用版本码

	private static long appId;

	/**
	 * Set once in onCreate; the family-friend receiver compares incoming broadcasts against it.
	 */
	private static boolean mainProcess;

	private static volatile Tencent tencent;

	/**
	 * Zero means not loaded yet; a stored zero is also treated as missing.
	 */
	private static long bindDeviceId;

	/**
	 * Filled by enqueueCallback while unbound; onServiceConnected runs each one with a null
	 * Message before it sets the state callback.
	 */
	private ConcurrentLinkedQueue<Handler.Callback> pendingCallbacks = new ConcurrentLinkedQueue<Handler.Callback>();

	/**
	 * Listeners from sendRequest made while unbound; onServiceConnected registers them after
	 * setStateCallback.
	 */
	private ConcurrentLinkedQueue<SearchCallBack> pendingPackets = new ConcurrentLinkedQueue<SearchCallBack>();

	/**
	 * Returns null until onCreate has assigned instance.
	 */
	public static LightApplication getInstance() {
		return instance;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// Assigned first so every later step and every static helper can reach the application.
		instance = this;
		// A null name, when no running process has this pid, falls into the non-main branch,
		// because equals is called on the literal.
		String processName = getProcessName(this, Process.myPid());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdenor.light.action.BROADCAST_FAMILY_FRIEND_AUTH_LIST");
		// Marks the family-friend data dirty only when the broadcast's "extra.from" flag differs
		// from this process's mainProcess value; a missing extra reads as false.
		BroadcastReceiver receiverFriendFlag = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isMainProcess = intent.getBooleanExtra("extra.from", false);
				if (isMainProcess != mainProcess) {
					FamilyFriendManager.getInstance().markDirty();
				}
			}
		};
		final Context applicationContext = this.getApplicationContext();
		// A global receiver is used because LocalBroadcastManager delivers only within one
		// process.
		applicationContext.registerReceiver(receiverFriendFlag, intentFilter);
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdenor.light.action.BROADCAST_QQ_TOKEN_CHANGED");
		registerReceiver(termReceiver, intentFilter);
		// Only the process named exactly like the package gets the full setup, and the language
		// refresh runs after it.
		if ("com.evdenor.light".equals(processName)) {
			mainProcess = true;
			initMainProcess();
			refreshLanguage();
		} else {
			mainProcess = false;
			initNonMainProcess();
		}
	}

	/**
	 * Falls back to Locale.getDefault when the resources, their configuration or the configured
	 * locale is null.
	 */
	public static  Locale getLocale (Context context) {
		Configuration sysConfig = null;
		Resources resources = context.getResources();
		if (resources != null) {
			sysConfig = resources.getConfiguration();
		}
		Locale systemLocale = null;
		if (sysConfig == null) {
			systemLocale = Locale.getDefault();
		} else {
			systemLocale = sysConfig.locale;
			if (systemLocale == null) {
				systemLocale = Locale.getDefault();
			}
		}
		return systemLocale;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * handler, receiverManager and the service stay null here, so the helpers built on them are
	 * for the main process only.
	 */
	private void initNonMainProcess() {
		ReportHelper.initReporting();
		TimedReportService.startWeekReport(this);
		TimedReportService.startMonthReport(this);
		UploadService.requestAppInfoUpload(false);
	}

	public static boolean isMainProcess() {
		return mainProcess;
	}

	/**
	 * Linear scan of the running processes; returns null when the list is null or no entry has
	 * this pid.
	 */
	private static String getProcessName(Context context, int pid) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps != null) {
			for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
				if (procInfo.pid == pid) {
					return procInfo.processName;
				}
			} 
		}
		return null;
	} 

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only asks the VM for a collection; no cache is trimmed here.
		Runtime.getRuntime().gc();
	}

	@SuppressLint("HandlerLeak")
	private void initMainProcess() {
		receiverManager = LocalBroadcastManager.getInstance(this);
		this.cache = new HashMap<>();
		ReportHelper.initReporting();
		// Created during onCreate on the main thread, so every message below runs on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dispatches on five message codes; any other code is ignored.
				if (msg.what == 9999) {
					// global timeout: detach from the service and end the process
					unregisterCallback();
					// postTimeout arms this 9999 message and cancelTimeout disarms it.
					ReportHelper.reportLaunch();
					Process.killProcess(Process.myPid());
				} else if (msg.what == 1000) {
					// retry connecting to the bluetooth service
					handler.removeMessages(1000);
					// The removeMessages just above collapses the 1000 retries queued by
					// startAndBindService, onServiceDisconnected and getService, so one check
					// runs; a retry that finds the service bound does nothing.
					if (service == null) {
						startAndBindService();
					}
				} else if (msg.what == 1001) {
					// Sends command 1 and then resends the user profile to the device.
					handler.removeMessages(1001);
					instance.sendCommands(1);
					refreshUserProfile();
				} else if (msg.what == 1002) {
					// arg1 comes from sendSyncMessage: 1 for success, 0 for failure.
					ToastUtils.showToast(instance, msg.arg1 == 1 ? R.string.sn_sport_info_sync_done
							: R.string.sn_sport_info_sync_fail);
				} else if (msg.what == 1003) {
					ToastUtils.showToast(instance, R.string.qq_invalid_login);
				}
			}
		};
		// Resets a leftover true "data_uploading" flag on each main-process start.
		if (LightProvider.getFcspBoolean("data_uploading")) {
			LightProvider.putFcspBoolean("data_uploading", false);
		}
		initScreenMetrics();
		createDirectories();
		initImageLoader();
		// Must follow the Handler creation, because startAndBindService posts message 1000 to it.
		initServiceConnection();
		initDataSync();
	}

	/**
	 * Keeps exactly one DataSyncJob: with one scheduled it returns, with two or more it cancels
	 * all and schedules one, and with none it schedules one. The job creator is added first so the
	 * JobManager exists for the query.
	 */
	private void initDataSync() {
		JobManager.create(this).addJobCreator(new LightJobCreator());
		JobConfig.setLogcatEnabled(false);
		int scheduledCount = JobManager.instance().getAllJobRequestsForTag("DataSyncJob").size();
		if (scheduledCount == 1) {
			return;
		}
		if (scheduledCount > 1) {
			JobManager.instance().cancelAllForTag("DataSyncJob");
		}
		DataSyncJob.schedule();
	}

	private void initScreenMetrics() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		this.density = dm.density;
	}

	/**
	 * mkdir creates only the last path level and its result is ignored, so each directory appears
	 * only if its parent already exists.
	 */
	private void createDirectories() {
		File dir = new File(AppConstants.ROOT_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(AppConstants.CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(AppConstants.UPDATE_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(AppConstants.LOG_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(AppConstants.IMAGE_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(AppConstants.VIDEO_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(AppConstants.AUDIO_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	/**
	 * Three FIFO loader threads, a weak-reference memory cache and an unbounded disk cache in the
	 * app cache directory; the decoder is built with logging on.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
				.threadPoolSize(3).tasksProcessingOrder(QueueProcessingType.FIFO)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).memoryCache(new WeakMemoryCache())
				.diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this.getApplicationContext()))).imageDownloader(new BaseImageDownloader(this.getApplicationContext()))
				.imageDecoder(new BaseImageDecoder(true)).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; callers check it before
	 * use.
	 */
	private ILightBlueService service;
	/**
	 * Each callback forwards its values to a static broadcast helper, and some also store them for
	 * the getters below.
	 */
	private CommDataCallback serviceListener = new CommDataCallback.Stub() {
		@Override
		public void onStringData(int result, int state, String data) {
			connectionState = result;
			deviceState = state;
			// With result 0, state 4 and a serial different from the stored one, the cache is
			// cleared and the new serial written; e.g. stored "A", data "B" gives deviceSn null,
			// then writeDeviceInfo("B").
			if (connectionState == 0) {
				if (deviceState == 4) {
					if (data != null && !data.equals(getDeviceSn())) {
						deviceSn = null;
						DataUtils.writeDeviceInfo(data);
					}
				}
			}
			// Sent for every callback, whichever branch ran.
			DeviceConnectStateReceiver.sendConnectStateBroadcast(connectionState, deviceState);
		}

		@Override
		public void onStatus(int data) {
			TKeyReadReceiver.sendTKeyRead(data);
		}

		@Override
		public void onIntData(int lastState, int state, int data) {
			// Stores state for getBleState and isBleReady (ready at 2), and lastState for
			// getLastState.
			PowerMeterReceiver.sendPowerMeter(lastState, state, data);
			bleState = state;
			LightApplication.this.lastState = lastState;
		}

		@Override
		public void onLongData(int type, long data) {
			NewDataReceiver.sendNewData(type, data);
		}

		@Override
		public void onStringResult(int type, String data) {
			DeviceInfoReceiver.sendDeviceInfo(type, data);
		}

		@Override
		public void onIntResult(int type, int data) {
			OtaProgressReceiver.sendOtaProgress(type, data);
		}

		@Override
		public void onError(int status) {
			QuickScanReceiver.sendQuickScan(status);
		}

		@Override
		public void onFinish(int data) {
			// isSessionActive treats 2 as active.
			sessionState = data;
			WorkingStatusReceiver.sendWorkingStatus(data);
		}
		
	};

	private void initServiceConnection() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName className) {
				// On disconnect, the state is reset to 0 and 5 and broadcast, and a rebind check
				// is posted for 10 s later.
				service = null;
				connectionState = 0;
				deviceState = 5;
				DeviceConnectStateReceiver.sendConnectStateBroadcast(connectionState, deviceState);
				handler.sendEmptyMessageDelayed(1000, 10000L);
			}
			@Override
			public void onServiceConnected(ComponentName className, IBinder boundService) {
				service = ILightBlueService.Stub.asInterface((IBinder) boundService);
				Handler.Callback callback = null;
				// The Message passed is null, so queued callbacks must not read it.
				while ((callback = pendingCallbacks.poll()) != null) {
					callback.handleMessage(null);
				}
				try {
					// The state callback is set before any pending listener; a RemoteException
					// ends the loop and leaves the remaining listeners queued.
					service.setStateCallback(serviceListener);
					SearchCallBack searchResultListener = null;
					while (((searchResultListener = pendingPackets.poll()) != null)) {
						service.registerListener(searchResultListener);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
		};
		startAndBindService();
	}

	/**
	 * startService before bindService keeps the service running apart from the binding. If binding
	 * fails the service is stopped, and in either case the 10 s check still runs and rebinds only
	 * if service is still null.
	 */
	private void startAndBindService() {
		Intent blueToothIntent = new Intent(this, LightBlueService.class);
		startService(blueToothIntent);
		if (!this.bindService(new Intent(this.getApplicationContext(), LightBlueService.class), this.serviceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT)) {
			this.stopBlueService();
		}
		handler.sendEmptyMessageDelayed(1000, 10000L);
	}

	/**
	 * Queries the service live rather than reading the deviceState field, and returns 5 when
	 * unbound or on a RemoteException.
	 */
	public int getDeviceState() {
		if (service != null) {
			try {
				return service.getState();
			} catch (RemoteException dex) {
				dex.printStackTrace();
			}
		}
		return 5;
	}
	
	/**
	 * True only when the live query returns 4.
	 */
	public static boolean isDeviceConnected() {
		return instance.getDeviceState() == 4;
	}

	/**
	 * The varargs reach writeData as one int array; the result is false when unbound or on a
	 * RemoteException.
	 */
	public boolean sendCommands(int... commands) {
		if (service != null) {
			try {
				return service.writeData(commands);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Command 9 carries sex, year, height, weight and hand type, with height and weight truncated
	 * (175.8 becomes 175); legacy devices also get the detect mode as a seventh value.
	 */
	private void sendUserInfo(UserModel user) {
		if (DataUtils.isLegacyDevice()) {
			int mode = user.getDetectMode();
			LightApplication.this.sendCommands(9, user.getSex(), user.getYear(),
					(int) user.getHeight(), (int) user.getWeight(), user.getHandType(), mode);
		} else {
			LightApplication.this.sendCommands(9, user.getSex(), user.getYear(),
					(int) user.getHeight(), (int) user.getWeight(), user.getHandType());
		}
	}

	/**
	 * Runs only when a serial is stored. Local device and CHR state are cleared before command 99
	 * is sent, so they stay cleared even when the send fails and false is returned. deviceState
	 * drops from 4 to 5 only on a successful send.
	 */
	public boolean unbindDevice() {
		boolean success = false;
		if (!TextUtils.isEmpty(getDeviceSn())) {
			resetDevice();
			clearChrState();
			if (sendCommands(99)) {
				if (deviceState == 4) {
					deviceState = 5;
				}
				success = true;
			}
		}
		return success;
	}

	private void clearChrState() {
		LightProvider.putFcspLong("key_chr_parentid", 0L);
		LightProvider.putFcspBoolean("chr_cancel_command_sent", true);
		LightProvider.putFcspLong("key_chr_start_time", 0L);
	}

	
	/**
	 * Returns whether feedback was on (stored value above 0) and stores enable only when it is 0
	 * or more; e.g. stored 0 and enable 1 returns false and stores 1, while enable -1 only reads.
	 */
	public static boolean setFeedback(int enable) {
		boolean orig = LightProvider.getScspInt("key_feedback") > 0;
		if (enable >= 0) {
			LightProvider.putScspInt("key_feedback", enable);
		}
		return orig;
	}

	/**
	 * On first use, eight random bytes are read big-endian into a long, which is persisted and
	 * cached.
	 */
	public static long getBindDeviceId() {
		if (bindDeviceId == 0) {
			bindDeviceId = LightProvider.getScspLong("key_bind_device");
			if (bindDeviceId == 0) {
				byte[] bData = DataUtils.randomBytes(8);
				long deviceId = HexUtil.readLongBE(bData, 0, 8);
				LightProvider.putScspLong("key_bind_device", deviceId);
				bindDeviceId = deviceId;
			}
		}
		return bindDeviceId;
	}

	/**
	 * The id is the time in milliseconds of the first call, persisted; synchronized so two first
	 * calls cannot store different values.
	 */
	public  synchronized static long getAppId() {
		if (appId == 0) {
			appId = LightProvider.getScspLong("key_app_id");
			if (appId == 0) {
				long value = System.currentTimeMillis();
				LightProvider.putScspLong("key_app_id", value);
				appId = value;
			}
		}
		return appId;
	}



	/**
	 * When readDeviceInfo yields null, the cache stays null and the next call reads again.
	 */
	public static String getDeviceSn() {
		if (deviceSn == null) {
			String readDeviceSn = DataUtils.readDeviceInfo();
			deviceSn = readDeviceSn;
		}
		return deviceSn;
	}

	/**
	 * Clears the cached serial, the stored serial and version, and the device-update check keys,
	 * then writes an empty device info.
	 */
	public static void resetDevice() {
		deviceSn = null;
		LightProvider.putScspString("key_device_sn", "");
		LightProvider.putScspString("key_device_version", "");
		LightProvider.putFcspString("key_update_device_version_code", "");
		LightProvider.putFcspLong("key_last_check_update_device_time", 0L);
		LightProvider.putFcspLong("key_last_check_update_device_succ_time", 0L);
		DataUtils.writeDeviceInfo("");
	}

	/**
	 * Both null and "" count as unbound.
	 */
	public static boolean isDeviceBound() {
		return !TextUtils.isEmpty(getDeviceSn());
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(termReceiver);
	}

	/**
	 * Reports only whether command 70 was sent successfully.
	 */
	public boolean hasCapability() {
		return sendCommands(70);
	}

	public float getDensity() {
		return density;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * When unbound, it schedules a rebind check in 500 ms and still returns null, so callers must
	 * handle null.
	 */
	public ILightBlueService getService() {
		if (service == null) {
			handler.sendEmptyMessageDelayed(1000, 500L);
		}
		return service;
	}

	private ServiceConnection serviceConnection;

	private void unregisterCallback() {
		if (service != null) {
			try {
				service.setStateCallback(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the callback at once with a null Message when bound; otherwise it waits until
	 * onServiceConnected.
	 */
	public void enqueueCallback(Handler.Callback callback) {
		if (service == null) {
			pendingCallbacks.offer(callback);
		} else {
			callback.handleMessage(null);
		}
	}

	/**
	 * Detaches the state callback and then stops the service; the binding made in
	 * startAndBindService is left in place.
	 */
	public void stopBlueService() {
		unregisterCallback();
		this.stopService(new Intent(this, LightBlueService.class));
	}

	/**
	 * On each token-changed broadcast, the QQ client is rebuilt from the stored token values.
	 */
	private BroadcastReceiver termReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			resetTencent();
		}
		
	};

	private Map<String, Object> cache;

	public static void cancelTimeout() {
		instance.handler.removeMessages(9999);
	}

	/**
	 * Each call restarts the 15 s countdown, so regular calls keep message 9999 from firing and
	 * killing the process.
	 */
	public static void postTimeout() {
		instance.handler.removeMessages(9999);
		instance.handler.sendEmptyMessageDelayed(9999, 15000L);
	}

	/**
	 * If the filter includes the connect-state action, the current state is broadcast right away
	 * to every local receiver of that action. A reconnect with the stored serial is tried when the
	 * result is 0, DfuController reports the state active, a user exists and a serial is stored.
	 */
	public static void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		instance.receiverManager.registerReceiver(receiver, filter);
		if (filter.hasAction("com.evdenor.light.action.BROADCAST_DEVICE_CONNECT_STATE")) {
			DeviceConnectStateReceiver.sendConnectStateBroadcast(instance.connectionState, instance.deviceState);
			if (instance.connectionState == 0
					&& DfuController.isDeviceStateActive(instance.deviceState)
					&& getInstance().getUserModel() != null
					&& !TextUtils.isEmpty(getDeviceSn())) {
				if (instance.service != null) {
					try {
						instance.service.connect(getDeviceSn());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static void unregisterAppReceiver(BroadcastReceiver receiver) {
		instance.receiverManager.unregisterReceiver(receiver);
	}

	/**
	 * Local delivery only; returns whether any registered receiver matched.
	 */
	public static boolean dispatchIntent(Intent intent) {
		return instance.receiverManager.sendBroadcast(intent);
	}

	/**
	 * Filled as a side effect of getUserModel or saveUser, only for a UID of at least 16
	 * characters.
	 */
	public synchronized static String getUid() {
		return uid;
	}

    /**
     * Loads the stored user once. A password or sid longer than 32 characters counts as still
     * encrypted and is decrypted again until it is 32 or shorter, or decrypt returns null, which
     * keeps the last value. A null load is cached as null, so the next call tries again.
     */
    public synchronized UserModel getUserModel() {
    	if (user == null) {
    		UserModel u = (UserModel) LightProvider.getObject("key_userinfo");
    		if (u!=null){
				if (u.getUID() != null && u.getUID().length() >= 16) {
					uid = u.getUID();
					String original = u.getPassword();
					while (original != null && original.length() > 32) {
						original = CryptoHelper.decrypt(original);
						if (original != null) {
							u.setPassword(original);
						}
					}
					original = u.getSid();
					while (original != null && original.length() > 32) {
						original = CryptoHelper.decrypt(original);
						if (original != null) {
							u.setSid(original);
						}
					}
				}
			}
    		user = u;
    	}
    	return user;
    }

	public int getBleState() {
		return bleState;
	}

	public boolean isBleReady() {
		return getBleState() == 2;
	}

	public int getLastState() {
		return lastState;
	}

	private UserModel user;
	public UserModel reloadUser() {
		user = null;
		return getUserModel();
	}


	/**
	 * The cache keeps a plain clone. The caller's object is encrypted in place, persisted, then
	 * given back its plain password and sid from the clone, and the profile is resent to the
	 * device.
	 */
	public synchronized void saveUser(UserModel currentUser) {
		user = currentUser.clone();
		if (currentUser.getUID() != null && currentUser.getUID().length() >= 16) {
			uid = currentUser.getUID();
			String pwd = currentUser.getPassword();
			if (pwd != null) {
				pwd = CryptoHelper.encrypt(pwd);
				if (pwd != null) {
					currentUser.setPassword(pwd);
				}
			}
			pwd = currentUser.getSid();
			if (pwd != null) {
				pwd = CryptoHelper.encrypt(pwd);
				if (pwd != null) {
					currentUser.setSid(pwd);
				}
			}
		}
		LightProvider.putObject("key_userinfo", currentUser);
		currentUser.setPassword(user.getPassword());
		currentUser.setSid(user.getSid());
		refreshUserProfile();
	}

	/**
	 * Sends nothing unless the cached user has a date of birth.
	 */
	private void refreshUserProfile() {
		if (user != null &&
				!TextUtils.isEmpty(user.getDateOfBirth())) {
			UserModel user = this.user;
			updateDetectMode(user);
			sendUserInfo(user);
		}
	}

	/**
	 * A one-time migration. When DataUtils.isVersionAtLeast(21) holds and the stored old version
	 * parses to 0 or more, values below 20 set mode 0 and exactly 20 sets mode 1, and both clear
	 * the marker. Values above 20 leave it. The mode changes only the cached user, not storage.
	 */
	private void updateDetectMode(UserModel user) {
		String oldVersionString = LightProvider.getScspString("key_oldversion");
		int oldVersion = DataUtils.parseVersionSuffix(oldVersionString);
		if (DataUtils.isVersionAtLeast(21) && oldVersion>=0) {
			if (oldVersion < 20) {
				user.setDetectMode(0);
				LightProvider.putScspString("key_oldversion", "");
			} else if (oldVersion == 20) {
				user.setDetectMode(1);
				LightProvider.putScspString("key_oldversion", "");
			}
		}
	}


	
	/**
	 * Registers now or queues for onServiceConnected; a RemoteException is swallowed and that
	 * listener is not registered.
	 */
	public void sendRequest(SearchCallBack callBack) {
		if (getService() != null) {
			try {
				getService().registerListener(callBack);
			} catch (RemoteException e) {
				// Do nothing.
			}
		} else {
			pendingPackets.offer(callBack);
		}
	}

	/**
	 * While unbound it only removes the listener from the queue, so one queued and then cancelled
	 * is never registered.
	 */
	public void cancelRequest(SearchCallBack callBack) {
		if (getService() != null) {
			try {
				getService().unregisterListener(callBack);
			} catch (RemoteException e) {
				// Do nothing.
			}
		} else {
			pendingPackets.remove(callBack);
		}
	}

    /**
     * A failed lookup leaves null, so the next call tries again.
     */
    public static String getVersionName() {
    	if (versionName == null) {
    		Context context = getInstance();
    		PackageManager pm = context.getPackageManager();
    		try {
    			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
    			versionName = info.versionName;
    		} catch (NameNotFoundException e) {
    			e.printStackTrace();
    			versionName = null;
    		}
    	}
    	return versionName;
    }

    /**
     * Zero means not loaded, so a failed lookup is retried on the next call.
     */
    public static int getVersionCode() {
    	if (versionCode == 0) {
    		Context context = getInstance();
    		PackageManager pm = context.getPackageManager();
    		PackageInfo pinfo;
    		try {
    			pinfo = pm.getPackageInfo(context.getPackageName(), 0);
    			versionCode = pinfo.versionCode;
    		} catch (NameNotFoundException e) {
    			e.printStackTrace();
    			versionCode = 0;
    		}
    	}
    	return versionCode;
    }
    /**
     * Reads the cached deviceState field, unlike getDeviceState, which asks the service.
     */
    public boolean isDeviceReady() {
    	return DfuController.isDeviceStateActive(deviceState );
    }

	public static void refreshLanguage() {
		updateLanguage(false);
	}
	/**
	 * Returns early when the system locale code equals the saved "lang", unless ignoreSys is true.
	 * An exact code match wins and stops the scan. Otherwise a language or country match is kept,
	 * later ones replacing earlier ones, with English as the fallback.
	 */
	public static void updateLanguage(boolean ignoreSys) {
		LightApplication app = getInstance();
		String savedLanguage = LightProvider.getFcspString("lang");
		Locale systemLocale = getLocale(app);
		if (DataUtils.localeToCode(systemLocale).equals(savedLanguage) && !ignoreSys) {
			return;
		}
		Locale match = null;
		boolean matched = false;
		boolean paired = false;
		for (Locale l : SupportedLocales.locales) {
			if (DataUtils.localeToCode(systemLocale).equals(DataUtils.localeToCode(l))) {
				matched = true;
				match = l;
				break;
			}
			// E.g. a system locale whose code matches no entry but whose language is that of an
			// entry pt_BR picks pt_BR here.
			if (systemLocale.getLanguage().equals(l.getLanguage())) {
				paired = true;
				match = l;
				continue;
			}
			if (systemLocale.getCountry().equals(l.getCountry())) {
				paired = true;
				match = l;
				continue;
			}
		}
		String code = null;
		if (matched) {
			code = DataUtils.localeToCode(systemLocale);
		} else if (paired) {
			code = DataUtils.localeToCode(match);
		} else {
			code = DataUtils.localeToCode(Locale.ENGLISH);
		}
		// Each entry's "key" stores that entry's array for the chosen code, or "" when the code is
		// absent; a bad entry is skipped, and a bad root skips every entry.
		if (AppUpdater.getDetailsConfigFile().exists()) {
			String details = ConfigWriter.readText(AppUpdater.getDetailsConfigFile());
			if (!TextUtils.isEmpty(details)) {
				JSONArray detailsRoot = null;
				try {
					detailsRoot = new JSONArray(details);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (detailsRoot != null) {
					for (int i = 0; i < detailsRoot.length(); i += 1) {
						try {
							JSONObject detail = detailsRoot.getJSONObject(i);
							String key = detail.getString("key");
							if (detail.has(code)) {
								String detailValue = null;
								JSONArray detailArray = detail.getJSONArray(code);
								detailValue = detailArray.toString();
								LightProvider.putFcspString("txt_cfg_pfx3_" + key, detailValue);
							} else {
								LightProvider.putFcspString("txt_cfg_pfx3_" + key, "");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Saved even when the details file is missing or unreadable.
		LightProvider.putFcspString("lang", code);
	}

	/**
	 * Double-checked creation under lock; a stored token is restored only when token, expiry and
	 * open id are all non-empty.
	 */
	public static Tencent getTencent() {
		if (tencent == null) {
			synchronized (lock) {
				if (tencent == null) {
					LightApplication app = getInstance();
					Tencent created = Tencent.createInstance("YOUR_QQ_APP_ID", app);
					String qqToken = LightProvider.getScspString("qq_token");
					String qqExpire = LightProvider.getScspString("qq_expires");
					String qqOpenId = LightProvider.getScspString("qq_openid");
					if (!TextUtils.isEmpty(qqToken) &&
							!TextUtils.isEmpty(qqExpire) &&
							!TextUtils.isEmpty(qqOpenId)) {
						created.setAccessToken(qqToken, qqExpire);
                        created.setOpenId(qqOpenId);
					}
					tencent = created;
				}
			}
		}
		return tencent;
	}
	
	/**
	 * Forces the next client to be built again from the stored token values.
	 */
	public static Tencent resetTencent() {
		synchronized (lock) {
			tencent = null;
		}
		return getTencent();
	}

	/**
	 * The next getTencent builds a client with no token.
	 */
	public static void clearQqToken() {
		synchronized (lock) {
			tencent = null;
		}
		LightProvider.putScspString("qq_token",	"");
		LightProvider.putScspString("qq_expires", "");
		LightProvider.putScspString("qq_openid", "");
	}
	
	/**
	 * Shows the sync toast on the main thread; it needs the main-process Handler.
	 */
	public static void sendSyncMessage(boolean success) {
		Message msg = instance.getHandler().obtainMessage(1002,
				success ? 1 : 0, 0);
		instance.getHandler().sendMessage(msg);
	}
	
	/**
	 * A global broadcast, so every process with termReceiver, including this one, rebuilds its QQ
	 * client.
	 */
	public static void sendQqTokenChanged() {
		Intent intent = new Intent();
        intent.setAction("com.evdenor.light.action.BROADCAST_QQ_TOKEN_CHANGED");
        intent.putExtra("extra.need.login", true);
        getInstance().sendBroadcast(intent);
	}
	
	/**
	 * True when the last onFinish value was 2.
	 */
	public boolean isSessionActive() {
		return sessionState == 2;
	}

}
