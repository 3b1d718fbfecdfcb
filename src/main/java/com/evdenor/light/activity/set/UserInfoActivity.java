/*
 * Edits the signed-in user's profile and binds a phone number through a captcha dialog. initViews
 * finds the form views and inflates the captcha layout once. initData copies the current user and
 * fills the form, or closes the screen when there is no user. Save, captcha and bind requests all
 * report back to onModelLoaded or onModelFailed, which branch on the response's request code;
 * error -14 starts a login whose success resends the failed request. A Timer drives the captcha
 * resend countdown, and onDestroy cancels it.
 */
package com.evdenor.light.activity.set;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ralviza.AccountApi;
import ralviza.ActionBarHelper;
import ralviza.ApiClient;
import ralviza.BaseActivity2;
import ralviza.CaptchaToken;
import ralviza.CodeDialog;
import ralviza.CodeDialogCancelListener;
import ralviza.CodeDialogConfirmListener;
import ralviza.CountdownTask;
import ralviza.Country;
import ralviza.DateSetListener;
import ralviza.KeyboardUtils;
import ralviza.HexUtil;
import ralviza.RefreshRunnable;
import ralviza.DataUtils;
import ralviza.SessionManager;
import ralviza.CountrySpinnerAdapter;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class UserInfoActivity extends BaseActivity2 implements View.OnClickListener {

	private TextView birthdayView;
	private EditText weightEdit;
	private EditText heightEdit;
	private TextView saveButton;
	private TextView phoneView;
	private EditText emailEdit;
	private RadioGroup sexGroup;
	private RadioGroup handTypeGroup;

	private Spinner countrySpinner;
	private CodeDialog codeDialog;
	private EditText phoneEdit;
	private EditText captchaEdit;
	private TextView captchaButton;
	private View dialogView;

	/**
	 * Working copy of the current user; the form writes into it, and it is saved to the
	 * application only after the server accepts a change.
	 */
	private UserModel user;

	/**
	 * Set by a rq_Captcha response; its token is sent with the phone binding, so binding cannot
	 * proceed while it is null.
	 */
	private CaptchaToken captchaResult;

	private Timer countdownTimer;
	private TimerTask countdownTask;
	/**
	 * Seconds left before the captcha button is enabled again, starting at 30 or 300 depending on
	 * how many codes have been requested.
	 */
	private int countdown;

	/**
	 * Request code of the last call that failed with -14, read after the re-login to decide which
	 * request to resend.
	 */
	private String failedRequest;

	private Runnable refreshTask = new RefreshRunnable(this);

	// accessors for the helper classes outside this package
	public static Runnable getRefreshTask(UserInfoActivity activity) {
		return activity.refreshTask;
	}

	public static TextView getCaptchaButton(UserInfoActivity activity) {
		return activity.captchaButton;
	}

	public static UserModel getUser(UserInfoActivity activity) {
		return activity.user;
	}

	public static TextView getBirthdayView(UserInfoActivity activity) {
		return activity.birthdayView;
	}

	public static boolean runCheckCaptchaInput(UserInfoActivity activity) {
		return activity.checkCaptchaInput();
	}

	public static void runResetCaptchaButton(UserInfoActivity activity) {
		activity.resetCaptchaButton();
	}

	public static void runSubmitPhoneVerification(UserInfoActivity activity) {
		activity.submitPhoneVerification();
	}

	public static void runTickCountdown(UserInfoActivity activity) {
		activity.tickCountdown();
	}

	public UserInfoActivity() {
		this(R.layout.activity_set_user);
	}

	public UserInfoActivity(int layoutResID) {
		super(layoutResID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		ActionBarHelper actionBar = new ActionBarHelper(this);
		actionBar.setTitle(R.string.set_user_info);
		actionBar.show();

		birthdayView = (TextView) findViewById(R.id.birthday);
		weightEdit = (EditText) findViewById(R.id.weight);
		heightEdit = (EditText) findViewById(R.id.height);
		saveButton = (TextView) findViewById(R.id.set_user_save);
		phoneView = (TextView) findViewById(R.id.phone_number);
		emailEdit = (EditText) findViewById(R.id.email);
		handTypeGroup = (RadioGroup) findViewById(R.id.hand_type_group);
		sexGroup = (RadioGroup) findViewById(R.id.sex_group);

		// captcha views
		dialogView = View.inflate(UserInfoActivity.this,
				R.layout.view_captcha, null);
		// These views come from the captcha layout inflated above, not from the activity content;
		// the same inflated view is later set on the CodeDialog.
		countrySpinner = (Spinner) dialogView.findViewById(R.id.country);
		CountrySpinnerAdapter.setup(this, countrySpinner, false, null);
		phoneEdit = (EditText) dialogView.findViewById(R.id.captcha_phone_number);
		captchaEdit = (EditText) dialogView.findViewById(R.id.captcha);
		captchaButton = (TextView) dialogView
				.findViewById(R.id.captcha_button);
	}

	@Override
	public void initData() {
		UserModel src = getCurrentUser();
		if (src == null) {
			finish();
		} else {
			// Edits go to the object returned by clone(), leaving the current user as it is until
			// a save succeeds; listeners are attached only on this branch because the other one
			// finishes the screen.
			user = src.clone();
			fillForm();
			birthdayView.setOnClickListener(this);
			saveButton.setOnClickListener(this);
			phoneView.setOnClickListener(this);

			captchaButton.setOnClickListener(this);
		}
	}

	private void fillForm() {
		String birthday = user.getDateOfBirth();
		try {
			// Stored birthdays are read as yyyyMMdd and shown with dots, e.g. 19900215 becomes
			// 1990.02.15; a null or shorter value throws, is caught, and is shown as it stands.
			birthday = birthday.substring(0, 4) + "."
					+ birthday.substring(4, 6) + "."
					+ birthday.substring(6, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		birthdayView.setText(birthday);
		// Weight and height are cast to int for display, so 65.7 shows as 65.
		weightEdit.setText((int) user.getWeight() + "");
		heightEdit.setText((int) user.getHeight() + "");
		phoneView.setText(user.getCellPhone() + "");
		emailEdit.setText(user.getEmail());
		// Any sex other than 1 checks the female button, and any hand type other than 1 checks
		// left.
		sexGroup.check(user.getSex() == 1 ? R.id.sex_male : R.id.sex_female);
		handTypeGroup.check(user.getHandType() == 1 ? R.id.hand_type_right
				: R.id.hand_type_left);
	}

	@Override
	public void onModelLoaded(BaseModel response) {
		String request = response.getRequest_code();
		if ("rq_setuser".equals(request)) {
			// isDirty is cleared before saveUser so the stored copy counts as unmodified; the
			// upload request and finish happen only on this success path.
			user.isDirty = false;
			LightApplication.getInstance().saveUser(user);
			UploadService.requestAppInfoUpload(true);
			finish();
		} else if ("rq_login".equals(request)) {
			user.setSid(response.getSID());
			// After a re-login triggered by error -14, the request that failed is resubmitted
			// with the new sid.
			if ("rq_setphone".equals(failedRequest)) {
				submitPhoneVerification();
			} else {
				submitProfile();
			}
		} else if ("rq_setphone".equals(request)) {
			// The stored number is rebuilt from the spinner and the field as they are now, so they
			// must still hold what was submitted.
			user.setCellPhone(buildPhoneNumber());
			LightApplication.getInstance().saveUser(user);
			phoneView.setText(user.getCellPhone());
		} else if ("rq_Captcha".equals(request)) {
			captchaResult = (CaptchaToken) response.getPL();
			// The send count is kept in LightProvider and grows by one per captcha response: sends
			// one to three wait 30 seconds, the fourth and later wait 300.
			int count = LightProvider.getScspInt("key_send_count") + 1;
			if (count <= 3) {
				countdown = 30;
			} else {
				countdown = 300;
			}
			LightProvider.putScspInt("key_send_count", count);
			// The button stays disabled until resetCaptchaButton runs at the end of the countdown.
			captchaButton.setEnabled(false);
			captchaButton.setBackgroundResource(R.drawable.captcha_outofdate);
			// Cancelling an earlier timer keeps two countdowns from decrementing the same field.
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			countdownTimer = new Timer();
			countdownTask = new CountdownTask(this);
			// A delay of 0 runs the first tick at once, then one every second.
			countdownTimer.schedule(countdownTask, 0, 1000L);
		}
	}

	@Override
	public void onModelFailed(BaseModel response) {
		// Re-enabled on every failure, since the captcha button is disabled while its request is
		// pending.
		captchaButton.setEnabled(true);
		int errorCode = response.getRC();
		if (errorCode == -14) {
			// sid error, login again.
			failedRequest = response.getRequest_code();
			ApiClient.getInstance().login(UserInfoActivity.this,
					UserInfoActivity.this, user.getUserName(),
					user.getPassword(), SessionManager.getInstance().getDeviceId());
		} else {
			super.onModelFailed(response);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.birthday) {
			// Defaults for an unset date are 1990, January, day 1; the stored month is 1-based and
			// DatePickerDialog expects 0-based, so a stored 3 opens March as 2.
			int year = user.getYear() > 0 ? user.getYear()
					: 1990;
			int month = user.getMonth() - 1 >= 0 ? user.getMonth() - 1 : 0;
			int day = user.getDay() >= 1 ? user.getDay() : 1;

			DatePickerDialog dialog = new DatePickerDialog(this,
					new DateSetListener(this), year, month, day);

			/** limit the birthday to between 1910 and seven years ago **/
			dialog.getDatePicker().setCalendarViewShown(false);
			Calendar calendar = Calendar.getInstance();
			calendar.set(1910, 0, 1, 0, 0, 0);
			dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
			calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, -7);
			dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
			dialog.show();
		} else if (id == R.id.set_user_save) {
			// A weight of 0, such as the fallback passed here, fails the 10 to 500 check below.
			float weight = HexUtil.parseFloatOr(KeyboardUtils.getText(weightEdit),
					0);
			float height = HexUtil.parseFloatOr(KeyboardUtils.getText(heightEdit),
					0);
			String email = emailEdit.getText().toString();
			boolean valid = true;
			// Email is optional: an empty field passes, and a non-empty one must pass
			// isValidEmail.
			if (!TextUtils.isEmpty(email) && !DataUtils.isValidEmail(email)) {
				valid = false;
			}

			// Checks run in the order weight, height, email, and only the first failing one is
			// reported.
			if (weight < 10.0F
					|| weight > 500.0F) {
				showToast(getString(R.string.set_user_invalid_weight));
				return;
			} else if (height < 30.0F
					|| height > 260.0F) {
				showToast(getString(R.string.set_user_invalid_height));
				return;
			} else if (!valid) {
				showToast(getString(R.string.set_user_invalid_email));
			} else {
				user.setWeight(weight);
				user.setHeight(height);
				user.setEmail(email);
				user.setHandType(handTypeGroup.getCheckedRadioButtonId() == R.id.hand_type_right ? 1
						: 0);
				user.setSex(sexGroup.getCheckedRadioButtonId() == R.id.sex_male ? 1
						: 0);

				// If isDirty is still false after the setters run, nothing is sent and the screen
				// closes.
				if (!user.isDirty) {
					finish();
				} else {
					submitProfile();
				}
			}
		} else if (id == R.id.phone_number) {
			// The dialog is built once and reused; only the two text fields are cleared on each
			// opening, so the country choice persists.
			if (codeDialog == null) {
				codeDialog = new CodeDialog(this);
				codeDialog.setView(dialogView);
				codeDialog.setPositiveButton(R.string.yes,
						new CodeDialogConfirmListener(this));
				codeDialog.setNegativeButton(R.string.no,
						new CodeDialogCancelListener(this));
				codeDialog.build();

				codeDialog.setIconAndTitle(R.drawable.dialog_title_phone_bg,
						R.string.user_bind_phone);
			}
			phoneEdit.setText("");
			captchaEdit.setText("");
			codeDialog.show();
		} else if (id == R.id.captcha_button) {
			KeyboardUtils.hideKeyboard(UserInfoActivity.this, phoneEdit);
			KeyboardUtils.hideKeyboard(UserInfoActivity.this, captchaEdit);

			if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
				showToast(R.string.user_phone_empty);
			} else {
				// Disabled until the response arrives: success starts the countdown, and failure
				// re-enables it in onModelFailed.
				captchaButton.setEnabled(false);
				Country code = (Country) countrySpinner
						.getSelectedItem();
				ApiClient.getInstance().requestCaptcha(UserInfoActivity.this,
						UserInfoActivity.this, phoneEdit.getText().toString(),
						code.dialCode);
			}
		}
	}

	/**
	 * Sends the whole profile with the current sid; an rq_setuser reply saves and closes, and a
	 * -14 reply logs in again and calls this once more.
	 */
	private void submitProfile() {
		ApiClient.getInstance().setUser(
				UserInfoActivity.this,
				UserInfoActivity.this,
				user.getSid(),
				user.getDateOfBirth(),
				user.getSex(),
				user.getHeight(),
				user.getWeight(),
				user.getEmail(),
				user.getHandType()
		);
	}

	/**
	 * Binds the phone number, using the token from the captcha response.
	 */
	private void submitPhoneVerification() {
		// captchaResult must be non-null here, which checkCaptchaInput requires; otherwise
		// getToken throws.
		AccountApi.getInstance().bindPhone(
				UserInfoActivity.this,
				UserInfoActivity.this,
				user.getSid(),
				buildPhoneNumber(),
				captchaResult.getToken(),
				captchaEdit.getText().toString()
		);
	}

	/**
	 * Formats the number as +dialCode-number, e.g. dial code 1 and text 5550100 give +1-5550100.
	 */
	private String buildPhoneNumber() {
		Country code = (Country) countrySpinner.getSelectedItem();
		return "+" + code.dialCode + "-" + phoneEdit.getText().toString();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so that no more ticks touch views after the activity is gone.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
			countdownTask = null;
		}
		super.onDestroy();
	}

	private void tickCountdown() {
		// Each call takes one second off and shows it; from 30, the thirtieth call reaches 0 and
		// resets the button.
		countdown--;
		captchaButton.setText(countdown + getString(R.string.countdown));

		if (countdown <= 0) {
			resetCaptchaButton();
		}
	}

	private void resetCaptchaButton() {
		captchaButton.setBackgroundResource(R.drawable.auth_button_bg);
		captchaButton.setEnabled(true);
		captchaButton.setText(R.string.captcha_send);

		// Both task and timer are cancelled and dropped so the next captcha response creates fresh
		// ones; the null check covers a reset with no running timer.
		if (countdownTimer != null) {
			countdownTask.cancel();
			countdownTimer.cancel();
			countdownTimer = null;
			countdownTask = null;
		}
	}

	/**
	 * @return false if not passed
	 */
	private boolean checkCaptchaInput() {
		// Checks the phone, then the code, then whether a captcha token exists, and reports only
		// the first failure.
		boolean passed = false;
		KeyboardUtils.hideKeyboard(UserInfoActivity.this, phoneEdit);
		KeyboardUtils.hideKeyboard(UserInfoActivity.this, captchaEdit);
		if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
			showToast(R.string.user_phone_empty);
		} else if (TextUtils.isEmpty(captchaEdit.getText().toString())) {
			showToast(R.string.user_captcha_empty);
		} else if (captchaResult == null) {
			showToast(R.string.user_captcha_invalid);
		} else {
			passed = true;
		}
		return passed;
	}

}
