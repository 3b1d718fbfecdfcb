/*
 * Settings screen that opens the user-info, update and about pages and handles login, logout and
 * unbinding of the device. Whether the user counts as bound is read each time from
 * LightApplication.getDeviceSn: refreshAccountView sets the account label and the unbind button
 * from it, and onClick branches on it. Login runs through an AccountLoginTask whose progress
 * arrives in handleMessage, where loginPending and connectTask together decide whether to connect,
 * retry or finish. The two receivers are registered in onResume and unregistered in onPause.
 */
package com.evdenor.light.activity.set;

import android.annotation.SuppressLint;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralviza.AccountLoginTask;
import ralviza.AccountLogoutRunnable;
import ralviza.BaseActivity2;
import ralviza.CallbackHandler;
import ralviza.CodeDialog;
import ralviza.DeviceConnectStateReceiver;
import ralviza.DeviceInfoReceiver;
import ralviza.HandlerCallback;
import ralviza.LogoutListener;
import ralviza.SysSetDeviceListener;
import ralviza.UnbindListener;
import ralviza.UserStatusTask;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;

public class SysSetActivity extends BaseActivity2 implements View.OnClickListener,
		HandlerCallback {
	private LinearLayout userInfoLayout, updateLayout, aboutLayout;
	private LinearLayout accountLayout;
	private TextView switchStatusText;
	private TextView accountActionText;
	private AccountLoginTask connectTask;
	/**
	 * Set by message 11003 and cleared by the next connect or retry, so a failed login is retried
	 * at most once per 11003.
	 */
	private boolean loginPending = false;// 是否等待连接
	private DeviceConnectStateReceiver dataController = new UserStatusTask(
			this);
	private DeviceInfoReceiver deviceController = new SysSetDeviceListener(
			this);
	private CallbackHandler messageHandler = new CallbackHandler(this);

	/**
	 * Used by the listeners that change the bracelet binding.
	 */
	public static void refresh(SysSetActivity activity) {
		activity.refreshAccountView();
	}

	public SysSetActivity(int layoutResID) {
		super(layoutResID);
	}

	public SysSetActivity() {
		this(R.layout.activity_setting);
	}

	@Override
	public void initViews() {
		setHeaderTitle(R.string.title_setting);
		titleBar.init();

		userInfoLayout = (LinearLayout) findViewById(R.id.userInfoLayout);
		updateLayout = (LinearLayout) findViewById(R.id.updateLayout);
		aboutLayout = (LinearLayout) findViewById(R.id.aboutLayout);
		accountLayout = (LinearLayout) findViewById(R.id.accountLayout);
		accountActionText = (TextView) findViewById(R.id.accountActionText);
		switchStatusText = (TextView) findViewById(R.id.switchStatusText);
	}

	@Override
	public void initData() {
		userInfoLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		accountLayout.setOnClickListener(this);
		findViewById(R.id.unbindButton).setOnClickListener(this);
	}

	private void refreshAccountView() {
		// A non-empty serial means logged in: the row offers logout and unbind is enabled;
		// otherwise the row offers login and unbind is disabled.
		if (!TextUtils.isEmpty(LightApplication.getDeviceSn())) {
			accountActionText.setText(R.string.action_logout);
			findViewById(R.id.unbindButton).setEnabled(true);
		} else {
			accountActionText.setText(R.string.action_login);
			findViewById(R.id.unbindButton).setEnabled(false);
		}
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.userInfoLayout) {
			launch(UserInfoActivity.class, true);
		} else if (vid==R.id.updateLayout) {
			launch(CheckUpdataActivity.class, true);
		} else if (vid==R.id.aboutLayout) {
			launch(AboutActivity.class, true);
		} else if (vid==R.id.accountLayout) {
			if (TextUtils.isEmpty(LightApplication.getDeviceSn())) {
				// Any earlier task is released before a new one replaces it, so only one login
				// task is live; login returning false leads only to the no-network toast.
				if (connectTask != null) {
					connectTask.release();
				}

				connectTask = new AccountLoginTask(this,messageHandler);
				if (!connectTask.login()) {
					showToast(R.string.talk_network_none);
				}
			} else {
				// Logged in: logout happens only after the user confirms in the dialog.
				CodeDialog dialog = new CodeDialog(this);
				dialog.setPositiveButton(android.R.string.ok, new LogoutListener(this));
				dialog.setNegativeButton(android.R.string.cancel, null);
				dialog.showButtons();
				dialog.setIconMessage(R.drawable.ic_connected_small,
						R.string.logout_success);
				dialog.show();
			}
		} else if (vid==R.id.unbindButton) {
			if (TextUtils.isEmpty(LightApplication.getDeviceSn())) {
				showToast(R.string.auth_not_logged);
			} else {
				// Unbinding needs the device connected; otherwise data sync is resumed and a
				// dialog reports the device as already unbound on the server.
				if (isConnected()) {
					CodeDialog dialog = new CodeDialog(this);
					dialog.setPositiveButton(R.string.button_ok, new UnbindListener(this));
					dialog.setNegativeButton(R.string.button_cancel, null);
					dialog.showButtons();
					dialog.setIconMessage(R.drawable.ic_connected_small, R.string.is_unbind_device);
					dialog.show();
				} else {
					resumeDataSync();
					CodeDialog dialog = CodeDialog.create(this,R.string.common_tip, R.string.device_unbinded_from_server);
					dialog.setPositiveColor(R.color.dialog_positive_text);
					dialog.setNegativeColor(R.color.dialog_negative_text);
					dialog.show();
				}
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		int what = msg.what;
		// 11003 only marks the login as waiting; 12000 then connects if a task exists, or just
		// clears the flag if there is none.
		if (what == 11003) {
			loginPending = true;
		} else if (what == 12000) {
			if (connectTask == null) {
				loginPending = false;
			} else {
				if (loginPending) {
					loginPending = false;
					connectTask.connect();
				} else {
					connectTask.connect();
				}
			}
		} else if (what == 11004) {
			// Success needs arg1 0 and arg2 4: the view is refreshed, the task released and
			// dropped, and AccountLogoutRunnable runs on a new thread with the current user model.
			if (msg.arg1 == 0 && msg.arg2 == 4) {// 成功登录
				if (connectTask != null) {
					refreshAccountView();
					connectTask.release();
					connectTask = null;

					UserModel user = LightApplication.getInstance().getUserModel();
					Thread thread = new Thread(new AccountLogoutRunnable(this,user));
					thread.start();
				}
			} else {
				// Other results retry only while a login is waiting: the task is reset and
				// connected again with the flag cleared, so a second failure without a new 11003
				// is ignored.
				if (loginPending) {
					if (connectTask == null) {
						loginPending = false;
					} else {
						connectTask.reset();
						loginPending = false;
						connectTask.connect();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshAccountView();

		// Paired with onPause so neither receiver stays registered while the screen is in the
		// background.
		dataController.register();
		deviceController.register();
	}

	@Override
	protected void onPause() {
		super.onPause();

		dataController.unregister();
		deviceController.unregister();
	}

	@Override
	public void finish() {
		super.finish();
		// Released on finish so the login task does not outlive the screen.
		if (connectTask != null) {
			connectTask.release();
		}
	}

	private boolean isConnected() {
		return LightApplication.isDeviceConnected();
	}

	private void updateSwitchText(boolean show) {
		switchStatusText
				.setText(show ? R.string.alway_update : R.string.no_update);
	}

	private void resumeDataSync() {
		try {
			// Registers the data receiver only while the session is active; any exception from the
			// check or the register call is ignored.
			if (!LightApplication.getInstance().isSessionActive()) {
				return;
			}
			dataController.register();
		} catch (Exception e) {
		}
	}
}
