/*
 * An Android screen for editing the signed-in user's profile: avatar, nickname, sex, birthday,
 * height, weight, phone and email, with a live BMI readout. onCreate builds the views and title
 * bar, keeps the result of the user model's clone() in user, and fills the form from it. Save
 * validates the typed height, weight and email, writes the form into user and, if the model is
 * dirty, submits a ProfileUpdateTask whose future is kept in saveFuture. The event-bus handler
 * later reads that future, persists the model and closes the screen on success. Icon, phone and
 * email changes return through onActivityResult, and validation errors reach the user as toasts
 * through the weak message handler.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralviza.ConfirmDialog;
import ralviza.DataUploader;
import ralviza.DatePickerDialog;
import ralviza.ExitConfirmActivity;
import ralviza.FamilyUtil;
import ralviza.BusHolder;
import ralviza.HexUtil;
import ralviza.KeyboardUtils;
import ralviza.DataUtils;
import ralviza.WeakMessageHandler;
import ralviza.ProfileUpdateTask;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.IconSelectActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.service.UploadService;
import com.evdenor.light.utils.widget.DatePicker;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewUserInfoActivity extends ExitConfirmActivity implements TextWatcher, View.OnClickListener, WeakMessageHandler.MessageListener {

    /**
     * Cached in initViews and used by setSexSelection to look up colors.
     */
    private Resources resources;

    private MainTitleBar titleBar;
    private ImageView userIcon;
    private TextView birthdayText;
    private EditText heightInput;
    private TextView heightUnit;
    private EditText weightInput;
    private TextView weightUnit;
    private EditText nicknameInput;
    private TextView bmiValue;
    private TextView bmiDesc;
    private TextView cellText;
    private TextView emailText;
    private TextView maleText;
    private TextView femaleText;
    private View maleCheck;
    private View femaleCheck;

    /**
     * A new dialog is built on each birthday tap; onBackPressed checks it so Back closes an open
     * picker before leaving the screen.
     */
    private DatePickerDialog datePicker;

    /**
     * Working model edited by this screen. It is set once by loadUserModel and replaced by
     * reloadUserKeepingEdits. It stays null when no user model exists, and in that case the
     * activity finishes.
     */
    private UserModel user;
    /**
     * Ids returned by the title bar when the buttons are added; onClick tests these before the
     * layout ids.
     */
    private int saveButtonId;
    private int backButtonId;
    /**
     * Set by submitUserInfo and read by handleSetUserEvent once the bus reports the update.
     */
    private Future<DataUploader.UploadResponse> saveFuture;
    /**
     * Created in initViews; message 1 carries validateInput's list of error strings to onMessage.
     */
    private WeakMessageHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before bindUser fills them, and loadUserModel may call finish() and
        // leave user null, which is why the null check follows.
        initViews();
        initTitleBar();
        loadUserModel();
        if (user != null) {
            bindUser(user);
        }
        // Registration is paired with the unregister call in onDestroy so handleSetUserEvent
        // receives events only while the screen exists.
        BusHolder.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.new_user_info;
    }

    @Override
    public boolean shouldAdjustContentMargin() {
        return false;
    }

    private void loadUserModel() {
        // Guard so a model already being edited is never replaced by a fresh clone.
        if (user != null) {
            return;
        }
        UserModel userModel = getUserModel();
        if (userModel == null) {
            finish();
        } else {
            user = userModel.clone();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initViews() {
        this.resources = getResources();
        // The handler is created before any click can reach validateInput, which posts to it.
        handler = new WeakMessageHandler(this);

        findViewById(R.id.user_icon_frame).setOnClickListener(this);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        titleBar = (MainTitleBar) findViewById(R.id.user_titlebar);
        nicknameInput = (EditText) findViewById(R.id.user_nickname);
        maleCheck = findViewById(R.id.user_male_check);
        femaleCheck = findViewById(R.id.user_female_check);
        maleText = (TextView) findViewById(R.id.user_male);
        maleText.setOnClickListener(this);
        femaleText = (TextView) findViewById(R.id.user_female);
        femaleText.setOnClickListener(this);
        birthdayText = (TextView) findViewById(R.id.user_birthday);
        birthdayText.setOnClickListener(this);
        heightInput = (EditText) findViewById(R.id.user_height);
        heightUnit = (TextView) findViewById(R.id.user_height_unit);
        weightInput = (EditText) findViewById(R.id.user_weight);
        weightUnit = (TextView) findViewById(R.id.user_weight_unit);
        // Both fields share this activity as their TextWatcher, so every change to either one
        // recomputes the BMI in afterTextChanged.
        heightInput.addTextChangedListener(this);
        weightInput.addTextChangedListener(this);
        bmiValue = (TextView) findViewById(R.id.user_bmi_value);
        bmiDesc = (TextView) findViewById(R.id.user_bmi_desc);

        findViewById(R.id.user_bmi_explan).setOnClickListener(this);

        cellText = (TextView) findViewById(R.id.user_cell);
        cellText.setOnClickListener(this);
        emailText = (TextView) findViewById(R.id.user_email);
    }

    // sex: 1 = male, otherwise female
    private void setSexSelection(int sex) {
        // The check mark's visibility is the only record of this choice; applyInputToUser reads
        // maleCheck back as sex 1 when visible and 0 otherwise, so clicking does not touch the
        // model.
        if (sex == 1) {
            maleText.setTextColor(resources.getColor(R.color.font_common_red));
            maleCheck.setVisibility(View.VISIBLE);
            femaleText.setTextColor(resources.getColor(R.color.font_common_black3));
            femaleCheck.setVisibility(View.INVISIBLE);
        } else {
            femaleText.setTextColor(resources.getColor(R.color.font_common_red));
            femaleCheck.setVisibility(View.VISIBLE);
            maleText.setTextColor(resources.getColor(R.color.font_common_black3));
            maleCheck.setVisibility(View.INVISIBLE);
        }
    }

    public void initTitleBar() {
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.ui_sys_set_userinfo), this);
        backButtonId = titleBar.setLeftButton((Drawable) null, this);
        saveButtonId = titleBar.setRightButton(getResources().getDrawable(R.drawable.share_comment_check), this);
        // Done here rather than in initViews, which must already have assigned emailText.
        emailText.setOnClickListener(this);
    }

    private void bindUser(UserModel user) {
        // The stored icon number indexes USER_ICON_LIST directly, so it must be a valid index.
        userIcon.setImageResource(UserModel.USER_ICON_LIST[user.getIcon()]);

        String nickName = user.getNickName();
        if (!TextUtils.isEmpty(nickName)) {
            nicknameInput.setText(nickName);
        } else {
            nicknameInput.setHint(R.string.user_nickname_hint);
        }

        String birth = user.getDateOfBirth();
        try {
            // Stored dates are expected as yyyyMMdd; for example "19900315" is shown as
            // "1990.03.15". If a substring call fails, the exception is caught and the raw value
            // is shown.
            birth = birth.substring(0, 4) + "." + birth.substring(4, 6) + "." + birth.substring(6, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        birthdayText.setText(birth);
        // TextView.setText notifies TextWatchers, so these calls also trigger updateBmi; no field
        // has focus yet, so onTextChanged leaves the layout alone.
        weightInput.setText(HexUtil.floatToString(user.getWeight()));
        heightInput.setText(HexUtil.floatToString(user.getHeight()));

        updateBmi();

        cellText.setText(FamilyUtil.getNumberWithoutPrefix(user.getCellPhone()));
        emailText.setText(user.getEmail());

        setSexSelection(user.getSex());
    }

    private void updateBmi() {
        // Text that does not parse counts as 0. If either value is 0, the previous BMI text is
        // left unchanged.
        float weight = HexUtil.parseFloatOr(KeyboardUtils.getText(weightInput), 0);
        float height = HexUtil.parseFloatOr(KeyboardUtils.getText(heightInput), 0);
        if (height != 0f && weight != 0f) {
            Pair<Float, String> bmi = calculateBmi(height, weight);
            // Example: 70 kg and 175 cm give 70 / 1.75 / 1.75 ≈ 22.857, shown as "22.9" with the
            // normal-weight description.
            bmiValue.setText(String.format(Locale.getDefault(), "%.1f", bmi.first));
            bmiDesc.setText(bmi.second);
        }
    }

    /**
     * Height is in centimetres and is divided by 100 to get metres. The bands are below 18.5
     * underweight, 18.5 to 24.9 normal, above 24.9 up to 29.9 overweight, and above that obesity.
     * For example, 24.95 falls in the overweight band.
     */
    private Pair<Float, String> calculateBmi(float h, float w) {
        float height = h;
        float weight = w;
        String bmiDesc;
        float bmiValue;
        bmiValue = weight / (height / 100) / (height / 100);
        if (bmiValue < 18.5) {
            bmiDesc = getString(R.string.user_bmi_underweight);
        } else if (18.5 <= bmiValue && bmiValue <= 24.9) {
            bmiDesc = getString(R.string.user_bmi_normal);
        } else if (24.9 < bmiValue && bmiValue <= 29.9) {
            bmiDesc = getString(R.string.user_bmi_overweight);
        } else {
            bmiDesc = getString(R.string.user_bmi_obesity);
        }
        Pair<Float, String> bmi = new Pair<>(bmiValue, bmiDesc);
        return bmi;
    }

    /**
     * The return value decides whether to submit. If the model's isDirty flag is still false after
     * these setters and any earlier birthday or icon edits, the screen closes and nothing is sent.
     */
    private boolean applyInputToUser(float height, float weight, String email) {
        user.setWeight(weight);
        user.setHeight(height);
        user.setEmail(email);

        int sex = maleCheck.getVisibility() == View.VISIBLE ? 1 : 0;
        user.setSex(sex);
        String nicknameString = nicknameInput.getText().toString();
        user.setNickName(nicknameString);

        if (!user.isDirty) {
            finish();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends the whole profile, including fields this screen does not edit such as hand type. The
     * outcome is handled by handleSetUserEvent through saveFuture.
     */
    private void submitUserInfo() {
        ProfileUpdateTask profileUpdateTask = new ProfileUpdateTask(user.getSid(), user.getDateOfBirth(), user.getSex(), user.getHeight(),
                user.getWeight(), user.getEmail(), user.getHandType(), user.getNickName(), user.getIcon());
        saveFuture = DataUploader.getPrimaryScheduler().submit(profileUpdateTask);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == saveButtonId) {
            // Validation runs before applyInputToUser, so out-of-range input never reaches the
            // model.
            float weight = HexUtil.parseFloatOr(KeyboardUtils.getText(weightInput), 0);
            float height = HexUtil.parseFloatOr(KeyboardUtils.getText(heightInput), 0);
            final String email = emailText.getText().toString();

            // validateInput has already queued a toast for each failure.
            if (!validateInput(height, weight, email)) {
                return;
            }

            if (applyInputToUser(height, weight, email)) {
                submitUserInfo();
            }
        } else if (id == backButtonId) {
            onBackPressed();
        } else if (id == R.id.user_icon_frame) {
            Intent intent = new Intent(this, IconSelectActivity.class);
            intent.putExtra(IconSelectActivity.SELECTED_ICON_EXTRA, user.getIcon());
            // Request code 1 is matched by the icon branch of onActivityResult.
            openIntentForResult(intent, 1);
        } else if (id == R.id.user_male) {
            setSexSelection(1);
        } else if (id == R.id.user_female) {
            setSexSelection(0);
        } else if (id == R.id.user_birthday) {
            // Defaults apply when the model has no date: 1990, January, day 1. The model's month
            // is 1-based and the picker's is 0-based, so a stored month 3 opens the picker at
            // index 2.
            int year = user.getYear() > 0 ? user.getYear() : 1990;
            int month = user.getMonth() - 1 >= 0 ? user.getMonth() - 1 : 0;// default
            int day = user.getDay() >= 1 ? user.getDay() : 1;
            datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSelected(DatePicker datePicker, int year, int month, int day) {
                    final Calendar instance = Calendar.getInstance();
                    int currentYear = instance.get(Calendar.YEAR);
                    // Birth years within the last six calendar years are rejected. For a current
                    // year Y, year Y-6 shows the error and Y-7 is accepted.
                    if (year > currentYear - 7) {
                        showToast(R.string.err_wrong_birthday);
                    } else {
                        // The picker month is 0-based, so year 1990, month index 2 and day 5
                        // become "19900305". Only a changed date updates the label and marks the
                        // model dirty.
                        String birthday = String.format(Locale.ENGLISH, "%04d%02d%02d", year, month + 1, day);
                        if (!birthday.equals(user.getDateOfBirth())) {
                            birthdayText.setText(String.format(Locale.ENGLISH, "%04d.%02d.%02d", year, month + 1, day));
                            user.setDateOfBirth(birthday);
                            user.isDirty = true;
                        }
                    }
                }
            }, year, month, day);
            // The bounds are 1 Jan 1910 to seven years before now, matching the year check in
            // onDateSelected.
            datePicker.getDatePicker().setCalendarViewShown(false);
            Calendar calendar = Calendar.getInstance();
            calendar.set(1910, 0, 1, 0, 0, 0);
            datePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
            calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -7);
            datePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePicker.show();
            // The dialog opens over the form, so any focused text field gives up its keyboard.
            if (weightInput.hasFocus()) {
                KeyboardUtils.hideKeyboard(this, weightInput);
            }
            if (heightInput.hasFocus()) {
                KeyboardUtils.hideKeyboard(this, heightInput);
            }
            if (nicknameInput.hasFocus()) {
                KeyboardUtils.hideKeyboard(this, nicknameInput);
            }
        } else if (id == R.id.user_bmi_explan) {
            new ConfirmDialog(this, getString(R.string.user_bmi_explain)).show();
        } else if (id == R.id.user_cell) {
            Intent intent = new Intent(this, NewChangePhoneActivity.class);
            // One activity handles both phone and email; extra.from selects the mode (0 for phone,
            // 1 for email), and request codes 2 and 3 tell onActivityResult which label to
            // refresh.
            intent.putExtra("extra.from", 0);
            openIntentForResult(intent, 2);
        } else if (view == emailText) {
            Intent intent = new Intent(this, NewChangePhoneActivity.class);
            intent.putExtra("extra.from", 1);
            openIntentForResult(intent, 3);
        }
    }

    /**
     * Allowed ranges are inclusive: weight 10 to 500 and height 30 to 260. An empty email passes.
     * For example, weight 5 and height 170 produce one message, the weight error. All failures are
     * gathered into one message so onMessage can toast each of them.
     */
    private boolean validateInput(float height, float weight, String email) {
        boolean emailValid = TextUtils.isEmpty(email) || DataUtils.isValidEmail(email);
        boolean weightValid = !(weight < 10 || weight > 500);
        boolean heightValid = !(height < 30 || height > 260);

        ArrayList<String> invalidInputs = new ArrayList<>();
        if (!weightValid) {
            invalidInputs.add(getString(R.string.err_wrong_weight));
        }
        if (!heightValid) {
            invalidInputs.add(getString(R.string.err_wrong_height));
        }
        if (!emailValid) {
            invalidInputs.add(getString(R.string.err_email_invalid));
        }
        if (!invalidInputs.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(1, invalidInputs));
        }
        return emailValid && weightValid && heightValid;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guards the case where the views were never set up.
        if (heightInput != null) {
            KeyboardUtils.hideKeyboard(this, heightInput);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // -1 means the extra was absent, and then the icon is kept.
            int selectedIcon = data.getIntExtra(IconSelectActivity.SELECTED_ICON_EXTRA, -1);
            if (selectedIcon != -1) {
                user.setIcon(selectedIcon);
                userIcon.setImageResource(UserModel.USER_ICON_LIST[selectedIcon]);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            // The phone or email was changed by the other screen, so the model is reloaded before
            // the label is refreshed.
            reloadUserKeepingEdits();
            emailText.setText(user.getEmail());
        } else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            reloadUserKeepingEdits();
            cellText.setText(FamilyUtil.getNumberWithoutPrefix(user.getCellPhone()));
        }
    }

    /**
     * Replaces user with a clone of the freshly reloaded model, then copies back the birth date,
     * icon and dirty flag, which are only held in the model. Height, weight, nickname and sex live
     * in the views and are written on save, so they survive the reload.
     */
    private void reloadUserKeepingEdits() {
        UserModel edited = user;
        user = LightApplication.getInstance().reloadUser().clone();
        user.setDateOfBirth(edited.getDateOfBirth());
        user.setIcon(edited.getIcon());
        user.isDirty = edited.isDirty;
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open date picker and only leaves the screen when none is
        // showing.
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                //noinspection unchecked
                ArrayList<String> messages = (ArrayList<String>) msg.obj;
                for (String message : messages) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both inputs share this watcher, so focus decides which field's layout changes. An empty
        // field stretches to the right edge and hides its unit so the hint fills the row; typed
        // text brings the unit back.
        if (heightInput.hasFocus()) {
            if (s.length() == 0) {
                // set hint
                heightInput.setHint(getString(R.string.user_hint_input_height));
                RelativeLayout.LayoutParams inputParam = (RelativeLayout.LayoutParams) heightInput.getLayoutParams();
                inputParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                heightInput.setLayoutParams(inputParam);
                heightUnit.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams inputParam = (RelativeLayout.LayoutParams) heightInput.getLayoutParams();
                inputParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                heightInput.setLayoutParams(inputParam);
                heightUnit.setVisibility(View.VISIBLE);
            }
        }
        if (weightInput.hasFocus()) {
            if (s.length() == 0) {
                // set hint
                weightInput.setHint(getString(R.string.user_hint_input_weight));
                RelativeLayout.LayoutParams inputParam = (RelativeLayout.LayoutParams) weightInput.getLayoutParams();
                inputParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                weightInput.setLayoutParams(inputParam);
                weightUnit.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams inputParam = (RelativeLayout.LayoutParams) weightInput.getLayoutParams();
                inputParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                weightInput.setLayoutParams(inputParam);
                weightUnit.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit of either field, so the BMI follows the typing.
        updateBmi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSetUserEvent(ProfileUpdateTask.Factory event) {
        try {
            // get() blocks until the upload has finished. On success the dirty flag is cleared
            // before the model is saved, and an app-info upload is requested before the screen
            // closes.
            DataUploader.UploadResponse result = saveFuture.get();
            if (result.success) {
                user.isDirty = false;
                LightApplication.getInstance().saveUser(user);
                UploadService.requestAppInfoUpload(true);
                finish();
            } else {
                ToastUtils.showToast(this, R.string.err_net);
            }
        } catch (InterruptedException | ExecutionException e) {
            // ignore
        }
    }
}
