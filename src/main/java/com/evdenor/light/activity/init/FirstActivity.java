/*
 * Entry screen with a login button and a second button that opens OperationsActivity. initData
 * creates AccountLoginTask with a CallbackHandler that routes the task's messages back to
 * handleMessage. There, pendingSubmit records message 11003 and decides whether later messages
 * reset the task before connecting. The task is released and nulled in both finish and onDestroy;
 * the null checks turn whichever runs second into a no-op.
 */
package com.evdenor.light.activity.init;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ralviza.AccountLoginTask;
import ralviza.BaseActivity2;
import ralviza.CallbackHandler;
import ralviza.HandlerCallback;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

public class FirstActivity extends BaseActivity2 implements View.OnClickListener, HandlerCallback {

	private TextView firstButton;
	private TextView secondButton;
	private AccountLoginTask sessionManager;
	private boolean pendingSubmit = false;
	private CallbackHandler messageHandler = new CallbackHandler(this);

	public FirstActivity(int layoutResID) {
		super(layoutResID);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initViews() {
		firstButton = (TextView) findViewById(R.id.bt_login);
		secondButton = (TextView) findViewById(R.id.bt_register);
	}

	public FirstActivity() {
		this(2130903070);
	}

	@Override
	public void initData() {
		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
		sessionManager = new AccountLoginTask(this, messageHandler);
	}

	@Override
	public void onClick(View view) {
		if (R.id.bt_login == view.getId()) {
			// A false return from login() shows a toast. While sessionManager is null, the click
			// does nothing.
			if (sessionManager != null && !sessionManager.login()) {
				showToast(2131165308);
			}
		} else {
			launch(OperationsActivity.class);
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		if (sessionManager != null) {
			sessionManager.release();
			sessionManager = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sessionManager != null) {
			sessionManager.release();
			sessionManager = null;
		}
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Exiting needs two Back presses within backPressInterval. The first press shows a toast
		// and records the time. The second calls stopBlueService, finishes and kills the process.
		if ((now - lastBackPressedTime) > backPressInterval) {
			ToastUtils.showToast(this, 2131165440, backPressInterval);
			lastBackPressedTime = now;
		} else {
			LightApplication.getInstance().stopBlueService();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 11003) {
			pendingSubmit = true;
		} else if (msg.what == 12000) {
			if (pendingSubmit) {
				pendingSubmit = false;
				sessionManager.connect();
			} else {
				sessionManager.connect();
			}
		} else if (msg.what == 11004) {
			// Only arg1 0 with arg2 4 moves to registration. Otherwise, a pending submit resets
			// the task, clears the flag and connects again.
			if (msg.arg1 == 0 && msg.arg2 == 4) {
				launch(RegistActivty.class);
				finish();
			} else if (pendingSubmit) {
				sessionManager.reset();
				pendingSubmit = false;
				sessionManager.connect();
			}
		}
	}
}
