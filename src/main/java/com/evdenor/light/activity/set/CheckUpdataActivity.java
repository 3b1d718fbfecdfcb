/*
 * Version and firmware-update screen for the app and the paired device. initData shows the app
 * version and the device serial and firmware version, taking each from the static cache, else
 * asking a connected device through sendCommands, else falling back to the values stored under
 * "key_device_sn" and "key_device_version". handleMessage receives the replies, fills the cache,
 * stores changed values and recomputes the update buttons. A device update passes
 * startFirmwareUpdate's connection and battery checks and a confirmation dialog, then
 * showUpdateProgressDialog opens a progress dialog that message 1020 drives until the -99 failure
 * code or the end; all three receivers are unregistered in onDestroy.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import ralviza.BaseActivity2;
import ralviza.CallbackHandler;
import ralviza.CodeDialog;
import ralviza.DeviceConnectStateReceiver;
import ralviza.DeviceInfoReceiver;
import ralviza.DeviceSyncListener;
import ralviza.DeviceUpdateListener;
import ralviza.DialogCancelListener;
import ralviza.DownloadListener;
import ralviza.FailureCancelListener;
import ralviza.HandlerCallback;
import ralviza.OtaProgressReceiver;
import ralviza.ProgressKeyListener;
import ralviza.AppUpdater;
import ralviza.DataUtils;
import ralviza.ToastUtils;
import ralviza.UpdateConfirmListener;
import ralviza.GattDfuUpdater;
import ralviza.VersionReadTask;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.ProgressView;
import com.evdenor.light.utils.widget.RoundProgressView;

import java.io.File;

public class CheckUpdataActivity extends BaseActivity2 implements
		View.OnClickListener, HandlerCallback {
	private TextView statusText, appVersionText, deviceVersionText,
			deviceSnText, idText;
	private ProgressView progressView;
	private RoundProgressView downloadProgressView;
	private TextView progressPercentText, errorText;
	/**
	 * Set only by the last branch of startFirmwareUpdate, when an update is begun there.
	 */
	private boolean updating = false;
	private CodeDialog dialog;
	/**
	 * Set from progress codes in handleMessage, 1 for -10 and 2 for -9, and reset to 0 when the
	 * progress dialog opens; showUpdateFailedDialog shows the app retry text for 1 and the device
	 * retry text otherwise.
	 */
	private int failureType = 0;
	/**
	 * Taps left on the serial row before the developer-mode command is sent; counts down from 5,
	 * is never reset, and so fires once per screen instance.
	 */
	private int pressCountdown = 5;
	private int updateType;
	private CallbackHandler messageHandler = new CallbackHandler(this);
	private DeviceConnectStateReceiver deviceUpdateController = new DeviceUpdateListener(this);
	private OtaProgressReceiver downloadController = new DownloadListener(this);
	private DeviceInfoReceiver deviceSyncController = new DeviceSyncListener(
			this);
	private int batteryLevel;
	/**
	 * Static so a value read from the device survives leaving and reopening the screen;
	 * clearDeviceInfo resets both, and a null or empty value makes the screen ask the device
	 * again.
	 */
	private static String deviceSn;
	private static String deviceVersion;

	/**
	 * Used by UpdateConfirmListener once the user agrees to the firmware update.
	 */
	public static void runShowUpdateProgressDialog(CheckUpdataActivity activity) {
		activity.showUpdateProgressDialog();
	}

	public CheckUpdataActivity(int layoutResID) {
		super(layoutResID);
	}

	public CheckUpdataActivity() {
		this(R.layout.activity_checkupdate);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.title_checkupdate);
		titleBar.init();

		statusText = (TextView) findViewById(R.id.versionText);
		appVersionText = (TextView) findViewById(R.id.app_version);
		deviceVersionText = (TextView) findViewById(R.id.device_version);
		deviceSnText = (TextView) findViewById(R.id.sn_text);
		idText = (TextView) findViewById(R.id.firm_id_text);
	}

	@Override
	public void initData() {
		statusText.setText(R.string.check_version);
		// 应用版本号
		String ver = LightApplication.getVersionName();
		appVersionText.setText("37° v" + ver);

		// A non-empty serial from the application is the condition for showing device data at all;
		// without it all three device fields show the not-read text.
		if (!TextUtils.isEmpty(LightApplication.getDeviceSn())) {
			idText.setText(LightApplication.getDeviceSn());

			String tempSn = deviceSn;
			if (TextUtils.isEmpty(tempSn)) {
				// Cached serial empty: a connected device is sent command 5, a disconnected one
				// falls back to the stored serial, and if neither applies the field keeps its
				// layout text.
				if (LightApplication.isDeviceConnected()) {
					LightApplication.getInstance().sendCommands(
							new int[] { 5 });
				} else if (!TextUtils.isEmpty(LightProvider.getScspString("key_device_sn"))) {
					deviceSnText
							.setText(LightProvider.getScspString("key_device_sn"));
				}
			} else {
				deviceSnText.setText(tempSn);
			}

			showDeviceVersion();
		} else {
			deviceSnText.setText(R.string.version_not_read);
			deviceVersionText.setText(R.string.version_not_read);
			idText.setText(R.string.version_not_read);
		}

		// Registered here and unregistered only in onDestroy, so it stays active for the whole
		// life of the screen, including while paused.
		deviceSyncController.register();

		findViewById(R.id.device_update_button).setOnClickListener(this);
		findViewById(R.id.app_update_button).setOnClickListener(this);
		progressView = (ProgressView) findViewById(R.id.search_update_progress);
	}

	public static void clearDeviceInfo() {
		deviceSn = null;
		deviceVersion = null;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the getIntent call in onResume reads the extras of the
		// latest launch, such as a new update file, instead of the first launch.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		if (intent != null) {
			String newFile = intent.getStringExtra("extra.update.device.file");
			if (newFile != null) {
				Uri uri = Uri.parse(newFile);
				Log.d("CheckUpdataActivity", "onResume update filePath:" + uri.getPath());
				// The update starts only when the file at the URI's path exists; a missing file is
				// ignored without a message.
				if (new File(uri.getPath()).exists()) {
					startFirmwareUpdate();
				}
			}
		}

		// Runs on every resume, so the version check repeats each time the screen comes back to
		// the front.
		new VersionReadTask(this).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so a showing dialog does not outlive the activity's window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		deviceSyncController.unregister();
		deviceUpdateController.unregister();
		downloadController.unregister();
	}

	@Override
	public void handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {
		// Serial reply: cached statically, written to storage only when it differs from the stored
		// value, then shown.
		case 1003:
			String tempSn = msg.obj.toString();
			deviceSn = tempSn;
			if (!tempSn.equals(LightProvider.getScspString("key_device_sn"))) {
				LightProvider.putScspString("key_device_sn", tempSn);
			}

			deviceSnText.setText(tempSn);

			break;

		// Version reply: cached and stored the same way, shown, then the update buttons are
		// recomputed because the device update choice depends on a known version.
		case 1002:
			String tempVersion = msg.obj.toString();
			deviceVersion = tempVersion;
			if (!tempVersion.equals(LightProvider.getScspString("key_device_version"))) {
				LightProvider.putScspString("key_device_version", tempVersion);
			}

			Log.d("CheckUpdataActivity", "read version:" + tempVersion);
			deviceVersionText.setText(msg.obj.toString());

			refreshUpdateButtons();
			break;

		case 1010:
			showDeviceVersion();
			refreshUpdateButtons();
			break;

		// arg1 is a percent or a negative status code, arg2 a count shown in the dialog text when
		// positive; the message is ignored unless the progress dialog from
		// showUpdateProgressDialog is showing.
		case 1020:
			int percent = msg.arg1;
			int type = msg.arg2;
			if (dialog != null && dialog.isShowing()
					&& downloadProgressView != null) {
				// -99 ends the update: the screen may sleep again, the progress receiver stops and
				// the failure dialog replaces the progress dialog.
				if (percent == -99) {
					// 更新失败
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					dialog.dismiss();

					downloadController.unregister();
					showUpdateFailedDialog();
				} else {
					// Every other progress message keeps the screen on while the update runs.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// 正在下载
					if (percent < 0) {
						if (percent == -10) {
							failureType = 1;
						} else if (percent == -9) {
							failureType = 2;
						}
						// A negative code changes the error text only when the status table gives
						// a positive value for it; an unlisted code changes nothing on screen
						// besides failureType.
						if (GattDfuUpdater.statusMessages.get(percent) > 0) {
							errorText
									.setText(GattDfuUpdater.statusMessages.get(percent));
						}
					} else {
						// Non-negative values are a percentage: 42 sets the ring to 42 and the
						// label to "42%".
						downloadProgressView.setProgress(percent);
						progressPercentText.setText(percent + "%");
					}
					if (type > 0) {
						dialog.setMessage(getString(
								R.string.device_update_downloading, type));
					}
				}
			}
			break;
		}
	}

	private void showDeviceVersion() {
		// Same three-way choice as the serial: cached value, else a connected device is sent
		// commands 4 and then 2 after a reading message appears, else the stored version.
		String tempVersion = deviceVersion;
		if (TextUtils.isEmpty(tempVersion)) {
			if (LightApplication.isDeviceConnected()) {
				deviceVersionText.setText(R.string.on_reading_version);
				LightApplication.getInstance().sendCommands(
						new int[] { 4 });
				LightApplication
						.getInstance()
						.sendCommands(new int[] { 2 });
			} else if (!TextUtils.isEmpty(LightProvider.getScspString("key_device_version"))) {
				deviceVersionText
						.setText(LightProvider.getScspString("key_device_version"));
			}
		} else {
			deviceVersionText.setText(tempVersion);
		}
	}

	private void startFirmwareUpdate() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// Registered before the checks, so it is active even when a toast ends the attempt.
		deviceUpdateController.register();

		// Any device state other than 4 (connected) stops here with a toast; then the battery
		// level and the charge state (2: on its charger) decide.
		batteryLevel = LightApplication.getInstance().getLastState();
		updateType = LightApplication.getInstance().getBleState();
		if (LightApplication.getInstance().getDeviceState() != 4) {
			ToastUtils.showToast(this, R.string.device_not_connected_for_update);
		} else if (batteryLevel >= 50 && updateType == 2) {
			dialog = new CodeDialog(this);
			dialog.setIconMessage(R.drawable.ic_connected_small,
					R.string.device_update_tip);
			dialog.setPositiveButton(android.R.string.yes, new UpdateConfirmListener(this,dialog));
			dialog.setNegativeButton(android.R.string.no, null);
			dialog.show();
		} else if (updateType == 2) {
			ToastUtils.showToast(this, R.string.device_battery_low_for_update);
		} else if (batteryLevel > 0) {
			ToastUtils.showToast(this, R.string.device_battery_low_for_sync_config);
		} else {
			// Last branch: a dialog with a cancel listener is shown, updating is set, and command
			// 2 is sent to the device.
			dialog = new CodeDialog(this);
			dialog.hideTitle();
			dialog.setIconMessage(0, R.string.device_updating);
			dialog.setOnCancelListener(new DialogCancelListener(this));
			dialog.show();

			updating = true;
			LightApplication.getInstance().sendCommands(
					new int[] { 2 });
		}
	}

	// 默认下载目录中的固件更新文件，目前总是返回 null
	private File findDefaultUpdateFile() {
		return null;
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.device_update_button) {
			// Until the firmware version is known, this button only retries reading it, since the
			// update decision needs it.
			if (TextUtils.isEmpty(deviceVersion)) {
				showDeviceVersion();
			} else {
				// 固件更新
				// 首先看有没有在线下载的升级文件
				if (AppUpdater.hasNewDeviceVersion()) {
					File updateFile = AppUpdater.getDeviceUpdateFile();
					if (updateFile != null && updateFile.exists()) {
						startFirmwareUpdate();
					} else {
						AppUpdater.showDeviceUpdateDialog(this);
					}
				} else {
					// 否则在默认下载目录下找有没有对应的升级文件
					File updateFile = findDefaultUpdateFile();
					if (updateFile != null) {
						Log.d("CheckUpdataActivity", "found default device update file: "
										+ updateFile.getAbsolutePath());
						startFirmwareUpdate();
					}
				}
			}
		} else if (vid == R.id.app_update_button) {
			// The app button acts only when a newer app version exists: it installs the downloaded
			// APK if present and otherwise offers the download.
			if (AppUpdater.hasNewAppVersion()) {
				File updateFile = AppUpdater.getAppUpdateFile();
				if (updateFile != null && updateFile.exists()) {
					AppUpdater.installApk(updateFile);
				} else {
					AppUpdater.showAppUpdateDialog(this);
				}
			}
		} else if (vid == R.id.sn_layout) {
			if (!TextUtils.isEmpty(deviceSn)) {
				// Pre-decrement: with a known serial the fifth tap takes the count from 1 to 0 and
				// sends command 990; later taps go below 0 and do not match again.
				if (--pressCountdown == 0) {
					ToastUtils.showToast(this, R.string.set_mode_ok, Toast.LENGTH_LONG);
					// 进入开发者模式
					LightApplication.getInstance().sendCommands(
							new int[] { 990 });
				}
			}
		}
	}

	private void refreshUpdateButtons() {
		// Reset first, so the status ends as new_version when either the app or the device has an
		// update, and as check_version otherwise.
		statusText.setText(R.string.check_version);

		// Each update button is clickable only while its update exists, and its progress view is
		// shown along with it.
		if (AppUpdater.hasNewAppVersion()) {
			statusText.setText(R.string.new_version);
			findViewById(R.id.app_update_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.app_update_button).setClickable(true);
		} else {
			findViewById(R.id.app_update_progress).setVisibility(View.GONE);
			findViewById(R.id.app_update_button).setClickable(false);
		}

		boolean hasUpdate = AppUpdater.hasNewDeviceVersion();
		if (!hasUpdate) {
			// 如果没有最新版本下载下来，再看看默认路径下面是否有相应的固件
			File updateFile = findDefaultUpdateFile();
			if (updateFile != null) {
				hasUpdate = true;
			}
		}

		if (hasUpdate) {
			statusText.setText(R.string.new_version);
			findViewById(R.id.device_update_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.device_update_button).setClickable(true);
		} else {
			findViewById(R.id.device_update_progress).setVisibility(View.GONE);
			findViewById(R.id.device_update_button).setClickable(false);
		}

		statusText.setVisibility(View.VISIBLE);
		// Hides the search progress view once results are shown; needs initData to have assigned
		// progressView.
		progressView.setVisibility(View.GONE);
	}

	private void showUpdateProgressDialog() {
		// Reset so a new attempt does not inherit the previous failure type.
		failureType = 0;
		// Registered before command 999 is sent, so progress messages from the very start are
		// received.
		downloadController.register();

		LightApplication.getInstance().sendCommands(
				new int[] { 999 });

		dialog = new CodeDialog(this);
		View layout = getLayoutInflater().inflate(R.layout.view_ota_update_progress, null);
		// Kept in fields because handleMessage writes to them on each progress message and checks
		// downloadProgressView for null.
		downloadProgressView = (RoundProgressView) layout.findViewById(R.id.update_progress);
		errorText = (TextView) layout.findViewById(R.id.progressErrorText);
		progressPercentText = (TextView) layout.findViewById(R.id.progressPercentText);
		DataUtils.applyBoldFont(progressPercentText);

		dialog.setContentView(layout);
		dialog.hideTitle();

		// Not cancelable, so back and other keys go to ProgressKeyListener instead of closing the
		// dialog.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new ProgressKeyListener(this));
		dialog.show();
	}

	private void showUpdateFailedDialog() {
		dialog = new CodeDialog(this);
		dialog.hideTitle();
		dialog.setIconMessage(
				0,
				failureType == 1 ? R.string.app_update_failed_retry
						: R.string.device_update_failed_retry);
		dialog.setPositiveButton(R.string.common_tip,
				(View.OnClickListener) null);
		dialog.showButtons();

		dialog.setCancelable(true);
		dialog.setOnCancelListener(new FailureCancelListener(this));

		// Clears both the cached and the stored firmware version, so the next showDeviceVersion
		// reads it from the device again instead of showing the old value.
		deviceVersion = null;
		LightProvider.putScspString("key_device_version", "");
		dialog.show();
	}
}
