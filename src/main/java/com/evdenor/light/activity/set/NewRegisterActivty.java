/*
 * Runs the sign-up screen in two modes, phone (registerMode 0) and email (registerMode 1), which
 * share one input field. Sending a code first submits SendVerifyCode, and the reply decides
 * whether SendSmsCode follows; that reply stores captchaInfo and starts a resend countdown.
 * Registering submits RegisterTask with that token, then UserLoginTask, optionally
 * HulkSyncPolicies, and finally UserSessionTask. Each step keeps its request in a Future field and
 * reads it back in the matching main-thread EventBus handler. Email mode needs a country found by
 * a location lookup, which is delivered through LocationEventHandler and messageHandler.
 */
package com.evdenor.light.activity.set;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ralviza.CaptchaToken;
import ralviza.ConfirmDialog;
import ralviza.Country;
import ralviza.CountrySpinnerAdapter;
import ralviza.DataUploader;
import ralviza.DataUploader.UploadResponse;
import ralviza.DeviceInfo2;
import ralviza.BusHolder;
import ralviza.ExitConfirmActivity;
import ralviza.HulkSyncPolicies;
import ralviza.KeyboardUtils;
import ralviza.DataUtils;
import ralviza.RegisterTask;
import ralviza.SendSmsCode;
import ralviza.SendVerifyCode;
import ralviza.TextValue;
import ralviza.ToastUtils;
import ralviza.UserLoginTask;
import ralviza.UserSessionTask;
import ralviza.AccountApi;
import ralviza.WeakMessageHandler;
import ralviza.HexUtil;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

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
 * Acts as its own click, spinner-selection and message listener; the confirm button of
 * registDialog is also routed to onClick.
 */
public class NewRegisterActivty extends ExitConfirmActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        WeakMessageHandler.MessageListener {
    /**
     * The Message.what value that onMessage treats as a located country; LocationEventHandler
     * sends the literal 1, which matches it.
     */
    private static final int                      MSG_LOCATED_COUNTRY = 1;
    /**
     * 0 means phone registration and 1 means email; only setupPhoneMode and setupEmailMode change
     * it, and every request branch tests it.
     */
    private int                                   registerMode = 0;

    private TextView                              pageTitleView;
    private Spinner                               countrySpinner;
    private TextView                              areaCodeView;
    private EditText                              phoneEdit;
    private EditText                              codeEdit;
    private Button                                sendCodeButton;
    private Button                                registButton;
    private TextView                              agreementView;
    private TextView                              switchModeView;
    private TextView                              goLoginView;
    private TextView                              locationView;
    private ArrayList<Country>                    countryList;
    /**
     * Each Future here holds the pending request for its step, and the event handler for that step
     * reads the result with get().
     */
    private Future<UploadResponse>                checkUserFuture;
    private Future<UploadResponse>                sendCodeFuture;
    private Future<UploadResponse>                registerFuture;
    private Future<UploadResponse>                loginFuture;
    private Future<UploadResponse>                setAppInfoFuture;
    private Future<UploadResponse>                insuranceFuture;
    private UserModel                             userModel;
    /**
     * Token parsed from a successful SendSmsCode reply; it is cleared on every mode switch, and
     * registering is refused while it is null.
     */
    private CaptchaToken                          captchaInfo;
    private Timer                                 countdownTimer;
    private TimerTask                             countdownTask;
    private LocationEventHandler                  locationListener;
    /**
     * Set by onReady from the extra.data intent extra; when present, its first character picks the
     * mode and the text after the first '-' prefills the input.
     */
    private String                                initialData;
    /**
     * Country found by the location lookup; email mode uses its dial code when sending the code,
     * and it survives mode switches so the lookup is not repeated.
     */
    private Country                               detectedCountry;
    /**
     * Seconds left before a code can be resent: 30 for the first three sends, 300 after that.
     */
    private int                                   countdownSeconds;
    private WeakMessageHandler                    messageHandler;
    private ConfirmDialog                          registDialog;
    /**
     * Posted to the send button from the timer thread so that tickCountdown changes views on the
     * UI thread.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tickCountdown();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound and the spinner set up before initData, because initData may call
        // switchMode, which writes those views and reads the spinner selection.
        super.onCreate(savedInstanceState);
        bindViews();
        setupViews();
        initData();
        // Registers this activity's @Subscribe handlers; onDestroy unregisters it.
        BusHolder.getBus().register(this);
    }

    private void initData() {
        countryList = DataUtils.loadCountryCodes(this);
        messageHandler = new WeakMessageHandler(this);

        // With no passed value, the device's own phone number prefills the field and switchMode is
        // not called.
        if (TextUtils.isEmpty(this.initialData))
            this.initialData = DeviceInfo2.getInstance().getPhoneNumber("");
        else {
            // The first character selects the mode: 1 leads to switchMode(0), which sets email
            // mode, and anything else leads to switchMode(1), phone mode. For example,
            // "0+44-12345" selects phone mode and leaves "12345".
            int type = HexUtil.parseIntOr(this.initialData.substring(0, 1), 0);
            switchMode(type != 1 ? 1 : 0);
            // Keeps only the text after the first '-'. With no '-', indexOf returns -1 and
            // substring(0) keeps the whole string, mode digit included.
            this.initialData = this.initialData.substring(this.initialData.indexOf('-') + 1);
        }

        // This comes after switchMode on purpose, because switchMode clears the field.
        if (!TextUtils.isEmpty(this.initialData))
            this.phoneEdit.setText(this.initialData);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.new_register;
    }


    public void bindViews() {
        pageTitleView = (TextView) findViewById(R.id.register_page_title);
        this.countrySpinner = (Spinner) findViewById(R.id.register_country_spinner);
        this.phoneEdit = (EditText) findViewById(R.id.register_phone_number);
        this.codeEdit = (EditText) findViewById(R.id.register_verify_code);
        this.sendCodeButton = (Button) findViewById(R.id.register_verify_send);
        this.registButton = (Button) findViewById(R.id.register_regist_btn);

        this.switchModeView = (TextView) findViewById(R.id.register_email);
        this.goLoginView = (TextView) findViewById(R.id.register_go_login);
        this.areaCodeView = (TextView) findViewById(R.id.register_area_code);
        this.locationView = (TextView) findViewById(R.id.register_country_tv);
        this.agreementView = (TextView) findViewById(R.id.register_agreement_entry);
    }

    public void setupViews() {
        // Html.fromHtml renders the markup in the agreement string resource.
        this.agreementView.setText(Html.fromHtml(getString(R.string.register_user_agreement)));
        this.agreementView.setOnClickListener(this);
        this.sendCodeButton.setOnClickListener(this);
        this.registButton.setOnClickListener(this);
        this.goLoginView.setOnClickListener(this);
        this.switchModeView.setOnClickListener(this);

        // Setup country information
        CountrySpinnerAdapter.setup(this, this.countrySpinner, true, this);
        userModel = new UserModel();

        // Shown when registration returns -104; its confirm button reports R.id.dlg_confirm to
        // onClick, which leads to the login screen.
        registDialog = new ConfirmDialog(this, getString(R.string.ui_rel_regist));
        registDialog.setConfirmButton(getString(R.string.ui_regist_yes), this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Views are matched by reference. The dialog's confirm button is not a field, so it is
        // matched by id further down.
        if (v == this.agreementView) {
            Intent browserIntent = DataUtils.buildBrowserIntent(this, getString(R.string.ui_regist_user_rule), getString(R.string.register_agreement_url));
            openIntent(browserIntent);
        } else if (v == this.sendCodeButton) {
            KeyboardUtils.hideKeyboard(this, this.phoneEdit);
            KeyboardUtils.hideKeyboard(this, this.codeEdit);
            // setLoading(true) only checks the phone or email, not the code; it shows its own
            // toasts and returns false to stop here.
            if (setLoading(true)) {
                fillUserInfo(this.userModel);
                requestCode();
            }
        } else if (v == this.registButton) {
            KeyboardUtils.hideKeyboard(this, this.phoneEdit);
            KeyboardUtils.hideKeyboard(this, this.codeEdit);
            // setLoading(false) also requires a typed code and a received captcha token, so
            // captchaInfo is non-null below.
            if (setLoading(false)) {
                fillUserInfo(this.userModel);
                if (registerMode == 0) {
                    showProgress();
                    // Phone mode sends the built "+dial-number" string as the cell phone and no
                    // email; the email branch below swaps the two.
                    RegisterTask request = new RegisterTask(this.captchaInfo.getToken(), this.codeEdit.getText().toString(), this.userModel.getUserName(), this.userModel.getNickName(), this.userModel.getDateOfBirth(), this.userModel.getSex(), this.userModel.getHeight(), this.userModel.getWeight(), this.userModel.getCellPhone(), null);
                    registerFuture = DataUploader.getPrimaryScheduler().submit(request);
                } else if(registerMode == 1){
                    showProgress();
                    RegisterTask request = new RegisterTask(this.captchaInfo.getToken(), this.codeEdit.getText().toString(), this.userModel.getUserName(), this.userModel.getNickName(), this.userModel.getDateOfBirth(), this.userModel.getSex(), this.userModel.getHeight(), this.userModel.getWeight(), null,this.userModel.getEmail());
                    registerFuture = DataUploader.getPrimaryScheduler().submit(request);

                }
            }
        } else if (v == this.goLoginView) {
            KeyboardUtils.hideKeyboard(this, this.codeEdit);
            hasEnterAnim2 = false;
            finish();
            openWithData(NewLoginActivity.class, this.registerMode + buildPhoneNumber(), true);
        } else if (id == R.id.dlg_confirm) {
            this.registDialog.dismiss();
            // Reuses the go-login path, so confirming the dialog behaves exactly like tapping the
            // login link.
            onClick(goLoginView);
        } else if(v == switchModeView){
            // Passing the current mode toggles it: switchMode(0) sets email mode (registerMode 1)
            // and switchMode(1) sets phone mode (registerMode 0).
            switchMode(this.registerMode);
            // switchMode already stopped any countdown but leaves the button label as it was, so
            // the label is restored here.
            this.sendCodeButton.setText(R.string.ui_regist_send_code);
        }
    }
    /**
     * Both branches first ask the server about the account; the code itself is sent only from
     * handleCheckUserEvent.
     */
    private void requestCode() {
        if (this.registerMode == 0)
            checkPhone();
        else if(this.registerMode == 1){
            checkEmail();
        }
    }

    private void checkEmail() {
        String email = this.phoneEdit.getText().toString();

        if (isValidEmail(email, true)) {
            showProgress();
            // No dial code is sent for an email; the third argument is true here and false in
            // checkPhone.
            SendVerifyCode request = new SendVerifyCode(email, null, true);
            this.checkUserFuture = DataUploader.getPrimaryScheduler().submit(request);
            // The button stays disabled until the check reply re-enables it or the countdown takes
            // over.
            this.sendCodeButton.setEnabled(false);
        }
    }
    /**
     * Copies the input into user according to the mode and nulls the other contact field, so a
     * value left from the other mode is not sent.
     */
    private void fillUserInfo(UserModel user) {
        if (this.registerMode == 0) {
            String phone = buildPhoneNumber();
            user.setUserName(phone);
            user.setCellPhone(phone);
            user.setEmail(null);
        } else if (this.registerMode == 1) {
            String email = this.phoneEdit.getText().toString();
            user.setUserName(email);
            user.setEmail(email);
            user.setCellPhone(null);
        }
    }
    private void checkPhone() {
        Country country = (Country) this.countrySpinner.getSelectedItem();
        String dialCode = country.dialCode;
        String phone = this.phoneEdit.getText().toString();
        // Validation runs on the typed digits alone, without the dial code.
        if (isValidPhone(phone, true)) {
            showProgress();
            SendVerifyCode request = new SendVerifyCode(phone, dialCode, false);
            this.checkUserFuture = DataUploader.getPrimaryScheduler().submit(request);
            this.sendCodeButton.setEnabled(false);
        }
    }

    /**
     * Returns false, with an optional toast, when the text is empty or has any non-digit, so "+"
     * or spaces are rejected. There is no minimum length, so a single digit passes.
     */
    private boolean isValidPhone(String phone, boolean tipIfInvalid) {
        if (TextUtils.isEmpty(phone)) {
            if (tipIfInvalid)
                showToast(R.string.tip_input_phone);
            return false;
        }

        if (!TextUtils.isDigitsOnly(phone)) {
            if (tipIfInvalid)
                ToastUtils.showToast(this, R.string.family_not_digit);
            return false;
        }
        return true;
    }
    /**
     * The format rule lives in DataUtils.isValidEmail; tipIfInvalid only controls the toast.
     */
    private boolean isValidEmail(String email, boolean tipIfInvalid) {

        if (!DataUtils.isValidEmail(email)) {
            if (tipIfInvalid)
                showToast(R.string.err_email_invalid);

            return false;
        }

        return true;
        }
    /**
     * Clears the input, drops any captcha token and stops the countdown, so a code sent for one
     * contact cannot be used to register the other. Note the mapping: 0 runs the email setup and 1
     * the phone setup; any other value only does the clearing.
     */
    private void switchMode(int mode) {
        this.phoneEdit.setText("");
        this.captchaInfo = null;
        resetCountdown();
        if (mode == 0) {
            setupEmailMode();
            return;
        }
        if (mode == 1) {
            setupPhoneMode();
        }
    }
    @SuppressLint("SetTextI18n")
    private void setupPhoneMode() {
        // Max length of phone number is 11
        InputFilter[] filters = { new InputFilter.LengthFilter(11) };
        this.phoneEdit.setFilters(filters);
        // The prefix comes from the current spinner selection; onItemSelected keeps it up to date
        // afterwards.
        String dialCode = ((Country) this.countrySpinner.getSelectedItem()).dialCode;
        this.areaCodeView.setText("+" + dialCode);
        this.registerMode = 0;
        this.pageTitleView.setText(getString(R.string.register_with_mobile));
        this.phoneEdit.setHint(getString(R.string.ui_regist_input_phone));
        this.phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        this.switchModeView.setText(getString(R.string.register_with_email));
        this.countrySpinner.setVisibility(View.VISIBLE);
        this.locationView.setVisibility(View.GONE);
    }

    private void setupEmailMode() {
        // The empty array removes the length limit set in phone mode.
        InputFilter[] filters = {};
        this.phoneEdit.setFilters(filters);
        // In email mode the area view shows a label instead of a dial code, because the country
        // comes from location rather than the spinner.
        this.areaCodeView.setText(getString(R.string.register_area_title));
        this.registerMode = 1;
        this.pageTitleView.setText(getString(R.string.register_with_email));
        this.phoneEdit.setHint(getString(R.string.register_email_hint));
        this.phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.switchModeView.setText(getString(R.string.register_with_mobile));
        this.countrySpinner.setVisibility(View.GONE);
        this.locationView.setVisibility(View.VISIBLE);
        // The lookup runs only while no country is known; a failed lookup leaves detectedCountry
        // null, so the next switch to email mode tries again.
        if (this.detectedCountry == null) {
            this.locationView.setText(getString(R.string.email_location_detecting));
            detectLocation();
        } else {
            this.locationView.setText(this.detectedCountry.name);
        }
    }

    /**
     * Registers the location handler only once, however often this runs; the result comes back as
     * a TextValue event to LocationEventHandler.onEvent.
     */
    public void detectLocation() {
        if (this.locationListener == null) {
            this.locationListener = new LocationEventHandler();
            BusHolder.getBus().register(this.locationListener);
        }

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = manager.isProviderEnabled("gps");
        boolean isNetEnabled = manager.isProviderEnabled("network");

        // With both the GPS and network providers off, no lookup starts and the label shows
        // failure at once.
        if (!isGpsEnabled && !isNetEnabled) {
            ToastUtils.showToast(this, getString(R.string.email_error_setting));
            this.locationView.setText(getString(R.string.email_fail_detect));
        } else
            DataUtils.locateCountry(this, this.countryList);
    }
    /**
     * Validates without loading anything: it returns true when the input is acceptable, which is
     * what the local named invalid holds. With sendCode false it also checks the code field and
     * captchaInfo, and each failing check shows its own toast, so several can appear together.
     */
    private boolean setLoading(boolean sendCode) {
        boolean invalid = true;
        if (this.registerMode == 0)
            invalid = isValidPhone(this.phoneEdit.getText().toString(), true);
        else if (this.registerMode == 1) {
            invalid = isValidEmail(this.phoneEdit.getText().toString(), true);
        }
        // Check verify code
        if (!sendCode) {
            String code = this.codeEdit.getText().toString();
            if (TextUtils.isEmpty(code)) {
                showToast(R.string.tip_input_code);
                invalid = false;
            }

            if (this.captchaInfo == null) {
                showToast(R.string.tip_getcode_first);
                invalid = false;
            }
        }
        return invalid;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Read from the spinner: it may call this from setupViews, before initData loads countryList.
        Country country = (Country) arg0.getItemAtPosition(arg2);
        String dialCode = country.dialCode;
        this.areaCodeView.setText("+" + dialCode);
    }

    @SuppressLint("SetTextI18n")
    private void tickCountdown() {
        // Decrements before drawing, so with 30 the first tick, which the timer runs at once,
        // shows 29. On the 30th tick the label returns to the send-code text.
        this.countdownSeconds--;
        this.sendCodeButton.setText(getString(R.string.ui_resend_time, new Object[] { Integer.valueOf(this.countdownSeconds) }));

        if (this.countdownSeconds <= 0) {
            this.sendCodeButton.setText(R.string.ui_send_code);
            resetCountdown();
        }
    }

    /**
     * Re-enables the send button even when no countdown was running, because both fields are
     * null-checked before cancelling.
     */
    private void resetCountdown() {
        this.sendCodeButton.setEnabled(true);

        if (this.countdownTask != null)
            this.countdownTask.cancel();

        // A cancelled java.util.Timer cannot be scheduled again, so handleGetCodeEvent creates a
        // new Timer for each countdown.
        if (this.countdownTimer != null)
            this.countdownTimer.cancel();

        this.countdownTimer = null;
        this.countdownTask = null;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Formats "+dial-text": dial code 44 and input 12345 give "+44-12345". The result serves as
     * the phone user name and as the go-login data.
     */
    private String buildPhoneNumber() {
        Country country = (Country) this.countrySpinner.getSelectedItem();
        return String.format("+%s-%s", country.dialCode, this.phoneEdit.getText().toString());
    }

    @Override
    protected void onDestroy() {
        if ((this.registDialog != null)) {
            this.registDialog.dismiss();
            this.registDialog = null;
        }
        // The location handler is a separate subscriber that also receives the insurance reply, so
        // it must be unregistered on its own.
        if (this.locationListener != null) {
            BusHolder.getBus().unregister(this.locationListener);
            this.locationListener = null;
        }
        // Cancels the timer so that no more ticks are posted after the activity is destroyed.
        resetCountdown();
        BusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onReady() {
        super.onReady();
        // Only stores the extra; initData parses it.
        if (getIntent().getExtras() != null)
            this.initialData = getIntent().getExtras().getString("extra.data");
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // A first press, or one more than 3000 ms after the last, only shows the exit tip and
        // re-arms. Presses at 0 ms and 2000 ms exit; presses at 0 ms and 4000 ms do not.
        if (currentTime - this.lastBackPressTime > 3000L) {
            ToastUtils.showToast(this, R.string.tip_finishapp, 3000);
            this.lastBackPressTime = currentTime;
            return;
        }
        // Calls stopBlueService, finishes, then kills the process, so the app ends completely
        // rather than just closing this screen.
        LightApplication.getInstance().stopBlueService();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Called from handleCheckUserEvent on result code -103. Phone mode uses the spinner's dial
     * code; email mode uses the located country's code with the true flag. Without a located
     * country nothing is sent and the button is re-enabled.
     */
    public void sendVerifyCode() {
        this.sendCodeButton.setEnabled(false);
        Country country = (Country) this.countrySpinner.getSelectedItem();
        String dialCode = country.dialCode;
        String id = this.phoneEdit.getText().toString();
        if (this.registerMode == 0) {
            showProgress();
            SendSmsCode request = new SendSmsCode(id, dialCode, false);
            this.sendCodeFuture = DataUploader.getPrimaryScheduler().submit(request);
        } else if(this.registerMode == 1) {
            if (this.detectedCountry != null) {
                showProgress();
                SendSmsCode request = new SendSmsCode(id, this.detectedCountry.dialCode, true);
                this.sendCodeFuture = DataUploader.getPrimaryScheduler().submit(request);
            } else {
                ToastUtils.showToast(this, getString(R.string.email_error_location));
                this.sendCodeButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case MSG_LOCATED_COUNTRY:
            // A null obj means no entry in countryList matched the located country code.
            if (msg.obj != null) {
                this.detectedCountry = ((Country) msg.obj);
                this.locationView.setText(this.detectedCountry.name);
            } else {
                this.locationView.setText(getString(R.string.email_fail_detect));
                ToastUtils.showToast(this, getString(R.string.email_fail_location));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCheckUserEvent(SendVerifyCode.VerifyCodeEvent event) {
        dismissLoading();

        try {
            // checkUserFuture was set by checkPhone or checkEmail just before the request was
            // submitted.
            UploadResponse response = this.checkUserFuture.get();
            // Success is treated as the account already existing, so the already-used toast shows
            // and no code is sent. Only result code -103 moves on to sending the code.
            if (response.success) {
                if (this.registerMode == 1) {
                    showToast(R.string.err_email_already_used);
                } else if (this.registerMode == 0) {
                    showToast(R.string.err_phone_already_used);
                }
                this.sendCodeButton.setEnabled(true);
            } else if (-103 == response.resultCode) {
                sendVerifyCode();
            } else {
                ToastUtils.showToast(this, R.string.err_net);
                this.sendCodeButton.setEnabled(true);
                this.sendCodeButton.setText(R.string.ui_send_code);
            }
        } catch (InterruptedException ex) {
            ToastUtils.showToast(this, R.string.err_net);
            this.sendCodeButton.setEnabled(true);
        } catch (ExecutionException ex) {
            ToastUtils.showToast(this, R.string.err_net);
            this.sendCodeButton.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGetCodeEvent(SendSmsCode.SmsCodeEvent event) {
        dismissLoading();

        try {
            UploadResponse response = this.sendCodeFuture.get();

            // In email mode a dialog tells the user the code was mailed; both modes then parse the
            // payload into captchaInfo.
            if (response.success) {
                if (this.registerMode == 1) {
                    new ConfirmDialog(this, getString(R.string.register_emailsms_title), getString(R.string.register_emailsms_sent)).show();
                }
                this.captchaInfo = DataUtils.fromJson(response.payload.toString(), CaptchaToken.class);
                // The send count is kept in LightProvider and reset to 0 only after a successful
                // login. A stored 0 gives count 1 and a 30 s wait; a stored 3 gives count 4 and
                // 300 s.
                int count = LightProvider.getScspInt("key_send_count") + 1;
                if (count <= 3) {
                    this.countdownSeconds = 30;
                } else {
                    this.countdownSeconds = 300;
                }
                LightProvider.putScspInt("key_send_count", count);
                this.sendCodeButton.setEnabled(false);
                this.countdownTimer = new Timer();
                // The TimerTask runs on the Timer's own thread, so it only posts tickRunnable to
                // the button rather than changing views.
                this.countdownTask = new TimerTask() {
                    @Override
                    public void run() {
                        NewRegisterActivty.this.sendCodeButton.post(NewRegisterActivty.this.tickRunnable);
                    }

                };
                // The first tick runs at once, then one follows every 1000 ms.
                this.countdownTimer.schedule(this.countdownTask, 0L, 1000L);
            } else {
                ToastUtils.showToast(this, R.string.err_net);
                this.sendCodeButton.setEnabled(true);
            }
        } catch (InterruptedException ex) {
            ToastUtils.showToast(this, R.string.err_net);
            this.sendCodeButton.setEnabled(true);
        } catch (ExecutionException ex) {
            ToastUtils.showToast(this, R.string.err_net);
            this.sendCodeButton.setEnabled(true);
        }
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void handleRegisterEvent(RegisterTask.Factory event) {
        dismissLoading();

        // If get() throws here or in the later handlers, the empty catches end the flow with no
        // message, leaving only the dismissed loading view.
        try {
            UploadResponse response = this.registerFuture.get();

            if (response.success) {
                showToast(R.string.tip_regist_success);

                // The password stays empty when there is no raw response or when the PL object or
                // Password key is missing; org.json throws JSONException for a missing key, and
                // that exception is only logged.
                String password = "";
                String extra = response.rawResponse;
                if (extra != null) {
                    try {
                        JSONObject json = new JSONObject(extra).getJSONObject("PL");
                        if (json != null)
                            password = json.getString("Password");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                this.userModel.setPassword(password);

                showProgress();

                // Logs in at once with the returned password and a device key, reusing the
                // userModel filled at registration.
                UserLoginTask loginRequest = new UserLoginTask(this.userModel, DeviceInfo2.getInstance().buildDeviceKey());
                this.loginFuture = DataUploader.getPrimaryScheduler().submit(loginRequest);
            } else if (response.resultCode == -104) {
                this.registDialog.show();
            } else {
                ToastUtils.showToast(this, R.string.err_net);
            }
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
        }
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void handleLoginEvent(UserLoginTask.Factory event) {
        dismissLoading();
        try {
            UploadResponse response = this.loginFuture.get();

            if (response.success) {
                showToast(R.string.tip_login_success);
                // Stores the login result in userModel, marks it not dirty, then saves it; the
                // send counter resets so the next registration starts with 30 s waits again.
                AccountApi.saveLoginResult(this.userModel, response.rawResponse);
                this.userModel.isDirty = false;
                LightApplication.getInstance().saveUser(this.userModel);
                LightProvider.putScspInt("key_send_count", 0);
                try {
                    JSONObject json = new JSONObject(response.rawResponse);
                    // A missing PL or Insurance key throws JSONException and takes the catch path,
                    // which does the same as an empty array: it goes straight to UserSessionTask.
                    JSONArray jsonArray = json.getJSONObject("PL").getJSONArray("Insurance");
                    if (jsonArray == null || jsonArray.length() <= 0) {
                        showProgress();

                        UserSessionTask request = new UserSessionTask(this.userModel);
                        this.setAppInfoFuture = DataUploader.getPrimaryScheduler().submit(request);
                    } else {
                        showProgress();
                        // The insurance reply is handled in LocationEventHandler, so that
                        // subscriber must be registered before HulkSyncPolicies is submitted, even
                        // if no location lookup ever ran.
                        if (this.locationListener == null) {
                            this.locationListener = new LocationEventHandler();
                            BusHolder.getBus().register(this.locationListener);
                        }
                        HulkSyncPolicies request = new HulkSyncPolicies(this.userModel.getSid());
                        this.insuranceFuture = DataUploader.getPrimaryScheduler().submit(request);
                    }
                } catch (JSONException e) {
                    showProgress();
                    UserSessionTask request = new UserSessionTask(this.userModel);
                    this.setAppInfoFuture = DataUploader.getPrimaryScheduler().submit(request);
                }

            } else {
                ToastUtils.showToast(this, R.string.err_net);
            }
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
        }
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void handleSetAppInfoEvent(UserSessionTask.Factory event) {
        dismissLoading();

        try {
            UploadResponse response = this.setAppInfoFuture.get();

            if (response.success) {
                Intent intent = new Intent(this, NewCompleteUserInfoActivity.class);
                // Clears the whole task, so this screen and everything beneath it are gone once
                // the profile screen opens.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openIntent(intent);
                finish();
            } else {
                ToastUtils.showToast(this, R.string.err_net);
            }
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
        }
    }

    /**
     * Every step shows the same loading text, taken from the captcha-check string.
     */
    private void showProgress() {
        showLoading(getString(R.string.cloud_msg_valid_captcha));
    }

    /**
     * A separate bus subscriber for both the location result and the insurance reply;
     * detectLocation or handleLoginEvent registers it lazily, and onDestroy unregisters it.
     */
    public class LocationEventHandler{
        private LocationEventHandler() {
        }

        /**
         * Runs in EventBus's default posting mode, on the thread that posted the event, so it
         * passes the result to messageHandler instead of touching views.
         */
        @Subscribe
        public void onEvent(TextValue result) {
            String countryCode = result.value;
            Country resultCountry = null;

            // Scans every entry without breaking, so with duplicate country codes the last match
            // wins, and no match sends null.
            for (Country country : NewRegisterActivty.this.countryList) {
                if (country.countryCode.equals(countryCode)) {
                    resultCountry = country;
                }
            }

            // The what value 1 equals MSG_LOCATED_COUNTRY, which onMessage handles.
            NewRegisterActivty.this.messageHandler.obtainMessage(1, resultCountry).sendToTarget();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleGetInsuranceEvent(HulkSyncPolicies.HulkSyncEvent event) {
            NewRegisterActivty.this.dismissLoading();
            try {
                // Reads the future set in handleLoginEvent; on success it moves to the same
                // UserSessionTask step as the path without insurance.
                UploadResponse response = NewRegisterActivty.this.insuranceFuture.get();

                if (response.success) {
                    NewRegisterActivty.this.showProgress();

                    UserSessionTask request = new UserSessionTask(NewRegisterActivty.this.userModel);
                    NewRegisterActivty.this.setAppInfoFuture = DataUploader.getPrimaryScheduler().submit(request);

                } else {
                    ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                }
            } catch (InterruptedException ex) {
            } catch (ExecutionException ex) {
            }
        }

    }
}
