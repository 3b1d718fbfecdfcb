/*
 * Downloads app or device update files through the system DownloadManager and checks each finished
 * file before acting on it. A start request reads update JSON stored under a provider key and
 * enqueues its downloadUrl, then remembers the returned id and sets a busy flag. The registered
 * receiver matches completion broadcasts against those ids and compares the file's CRC32 with the
 * stored hex crc32. On a match, the app update goes to AppUpdater.installApk and the device update
 * opens NewCheckUpdateActivity. On a mismatch, the file is deleted and an error notification is
 * shown.
 */
package com.evdenor.light.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import ralviza.AppConstants;
import ralviza.AppUpdater;
import ralviza.DataUtils;
import ralviza.NotificationHelper;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.set.NewCheckUpdateActivity;
import com.evdenor.light.provider.LightProvider;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

	private DownloadManager downloadManager;

	private long appDownloadId; // save the id for download App
	/**
	 * Set only when enqueueDownload returns an id other than -1, and cleared by downloadReceiver,
	 * so a repeat start request during a pending download is ignored.
	 */
	private boolean appUpdating; // flag bit, is downloading app.

	private long deviceDownloadId; // save the id for download Device
	private boolean deviceUpdating; // flag bit, is downloading device.

	public UpdateService() {
	}

	/**
	 * The action strings set by these two helpers must match the ones onStartCommand tests for, or
	 * the request is silently ignored.
	 */
	public static void startAppUpdate(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction("updateservice.update.app");
		context.startService(intent);
	}

	public static void startDeviceUpdate(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction("updateservice.update.device");
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager must exist before the receiver is registered, since downloadReceiver queries
		// it on every matching broadcast.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("updateservice.update.app".equals(action)) {
				if (appUpdating) { // this flag bit is true when downloading
									// app, return directly.
					return super.onStartCommand(intent, flags, startId);
				}
				if (!DataUtils.isNetworkAvailable(false)) {
					ToastUtils.showToast(UpdateService.this, R.string.tip_no_network);
				}
				// get app info, and add it into download queue.
				String info = LightProvider.getFcspString("key_update_version_info");
				try {
					// The JSON must carry downloadUrl, description and crc32 as strings. A missing
					// key throws JSONException, which is caught, so nothing is enqueued and
					// appUpdating stays false.
					JSONObject root = new JSONObject(info);
					String downloadUrl = root.getString("downloadUrl");
					String description = root.getString("description");
					String crc32 = root.getString("crc32");
					// The description string serves both as the notification text and as the
					// destination file name inside enqueueDownload.
					appDownloadId = enqueueDownload(downloadUrl, description);
					appUpdating = appDownloadId != -1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("updateservice.update.device".equals(action)) {
				if (deviceUpdating) { // this flag bit is true when downloading
										// device, return directly.
					return super.onStartCommand(intent, flags, startId);
				}
				if (!DataUtils.isNetworkAvailable(false)) {
					ToastUtils.showToast(UpdateService.this, R.string.tip_no_network);
				}
				// get device info, and add it into download queue.
				String info = LightProvider.getFcspString("key_update_device_version_info");
				// An empty or missing device update record ends the request before any parsing.
				if (TextUtils.isEmpty(info)) {
					return super.onStartCommand(intent, flags, startId);
				}
				try {
					JSONObject root = new JSONObject(info);
					String downloadUrl = root.getString("downloadUrl");
					String description = root.getString("description");
					String crc32 = root.getString("crc32");
					deviceDownloadId = enqueueDownload(downloadUrl, description);
					deviceUpdating = deviceDownloadId != -1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Add a download task into the download queue.
	 */
	private long enqueueDownload(String url, String fileName) {
		// Reads the enabled state of the system downloads provider. Any of the three disabled
		// states shows an error toast and opens the website instead of enqueuing.
		int downloadManagerEnabled = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
		if (downloadManagerEnabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
				|| downloadManagerEnabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
				|| downloadManagerEnabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			ToastUtils.showToast(LightApplication.getInstance(), R.string.error_download_manager_disabled);
			openUrl(AppConstants.WEBSITE_URL); // open the website url
												// in the browser.
		} else {
			try {
				Uri uri = Uri.parse(url);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setTitle(getResources().getString(R.string.update_noti_title));
				request.setDescription(fileName);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// Saves into the app's external files Downloads directory under the given name.
				// This call throws IllegalStateException when external storage is unavailable,
				// which the catch turns into a toast.
				request.setDestinationInExternalFilesDir(LightApplication.getInstance(), Environment.DIRECTORY_DOWNLOADS, fileName);
				return downloadManager.enqueue(request);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				ToastUtils.showToast(LightApplication.getInstance(), R.string.error_sdcard_not_ready);
			}
		}
		// -1 is returned both when the download manager is disabled and when the request throws,
		// and callers read it as nothing enqueued.
		return -1;
	}

	/**
	 * Listen to the download complete event.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Falls back to -1 when the broadcast carries no download id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			String action = intent.getAction();
			// Ensure this is the task we added.
			if (appDownloadId == downloadId) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				// The cursor holds at most the one row filtered by id, so the code reads only the
				// first row.
				if (c.moveToFirst()) {
					int reasonIDIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
					int fileUriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					int localUriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					int reason = c.getInt(reasonIDIdx);
					String fileName = c.getString(fileUriIdx);
					String uri = c.getString(localUriIdx);
					// The CRC check runs only when the download has both a local file name and a
					// local URI.
					if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(uri)) {
						long crc32 = DataUtils.crc32OfFile(Uri.parse(uri).getPath());
						long crc32Info = 0;
						String info = LightProvider.getFcspString("key_update_version_info");
						try {
							JSONObject root = new JSONObject(info);
							String crc32String = root.optString("crc32");
							// The stored crc32 is hex, so "1A2B3C4D" parses to 439041101. A
							// missing or unparsable value leaves crc32Info at 0, and the
							// positive-value test below then treats the file as corrupt.
							crc32Info = Long.parseLong(crc32String, 16);
						} catch (NumberFormatException e) {
						} catch (JSONException e) {
						}
						// Judge the crc value is equal.
						if (crc32 > 0 && crc32Info > 0 && crc32 == crc32Info) {
							// prompt install the app.
							LightProvider.putFcspString("key_update_app_file_uri", uri);
							AppUpdater.installApk(new File(fileName));
						} else {
							// Reached on a CRC mismatch or when either checksum is 0. The
							// downloaded file is removed before the user is notified.
							File file = new File(fileName);
							if (file.exists()) {
								file.delete();
							}
							NotificationHelper.showCrcErrorNotification(UpdateService.this);
						}
					}
					// Cleared once the row is found, whatever the check's outcome, so the next
					// start request can enqueue again.
					appUpdating = false;
				}
				// The cursor is closed on both the found and not-found paths of the app branch.
				c.close();
			} else if (deviceDownloadId == downloadId) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = null;
				try {
					// A SQLiteException from the query leaves c null, and the whole device branch
					// is then skipped.
					c = downloadManager.query(query);
				} catch (SQLiteException e) {
				}
				if (c != null) {
					if (c.moveToFirst()) {
						int reasonIDIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
						int fileUriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
						int localUriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						int reason = c.getInt(reasonIDIdx);
						String fileName = c.getString(fileUriIdx);
						String uri = c.getString(localUriIdx);
						if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(uri)) {
							long crc32 = DataUtils.crc32OfFile(Uri.parse(uri).getPath());
							long crc32Info = 0;
							String info = LightProvider.getFcspString("key_update_device_version_info");
							try {
								JSONObject root = new JSONObject(info);
								String crc32String = root.optString("crc32");
								crc32Info = Long.parseLong(crc32String, 16);
							} catch (NumberFormatException e) {
							} catch (JSONException e) {
							}
							// Judge the crc value is equal.
							if (crc32 > 0 && crc32Info > 0 && crc32 == crc32Info) {
								// prompt install the device.
								LightProvider.putFcspString("key_update_device_file_uri", uri);
								// The device file is not installed here; its local URI travels to
								// NewCheckUpdateActivity in the extra "extra.update.device.file".
								// FLAG_ACTIVITY_NEW_TASK is required because the activity is
								// started from a Service context.
								Intent intent1 = new Intent(UpdateService.this, NewCheckUpdateActivity.class);
								intent1.putExtra("extra.update.device.file", uri);
								intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent1);
							} else {
								// file crc is error,delete the file.
								File file = new File(fileName);
								if (file.exists()) {
									file.delete();
								}
								NotificationHelper.showCrcErrorNotification(UpdateService.this);
							}
						} else if (reason == 404) {
							// device update File 404 and clear the update information.
							LightProvider.putFcspString("key_update_device_version_code", "");
							// Reached only when the finished row lacks a local file name or URI.
							// For failed downloads DownloadManager reports the HTTP status in
							// COLUMN_REASON, and a 404 also zeroes the last successful device
							// check time.
							LightProvider.putFcspString("key_update_device_version_info", "");
							LightProvider.putFcspLong("key_last_check_update_device_succ_time", 0L);
						}
						// As in the app branch, the busy flag drops as soon as the row is read,
						// whatever the result.
						deviceUpdating = false;
					}
					c.close();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so completion broadcasts that arrive after the
		// service is destroyed are not handled.
		unregisterReceiver(downloadReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is used only through startService.
		return null;
	}

	private void openUrl(String url) {
		Uri webpage = Uri.parse(url);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
		// Checking resolveActivity first avoids starting an intent that no installed app can
		// handle. NEW_TASK is needed because the service has no activity task.
		if (webIntent.resolveActivity(getPackageManager()) != null) {
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(webIntent);
		}
	}
}
