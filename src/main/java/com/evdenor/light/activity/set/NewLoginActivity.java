/*
 * Runs a sign-in screen where the user enters a phone number (with a dial code from a country
 * spinner) or an email address, asks for a verification code, and logs in with that code. Every
 * server step is submitted to DataUploader's primary scheduler and its Future kept in a field; the
 * matching bus event then reaches RequestEventHandler on the main thread, which reads that Future
 * and submits the next step. Sending a code runs SendVerifyCode then SendSmsCode; logging in runs
 * CaptchaVerify, UserLoginTask, an optional HulkSyncPolicies, UserSessionTask and TokenRequest,
 * then opens the next screen. Email mode also needs a country found through location, which
 * CountryListener passes to onMessage through locationHandler.
 */
package com.evdenor.light.activity.set;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ralviza.AccountApi;
import ralviza.BindModuleJob;
import ralviza.CaptchaToken;
import ralviza.CaptchaVerify;
import ralviza.ConfirmDialog;
import ralviza.Country;
import ralviza.CountrySpinnerAdapter;
import ralviza.HexUtil;
import ralviza.DataUploader;
import ralviza.DeviceInfo2;
import ralviza.BusHolder;
import ralviza.ExitConfirmActivity;
import ralviza.HulkMacCheck;
import ralviza.HulkSyncPolicies;
import ralviza.HulkUtils;
import ralviza.KeyboardUtils;
import ralviza.DataUtils;
import ralviza.MockLocationProvider;
import ralviza.SendSmsCode;
import ralviza.SendVerifyCode;
import ralviza.TextValue;
import ralviza.TokenRequest;
import ralviza.ToastUtils;
import ralviza.UserLoginTask;
import ralviza.UserSessionTask;
import ralviza.WeakMessageHandler;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.HulkSwitchPhoneActivity;
import com.evdenor.light.activity.JoinHulkActivity;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, spinner-selection and handler-message listener for its own views, so UI input
 * funnels into onClick, onItemSelected and onMessage.
 */
public class NewLoginActivity extends ExitConfirmActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, WeakMessageHandler.MessageListener {
	private TextView titleTv;
	private Spinner countrySpinner;
	private TextView countryTv;
	private EditText phoneEdit;
	private EditText codeEdit;
	private Button sendCodeBtn;

	private Button loginBtn;
	private TextView goRegisterTv;
	private TextView areaCodeTv;
	private TextView switchModeTv;

    /**
     * Each Future holds the latest submitted request of one kind; the RequestEventHandler method
     * for that request's event reads its result with get().
     */
    private Future<DataUploader.UploadResponse> checkUserFuture;
    private Future<DataUploader.UploadResponse> getCodeFuture;
    private Future<DataUploader.UploadResponse> loginFuture;
	private Future<DataUploader.UploadResponse> insuranceFuture;
	private Future<DataUploader.UploadResponse> userInfoFuture;
	private Future<DataUploader.UploadResponse> appInfoFuture;
    private Future<DataUploader.UploadResponse> retrieveFuture;
	private Future<DataUploader.UploadResponse> hulkMacFuture;

    private ArrayList<Country> countries;
    private CountryListener countryListener;
    /**
     * Country found by location for email mode; stays null until onMessage receives a match, and
     * requestLoginCode will not send an email code while it is null.
     */
    private Country detectedLocation;
    private MockLocationProvider locationTask;
    private MockLocationProvider detectTask;
    private WeakMessageHandler locationHandler;

    /**
     * initData reads its first character as the login mode and the text after the first '-' as the
     * account; when empty, the device phone number is used instead.
     */
    private String savedAccount;
	/**
	 * User being logged in: filled from the captcha response, passed to the login, session, policy
	 * and token tasks, then replaced by the saved current user.
	 */
	private UserModel user;
	/**
	 * Token from a successful code send; login needs it (setLoading checks for null) and a mode
	 * switch clears it.
	 */
	private CaptchaToken codeToken;

	// modes of login, 0 for phone, 1 for email
	private int loginMode = 0;

	private RequestEventHandler eventHandler = new RequestEventHandler();

	private ArrayList<Double> values = new ArrayList<>();

	/**
	 * Views must be found before listeners are bound and before initData, which writes into
	 * phoneEdit and may switch mode; eventHandler is unregistered again in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		bindListeners();
		initData();
		BusHolder.getBus().register(eventHandler);
	}

	private void initData() {
		countries = DataUtils.loadCountryCodes(this);
		locationHandler = new WeakMessageHandler(this);

		if(TextUtils.isEmpty(savedAccount)){
			savedAccount = DeviceInfo2.getInstance().getPhoneNumber("");
		}else{
			// A saved value such as "0+44-12345" gives mode 0 from its first character
			// (HexUtil.parseIntOr with fallback 0); switchLoginMode takes the mode being left, so
			// the opposite value is passed: mode 1 passes 0 and lands in email mode, mode 0 passes
			// 1 and lands in phone mode.
			int accountMode = HexUtil.parseIntOr(savedAccount.substring(0,1),0);
			int accountModeSwitch = accountMode == 1 ? 0 : 1;
			switchLoginMode(accountModeSwitch);
		    // Keeps only the text after the first '-', so "0+44-12345" becomes "12345".
		    savedAccount = savedAccount.substring(savedAccount.indexOf("-") + 1);

		}
		// Filled in only now because switchLoginMode above empties phoneEdit.
		if(!TextUtils.isEmpty(savedAccount)){
			phoneEdit.setText(savedAccount);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.new_login;
	}

	public void initViews() {
		titleTv = (TextView) findViewById(R.id.login_page_title);
		countrySpinner = (Spinner) findViewById(R.id.login_country_spinner);
		countryTv = (TextView) findViewById(R.id.login_country_tv);
		phoneEdit = (EditText) findViewById(R.id.login_phone_number);
		codeEdit = (EditText) findViewById(R.id.login_verify_code);
		sendCodeBtn = (Button) findViewById(R.id.login_verify_send);
		loginBtn = (Button) findViewById(R.id.login_login_btn);
		goRegisterTv = (TextView) findViewById(R.id.login_go_register);
		areaCodeTv = (TextView) findViewById(R.id.login_area_code);
		switchModeTv = (TextView) findViewById(R.id.login_email);
	}

	public void bindListeners() {
		sendCodeBtn.setOnClickListener(this);
		switchModeTv.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		goRegisterTv.setOnClickListener(this);
		switchModeTv.setOnClickListener(this);

		boolean differentSpinner = true;
		// This activity is passed as the item-selected listener, so picking a country updates
		// areaCodeTv through onItemSelected.
		CountrySpinnerAdapter.setup(this, countrySpinner, differentSpinner, this);

	}

	@Override
	public void onClick(View v) {

		// setLoading(true) only validates the phone or email text and toasts the problem; the
		// request chain starts only when it passes.
		if (v == sendCodeBtn) {
			KeyboardUtils.hideKeyboard(this, phoneEdit);
			KeyboardUtils.hideKeyboard(this, codeEdit);
			if (setLoading(true))
				requestVerifyCode();
		} else if (v == loginBtn) {
			KeyboardUtils.hideKeyboard(this, phoneEdit);
			KeyboardUtils.hideKeyboard(this, codeEdit);
			// setLoading(false) also requires a non-empty code and a codeToken, so codeToken is
			// non-null when read below; handleGetRetrieveEvent continues after the captcha check.
			if (setLoading(false)) {
				showVerifyingTip();
				CaptchaVerify task = new CaptchaVerify(codeToken.getToken(), codeEdit.getText().toString());
				retrieveFuture = DataUploader.getPrimaryScheduler().submit(task);
			}
		} else if (v == goRegisterTv) {
			KeyboardUtils.hideKeyboard(this, codeEdit);
			// Hands over the mode digit followed by getFullPhone(), e.g. mode 0, dial code 44 and
			// number 12345 give "0+44-12345", the shape initData takes apart.
			hasEnterAnim2 = false;
			finish();
			openWithData(NewRegisterActivty.class, loginMode + getFullPhone(), true);
		} else if (v == switchModeTv) {
			// Passing the current mode toggles it, since switchLoginMode treats its argument as
			// the mode being left.
			switchLoginMode(loginMode);
            sendCodeBtn.setText(R.string.ui_regist_send_code);
		} else if (v == countryTv) {

		} else if (v == areaCodeTv) {

			cancelLocationTasks();
		}
	}

	/**
	 * Both paths first submit SendVerifyCode to check the account; the code itself is requested by
	 * requestLoginCode only after handleCheckUserEvent sees success.
	 */
	private void requestVerifyCode() {
		if (loginMode == 0) {
			checkPhoneUser();
		} else if (loginMode == 1) {
			checkEmailUser();
		}
	}

	private void checkEmailUser() {
		String email = phoneEdit.getText().toString();
        if (isValidEmail(email, true)) {
            SendVerifyCode task = new SendVerifyCode(email, null, true);
            showVerifyingTip();
            checkUserFuture = DataUploader.getPrimaryScheduler().submit(task);

			// The button stays disabled until a handler re-enables it on failure or the countdown
			// ends in cancelCountdown.
			sendCodeBtn.setEnabled(false);
        }
	}

	private void checkPhoneUser() {
		Country ct = (Country) countrySpinner.getSelectedItem();
		String code = ct.dialCode;
		String number = phoneEdit.getText().toString();

        if (isValidPhone(number, true)) {
            // Phone mode sends the number and the spinner's dial code separately, with false where
            // email mode passes true.
            SendVerifyCode task = new SendVerifyCode(number, code, false);
            showVerifyingTip();
            checkUserFuture = DataUploader.getPrimaryScheduler().submit(task);

			sendCodeBtn.setEnabled(false);
        }
	}

    /**
     * With checking false the checks run without toasts.
     */
    private boolean isValidPhone(String phone, boolean checking) {

        // Emptiness is tested first because TextUtils.isDigitsOnly returns true for an empty
        // string.
        if (TextUtils.isEmpty(phone)) {
            if (checking)
                showToast(R.string.tip_input_phone);
            return false;
        }

        if (!TextUtils.isDigitsOnly(phone)) {
            if (checking)
                ToastUtils.showToast(this, R.string.family_not_digit);
            return false;
        }

        return true;
    }

    private boolean isValidEmail(String email, boolean showError) {
        if (!DataUtils.isValidEmail(email)) {
            if (showError)
                showToast(R.string.err_email_invalid);
            return false;
        }
        return true;
    }

	/**
	 * The argument is the mode being left, not the one wanted: 0 shows email mode, 1 shows phone
	 * mode, any other value only resets. The typed account, codeToken and any running countdown
	 * are cleared so a token for the old account is not carried over.
	 */
	private void switchLoginMode(int oldMode) {

		phoneEdit.setText("");
		codeToken = null;
		cancelCountdown();
		sendCodeBtn.setText(getString(R.string.ui_regist_send_code));

		if (oldMode == 0) {
			showEmailMode();
		} else if (oldMode == 1) {
			showPhoneMode();
		}
	}

	@SuppressLint("SetTextI18n")
	private void showPhoneMode() {
		// Phone numbers are capped at 11 characters; showEmailMode removes the cap with an empty
		// filter array.
		InputFilter[] filters = { new InputFilter.LengthFilter(11) };
		phoneEdit.setFilters(filters);

		Country ct = (Country) countrySpinner.getSelectedItem();
		String code = ct.dialCode;
        areaCodeTv.setText("+" + code);

		loginMode = 0;
		titleTv.setText(getString(R.string.login_with_mobile));
		phoneEdit.setHint(getString(R.string.ui_regist_input_phone));
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		switchModeTv.setText(getString(R.string.login_with_email));
		countrySpinner.setVisibility(View.VISIBLE);
		countryTv.setVisibility(View.GONE);
	}
	
	private void showEmailMode() {

		phoneEdit.setFilters(new InputFilter[0]);
		areaCodeTv.setText(getString(R.string.register_area_title));

		loginMode = 1;
		titleTv.setText(getString(R.string.login_with_email));
		phoneEdit.setHint(getString(R.string.register_email_hint));
		phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		switchModeTv.setText(getString(R.string.login_with_mobile));
		countrySpinner.setVisibility(View.GONE);
		countryTv.setVisibility(View.VISIBLE);

		// Detection runs only while no country has been found; once onMessage stores one, later
		// switches to email mode reuse it.
		if (detectedLocation == null) {
			countryTv.setText(getString(R.string.email_location_detecting));
			detectLocation();
		} else {
			countryTv.setText(detectedLocation.name);
		}
	}	
	
	public void detectLocation() {

		// CountryListener is registered once and kept until onDestroy, so repeated detection does
		// not add subscribers.
		if (countryListener == null) {

			countryListener = new CountryListener();
			BusHolder.getBus().register(countryListener);
		}

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enableGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean enableWifi = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// With neither GPS nor network location enabled, nothing is requested and the label shows
		// failure; otherwise the lookup is handed to DataUtils.locateCountry with the country
		// list.
		if (!enableGPS && !enableWifi) {
			ToastUtils.showToast(NewLoginActivity.this, getString(R.string.email_error_setting));
			countryTv.setText(getString(R.string.email_fail_detect));
		} else {
			DataUtils.locateCountry(this, countries);
		}
	}

	/**
	 * Returns whether the form may be submitted. The account is checked in both cases; when simple
	 * is false the code field and codeToken are checked too, and each failing check shows its own
	 * toast. Example: email mode, valid email, empty code, no token gives false with two toasts.
	 */
	private boolean setLoading(boolean simple) {

        boolean isValid = true;
		if (loginMode == 0) {
			isValid = isValidPhone(phoneEdit.getText().toString(), true);
		} else if(loginMode == 1) {
			isValid = isValidEmail(phoneEdit.getText().toString(), true);
		}

		if (simple)
			return isValid;
		if (TextUtils.isEmpty(codeEdit.getText().toString())) {
			showToast(R.string.tip_input_code);
			isValid = false;
		}
		if (codeToken == null) {
			showToast(R.string.tip_getcode_first);
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Keeps the area code label in step with the spinner, e.g. dial code 44 shows "+44".
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String code = ((Country) parent.getItemAtPosition(position)).dialCode;
        areaCodeTv.setText("+" + code);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@SuppressLint("SetTextI18n")
	private void onCountdownTick() {
		countdownSeconds -= 1;
		sendCodeBtn.setText(getString(R.string.ui_resend_time, countdownSeconds));
		if (countdownSeconds <= 0) {
			sendCodeBtn.setText(R.string.ui_send_code);
			cancelCountdown();
		}
	}

	private Timer countdownTimer;
	private TimerTask countdownTask;
	private int countdownSeconds;
	/**
	 * Re-enables the send button even when no countdown is running, which switchLoginMode depends
	 * on; the task and timer are cancelled and dropped so a new countdown can be started later.
	 */
	private void cancelCountdown() {
		sendCodeBtn.setEnabled(true);
		if (countdownTask != null)
			countdownTask.cancel();
		if (countdownTimer != null)
			countdownTimer.cancel();
		countdownTimer = null;
		countdownTask = null;
	}

	/**
	 * Posted from the Timer thread so the button changes in onCountdownTick happen on the thread
	 * that owns the view.
	 */
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			onCountdownTick();
		}
	};	

	/**
	 * Subscribers for the completion events of every task this screen submits; all run on the main
	 * thread and each begins by dismissing the loading dialog, so a next step shows it again with
	 * showVerifyingTip before submitting.
	 */
	public class RequestEventHandler {

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleCheckUserEvent(SendVerifyCode.VerifyCodeEvent event) {
            dismissLoading();
            try {
                DataUploader.UploadResponse response = checkUserFuture.get();
                if (response.success) {
                    requestLoginCode();
                }else{
                    // For result code -103 the user-not-exist dialog is shown and its button runs
                    // the same path as tapping goRegisterTv; every other failure shows a network
                    // error and restores the send button.
                    if(-103 == response.resultCode){
                        ConfirmDialog dialog = new ConfirmDialog(NewLoginActivity.this,getString(R.string.err_user_not_exist));
                        dialog.setConfirmButton(R.string.login_go_register, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NewLoginActivity.this.onClick(goRegisterTv);
                            }
                        });
                        dialog.show();
                        sendCodeBtn.setEnabled(true);
                    }else{
                        ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                        sendCodeBtn.setEnabled(true);
                        sendCodeBtn.setText(R.string.ui_send_code);
                    }
                }
            } catch (InterruptedException
                    | ExecutionException e) {
            }
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleGetCodeEvent(SendSmsCode.SmsCodeEvent event) {
            dismissLoading();
            try {
                DataUploader.UploadResponse response = getCodeFuture.get();
                if (response.success) {

                    if (loginMode == 1) {
                        new ConfirmDialog(NewLoginActivity.this, getString(R.string.register_emailsms_title), getString(R.string.register_emailsms_sent)).show();
                    }
                    // The token from the payload is what CaptchaVerify needs later. key_send_count
                    // counts sends since the last successful login: sends 1 to 3 wait 30 seconds,
                    // the fourth (count 4) waits 300.
                    codeToken = DataUtils.fromJson(response.payload.toString(), CaptchaToken.class);
                    int sendCount = LightProvider.getScspInt("key_send_count") + 1;
                    if (sendCount <= 3) {
                        countdownSeconds = 30;
                    } else {
                        countdownSeconds = 300;
                    }
                    LightProvider.putScspInt("key_send_count", sendCount);
                    sendCodeBtn.setEnabled(false);
                    countdownTimer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            sendCodeBtn.post(tickRunnable);
                        }
                    };
                    // Delay 0 and period 1000 ms: one tick per second, starting now.
                    countdownTimer.schedule(countdownTask, 0, 1000);
                } else {
                    ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                    sendCodeBtn.setEnabled(true);
                }
            } catch (InterruptedException
                    | ExecutionException e) {
            }
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleLoginEvent(UserLoginTask.Factory event) {
            dismissLoading();
            try {
                DataUploader.UploadResponse response = loginFuture.get();
				if (response.success) {
					// The raw login response is saved against user before the next step is chosen.
					AccountApi.saveLoginResult(user, response.rawResponse);
					try {
						JSONObject json = new JSONObject(response.rawResponse);
						// A missing PL or Insurance key counts as an empty policy list.
						JSONObject pl = json.optJSONObject("PL");
						JSONArray arr = pl != null ? pl.optJSONArray("Insurance") : null;
						// A non-empty Insurance list adds a HulkSyncPolicies step first; both
						// branches then reach UserSessionTask and handleSetAppInfoEvent. If the
						// response is not valid JSON nothing further is submitted and the loading
						// dialog stays dismissed.
						if(arr != null && arr.length() > 0){
							showVerifyingTip();
							HulkSyncPolicies task = new HulkSyncPolicies(user.getSid());
							insuranceFuture = DataUploader.getPrimaryScheduler().submit(task);
						} else {
							showVerifyingTip();
							UserSessionTask task = new UserSessionTask(user);
							appInfoFuture = DataUploader.getPrimaryScheduler().submit(task);
						}
					} catch (JSONException e) {
					}
				} else {
					ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
				}
            } catch (InterruptedException
                    | ExecutionException e) {
            }
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleSetAppInfoEvent(UserSessionTask.Factory event) {
            dismissLoading();
			try {
				// Session info accepted: the token and user info are requested with the session
				// id, continuing in handleGetUserEvent.
				DataUploader.UploadResponse response = appInfoFuture.get();
				if (response.success) {
					showVerifyingTip();
					TokenRequest task = new TokenRequest(user.getSid());
					userInfoFuture = DataUploader.getPrimaryScheduler().submit(task);
				} else {
					dismissLoading();
					ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
				}
			} catch ( InterruptedException
					| ExecutionException e) {
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleGetInsuranceEvent(HulkSyncPolicies.HulkSyncEvent event) {
			dismissLoading();
			try {
				// Policy sync done: continues with the same UserSessionTask step the no-policy
				// branch of handleLoginEvent submits directly.
				DataUploader.UploadResponse response = insuranceFuture.get();
				if (response.success) {
					showVerifyingTip();
					UserSessionTask task = new UserSessionTask(user);
					appInfoFuture = DataUploader.getPrimaryScheduler().submit(task);
				} else {
					ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
				}
			} catch ( InterruptedException
					| ExecutionException e) {
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleGetUserEvent(TokenRequest.TokenEvent event) {
            dismissLoading();
            try {
                DataUploader.UploadResponse response = userInfoFuture.get();
                if (response.success) {
					// The fresh profile keeps the sid and password of the user that just logged in
					// rather than whatever the payload carries.
					UserModel user = DataUtils.fromJson(response.payload.toString(), UserModel.class);
					user.setSid(NewLoginActivity.this.user.getSid());
					user.setPassword(NewLoginActivity.this.user.getPassword());

					String resultForCustom = response.rawResponse;
					if(resultForCustom != null){
						try {
							// PL.Custom is a JSON string nested in the response and parsed a
							// second time to read icon; a missing key or bad JSON throws
							// JSONException and leaves the icon as the payload gave it.
							JSONObject json = new JSONObject(resultForCustom);
							JSONObject jsonTemp = json.getJSONObject("PL");
							if(jsonTemp != null){
								String custom = jsonTemp.getString("Custom");
								if(custom != null){
									JSONObject jsonCustom = new JSONObject(custom);
									int icon = jsonCustom.getInt("icon");
									user.setIcon(icon);
								}
							}
						} catch (JSONException e) {
						}
					}
					// After saving, the send counter resets so the next login starts with 30
					// second waits again, and this.user is reloaded from DataUtils.getCurrentUser.
					user.isDirty = false;
					LightApplication.getInstance().saveUser(user);
					LightProvider.putScspInt("key_send_count", 0);
                    NewLoginActivity.this.user = DataUtils.getCurrentUser();

                    // bind module
                    BindModuleJob.schedule(NewLoginActivity.this.user.getSid(), NewLoginActivity.this.user.getHandType());

					// An incomplete profile goes to NewCompleteUserInfoActivity; a complete
					// non-Hulk user first gets a HulkMacCheck; a Hulk user goes home when the
					// current app id equals the policy's appId or there is no active policy,
					// otherwise app info is uploaded and HulkSwitchPhoneActivity opens.
					if (NewLoginActivity.this.user.isComplete()) {
						if(!HulkUtils.isHulkUser()){
							showVerifyingTip();
							HulkMacCheck task = new HulkMacCheck();
							hulkMacFuture = DataUploader.getPrimaryScheduler().submit(task);
						}else {
							String currentId = "" + LightApplication.getAppId();
							String lastId = HulkUtils.getCurrentPolicy().appId;
							if(currentId.equals(lastId) || !HulkUtils.hasActivePolicy()){
								// CLEAR_TOP with SINGLE_TOP brings an existing NewHomeActivity
								// forward with the activities above it removed instead of stacking
								// a new copy.
								Intent intent = new Intent(NewLoginActivity.this, NewHomeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
								openIntent(intent);
							}else {
								UploadService.requestAppInfoUpload(true);
								openWithAnim(HulkSwitchPhoneActivity.class,true);
							}
							finish();
						}
					} else {
						Intent intent = new Intent(NewLoginActivity.this, NewCompleteUserInfoActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						openIntent(intent);
						finish();
					}
                } else {
                    ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                }
            } catch ( InterruptedException
                    | ExecutionException e) {
            }
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleGetRetrieveEvent(CaptchaVerify.CaptchaEvent event) {
            dismissLoading();
            try {
                DataUploader.UploadResponse response = retrieveFuture.get();
                if (response.success) {
                    // The verified captcha's payload becomes the user to log in; its cell phone is
                    // set from getFullPhone(), e.g. "+44-12345".
                    NewLoginActivity.this.user = DataUtils.fromJson(response.payload.toString(), UserModel.class);
					NewLoginActivity.this.user.setCellPhone(getFullPhone());
					showVerifyingTip();
					// Login also sends a device key from DeviceInfo2; handleLoginEvent continues.
					UserLoginTask task = new UserLoginTask(user, DeviceInfo2.getInstance().buildDeviceKey());
					loginFuture = DataUploader.getPrimaryScheduler().submit(task);
                } else {
                    // -112 gets the invalid-captcha message; other failures show a network error.
                    if(response.resultCode == -112){
                        showToast(R.string.err_captcha_illegal);
                    }else{
                        ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                    }
                }
            } catch ( InterruptedException
                    | ExecutionException e) {
            }
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleCheckHulkMacEvent(HulkMacCheck.HulkMacEvent event) {
			dismissLoading();
			try {
				DataUploader.UploadResponse response = hulkMacFuture.get();
				if (response.success) {
					Log.i("NewLoginActivity", "handleCheckHulkMacEvent: " + response.rawResponse);
					// The outcome is read from the stored check_hulk_mac value rather than the
					// response: 1 opens JoinHulkActivity, anything else uploads app info and goes
					// home; the screen finishes in both cases.
					int checkHulkMac = LightProvider.getScspInt("check_hulk_mac");
					if(checkHulkMac == 1){
						openWithAnim(JoinHulkActivity.class,true);
					}else{
						UploadService.requestAppInfoUpload(true);
						Intent intent = new Intent(NewLoginActivity.this, NewHomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						openIntent(intent);
					}
					finish();
				} else {
					// Result code -1 is reported as a network error; other failure codes show the
					// hulk_check_mac_error message.
					if(-1 == response.resultCode){
						ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
					}else {
						showToast(R.string.hulk_check_mac_error);
					}
				}
			} catch ( InterruptedException
					| ExecutionException e) {
			}
		}
	}

	/**
	 * Formats "+dial-number" from the spinner's current country, e.g. dial code 44 and "12345"
	 * give "+44-12345"; the spinner is read even in email mode.
	 */
	private String getFullPhone() {
		return String.format("+%s-%s", ((Country) countrySpinner.getSelectedItem()).dialCode, phoneEdit.getText().toString());
	}

	/**
	 * Double press to exit: a press more than 3000 ms after the recorded one shows a hint and
	 * records the time; a press within that window calls stopBlueService, finishes and kills the
	 * process.
	 */
	@Override
	public void onBackPressed() {
		long time = System.currentTimeMillis();
		if (time - lastBackPressTime > 3000L) {
			ToastUtils.showToast(NewLoginActivity.this, R.string.tip_finishapp, 3000);
			lastBackPressTime = time;
		} else {
			LightApplication.getInstance().stopBlueService();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onDestroy() {

		// Timer and bus subscribers are released before super.onDestroy so the timer stops posting
		// ticks and the bus stops delivering to these handlers; countdownTask needs no null check
		// here because it is assigned and cleared together with countdownTimer.
		if (countdownTimer != null) {
			countdownTask.cancel();
			countdownTimer.cancel();
			countdownTimer = null;
			countdownTask = null;
		}

		if (countryListener != null) {
			BusHolder.getBus().unregister(countryListener);
			countryListener = null;
		}
		BusHolder.getBus().unregister(eventHandler);
		super.onDestroy();
	}

	@Override
	public void onReady() {
		super.onReady();
		if (getIntent().getExtras() != null) {
			savedAccount = getIntent().getExtras().getString("extra.data");
		}
	}

	/**
	 * Called after the account check succeeds; disables the send button up front and, in phone
	 * mode, sends the code to the number with the spinner's dial code. The result arrives in
	 * handleGetCodeEvent.
	 */
	public void requestLoginCode() {
		sendCodeBtn.setEnabled(false);
        String code = ((Country) countrySpinner.getSelectedItem()).dialCode;
		String account = phoneEdit.getText().toString();

		if (loginMode == 0) {
            showVerifyingTip();
			SendSmsCode task = new SendSmsCode(account, code, false);
			getCodeFuture = DataUploader.getPrimaryScheduler().submit(task);

		} else if (loginMode == 1) {

			// Email mode needs a detected country before sending. The dial code passed is the
			// detected country's.
			Country location = detectedLocation;
			if (location != null) {
                showVerifyingTip();
				SendSmsCode task = new SendSmsCode(account, location.dialCode, true);
				getCodeFuture = DataUploader.getPrimaryScheduler().submit(task);
			} else {
				ToastUtils.showToast(NewLoginActivity.this, getString(R.string.email_error_location));
				sendCodeBtn.setEnabled(true);
			}
		}
	}

	/**
	 * Removes the provider of each location task that exists and drops the reference, so a second
	 * call does nothing.
	 */
	private void cancelLocationTasks() {
		if (detectTask != null) {
			detectTask.removeProvider();
			detectTask = null;
		}

		if (locationTask != null) {
			locationTask.removeProvider();
			locationTask = null;
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (msg.obj != null) {
				detectedLocation = (Country) msg.obj;
				countryTv.setText(detectedLocation.name);
			} else {
				countryTv.setText(getString(R.string.email_fail_detect));
				ToastUtils.showToast(NewLoginActivity.this, getString(R.string.email_fail_location));
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Registered by detectLocation. The loop has no break, so if several countries share the code
	 * the last one wins; with no match null is sent.
	 */
	public class CountryListener {
		@Subscribe
		public void onEvent(TextValue countryValue) {
			String countryCode = countryValue.value;
			Country matched = null;
			for (Country country : countries) {
				if (country.countryCode.equals(countryCode)) {
					matched = country;
				}

			}
			// The result goes through locationHandler as message 1 instead of touching views here;
			// onMessage applies it.
			locationHandler.obtainMessage(1, matched).sendToTarget();
		}
	}

	/**
	 * Shared loading text for every step of both the code and login chains.
	 */
	private void showVerifyingTip() {
		showLoading(getString(R.string.cloud_msg_valid_captcha));
	}
}
