/*
 * Runs upload and family-sync jobs one at a time on an IntentService worker thread, picking the
 * job from the intent action set by the static request helpers. The periodic upload and the
 * family-list refresh each reschedule themselves with AlarmManager, using request codes 8000 and
 * 8001 and a random per-install offset stored in the provider. The manual upload pushes raw, home
 * and optional Hulk records, then reports the outcome three ways: a timestamp, a toast routed
 * through syncHandler and a status broadcast. A static timestamp throttles family-list syncs to
 * one per fifteen seconds.
 */
package com.evdenor.light.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import ralviza.DataUploader;
import ralviza.FamilyFriendManager;
import ralviza.FamilyUtil;
import ralviza.HealthRecord;
import ralviza.HulkUtils;
import ralviza.DataUtils;
import ralviza.ToastUtils;
import ralviza.UploadHomeDao;
import ralviza.UploadDao;
import ralviza.UploadHulkTable;
import ralviza.UploadRawDataModel;
import ralviza.DataRecord;
import ralviza.WeakMessageHandler;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class UploadService extends IntentService implements WeakMessageHandler.MessageListener {
	private WeakMessageHandler syncHandler = new WeakMessageHandler(this);
	/**
	 * Static, so the throttle carries across service instances within the process; it starts at 0.
	 */
	private static long lastFamilyListSync;

	public UploadService() {
		super("UploadService");
	}

	@Override
       public void onMessage(Message msg) {
	       // What 0 and 1 mean is set by onHandleIntent: 0 for a fully successful manual sync and
	       // 1 for any failure.
	       switch (msg.what) {
		       case 0:
			       ToastUtils.showToast(getApplicationContext(),R.string.profile_data_sync_finish);
			       break;
		       case 1:
			       ToastUtils.showToast(getApplicationContext(),R.string.profile_data_sync_fail);
			       break;
		       default:
	       }
	   }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused with an exception; the service works only through started intents.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("uploadservice.upload".equals(action)) {
			DataUploader.uploadPendingData(this);
			// Each periodic run books the next alarm, which keeps the hourly chain going.
			scheduleUpload();
		} else if ("uploadservice.manual.upload".equals(action)) {
			LightProvider.putFcspBoolean("data_uploading", true);
			boolean success = true;
			// Raw data is queried from 0 to now, while home data below uses 0 to Long.MAX_VALUE.
			ArrayList<UploadRawDataModel> raws = UploadDao.getInstance().queryByTimeRange(0, System.currentTimeMillis());
			if (!raws.isEmpty()) {
				// Later steps use &&, so a failure stops further uploads: if the raw upload fails,
				// the home and Hulk uploads are not attempted.
				success = DataUploader.uploadRawData(raws);
			}

			ArrayList<DataRecord> homes = UploadHomeDao.getInstance().queryByTimeRange(0, Long.MAX_VALUE);
			if (!homes.isEmpty()) {
				success = success && DataUploader.uploadHomeData(homes);
			}

			// Hulk records are sent only while HulkUtils reports Hulk as active.
			if (HulkUtils.isHulkActive()) {
				ArrayList<HealthRecord> records = UploadHulkTable.getInstance().listAll();
				if (!records.isEmpty()) {
					success = success && HulkUtils.uploadRecords(records);
				}
			}

			if (success) {
				// Empty queues leave success true, so the timestamp is still written when there
				// was nothing to send.
				LightProvider.putFcspLong("key_last_upload_home_data_time", System.currentTimeMillis());
			}
			LightProvider.putFcspBoolean("data_uploading", false);
			syncHandler.sendEmptyMessage(success ? 0 : 1);
			// Listeners read the outcome from the boolean extra "extra.status".
			Intent restIntent = new Intent("com.evdenor.light.action.BROADCAST_SYNC_DATA");
			restIntent.putExtra("extra.status", success);
			sendBroadcast(restIntent);
		} else if ("uploadservice.get.friend.data".equals(action)) {
			String uid = intent.getStringExtra("uid");
			// An unknown uid yields no friend and the request does nothing.
			FamilyFriendManager.FamilyFriend friend = FamilyFriendManager.getInstance().getFriend(uid);
			if (friend != null) {
				FamilyUtil.syncMember(friend);
			}
		} else if ("uploadservice.set.appinfo".equals(action)) {
			UserModel user = LightApplication.getInstance().reloadUser();
			FamilyUtil.uploadAppInfo(user);
		} else if ("uploadservice.get.family.list".equals(action)) {
			// Scheduling comes before the network and throttle checks, so the next alarm is booked
			// even when this run syncs nothing.
			scheduleFamilyList();
			if (DataUtils.isNetworkAvailable(false)) {
				long current = SystemClock.elapsedRealtime();
				// Uses elapsedRealtime, so wall-clock changes do not affect it; for example,
				// requests at 10 s and 20 s after a sync give a 10 s gap, and the second one is
				// skipped.
				if (current - lastFamilyListSync  >= 15 * 1000) {
					lastFamilyListSync = current;
					FamilyUtil.syncFriendList();
				}
			}
		}
	}

	private static Intent createUploadIntent() {
		Intent intent = new Intent();
		intent.setAction("uploadservice.upload");
		intent.setClass(LightApplication.getInstance(), UploadService.class);
		return intent;
	}

	public static void startUpload() {
		LightApplication.getInstance().startService(createUploadIntent());
	}

	/**
	 * upload_gap holds a millisecond offset in [0, 3600000), picked once and stored so each
	 * install uploads at the same point in every hour. A stored 0 counts as unset and is drawn
	 * again. For example, with a gap of 1500000 at 10:40, 10:25 has passed, so the next run is
	 * 11:25.
	 */
	private synchronized void scheduleUpload() {

		// Get a random millisecond offset within the hour
		int minutesInHour = LightProvider.getScspInt("upload_gap");
		if (minutesInHour <= 0) {
			minutesInHour = new Random().nextInt(3600000);
			LightProvider.putScspInt("upload_gap", minutesInHour);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long nextUpload = calendar.getTimeInMillis() + minutesInHour;
		long now = System.currentTimeMillis();

		if (nextUpload < now) {
			nextUpload += 3600000L;
		}

		AlarmManager am = (AlarmManager) LightApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		Intent intent = createUploadIntent();
		// Request code 8000 with FLAG_CANCEL_CURRENT replaces any pending upload alarm, so only
		// one stays booked.
		PendingIntent pendingIntent = PendingIntent.getService(LightApplication.getInstance(), 8000, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Converts the wall-clock target into a delay and adds it to elapsedRealtime, because
		// ELAPSED_REALTIME alarms count from boot, not from wall-clock time.
		am.set(AlarmManager.ELAPSED_REALTIME, nextUpload - now + SystemClock.elapsedRealtime(), pendingIntent);
	}

	public static void requestFriendData(String uid) {
		Intent intent = new Intent();
		intent.setAction("uploadservice.get.friend.data");
		intent.setClass(LightApplication.getInstance(), UploadService.class);
		intent.putExtra("uid", uid);
		LightApplication.getInstance().startService(intent);
	}

	/**
	 * Request app info upload when it has not been done yet.
	 *
	 * @param force true: force upload; false: upload only when not yet marked as done
	 */
	public static void requestAppInfoUpload(boolean force) {
		// No user means no upload and no flag change.
		UserModel user = LightApplication.getInstance().reloadUser();
		if (user == null) {
			return;
		}
		if (force) {
			// Forcing clears the done flag so the check just below lets the request through.
			LightProvider.putScspBoolean("appinfo_upload_done", false);
		}
		boolean uploaded = LightProvider.getScspBoolean("appinfo_upload_done");
		if (uploaded) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("uploadservice.set.appinfo");
		intent.setClass(LightApplication.getInstance(), UploadService.class);
		LightApplication.getInstance().startService(intent);
	}

	public static void requestFamilyList() {
		LightApplication.getInstance().startService(createFamilyListIntent());
	}

	public static void startManualUpload() {
		Intent intent = new Intent();
		intent.setAction("uploadservice.manual.upload");
		intent.setClass(LightApplication.getInstance(), UploadService.class);
		LightApplication.getInstance().startService(intent);
	}


	private static Intent createFamilyListIntent() {
		Intent intent = new Intent();
		intent.setAction("uploadservice.get.family.list");
		intent.setClass(LightApplication.getInstance(), UploadService.class);
		return intent;
	}

	/**
	 * Same scheme as scheduleUpload, but with an offset below 1800000 and up to two half-hour
	 * steps. For example, an offset of 10 min at 10:45 moves from 10:10 to 10:40 and then to
	 * 11:10.
	 */
	private synchronized void scheduleFamilyList() {

		// Get a random millisecond offset within half an hour
		int minutesInHour = LightProvider.getScspInt("get_family_list_gap");
		if (minutesInHour <= 0) {
			minutesInHour = new Random().nextInt(1800000);
			LightProvider.putScspInt("get_family_list_gap", minutesInHour);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long nextUpload = calendar.getTimeInMillis() + minutesInHour;
		long now = System.currentTimeMillis();

		if (nextUpload < now) {
			nextUpload += 1800000L;
			if (nextUpload < now) {
				nextUpload += 1800000L;
			}
		}

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 8001 keeps this alarm apart from the upload alarm, so cancelling one with
		// FLAG_CANCEL_CURRENT leaves the other in place.
		PendingIntent pendingIntent = PendingIntent.getService(this, 8001, createFamilyListIntent(),
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.ELAPSED_REALTIME, nextUpload - now + SystemClock.elapsedRealtime(), pendingIntent);
	}
}
