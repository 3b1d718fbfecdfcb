/*
 * Registers a phone number with an SMS captcha, logs in, and moves to CompleteUserInfoActivity.
 * onModelLoaded chains replies: "rq_Captcha" stores the token and starts the resend countdown,
 * "rq_regist" pulls the password from the raw JSON and logs in, and "rq_login" saves the user with
 * its session id. A registration failure with code -104 shows a dialog whose confirm button opens
 * LoginActivity with the full phone. The static accessors and tick() expose the button and
 * countdown step to helpers such as RegistCountdownTask.
 */
package com.evdenor.light.activity.init;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ralviza.ApiClient;
import ralviza.BaseActivity2;
import ralviza.CaptchaToken;
import ralviza.Country;
import ralviza.DialogUtils;
import ralviza.KeyboardUtils;
import ralviza.RegistCountdownRunnable;
import ralviza.RegistCountdownTask;
import ralviza.SessionManager;
import ralviza.CountrySpinnerAdapter;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.provider.LightProvider;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivty extends BaseActivity2 implements View.OnClickListener {

	private EditText phoneEdit;
	private EditText captchaEdit;
	private TextView sendCodeButton;
	private TextView registButton;
	private TextView loginButton;
	private TextView agreementLink;
	private Runnable tickRunnable = new RegistCountdownRunnable(this);
	private UserModel userModel;
	private CaptchaToken captchaModel;
	private Timer timer;
	private TimerTask timerTask;
	private int countdown;
	private TextView resendText;
	private TextView cancelText;
	private Dialog dialog;
	private View dialogView;
	private Spinner countrySpinner;

	public static void tick(RegistActivty activty) {
		activty.updateCountdown();
	}

	public static Runnable getTickRunnable(RegistActivty activty) {
		return activty.tickRunnable;
	}

	public static TextView getSendCodeButton(RegistActivty activty) {
		return activty.sendCodeButton;
	}

	public RegistActivty() {
		this(2130903082);
	}

	public RegistActivty(int layoutResId) {
		super(layoutResId);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initViews() {
		agreementLink = (TextView) findViewById(R.id.tx_agreement);
		agreementLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sendCodeButton = (TextView) findViewById(R.id.bt_send_code);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		captchaEdit = (EditText) findViewById(R.id.et_captcha);
		registButton = (TextView) findViewById(R.id.bt_regist);
		loginButton = (TextView) findViewById(R.id.tx_login);
		loginButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// The dialog content is inflated once with no parent, and its buttons are wired in
		// initData. The same dialog is reused for each -104 failure.
		dialogView = LayoutInflater.from(this).inflate(2130903119, null);
		resendText = (TextView) dialogView.findViewById(R.id.bt_ok);
		cancelText = (TextView) dialogView.findViewById(R.id.bt_cancel);
		countrySpinner = (Spinner) findViewById(R.id.spinner);
		CountrySpinnerAdapter.setup(this, countrySpinner, false, null);
	}

	@Override
	public void initData() {
		agreementLink.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registButton.setOnClickListener(this);
		resendText.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		// Before registering, only the user name and cell phone are filled in. The other fields
		// are sent with whatever a new UserModel holds.
		userModel = new UserModel();
		dialog = DialogUtils.create(this, dialogView, null);
		String phone = SessionManager.getInstance().getLastPhone();
		if (!TextUtils.isEmpty(phone)) {
			phoneEdit.setText(phone);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.tx_agreement == id) {
			// The agreement link has no action
		} else if (R.id.bt_send_code == id) {
			KeyboardUtils.hideKeyboard(this, phoneEdit);
			KeyboardUtils.hideKeyboard(this, captchaEdit);
			if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
				showToast(2131165443);
			} else {
				sendCodeButton.setEnabled(false);
				String countryCode = ((Country) countrySpinner.getSelectedItem()).dialCode;
				ApiClient.getInstance().requestCaptcha(this, this, phoneEdit.getText().toString(), countryCode);
			}
		} else if (R.id.bt_regist == id) {
			KeyboardUtils.hideKeyboard(this, phoneEdit);
			KeyboardUtils.hideKeyboard(this, captchaEdit);
			// Register needs a phone, then a typed code, then a stored token, checked in that
			// order and stopping at the first that is missing.
			if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
				showToast(2131165443);
			} else if (TextUtils.isEmpty(captchaEdit.getText().toString())) {
				showToast(2131165442);
			} else if (captchaModel == null) {
				showToast(2131165441);
			} else {
				// User name and cell phone are both the "+code-number" string, so the later login
				// uses that string as the name.
				userModel.setUserName(getFullPhone());
				userModel.setCellPhone(getFullPhone());
				ApiClient.getInstance().regist(this, this, captchaModel.getToken(), captchaEdit.getText().toString(), userModel.getUserName(), userModel.getNickName(), userModel.getDateOfBirth(), userModel.getSex(),
						userModel.getHeight(), userModel.getWeight(), userModel.getCellPhone());
			}
		} else if (R.id.tx_login == id) {
			KeyboardUtils.hideKeyboard(this, phoneEdit);
			KeyboardUtils.hideKeyboard(this, captchaEdit);
			finish();
			launch(LoginActivity.class, getFullPhone(), true);
		} else if (R.id.bt_ok == id) {
			dialog.dismiss();
			finish();
			launch(LoginActivity.class, getFullPhone(), true);
		} else if (R.id.bt_cancel == id) {
			dialog.dismiss();
		}
	}

	private void updateCountdown() {
		countdown--;
		sendCodeButton.setText(countdown + getString(2131165590));
		if (countdown <= 0) {
			// At zero the button gets back its background, label and clickability, and the timer
			// is stopped and cleared so that a new captcha reply can start another.
			sendCodeButton.setBackgroundResource(2130837591);
			sendCodeButton.setEnabled(true);
			sendCodeButton.setText(2131165591);
			if (timerTask != null) {
				timerTask.cancel();
				timer.cancel();
				timer = null;
				timerTask = null;
			}
		}
	}

	@Override
	public void onModelLoaded(BaseModel model) {
		if ("rq_Captcha".equals(model.getRequest_code())) {
			// 获取验证码成功
			captchaModel = (CaptchaToken) model.getPL();
			// The count is kept in the same "key_send_count" entry that LoginActivity uses. The
			// first three sends wait 30 seconds and later ones 300. A successful login resets the
			// count to 0.
			int count = LightProvider.getScspInt("key_send_count") + 1;
			if (count <= 3) {
				countdown = 30;
			} else {
				countdown = 5 * 60;
			}
			LightProvider.putScspInt("key_send_count", count);
			sendCodeButton.setEnabled(false);
			sendCodeButton.setBackgroundResource(2130837593);
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timerTask = new RegistCountdownTask(this);
			timer.schedule(timerTask, 0, 1000);
		} else if ("rq_regist".equals(model.getRequest_code())) {
			showToast(2131165449);
			String psw = "";
			String response = model.getResponse();
			if (response != null) {
				JSONObject jb;
				try {
					// The password is read from the response's "PL" object. On bad JSON or a
					// missing key, the exception is printed and psw stays empty; a null response
					// also leaves it empty.
					jb = new JSONObject(response).getJSONObject("PL");
					if (jb != null) {
						psw = jb.getString("Password");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The login that follows uses the user name and this password rather than the captcha.
			userModel.setPassword(psw);
			ApiClient.getInstance().login(this, this, userModel.getUserName(), userModel.getPassword(), SessionManager.getInstance().getDeviceId());
		} else if ("rq_login".equals(model.getRequest_code())) {
			showToast(2131165445);
			userModel.setSid(model.getSID());
			userModel.isDirty = false;
			LightApplication.getInstance().saveUser(userModel);
			LightProvider.putScspInt("key_send_count", 0);
			launch(CompleteUserInfoActivity.class);
			finish();
		}
	}

	@Override
	public void onModelFailed(BaseModel model) {
		// A -104 on "rq_regist" opens the go-to-login dialog, skips the base failure handler and
		// leaves the send button as it is.
		if ("rq_regist".equals(model.getRequest_code()) && -104 == model.getRC()) {
			dialog.show();
		} else {
			super.onModelFailed(model);
			sendCodeButton.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before destruction keeps the dialog from staying attached to a closed
		// activity.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
			timerTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// A second Back within backPressInterval calls stopBlueService, finishes and kills the
		// process; the first press only shows a toast.
		if ((now - lastBackPressedTime) > backPressInterval) {
			ToastUtils.showToast(this, 2131165440, backPressInterval);
			lastBackPressedTime = now;
		} else {
			LightApplication.getInstance().stopBlueService();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private String getFullPhone() {
		return String.format("+%s-%s", ((Country) countrySpinner.getSelectedItem()).dialCode, phoneEdit.getText().toString());
	}

}
