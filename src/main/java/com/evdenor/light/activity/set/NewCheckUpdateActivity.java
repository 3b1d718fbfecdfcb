/*
 * Shows the app and bracelet firmware versions, offers upgrade buttons and drives a bracelet
 * firmware upgrade. Callbacks from the version and OTA progress receivers, and the cancel of the
 * result dialog, become handler messages that onMessage applies to the views. AppUpdater's check
 * callbacks switch between loading bars and upgrade buttons. A bracelet upgrade runs from
 * checkAndConfirmUpgrade through a confirm dialog to startUpgrade, whose progress dialog closes
 * when status -99 arrives and is followed by a result dialog. Views must be bound by
 * getRunningInstance before applyViewStyle or any message touches them.
 */
package com.evdenor.light.activity.set;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ralviza.ConfirmDialog;
import ralviza.DeviceInfoReceiver;
import ralviza.GattDfuUpdater;
import ralviza.TabActivity;
import ralviza.WeakMessageHandler;
import ralviza.OtaProgressReceiver;
import ralviza.ProgressLoadingDialog;
import ralviza.AppUpdater;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.io.File;

public class NewCheckUpdateActivity extends TabActivity
		implements
			View.OnClickListener,
			WeakMessageHandler.MessageListener, AppUpdater.UpdateListener {

	private MainTitleBar titleBar;
	private TextView appVersionView, braceletVersionView;
	private TextView appUpgradeButton, braceletUpgradeButton;
	private TextView braceletSnView, braceletMacView;
	private ProgressBar appLoadingBar, braceletLoadingBar;
	
	/**
	 * Set once the file named in the intent extra has been offered for upgrade, so later resumes
	 * with the same intent don't prompt again; onNewIntent clears it.
	 */
	private boolean updateFileHandled = false;
	/**
	 * Outcome of the running upgrade: startUpgrade resets it to 0, status -10 sets 1 and status -9
	 * sets 2; only 1 gives the success message in showUpgradeResult.
	 */
	private int upgradeStatus = 0;
	/**
	 * Countdown of serial-number taps while a device is bound; the tap that takes it from 1 to 0
	 * sends the log fetch command, and the counter is never reset.
	 */
	private int tapCount = 5;
	/**
	 * View id returned by the title bar for its right button, matched in onClick to start a check
	 * with true.
	 */
	private int refreshButtonId = 0;
	private ProgressLoadingDialog progressDialog;
	/**
	 * The receivers below post here instead of touching views, and messages are delivered to
	 * onMessage.
	 */
	private WeakMessageHandler handler = new WeakMessageHandler(this);
	private OtaProgressReceiver progressListener = new OtaProgressReceiver() {

		// Progress lands in arg1 and statusCode in arg2, which onMessage reads as status and
		// errorCode.
		@Override
		public void onOtaProgress(final int progress, final int statusCode) {
			// 1020: upgrade progress
			handler.obtainMessage(1020, progress, statusCode)
					.sendToTarget();
		}
	};
	
	private DeviceInfoReceiver versionListener = new  DeviceInfoReceiver() {
		@Override
		public void onDeviceInfo(int type, String info) {
			// type 4 carries the device version; 1002: device version message
			if(type == 4) {
				handler.obtainMessage(1002, info).sendToTarget();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		versionListener.register();
		// Views must be bound first, since applyViewStyle writes to them.
		getRunningInstance();
		applyViewStyle();

	}
	
	
	@Override
	protected int getLayoutResId() {
		return R.layout.check_update;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A showing progress dialog is dismissed so it does not outlive the activity window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		versionListener.unregister();
		progressListener.unregister();
	}

	// get view
	public void getRunningInstance() {
		titleBar = (MainTitleBar) findViewById(R.id.titlebar);
		appVersionView = (TextView) findViewById(R.id.upgrade_app_version);

		braceletVersionView = (TextView) findViewById(R.id.upgrade_bracelet_ver);
		appUpgradeButton = (TextView) findViewById(R.id.upgrade_app_btn);

		braceletUpgradeButton = (TextView) findViewById(R.id.upgrade_bracelet_btn);

		braceletSnView = (TextView) findViewById(R.id.upgrade_bracelet_sn);
		braceletMacView = (TextView) findViewById(R.id.upgrade_bracelet_mac);
		appLoadingBar = (ProgressBar) findViewById(R.id.upgrade_app_loading);
		braceletLoadingBar = (ProgressBar) findViewById(R.id.upgrade_bracelet_loading);

	}

	// set view style
	public void applyViewStyle() {
		
		titleBar.setFavoriteViewVisibility(View.GONE);
		titleBar.setTitle(getString(R.string.ui_sys_set_check_updata), this);
		refreshButtonId = titleBar.setRightButton(getResources().getDrawable(
				R.drawable.upgrade_refresh_btn), this);
		appVersionView.setText("2.6.3");

		// The value from getDeviceSn fills the MAC field; when it is empty, all three device
		// fields show the no-device text and no version is requested.
		String macStr = LightApplication.getDeviceSn();
		if (!TextUtils.isEmpty(macStr)) {
			braceletMacView.setText(macStr);
			String sn = LightProvider.getScspString("key_device_sn");
			braceletSnView.setText(sn);
			updateBraceletVersion();
		} else {
			braceletSnView.setText(R.string.ui_sys_no_device);
			braceletVersionView.setText(R.string.ui_sys_no_device);
			braceletMacView.setText(R.string.ui_sys_no_device);
		}

		// bracelet update button listener
		braceletUpgradeButton.setOnClickListener(this);
		appUpgradeButton.setOnClickListener(this);
		braceletSnView.setOnClickListener(this);

		updateUpgradeButtons();

		
	}

	// on activity new intent
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets onResume read the new extra, and clearing the flag lets a new
		// file path prompt again.
		setIntent(intent);
		updateFileHandled = false;
	}

	// on activity resume
	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		if (intent != null) {
			String path = intent.getStringExtra("extra.update.device.file");
			// The file is only checked for existence; checkAndConfirmUpgrade works from device
			// state and does not take the path.
			if (path != null && !updateFileHandled) {
				Uri uri = Uri.parse(path);
				File file = new File(uri.getPath());

				if (file.exists()) {
					updateFileHandled = true;
					checkAndConfirmUpgrade();
				}
			}
		}
		// Runs on every resume with false, while the refresh button passes true; onCheckStart and
		// onCheckFinish report back.
		AppUpdater.checkUpdatesAsync(false, this);
	}

	// listen start check state
	@Override
	public void onCheckStart() {
		if (!isFinishing()) {
			braceletUpgradeButton.setVisibility(View.GONE);
			appUpgradeButton.setVisibility(View.GONE);
			appLoadingBar.setVisibility(View.VISIBLE);
			braceletLoadingBar.setVisibility(View.VISIBLE);
		}
	}

	// listen finish check state
	@Override
	public void onCheckFinish() {
		if (!isFinishing()) {
			// Rebuilds button visibility, which also hides the loading bars shown by onCheckStart.
			updateUpgradeButtons();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// bracelet upgrade
		if (id == R.id.upgrade_bracelet_btn) {
			// An empty connected-version string is treated as no connected device; the version is
			// requested again so a later tap can proceed.
			if (TextUtils.isEmpty(LightProvider.getFcspString("device_version_con"))) {
				ToastUtils.showToast(this,R.string.no_device_connected);
				updateBraceletVersion();
				return;
			}
			// An existing downloaded firmware file goes straight to the battery and connection
			// check; otherwise AppUpdater shows its download dialog.
			if (AppUpdater.hasNewDeviceVersion()) {
				File file = AppUpdater.getDeviceUpdateFile();
				if (file != null && file.exists()) {
					checkAndConfirmUpgrade();
				} else {
					AppUpdater.showDeviceUpdateDialog(this);
				}
			} else {
				// findBraceletFile returns null, so with no newer version this branch does
				// nothing.
				File file = findBraceletFile();
				if (file != null) {
					checkAndConfirmUpgrade();
				}
			}
		}
		// app upgrade
		if (id == R.id.upgrade_app_btn) {
			// With no newer app version the button does nothing.
			if (AppUpdater.hasNewAppVersion()) {
				File file = AppUpdater.getAppUpdateFile();
				if (file != null && file.exists()) {
					AppUpdater.installApk(file);
				} else {
					AppUpdater.showAppUpdateDialog(this);;
				}
			}
		}
		// tapping the serial number five times starts a log fetch
		if (id == R.id.upgrade_bracelet_sn) {
			// Taps count only while a device is bound; taps after the fifth keep lowering the
			// counter and send nothing.
			if (LightApplication.isDeviceBound()) {
				--tapCount;
				if (tapCount == 0) {
					ToastUtils.showToast(NewCheckUpdateActivity.this,R.string.ui_sys_msg_start_fetch, Toast.LENGTH_LONG);
					// fetch log
					LightApplication.getInstance().sendCommands(new int[]{990});
				}
			}
		}
		if (id == refreshButtonId) {
			AppUpdater.checkUpdatesAsync(true, this);
		}
	}

	// update upgrade version buttons
	private void updateUpgradeButtons() {

		//get app newv ersion
		if (AppUpdater.hasNewAppVersion()) {
			appUpgradeButton.setVisibility(View.VISIBLE);
		} else {
			appUpgradeButton.setVisibility(View.GONE);
		}
		
		//get bracelet new version
		boolean hasNewVersion = AppUpdater.hasNewDeviceVersion();
		// findBraceletFile returns null, so visibility follows AppUpdater alone.
		if(!hasNewVersion && findBraceletFile() != null){
			hasNewVersion = true;
		}
		if(hasNewVersion){
			braceletUpgradeButton.setVisibility(View.VISIBLE);
		}else{
			braceletUpgradeButton.setVisibility(View.GONE);
		}

		//hide loading indicators
		appLoadingBar.setVisibility(View.GONE);
		braceletLoadingBar.setVisibility(View.GONE);
	}

	// get bracelet version
	private void updateBraceletVersion() {

		// Prefers the connected-version string. If it is empty and a device is connected, it shows
		// loading and sends commands 4 and 2; a type 4 reply comes back as message 1002. If
		// disconnected, it falls back to the stored version and leaves the text unchanged when
		// none is stored.
		String fcsVersion = LightProvider.getFcspString("device_version_con");
		if (TextUtils.isEmpty(fcsVersion)) {
			if (LightApplication.isDeviceConnected()) {
				braceletVersionView
						.setText(R.string.ui_sys_set_loading);
				LightApplication.getInstance().sendCommands(new int[]{4});
				LightApplication.getInstance().sendCommands(new int[]{2});

			} else {
				if (!TextUtils.isEmpty(LightProvider.getScspString("key_device_version"))) {
					braceletVersionView.setText(LightProvider.getScspString("key_device_version"));
				}
			}

		} else {
			braceletVersionView.setText(fcsVersion);
		}

	}

	// on activity Message Callback
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		// Progress that arrives while no progress dialog is showing is dropped.
		case 1020:
			// upgrade progress
			int status = msg.arg1, errorCode = msg.arg2;
			// if not visible, ignore all status
			if (progressDialog != null && progressDialog.isShowing()) {
				// -99 ends the upgrade: the keep-screen-on flag, the dialog and the progress
				// listener are released, and the result is chosen from upgradeStatus.
				if (status == -99) {
					// upgrade finished
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					progressDialog.dismiss();
					progressListener.unregister();
					showUpgradeResult();
				} else {

					// Any other status keeps the screen on while the upgrade runs.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					// A negative status is looked up in statusMessages and shown only when the
					// lookup gives a positive value; a non-negative status is passed as plain
					// progress.
					if (status < 0) {
						if (status == -10) {
							upgradeStatus = 1;
						} else if (status == -9) {
							upgradeStatus = 2;
						}

						if (GattDfuUpdater.statusMessages.get(status) > 0) {
							progressDialog.updateProgress(GattDfuUpdater.statusMessages.get(status), status);
						}
					} else {
						progressDialog.updateProgress(status);
					}

					// A positive error code replaces the text with the formatted error, so
					// errorCode 5 shows msg_pg_error filled with 5.
					if (errorCode > 0) {
						progressDialog.updateProgress(
								getString(R.string.msg_pg_error, Integer.valueOf(errorCode)), status);
					}

				}
			}
			break;
		case 1002:
			// device version received
			String version = msg.obj.toString();
			// The stored version is written only when it changed; the buttons are then refreshed.
			if (!version.equals(LightProvider.getScspString("key_device_version"))) {
				LightProvider.putScspString("key_device_version", version);
			}
			braceletVersionView.setText(msg.obj.toString());
			updateUpgradeButtons();
			break;
		case 1010:
			// refresh after the upgrade result dialog was closed
			updateBraceletVersion();
			updateUpgradeButtons();
			break;
		default:
			break;

		}
	}

	//check and confirm upgrade
	private void checkAndConfirmUpgrade() {
		// Any earlier progress dialog is dismissed before a new attempt.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		int batteryLevel = LightApplication.getInstance().getLastState();
		int batteryState = LightApplication.getInstance().getBleState();
		// device state 4: connected; charge state 2: on its charger
		if (LightApplication.getInstance().getDeviceState() == 4 && batteryLevel > 0) {
			if (batteryLevel >= 50 && batteryState == 2) {
				String alertMsg = getString(R.string.msg_ota_confirm_burn);
				ConfirmDialog dialog = new ConfirmDialog(this, alertMsg);
				dialog.setConfirmButton(R.string.confirm,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startUpgrade();
					}
				});
				dialog.setCancelButton(R.string.dialog_cancel, null);
				dialog.show();
			} else if (batteryState == 2) {
				ToastUtils.showToast(this,R.string.err_ota_battery);
			} else if (batteryLevel > 0) {
				ToastUtils.showToast(this,R.string.err_ota_charge);
			}
		} else {
			ToastUtils.showToast(this,R.string.err_ota_not_connect);
		}
	}

	// start upgrade
	private void startUpgrade() {
		upgradeStatus= 0;
		// The listener is registered before command 999 is sent and the dialog is shown last, so
		// onMessage drops any progress until the dialog is showing.
		progressListener.register();
		LightApplication.getInstance().sendCommands(new int[]{999});
		progressDialog = new ProgressLoadingDialog(NewCheckUpdateActivity.this);
		// The dialog is not cancelable, so back presses only feed the counter below, and returning
		// false leaves the key unconsumed.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			int keyPressCount = 0;

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {

				// ten back presses cancel the upgrade
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					++keyPressCount;
					// Only the tenth release sends 998; the counter lives in this listener, so
					// each upgrade starts again from zero.
					if (keyPressCount == 10) {
						LightApplication.getInstance().sendCommands(new int[]{998});
					}
				}
				return false;
			}
		});
		progressDialog.show();
	}

	// upgrade result
	private void showUpgradeResult() {
		// A run succeeds only if status -10 was its last -10 or -9 status; a run that never
		// reported -10 shows failure.
		String message = (upgradeStatus == 1) ? getString(R.string.msg_pg_done_success) : getString(R.string.msg_pg_done_fail);
		ConfirmDialog dialog = new ConfirmDialog(this, message);
		dialog.setConfirmButton(getString(R.string.confirm), null);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling posts 1010 so the version text and buttons are refreshed.
				handler.sendEmptyMessage(1010);
			}
		});
		// The stored version is cleared, so the offline fallback in updateBraceletVersion leaves
		// the text unchanged instead of showing the version from before the upgrade.
		LightProvider.putScspString("key_device_version", "");
		dialog.show();
	}

	// no local bracelet firmware file is looked up; always returns null
	private File findBraceletFile() {
		LightProvider.getFcspString("device_version_con");
		return null;
	}

}
