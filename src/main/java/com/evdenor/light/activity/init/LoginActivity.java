/*
 * Logs in with an SMS captcha. Replies reach onModelLoaded as a chain: "rq_Captcha" stores the
 * token and starts the resend countdown, and "rq_RetrievePwdByCaptcha" yields a user whose name
 * and password are used to log in. "rq_login" then supplies the session id used to fetch the
 * profile, and "rq_getuser" saves the merged user and opens HomeActivity. The static accessors and
 * tick() expose the send button, the user and the countdown step to helpers such as
 * LoginCountdownTask, which receives this activity.
 */
package com.evdenor.light.activity.init;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ralviza.ApiClient;
import ralviza.BaseActivity2;
import ralviza.CaptchaToken;
import ralviza.Country;
import ralviza.LoginBackgroundTask;
import ralviza.LoginCountdownRunnable;
import ralviza.LoginCountdownTask;
import ralviza.SessionManager;
import ralviza.CountrySpinnerAdapter;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.HomeActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.provider.LightProvider;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity2 implements View.OnClickListener {

	private EditText phoneEdit;
	private EditText captchaEdit;
	private TextView sendCodeButton;
	private TextView loginButton;
	private Runnable tickRunnable = new LoginCountdownRunnable(this);
	private Timer timer;
	private TimerTask timerTask;
	private int countdown;
	private CaptchaToken captchaModel;
	private UserModel userModel;
	private String phone;
	private Spinner countrySpinner;

	public static Runnable getTickRunnable(LoginActivity activity) {
		return activity.tickRunnable;
	}

	public static TextView getSendCodeButton(LoginActivity activity) {
		return activity.sendCodeButton;
	}

	public static UserModel getUserModel(LoginActivity activity) {
		return activity.userModel;
	}

	public static void tick(LoginActivity activity) {
		activity.updateCountdown();
	}

	public LoginActivity() {
		this(2130903077);
	}

	public LoginActivity(int layoutResId) {
		super(layoutResId);
	}

	@Override
	public void initViews() {
		setHeaderTitle(2131165572);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		captchaEdit = (EditText) findViewById(R.id.et_captcha);
		sendCodeButton = (TextView) findViewById(R.id.bt_send_code);
		loginButton = (TextView) findViewById(R.id.tx_login);
		countrySpinner = (Spinner) findViewById(R.id.spinner);
		CountrySpinnerAdapter.setup(this, countrySpinner, false, null);
	}

	@Override
	public void initParams() {
		super.initParams();
		if (getIntent().getExtras() != null) {
			phone = getIntent().getExtras().getString("data");
		}
	}

	@Override
	public void initData() {
		sendCodeButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		if (TextUtils.isEmpty(phone)) {
			phone = SessionManager.getInstance().getLastPhone();
		} else {
			// Keeps only the text after the first '-', so "+44-7700" becomes "7700". With no '-',
			// indexOf returns -1 and the whole string is kept.
			phone = phone.substring(phone.indexOf("-") + 1);
		}
		if (!TextUtils.isEmpty(phone)) {
			phoneEdit.setText(phone);
		}
		titleBar.setLeftButton(2130837599, this);
	}

	@Override
	public void onModelLoaded(BaseModel model) {
		if ("rq_Captcha".equals(model.getRequest_code())) {
			captchaModel = (CaptchaToken) model.getPL();
			// The send count persists in LightProvider. The first three sends wait 30 seconds and
			// every later one waits 300. A successful profile load resets the count to 0.
			int count = LightProvider.getScspInt("key_send_count") + 1;
			if (count <= 3) {
				countdown = 30;
			} else {
				countdown = 5 * 60;
			}
			LightProvider.putScspInt("key_send_count", count);
			sendCodeButton.setEnabled(false);
			sendCodeButton.setBackgroundResource(2130837593);

			// Cancelling a running timer first keeps two countdowns from ticking at once after a
			// quick resend.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timerTask = new LoginCountdownTask(this);
			// The timer task starts at once and repeats every 1000 ms.
			timer.schedule(timerTask, 0, 1000);
		} else if ("rq_RetrievePwdByCaptcha".equals(model.getRequest_code())) {
			userModel = (UserModel) model.getPL();
			userModel.setCellPhone(getFullPhone());
			ApiClient.getInstance().login(this, this, userModel.getUserName(), userModel.getPassword(), SessionManager.getInstance().getDeviceId());
		} else if ("rq_login".equals(model.getRequest_code())) {
			showToast(2131165445);
			userModel.setSid(model.getSID());
			ApiClient.getInstance().getUser(this, this, userModel.getSid());
		} else if ("rq_getuser".equals(model.getRequest_code())) {
			// The fetched profile replaces the local user, but its sid and password are copied
			// from the earlier model. The saved user therefore keeps the session from "rq_login"
			// and the password from "rq_RetrievePwdByCaptcha".
			UserModel userModel = (UserModel) model.getPL();
			userModel.setSid(this.userModel.getSid());
			userModel.setPassword(this.userModel.getPassword());
			userModel.isDirty = false;
			LightApplication.getInstance().saveUser(userModel);
			LightProvider.putScspInt("key_send_count", 0);
			new Thread(new LoginBackgroundTask(this)).start();

			launch(HomeActivity.class);
			finish();
		}
	}

	@Override
	public void onModelFailed(BaseModel model) {
		super.onModelFailed(model);
		// Re-enabling the button after any failed request lets the user ask for a code again.
		sendCodeButton.setEnabled(true);
	}

	private void updateCountdown() {
		// The count is decremented before it is shown, so starting from 30 the label reads 29, 28
		// and so on. At 0 the button gets back its background and label, and the timer is torn
		// down.
		countdown--;
		sendCodeButton.setText(countdown + getString(2131165590));
		if (countdown <= 0) {
			sendCodeButton.setBackgroundResource(2130837592);
			sendCodeButton.setEnabled(true);
			sendCodeButton.setText(2131165591);

			if (timerTask != null) {
				timerTask.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			timerTask = null;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (R.id.bt_send_code == id) {
			sendCodeButton.setEnabled(false);
			String countryCode = ((Country) countrySpinner.getSelectedItem()).dialCode;
			ApiClient.getInstance().requestCaptcha(this, this, phoneEdit.getText().toString(), countryCode);
		} else if (R.id.tx_login == id) {
			if (TextUtils.isEmpty(captchaEdit.getText().toString())) {
				showToast(2131165442);
			} else if (captchaModel == null) {
				showToast(2131165441);
			} else {
				ApiClient.getInstance().retrievePwdByCaptcha(this, this, captchaModel.getToken(), captchaEdit.getText().toString());
			}
		} else if (id == titleBar.getLeftButtonId()) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Back never exits from here; it opens registration and closes this screen.
		launch(RegistActivty.class, true);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timerTask.cancel();
			timer.cancel();
			timer = null;
			timerTask = null;
		}
		super.onDestroy();
	}

	private String getFullPhone() {
		// For example, dial code 44 and number 7700 give "+44-7700".
		return String.format("+%s-%s", ((Country) countrySpinner.getSelectedItem()).dialCode, phoneEdit.getText().toString());
	}

}
