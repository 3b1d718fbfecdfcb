/*
 * Checks a remote server for newer app and device versions, downloads a list of text configuration
 * files, and shows confirm dialogs that start downloads through UpdateService. Results are kept in
 * LightProvider keys (version codes, raw version JSON, downloaded file URIs, attempt and success
 * timestamps), and the has/clear/ready/get methods read them back. Checks are throttled per kind
 * by an attempt time and a success time, and they run either on plain threads (checkUpdates) or on
 * one shared AsyncTask (checkUpdatesAsync). The stored version code has to be fetched before a
 * file can be reported ready or cleared.
 */
package ralviza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UpdateService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @explain: 用于检查更新, 以及升级版本时的一些操作, 包括清理和安装更新包
 **/
public class AppUpdater {

	/**
	 * Builds the dialog text from the stored app version JSON. If that JSON is absent or does not
	 * parse, only the base resource text is shown. Confirming starts UpdateService with the
	 * application context, so the download does not depend on the activity.
	 */
	public static void showAppUpdateDialog(Activity c) {
		final Context   ctx = c.getApplicationContext();
		String title = c.getResources().getString(R.string.dg_findnewvision);
		String content = c.getResources().getString(R.string.dg_updata_content);
		String json =LightProvider.getFcspString("key_update_version_info");
		try {
			JSONObject newVersionInfo = new JSONObject(json);
			// The localized text is appended straight after the base resource string, with no
			// separator.
			content += getLocalizedField(c, newVersionInfo, "updateContent");
		} catch (JSONException e) {}
		String postive = c.getResources().getString(R.string.dg_need_updatta);
		String negative  = c.getResources().getString(R.string.dg_cancel_updatta);
		View.OnClickListener posListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateService.startAppUpdate(ctx);
				ReportHelper.reportUa();
			}
		};
		ConfirmDialog dialog = new ConfirmDialog(c, title, content);
		dialog.setConfirmButton(postive, posListener);

		dialog.setCancelButton(negative, null);
		dialog.show();
	}
	/**
	 * Picks the value under the system language code first, then under "en", and only then under
	 * key. For example, with language "zh" and a JSON object that has both "zh" and "en", the "zh"
	 * value is returned. optString yields an empty string when the chosen value is missing.
	 */
	private static String getLocalizedField(Context ctx, JSONObject json, String key) {
		String sysLang = LightApplication.getLocale(ctx).getLanguage();
		String result = null;
		if (json.has(sysLang)) {
			result = json.optString(sysLang);
		} else if (json.has(Locale.ENGLISH.getLanguage())) {
			result = json.optString(Locale.ENGLISH.getLanguage());
		} else {
			result = json.optString(key);
		}
		return result;
	}
	/**
	 * Works the same way as showAppUpdateDialog, but reads the device version JSON and confirming
	 * starts the device update instead.
	 */
	public static void showDeviceUpdateDialog(Activity c) {
		final Context   ctx = c.getApplicationContext();
		String title = c.getResources().getString(R.string.dg_find_new_device_vision);
		String content = c.getResources().getString(R.string.dg_updata_content);
		String json =LightProvider.getFcspString("key_update_device_version_info");
		try {
			JSONObject deviceVersionInfo = new JSONObject(json);
			content += getLocalizedField(c, deviceVersionInfo, "updateContent");
		} catch (JSONException e) {}
		String postive = c.getResources().getString(R.string.dg_need_updatta);
		String negative  = c.getResources().getString(R.string.dg_cancel_updatta);
		View.OnClickListener posListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateService.startDeviceUpdate(ctx);
				ReportHelper.reportUd();
			}
		};
		ConfirmDialog dialog = new ConfirmDialog(c, title, content);
		dialog.setConfirmButton(postive, posListener);
		dialog.setCancelButton(negative, null);
		dialog.show();
	}
	/**
	 * 有新版本且今天尚未弹过框时弹出更新框
	 * @return 是否弹出了框
	 */
	public static boolean checkAndShowUpdateDialog(Activity ctx) {
		// DataUtils.isToday decides "today", so the dialog appears at most once per day it judges.
		// The timestamp is written only after the dialog is shown.
		boolean dialogShown = false;

		long lastTimeUpdateDialogShown = LightProvider.getFcspLong(
                "key_last_show_update_dialog_time");
		long nowTime = System.currentTimeMillis();
		if (AppUpdater.hasNewAppVersion() && !DataUtils.isToday(ctx, lastTimeUpdateDialogShown)) {
            AppUpdater.showAppUpdateDialog(ctx);
            LightProvider.putFcspLong("key_last_show_update_dialog_time", nowTime);
			dialogShown = true;
		}
		return dialogShown;
	}

	/**
	 * 根据当前时间判断是否需要检查更新<br>
	 * 1.距离上次成功检查不少于1天<br>
	 * 2.距离上次访问版本信息接口不少于1小时<br>
	 * @return 是否需要检查
	 */
	public static boolean shouldCheckAppUpdate() {
		// 86400000 ms is 24 h and 3600000 ms is 1 h. For example, with the last success 25 h ago
		// and the last attempt 30 min ago, the result is false. The attempt time is written here
		// whenever true is returned, so each true result starts a new hour of throttling even if
		// the fetch later fails.
		boolean shouldCheck = false;
		long nowtime = System.currentTimeMillis();
		long lastCheckTime = LightProvider.getFcspLong("key_last_check_update_app_time");
		long  lastSuccessTime= LightProvider.getFcspLong("key_last_check_update_app_succ_time");
		if (nowtime - lastSuccessTime >= 86400000L  &&
				nowtime - lastCheckTime >= 3600000L) {
			shouldCheck = true;
			LightProvider.putFcspLong("key_last_check_update_app_time", nowtime);
		}
		return shouldCheck;
	}
	/**
	 * Uses the same 24 h and 1 h rule as shouldCheckAppUpdate, applied to the device timestamps.
	 */
	public static boolean shouldCheckDeviceUpdate() {
		boolean shouldCheck = false;
		long nowtime = System.currentTimeMillis();
		long lastCheckTime = LightProvider.getFcspLong("key_last_check_update_device_time");
		long  lastSuccessTime= LightProvider.getFcspLong("key_last_check_update_device_succ_time");
		if (nowtime - lastSuccessTime >= 86400000L  &&
				nowtime - lastCheckTime >= 3600000L) {
			shouldCheck = true;
			LightProvider.putFcspLong("key_last_check_update_device_time", nowtime);
		}
		return shouldCheck;
	}

	/**
	 * 按需检查APP版本、设备版本和文本配置 <br>
	 */
	public static void checkUpdates() {
		// Each of the three checks is throttled on its own, and each due check runs on its own new
		// thread. A swallowed failure leaves its success time unchanged, so that check becomes due
		// again one hour after the attempt.
		boolean needCheckAppUpdate = shouldCheckAppUpdate();
		if (needCheckAppUpdate) {
			Thread checkTh = new Thread (new Runnable() {
				@Override
				public void run() {
					try {
						fetchAppVersionInfo();
					} catch (IOException e) {}
				}
			});
			checkTh.start();
		}
		boolean needCheckDevice = shouldCheckDeviceUpdate();
		if (needCheckDevice) {
			// Runs on the calling thread, before the background fetch starts.
			ReportHelper.reportDeviceVersion();
			Thread checkTh = new Thread (new Runnable() {
				@Override
				public void run() {
					try {
						fetchDeviceVersionInfo();
					} catch (IOException | JSONException e) {
					}

				}
			});
			checkTh.start();
		}

		boolean needCheckConfig = shouldCheckTextConfig();
		if (needCheckConfig) {
			Thread checkTh = new Thread(createTextConfigRunnable());
			checkTh.start();
		}
	}

	private static void fetchAppVersionInfo() throws IOException {
		// Must run before the version code below is overwritten, because it compares the stored
		// code with the installed one to find an APK that was already installed.
		clearAppUpdateFile();
		HttpClient http = HttpClient.create();
		String content = http.getWithHeaders(LightApplication.getInstance(),
				AppConstants.UPGRADE_URL, "utf-8",
                null, null, null);
		if (content != null) {
			JSONObject json;
			try {
				json = new JSONObject(content);
				// The success time is written only after versionCode parses. A JSON error skips
				// all three writes, which keeps the hourly retry in force.
				LightProvider.putFcspInt("key_update_version_code",
						Integer.valueOf(json.getString("versionCode")).intValue());
				LightProvider.putFcspString(
                        "key_update_version_info", json.toString());
				LightProvider.putFcspLong(
						"key_last_check_update_app_succ_time",
                        System.currentTimeMillis());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Writes the "no_update" marker and counts the check as successful, so the 24 h wait applies
	 * as it would after a real result.
	 */
	private static void clearDeviceUpdateInfo() {
		//表明无需升级
		LightProvider.putFcspString("key_update_device_version_code", 
				"no_update");
		LightProvider.putFcspString("key_update_device_version_info",
				"");
		LightProvider.putFcspLong(
				"key_last_check_update_device_succ_time",
                System.currentTimeMillis());
	}
	private static void fetchDeviceVersionInfo() throws IOException, JSONException {
		// Clears a downloaded firmware file whose version equals the current device version,
		// before the stored code can change.
		clearDeviceUpdateFile();
		HttpClient http = HttpClient.create();
		try {
			String currentVersion = LightProvider.getScspString("key_device_version");
			// The request URL is the base URL followed by the current device version and ".json".
			String url = AppConstants.UPGRADE_DEVICE_URL + currentVersion + ".json";
			String content = http.getWithHeaders(LightApplication.getInstance(),	url,  "utf-8", null, null, null);
			if (content != null)  {
				JSONObject json = new JSONObject(content);
				String upgradeVersion = json.getString("versionCode");
				// When the server returns the current version, nothing is stored and the success
				// time is left as is. The method falls through, and the check can repeat after an
				// hour.
				if (!upgradeVersion.equals(currentVersion)) {
					if (!upgradeVersion.equals("no_update")) {
						LightProvider.putFcspString("key_update_device_version_code", upgradeVersion);
						LightProvider.putFcspString("key_update_device_version_info", json.toString());
						LightProvider.putFcspLong(
								"key_last_check_update_device_succ_time",
                                System.currentTimeMillis());
					} else {
						//no_update表示没有需要升级的固件
						clearDeviceUpdateInfo();
					}
					return;
				}
			}
		} catch (HttpClient.HttpStatusException e) {
			//404时同样视为没有可用的固件更新
			if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				// After a 404 is recorded as "no update", the exception is still rethrown as an
				// IOException, so callers see a failure in both branches.
				clearDeviceUpdateInfo();
			} else {
				e.printStackTrace();
			}
			throw new IOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	public static boolean hasNewAppVersion() {
		boolean hasNewVersion = false;
		int versionCode = LightApplication.getVersionCode();
		int versionUpgrade = LightProvider.getFcspInt("key_update_version_code");
		// Compares the stored server code with the installed code. The check is true only when the
		// server's code is strictly greater.
		hasNewVersion = versionUpgrade > versionCode;
		return hasNewVersion;
	}

	/**
	 * Deletes the stored APK and clears its URI once the stored upgrade code equals the installed
	 * code, which means that upgrade is now installed.
	 */
	public static void clearAppUpdateFile() {
		int versionCode = LightApplication.getVersionCode();
		int versionUpgrade = LightProvider.getFcspInt("key_update_version_code");
		//删除可能存在的旧版本
		if (versionUpgrade == versionCode) {
			String uriString = LightProvider.getFcspString("key_update_app_file_uri");
			Uri pathUri = Uri.parse(uriString);
			File file = new File(pathUri.getPath());
			if (file.exists()) {
				file.delete();
			}
			LightProvider.putFcspString(
                    "key_update_app_file_uri", "");
		}
	}
	/**
	 * Device versions are compared as strings for equality only, with no ordering. Any stored code
	 * that is non-empty, not "no_update" and different from the current version counts as new.
	 */
	public static boolean hasNewDeviceVersion() {
		boolean hasNewVersion = false;
		String currentVersion = LightProvider.getScspString("key_device_version");
		String upgradeVersion = LightProvider.getFcspString("key_update_device_version_code");
		if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(upgradeVersion)
				&& !upgradeVersion.equals("no_update")) {
			hasNewVersion = !upgradeVersion.equals(currentVersion);
		}
		return hasNewVersion;
	}
	public static void clearDeviceUpdateFile() {
		String currentVersion = LightProvider.getScspString("key_device_version");
		String upgradeVersion = LightProvider.getFcspString("key_update_device_version_code");
		//删除可能存在的旧版本
		if (upgradeVersion.equals(currentVersion)) {
			String uriString = LightProvider.getFcspString("key_update_device_file_uri");
			Uri pathUri = Uri.parse(uriString);
			File file = new File(pathUri.getPath());
			if (file.exists()) {
				file.delete();
			}
			LightProvider.putFcspString(
                    "key_update_device_file_uri", "");
		}
	}
	/**
	 * The file URI has to contain "current_upgrade". For example, current "1.2" and upgrade "1.3"
	 * require "1.2_1.3" in the URI, which ties a download to one particular upgrade path. The file
	 * must also exist.
	 */
	public static boolean isDeviceUpdateFileReady() {
		boolean isDeviceUpdateFileReady = false;
		String currentVersion = LightProvider.getScspString("key_device_version");
		String upgradeVersion = LightProvider.getFcspString("key_update_device_version_code");
		String uriString = LightProvider.getFcspString("key_update_device_file_uri");
		if (!TextUtils.isEmpty(uriString) && !TextUtils.isEmpty(currentVersion)
				&& !TextUtils.isEmpty(upgradeVersion)
				&& !upgradeVersion.equals("no_update") // 固件没发布
				&& uriString.contains(currentVersion + "_" + upgradeVersion)) {
			Uri pathUri = Uri.parse(uriString);
			File file = new File(pathUri.getPath());
			isDeviceUpdateFileReady = file.exists();
		}
		return isDeviceUpdateFileReady;
	}
	/**
	 * Returns null unless isDeviceUpdateFileReady passes, so callers get an existing file or null.
	 */
	public static File getDeviceUpdateFile() {
		File file = null;
		if (isDeviceUpdateFileReady()) {
			String uriString = LightProvider.getFcspString("key_update_device_file_uri");
			Uri pathUri = Uri.parse(uriString);
			file = new File(pathUri.getPath());
		}
		return file;
	}
	/**
	 * Returns a file only while a newer app version is stored, the URI is non-empty and the file
	 * exists.
	 */
	public static File getAppUpdateFile() {
		File file = null;
		if (hasNewAppVersion()) {
			String uriString = LightProvider.getFcspString("key_update_app_file_uri");
			if (!TextUtils.isEmpty(uriString)) {
				Uri pathUri = Uri.parse(uriString);
				File f = new File(pathUri.getPath());
				if (f.exists()) {
					file = f;
				}
			}
		}
		return file;
	}
	public static void installApk(File apk) {
		Intent intent = new Intent();
		//从Application上下文启动需要此flag
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		LightApplication.getInstance().startActivity(intent);
	}

	/**
	 * Uses the same 24 h success and 1 h attempt rule as the version checks, applied to the text
	 * configuration timestamps.
	 */
	public static boolean shouldCheckTextConfig() {
		boolean shouldCheck = false;
		long nowTime = System.currentTimeMillis();
		long lastCheckTime = LightProvider.getFcspLong("key_last_check_text_config_time");
		long lastSucessTime = LightProvider.getFcspLong("key_last_check_text_config_succ_time");
		if (nowTime - lastSucessTime >= 86400000L &&
				nowTime - lastCheckTime >= 3600000L) {
			shouldCheck = true;
			LightProvider.putFcspLong("key_last_check_text_config_time", nowTime);
		}
		return shouldCheck;
	}
	/**
	 * 返回一个任务: 对比本地记录和服务器返回的配置文件列表, 下载版本更新的配置文件
	 */
	public static Runnable createTextConfigRunnable() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				//此处无论更新配置文件是否成功都更新version
				HttpClient client = HttpClient.create();
				Resources res = LightApplication.getInstance().getResources();
				try {
					String configUrl = AppConstants.BASE_URL + res.getString(R.string.tips_config_url);
					String content = client.getWithHeaders(LightApplication.getInstance(), configUrl,
                            "utf-8", null, null, null);
					if (content != null) {
						// The new list is compared against the last stored server response. A
						// missing or unparsable stored list gives an empty map, so every entry
						// counts as old version 0.
						HashMap<String, ConfigEntry> configMap = parseConfigList(content);
						String localConfig = LightProvider.getFcspString("key_text_config_response");
						HashMap<String, ConfigEntry> oldConfigMap = parseConfigList(localConfig);
						ArrayList<ConfigEntry> configEntryNeedToUpdate = new ArrayList<AppUpdater.ConfigEntry>();
						Set<String> keys = configMap.keySet();
						Iterator<String> itr = keys.iterator();
						while (itr.hasNext()) {
							String key = itr.next();
							int newVersion = configMap.get(key).version;
							int oldVersion = 0;
							if (oldConfigMap.get(key) != null) {
								oldVersion = oldConfigMap.get(key).version;
							}
							// An entry is fetched only when its server version is higher. For
							// example, server {details_cfg: 3} against stored {details_cfg: 2}
							// fetches details_cfg, while equal versions are skipped.
							if (newVersion > oldVersion) {
								configEntryNeedToUpdate.add(configMap.get(key));
							}
						}
						for (int i = 0; i < configEntryNeedToUpdate.size(); i++) {
							ConfigEntry entryConfig = configEntryNeedToUpdate.get(i);
							String url = entryConfig.url;
							String entryContent = client.getWithHeaders(LightApplication.getInstance(), url,
                                    "utf-8", null, null, null);
							if (entryConfig.key.equals("details_cfg") && entryContent != null) {
								ConfigWriter.writeToFile(entryContent, getDetailsConfigFile());
								// Called after the details file is rewritten so the language
								// resources are refreshed from the new content.
								LightApplication.updateLanguage(true);
							}
							if (entryConfig.key.equals("hulk_level_cfg") && entryContent != null) {
								try {
									JSONObject jsonObj = new JSONObject(entryContent);
									JSONArray array = jsonObj.getJSONArray("ranks");
									// Only the "ranks" array is written. A reply without it is
									// skipped, and the file is left as it was.
									ConfigWriter.writeToFile(array.toString(), getHulkLevelConfigFile());
								} catch (JSONException e) {

								}
							}
						}
						LightProvider.putFcspLong("key_last_check_text_config_succ_time", System.currentTimeMillis());
						if (configEntryNeedToUpdate.size() > 0) {
							// The stored list is replaced only when at least one entry had a
							// higher version, so the next run compares against this response.
							LightProvider.putFcspString("key_text_config_response", content);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		return run;
	}

	/**
	 * An empty or null input gives an empty map. A JSON error partway through keeps the entries
	 * parsed so far, and a duplicate key keeps the last entry.
	 */
	private static HashMap<String, ConfigEntry> parseConfigList(String config) {
		HashMap<String, ConfigEntry> configMap = new HashMap<String, AppUpdater.ConfigEntry>();
		try {
			if (!TextUtils.isEmpty(config)) {
				JSONArray jsonArray = new JSONArray(config);
				int len = jsonArray.length();
				for (int i = 0; i < len; i ++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					String key = obj.getString("key");
					int version = obj.getInt("version");
					String url = obj.getString("url");
					ConfigEntry entry = new ConfigEntry();
					entry.key = key;
					entry.version = version;
					entry.url = url;
					configMap.put(key, entry);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return configMap;
	}

	/**
	 * Reads the value stored under "txt_cfg_pfx3_" + key as a JSON array of strings. It returns
	 * null when nothing is stored. If parsing fails after the array is allocated, the remaining
	 * slots stay null.
	 */
	public static String[] getTextConfigArray(String key) {
		String[] stringArray = null;
		Locale locale = LightApplication.getLocale(LightApplication.getInstance());
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String currLang = LightProvider.getFcspString("lang");
		String saveString = "txt_cfg_pfx3_"  + key;
		String value = LightProvider.getFcspString(saveString);
		try {
			if (!TextUtils.isEmpty(value)) {
				JSONArray jsonArray = new JSONArray(value);
				stringArray = new String[jsonArray.length()];
				for(int j = 0; j < jsonArray.length(); j ++) {
					stringArray[j] = jsonArray.getString(j);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringArray;
	}

	/**
	 * Both configuration files sit directly in the app's private files directory, and the text
	 * configuration task overwrites them.
	 */
	public static File getDetailsConfigFile() {
		File detailsConfigFile = null;
		detailsConfigFile = new File(LightApplication.getInstance().getFilesDir(), "details.json");
		return detailsConfigFile;
	}
	public static File getHulkLevelConfigFile() {
		File hulkLevelConfigFileFile = null;
		hulkLevelConfigFileFile = new File(LightApplication.getInstance().getFilesDir(), "hulk_level_cfg.json");
		return hulkLevelConfigFileFile;
	}

	/**
	 * 异步检查APP和设备版本信息 <br>
	 *
	 * @param force
	 *            是否强制检查更新
	 */
	public static void checkUpdatesAsync(boolean force,final UpdateListener listener) {
		// This unsynchronized check is a quick exit. The lock below repeats the check, so two
		// callers cannot both create a task.
		if (updateTask != null) {
			//任务已经开始了，不再重复启动
			return;
		}
		// When force is true the should-check methods are not called, so the attempt timestamps
		// are not written. The background task then fetches both the app and the device info,
		// whichever of the two was due.
		boolean needCheckAppUpdate = force ? true : shouldCheckAppUpdate();
		boolean needCheckDevice = force ? true : shouldCheckDeviceUpdate();
		if (!needCheckAppUpdate && !needCheckDevice) {
			return ;
		}
		synchronized (lock) {
			if (updateTask == null) {
				updateTask = new AsyncTask<Boolean, Void, Void>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Runs on the UI thread before the background work, as the UiThread
						// contract on the listener requires.
						listener.onCheckStart();

					}

					@Override
					protected Void doInBackground(Boolean... params) {
						try {
							fetchAppVersionInfo();
						} catch (IOException e) {
						}
						try {
							fetchDeviceVersionInfo();
						} catch (JSONException | IOException e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						onFinished(aVoid);
					}

					protected void onFinished(Void aVoid) {
						super.onPostExecute(aVoid);
						listener.onCheckFinish();
						// Clearing the field on the UI thread after the listener runs lets the
						// next call start a new task.
						updateTask = null;
					}
				};
				updateTask.execute(force);
			}
		}
	}

	/**
	 * Holds the running check. A non-null value blocks new checkUpdatesAsync calls until
	 * onFinished resets it.
	 */
	public static AsyncTask<Boolean, Void, Void> updateTask;
	private static Object lock = new Object();
	public interface UpdateListener {
		@UiThread
		void onCheckStart();

		@UiThread
		void  onCheckFinish();
	}

	/**
	 * Holds one entry of the server configuration list: its key, its integer version used for
	 * comparison, and the URL to download from.
	 */
	static class ConfigEntry {
		public String key;
		public int version;
		public String url;

		private ConfigEntry() {}

		@Override
		public String toString() {
			return "key:" + key + ", version:" + version + ", url:" + url;
		}
	}

}
