/*
 * Lets the signed-in user change the bound phone number (fromType 0) or the bound email (fromType
 * 1), picked by the "extra.from" extra. Send is validated by setLoading(true) and then submits
 * SendVerifyCode; handleCheckUserEvent treats success as "already used" and result code -103 as
 * free, calling requestCodeSend to submit SendSmsCode. handleGetCodeEvent, or onSuccess for
 * "rq_Captcha", stores captchaInfo and starts the resend countdown. Confirm needs a code and
 * captchaInfo, then calls AccountApi bind; onSuccess for "rq_setphone" saves the user and
 * finishes. Email mode also looks up the country through CountryLookup on the event bus, which
 * posts the match to uiHandler as message 1.
 */
package com.evdenor.light.activity.set;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ralviza.AccountApi;
import ralviza.BusHolder;
import ralviza.Country;
import ralviza.CountrySpinnerAdapter;
import ralviza.CaptchaToken;
import ralviza.ConfirmDialog;
import ralviza.DataUploader;
import ralviza.DeviceInfo2;
import ralviza.DataUtils;
import ralviza.FamilyUtil;
import ralviza.KeyboardUtils;
import ralviza.WeakMessageHandler;
import ralviza.ModelErrorHandler;
import ralviza.SendSmsCode;
import ralviza.SendVerifyCode;
import ralviza.TextValue;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewChangePhoneActivity extends ModelErrorHandler
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, WeakMessageHandler.MessageListener {
    // 标题栏
    private MainTitleBar titleBar;
    /**
     * Id returned by setLeftButton; onClick compares against it to handle the back action.
     */
    private int titleActionId;

    // 双模view
    private Spinner countrySpinner;
    /**
     * In email mode phoneInput holds the email address, and every email path reads it from there.
     */
    private EditText phoneInput, codeInput;
    private Button sendCodeButton, confirmButton;

    private TextView areaCodeView;
    private TextView countryView;

    // 国家数据
    private ArrayList<Country> countries;

    private WeakMessageHandler uiHandler;
    private UserModel user;
    /**
     * Prefill value for phone mode; initTitleBar normalises it before setupPhoneMode reads it.
     */
    private String phoneNumber;
    /**
     * 0 selects phone mode and 1 selects email mode; every branching method checks only these two
     * values.
     */
    private int fromType;
    /**
     * Token from the last successful code request; setLoading(false) refuses to submit while it is
     * null, because both bind calls read its token.
     */
    private CaptchaToken captchaInfo;
    /**
     * Country found by CountryLookup; email mode needs its dial code to request a code.
     */
    private Country detectedLocation;
    /**
     * Registered on the bus by detectLocation, at most once, and unregistered in onDestroy.
     */
    private CountryLookup countryLookup;

    /**
     * Result of SendSmsCode, read in handleGetCodeEvent.
     */
    private Future<DataUploader.UploadResponse> codeFuture;
    /**
     * Result of SendVerifyCode, read in handleCheckUserEvent.
     */
    private Future<DataUploader.UploadResponse> checkFuture;

    // 计时器
    private TimerTask countdownTask;
    private Timer countdownTimer;
    /**
     * Seconds left before the send button comes back; tickCountdown counts it down.
     */
    private int countdownSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViews and initTitleBar must run before initData, because setupPhoneMode reads the
        // spinner selection that CountrySpinnerAdapter.setup prepares.
        super.onCreate(savedInstanceState);
        findViews();
        initTitleBar();
        initData();
        // Registering on the bus is what routes the SendSmsCode and SendVerifyCode events to the
        // handleGetCodeEvent and handleCheckUserEvent methods.
        BusHolder.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (phoneInput != null) {
            KeyboardUtils.hideKeyboard(this, phoneInput);
        }
        if (codeInput != null) {
            KeyboardUtils.hideKeyboard(this, codeInput);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.change_phone;
    }

    private void initData() {
        countries = DataUtils.loadCountryCodes(this);
        uiHandler = new WeakMessageHandler(this);
        user = getUserModel();
        // Without a signed-in user the screen closes, since the bind calls need the user's sid.
        if (user == null) {
            finish();
            return;
        } else {
            user = user.clone();
        }
        Intent intent = getIntent();
        // A missing extra gives -1 and closes the screen. A null intent leaves fromType at 0,
        // which is phone mode.
        if (intent != null) {
            fromType = intent.getIntExtra("extra.from", -1);
            if (fromType == -1) {
                finish();
                return;
            }
        }
        setupInputMode(fromType);
    }

    @Override
    protected void onDestroy() {
        if (countryLookup != null) {
            BusHolder.getBus().unregister(countryLookup);
            countryLookup = null;
        }
        BusHolder.getBus().unregister(this);
        stopCountdown();
        // Drops any tick already posted by the timer thread, so no tick touches the button after
        // destroy.
        sendCodeButton.removeCallbacks(tickRunnable);
        super.onDestroy();
    }

    private void initTitleBar() {
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.phone_change_title), this);
        titleActionId = titleBar.setLeftButton((Drawable) null, this);
        titleBar.setShareViewVisibility(View.GONE);

        // In onCreate phoneNumber is still null here, so it is filled from the device's number. A
        // value like "86-5551234" would instead be cut after the first '-' to "5551234".
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = DeviceInfo2.getInstance().getPhoneNumber("");
        } else {
            phoneNumber = phoneNumber.substring(phoneNumber.indexOf("-") + 1);
        }

        sendCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // setup country spinner
        CountrySpinnerAdapter.setup(this, countrySpinner, true, this);
    }

    private void findViews() {
        titleBar = (MainTitleBar) findViewById(R.id.user_titlebar);
        countrySpinner = (Spinner) findViewById(R.id.change_country_spinner);
        phoneInput = (EditText) findViewById(R.id.change_phone_number);
        codeInput = (EditText) findViewById(R.id.change_verify_code);
        sendCodeButton = (Button) findViewById(R.id.change_verify_send);
        confirmButton = (Button) findViewById(R.id.change_confirm_btn);
        areaCodeView = (TextView) findViewById(R.id.change_area_code);
        countryView = (TextView) findViewById(R.id.change_country_tv);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2000:
                // Checks the permission again rather than trusting grantResults. When it is
                // granted, detection restarts; when it is denied, the screen closes.
                boolean press = DataUtils.hasPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"});
                if (press) {
                    detectLocation();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * 检测当前位置
     **/
    public void detectLocation() {
        // When this call returns false, nothing else runs here, and detection continues through
        // onRequestPermissionsResult with request code 2000.
        boolean permission = DataUtils.requestPermissionsIfNeeded(this,
                2000, "android.permission.ACCESS_COARSE_LOCATION", new String[0]);
        if (permission) {
            if (countryLookup == null) {
                countryLookup = new CountryLookup();
                BusHolder.getBus().register(countryLookup);
            }
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With neither the GPS nor the network provider on, no lookup is started and the
            // failure text is shown.
            if (!gps_enabled && !network_enabled) {
                ToastUtils.showToast(this, getString(R.string.email_error_setting));
                countryView.setText(getString(R.string.email_fail_detect));
            } else {
                // The detected country code reaches CountryLookup.onEvent as a TextValue event.
                DataUtils.locateCountry(this, countries);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == titleActionId) {
            onBackPressed();
        } else if (id == R.id.change_verify_send) {
            KeyboardUtils.hideKeyboard(this, phoneInput);
            KeyboardUtils.hideKeyboard(this, codeInput);
            // Validation runs first; the request is sent only if the input passes.
            if (setLoading(true)) {
                sendCode();
            }
        } else if (id == R.id.change_confirm_btn) {
            if (setLoading(false)) {
                // Stopping the countdown also re-enables the send button before the bind request.
                stopCountdown();
                submitCode();
            }
        }
    }

    private void sendCode() {
        if (fromType == 0) {
            sendPhoneCode();
        } else if (fromType == 1) {
            sendEmailCode();
        }
    }

    private void sendPhoneCode() {
        String dialCode = ((Country) countrySpinner.getSelectedItem()).dialCode;
        String phone = phoneInput.getText().toString();
        // Despite its name, invalid is true when the phone number passes validation.
        boolean invalid = validatePhone(phone, true);
        if (invalid) {
            showWaitingTip();
            SendVerifyCode request = new SendVerifyCode(phone, dialCode, false);
            // Checks first whether the number is already taken; the code itself is requested only
            // after handleCheckUserEvent gets result code -103.
            checkFuture = DataUploader.getPrimaryScheduler().submit(request);
            // The button stays disabled until one of the response handlers or onFailure re-enables
            // it.
            sendCodeButton.setEnabled(false);
        }
    }

    private void sendEmailCode() {
        String email = phoneInput.getText().toString();
        if (validateEmail(email, true)) {
            showWaitingTip();
            SendVerifyCode request = new SendVerifyCode(email, null, true);
            checkFuture = DataUploader.getPrimaryScheduler().submit(request);
            sendCodeButton.setEnabled(false);
        }
    }

    private void submitCode() {
        if (fromType == 0) {
            submitPhoneChange();
        } else if (fromType == 1) {
            // In email mode this path binds the email.
            verifyPhoneCode();
        }
    }

    private void verifyPhoneCode() {
        String email = phoneInput.getText().toString();
        if (validateEmail(email, true)) {
            sendCodeButton.setEnabled(false);
            AccountApi.getInstance()
                    .bindEmail(this, this, user.getSid(), email, captchaInfo.getToken(),
                            codeInput.getText().toString());
        }
    }

    /**
     * notNull only controls whether a toast is shown. The result is false for an empty string or
     * for any non-digit character, so "555a" fails and "5551234" passes.
     */
    private boolean validatePhone(String phone, boolean notNull) {
        // prevent null phone number
        if (TextUtils.isEmpty(phone)) {
            if (notNull) {
                showToast(R.string.tip_input_phone);
            }
            // verify phone number
        } else if (!TextUtils.isDigitsOnly(phone)) {
            if (notNull) {
                ToastUtils.showToast(this, R.string.family_not_digit);
            }
        } else {
            return true;
        }
        return false;
    }

    private boolean validateEmail(String email, boolean notNull) {
        if (!DataUtils.isValidEmail(email)) {
            if (notNull) {
                showToast(R.string.err_email_invalid);
            }
        } else {
            return true;
        }
        return false;
    }

    private void setupInputMode(int fromType) {
        if (fromType == 0) {
            setupPhoneMode();
        } else if (fromType == 1) {
            setupEmailMode();
        }
    }

    @SuppressLint("SetTextI18n")
    private void setupPhoneMode() {
        // Phone mode caps input at 11 characters; setupEmailMode clears the filter so longer
        // addresses fit.
        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
        phoneInput.setFilters(filters);

        // Reads the spinner selection, so the spinner must already be populated.
        String dialCode = ((Country) countrySpinner.getSelectedItem()).dialCode;
        areaCodeView.setText("+" + dialCode);

        titleBar.setTitle(getString(R.string.phone_change_title), this);

        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneInput.setText(phoneNumber);
        } else {
            phoneInput.setHint(getString(R.string.ui_regist_input_phone));
        }
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);

        countrySpinner.setVisibility(View.VISIBLE);
        countryView.setVisibility(View.GONE);
    }

    private void setupEmailMode() {
        phoneInput.setFilters(new InputFilter[]{});
        areaCodeView.setText(getString(R.string.register_area_title));
        titleBar.setTitle(getString(R.string.email_change_title), this);
        phoneInput.setText("");
        phoneInput.setHint(getString(R.string.register_email_hint));
        phoneInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        countrySpinner.setVisibility(View.GONE);
        countryView.setVisibility(View.VISIBLE);

        // The country is detected only once; a later call reuses detectedLocation.
        if (detectedLocation == null) {
            countryView.setText(getString(R.string.email_location_detecting));
            detectLocation();
        } else {
            countryView.setText(detectedLocation.name);
        }
    }

    /**
     * isSend true only validates the phone or email. For confirm (false) it also needs a non-empty
     * code and a stored captchaInfo. Each failed check shows its own toast.
     */
    private boolean setLoading(boolean isSend) {
        boolean result = true;

        if (fromType == 0) {
            result = validatePhone(phoneInput.getText().toString(), true);
        } else if (fromType == 1) {
            result = validateEmail(phoneInput.getText().toString(), true);
        }

        if (!isSend) {
            // verify code
            if (TextUtils.isEmpty(codeInput.getText().toString())) {
                result = false;
                showToast(R.string.tip_input_code);
            }

            if (captchaInfo == null) {
                result = false;
                showToast(R.string.tip_getcode_first);
            }
        }

        return result;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Takes the dial code from a freshly loaded country list at the same position as the
        // selection.
        String dialCode = DataUtils.loadCountryCodes(this).get(position).dialCode;
        areaCodeView.setText("+" + dialCode);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Re-enables the send button in every case; the timer and its task are cancelled and cleared
     * together.
     */
    private void stopCountdown() {
        // restore the state of send button
        sendCodeButton.setEnabled(true);
        if (countdownTimer != null) {
            countdownTask.cancel();
            countdownTimer.cancel();
            countdownTimer = null;
            countdownTask = null;
        }
    }

    /**
     * The Timer thread posts this Runnable to the button, so the countdown is applied on the main
     * thread.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tickCountdown();
        }
    };

    @SuppressLint("SetTextI18n")
    private void tickCountdown() {
        // The count is decremented before it is shown, so a 30-second countdown first displays 29
        // on the immediate tick. When it reaches 0 the label and button are restored.
        countdownSeconds--;
        sendCodeButton.setText(
                getString(R.string.ui_resend_time, countdownSeconds));
        if (countdownSeconds <= 0) {
            sendCodeButton.setText(R.string.ui_send_code);
            stopCountdown();
        }
    }

    @Override
    public void onFailure(BaseModel model) {
        super.onFailure(model);
        // Any failed request puts the send button back to its enabled, unlabelled state.
        sendCodeButton.setEnabled(true);
        sendCodeButton.setText(R.string.ui_send_code);
    }

    private String getFullPhone() {
        String dialCode = ((Country) countrySpinner.getSelectedItem()).dialCode;
        return FamilyUtil.buildPhoneNumber(phoneInput.getText().toString(), dialCode);
    }

    private void submitPhoneChange() {
        AccountApi.getInstance().bindPhone(this, this,
                user.getSid(),
                getFullPhone(),
                captchaInfo.getToken(),
                codeInput.getText().toString());
    }

    @Override
    public void onSuccess(BaseModel model) {
        // "rq_setphone" marks the response of the bind call; the changed phone or email is stored
        // on user and saved before the screen closes.
        if ("rq_setphone".equals(model.getRequest_code())) {
            Intent _Intent = new Intent(this, NewUserInfoActivity.class);
            if (fromType == 0) {
                user.setCellPhone(getFullPhone());
                ToastUtils.showToast(this, R.string.phone_change_succ);
            } else if (fromType == 1) {
                user.setEmail(phoneInput.getText().toString());
                ToastUtils.showToast(this, R.string.email_change_succ);
            }
            LightApplication.getInstance().saveUser(user);
            setResult(RESULT_OK, _Intent);
            finish();
        } else if ("rq_Captcha".equals(model.getRequest_code())) {
            if (fromType == 1) {
                new ConfirmDialog(this, getString(R.string.register_emailsms_title),
                        getString(R.string.register_emailsms_sent)).show();
            }

            // This branch handles a code response that arrives through the model callback; it
            // repeats the countdown setup of handleGetCodeEvent.
            captchaInfo = (CaptchaToken) model.getPL();

            // The saved send count sets the wait: sends 1 to 3 get 30 seconds and the fourth
            // onward gets 300. For example, a stored count of 3 becomes 4, giving 300.
            int times = LightProvider.getScspInt("key_send_count") + 1;
            if (times <= 3) {
                countdownSeconds = 30;
            } else {
                countdownSeconds = 300;
            }
            LightProvider.putScspInt("key_send_count", times);
            sendCodeButton.setEnabled(false);

            countdownTimer = new Timer();
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    sendCodeButton.post(tickRunnable);
                }
            };
            // Starts at once and ticks every 1000 ms.
            countdownTimer.schedule(countdownTask, 0, 1000);
        }
    }

    /**
     * In email mode the dial code is the detected location's, which email mode requires.
     */
    public void requestCodeSend() {
        sendCodeButton.setEnabled(false);
        String dialCode = ((Country) countrySpinner.getSelectedItem()).dialCode;
        String pn = phoneInput.getText().toString();
        // Phone mode uses the spinner's dial code; email mode uses the detected location's dial
        // code, with the last flag set to true.
        if (fromType == 0) {
            showWaitingTip();
            SendSmsCode request = new SendSmsCode(pn, dialCode, false);
            codeFuture = DataUploader.getPrimaryScheduler().submit(request);
        } else if (fromType == 1) {
            if (detectedLocation != null) {
                showWaitingTip();
                SendSmsCode request = new SendSmsCode(pn, detectedLocation.dialCode, true);
                codeFuture = DataUploader.getPrimaryScheduler().submit(request);
            } else {
                ToastUtils.showToast(this, getString(R.string.email_error_location));
                sendCodeButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // A null obj means CountryLookup found no matching country code.
                if (msg.obj != null) {
                    detectedLocation = (Country) msg.obj;
                    countryView.setText(detectedLocation.name);
                } else {
                    countryView.setText(getString(R.string.email_fail_detect));
                    ToastUtils.showToast(this, getString(R.string.email_fail_location));
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGetCodeEvent(SendSmsCode.SmsCodeEvent event) {
        dismissLoading();
        try {
            // Reads the response of the SendSmsCode request stored in codeFuture by
            // requestCodeSend.
            DataUploader.UploadResponse uploadResponse = codeFuture.get();
            if (uploadResponse.success) {
                if (fromType == 1) {
                    new ConfirmDialog(this, getString(R.string.register_emailsms_title),
                            getString(R.string.register_emailsms_sent)).show();
                }
                // The payload is parsed into CaptchaToken, which confirm requires.
                captchaInfo = DataUtils
                        .fromJson(uploadResponse.payload.toString(), CaptchaToken.class);

                int times = LightProvider.getScspInt("key_send_count") + 1;
                if (times <= 3) {
                    countdownSeconds = 30;
                } else {
                    countdownSeconds = 300;
                }
                LightProvider.putScspInt("key_send_count", times);
                sendCodeButton.setEnabled(false);

                countdownTimer = new Timer();
                countdownTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendCodeButton.post(tickRunnable);
                    }
                };
                countdownTimer.schedule(countdownTask, 0, 1000);
            } else {
                ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                // On failure, or on an exception while reading the future, the button is
                // re-enabled so the user can retry.
                sendCodeButton.setEnabled(true);
            }
        } catch (InterruptedException | ExecutionException e) {
            ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
            sendCodeButton.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCheckUserEvent(SendVerifyCode.VerifyCodeEvent event) {
        dismissLoading();
        try {
            DataUploader.UploadResponse uploadResponse = checkFuture.get();
            // A successful check means the phone or email is already registered, so no code is
            // sent.
            if (uploadResponse.success) {
                if (fromType == 1) {
                    showToast(R.string.err_email_already_used);
                } else if (fromType == 0) {
                    showToast(R.string.err_phone_already_used);
                }
                sendCodeButton.setEnabled(true);
            } else {
                // Result code -103 is the case that goes on to request a code.
                if (-103 == uploadResponse.resultCode) {
                    requestCodeSend();
                } else {
                    ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(R.string.ui_send_code);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
            sendCodeButton.setEnabled(true);
        }
    }

    private void showWaitingTip() {
        showLoading(getString(R.string.cloud_msg_valid_captcha));
    }

    /**
     * Bus subscriber registered separately from the activity. It maps a detected country code to a
     * Country and hands the result to uiHandler rather than updating views directly.
     */
    public class CountryLookup {

        private CountryLookup() {
        }

        @Subscribe
        public void onEvent(TextValue event) {
            String cc = event.value;
            Country ct = null;
            // The loop has no break, so with duplicate codes the last match is kept. With no match
            // ct stays null, and onMessage shows the failure text.
            for (Country country : countries) {
                if (country.countryCode.equals(cc)) {
                    ct = country;
                }
            }
            uiHandler.obtainMessage(1, ct).sendToTarget();
        }
    }
}
