/*
 * Shows a form for the current user's icon, nickname, sex, birthday, height, weight and hand
 * setting, fills it from the clone() of the loaded UserModel, and keeps a live BMI readout as
 * height or weight change. On confirm, input is validated, the view state is written into that
 * working copy, and two tasks run in turn on DataUploader's primary scheduler: a HulkMacCheck
 * first and, only if it succeeds, a ProfileUpdateTask. Each task is followed by an event on the
 * bus registered in onCreate, and the matching handler reads the result through the Future stored
 * when that task was submitted. After a successful update the user is saved and the screen is
 * replaced by either the join screen or the home screen.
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

import ralviza.BindModuleJob;
import ralviza.DataUploader;
import ralviza.DataUtils;
import ralviza.BusHolder;
import ralviza.ExitConfirmActivity;
import ralviza.HexUtil;
import ralviza.HulkMacCheck;
import ralviza.KeyboardUtils;
import ralviza.WeakMessageHandler;
import ralviza.ProfileUpdateTask;
import ralviza.ToastUtils;
import ralviza.ConfirmDialog;
import ralviza.DatePickerDialog;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.IconSelectActivity;
import com.evdenor.light.activity.JoinHulkActivity;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;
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

/**
 * 完善用户信息的Activity
 */
public class NewCompleteUserInfoActivity extends ExitConfirmActivity implements TextWatcher, View.OnClickListener, WeakMessageHandler.MessageListener {
    private Resources resources;
    /**
     * Working copy edited by this screen; it is written only on confirm (collectUserInput) or when
     * a birthday is picked, and it is the object that gets saved.
     */
    private UserModel userModel;
    private ImageView iconView;
    private EditText nicknameEdit;
    private View maleCheck;
    private View femaleCheck;
    private TextView maleText;
    private TextView femaleText;
    private TextView birthdayText;
    private EditText heightEdit;
    private EditText weightEdit;
    private TextView bmiValueText;
    private TextView bmiDescText;
    private View leftHandCheck;
    private View rightHandCheck;
    private TextView leftHandText;
    private TextView rightHandText;
    /**
     * Kept so onBackPressed can close an open picker instead of leaving the screen; a new dialog
     * is built on each birthday tap.
     */
    private DatePickerDialog datePickerDialog;
    private TextView heightUnitText;
    private TextView weightUnitText;
    private MainTitleBar titleBar;
    /**
     * Ids returned by the title bar when its buttons are added; onClick compares the clicked
     * view's id against them.
     */
    private int leftButtonId, confirmButtonId;
    private WeakMessageHandler messageHandler;
    /**
     * Read by handleSetUserEvent, so it must be assigned in submitUserInfo before that event is
     * handled.
     */
    private Future<DataUploader.UploadResponse> setUserInfoFuture;
    /**
     * Read by handleCheckHulkMacEvent, so it must be assigned in onClick before that event is
     * handled.
     */
    private Future<DataUploader.UploadResponse> checkHulkMacFuture;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews binds the views that initTitleBar and fillUserInfo use, and
        // initUser must set userModel before fillUserInfo reads it.
        super.onCreate(savedInstanceState);
        // 初始化资源文件
        initViews();
        // 初始化标题栏
        initTitleBar();
        // 初始化用户模型对象
        initUser();
        // 填写以前的数据
        fillUserInfo(userModel);

        // Registration lets handleSetUserEvent and handleCheckHulkMacEvent receive task events; it
        // is undone in onDestroy.
        BusHolder.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (heightEdit != null) {
            // Hides the soft keyboard when the screen pauses, guarded in case the views were never
            // bound.
            KeyboardUtils.hideKeyboard(this, heightEdit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches openIntentForResult in onClick; -1 is the default for a missing
        // extra, so a result without a selection leaves the icon unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            int iconId = data.getIntExtra(IconSelectActivity.SELECTED_ICON_EXTRA, -1);
            if (iconId != -1) {
                userModel.setIcon(iconId);
                // The selected id is used directly as an index into USER_ICON_LIST, the same
                // mapping fillUserInfo uses.
                iconView.setImageResource(UserModel.USER_ICON_LIST[iconId]);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open date picker and only leaves the screen when no picker is
        // showing.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.hide();
            return;
        }
        super.onBackPressed();
    }

    /**
     * 初始化用户信息模型
     */
    private void initUser() {
        // Loads the user only once; if getUserModel returns null the activity finishes, userModel
        // stays null and fillUserInfo then returns early on that null.
        if (userModel == null) {
            UserModel user = getUserModel();
            if (user == null) {
                finish();
            } else {
                // Edits go to the clone() result rather than to the object getUserModel returned.
                userModel = user.clone();
            }
        }
    }

    /**
     * 初始化View
     */
    public void initViews() {
        resources = getResources();

        // Routes messages to onMessage; validateInput uses it to post its error toasts.
        messageHandler = new WeakMessageHandler(this);

        findViewById(R.id.complete_icon_frame).setOnClickListener(this);
        iconView = (ImageView) findViewById(R.id.complete_icon);
        titleBar = (MainTitleBar) findViewById(R.id.complete_titlebar);
        nicknameEdit = (EditText) findViewById(R.id.complete_nickname);
        maleCheck = findViewById(R.id.complete_male_check);
        femaleCheck = findViewById(R.id.complete_female_check);
        maleText = (TextView) findViewById(R.id.complete_male);
        maleText.setOnClickListener(this);
        femaleText = (TextView) findViewById(R.id.complete_female);
        femaleText.setOnClickListener(this);
        birthdayText = (TextView) findViewById(R.id.complete_birthday);
        birthdayText.setOnClickListener(this);
        heightEdit = (EditText) findViewById(R.id.complete_height);
        weightEdit = (EditText) findViewById(R.id.complete_weight);
        // Both edits share this activity as TextWatcher; onTextChanged uses focus to tell which
        // one changed, and afterTextChanged refreshes the BMI for either.
        heightEdit.addTextChangedListener(this);
        weightEdit.addTextChangedListener(this);
        heightUnitText = (TextView) findViewById(R.id.complete_height_unit);
        weightUnitText = (TextView) findViewById(R.id.complete_weight_unit);

        bmiValueText = (TextView) findViewById(R.id.complete_bmi_value);
        bmiDescText = (TextView) findViewById(R.id.complete_bmi_desc);
        findViewById(R.id.complete_bmi_explan).setOnClickListener(this);
        leftHandText = (TextView) findViewById(R.id.complete_setting_left);
        leftHandText.setOnClickListener(this);
        rightHandText = (TextView) findViewById(R.id.complete_setting_right);
        rightHandText.setOnClickListener(this);

        leftHandCheck = findViewById(R.id.complete_left_check);
        rightHandCheck = findViewById(R.id.complete_right_check);
    }

    /**
     * 初始化标题栏
     */
    public void initTitleBar() {
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.ui_complete_title), this);
        Drawable b = null;
        // The left button gets no drawable and is hidden at once; its id still routes to
        // onBackPressed in onClick.
        leftButtonId = titleBar.setLeftButton(b, this);
        titleBar.setLeftVisible(false);
        Drawable d = getResources().getDrawable(R.drawable.share_comment_check);
        // The check icon on the right is the confirm button that starts validation and the upload
        // chain.
        confirmButtonId = titleBar.setRightButton(d, this);
    }

    /**
     * 填充用户信息
     *
     * @param user
     */
    private void fillUserInfo(UserModel user) {
        if (user == null) {
            finish();
            return;
        }
        // getIcon must be a valid index into USER_ICON_LIST.
        iconView.setImageResource(UserModel.USER_ICON_LIST[user.getIcon()]);
        String nick = user.getNickName();
        if (!TextUtils.isEmpty(nick)) {
            nicknameEdit.setText(nick);
        }
        // Zero means unset: the field is left empty with a hint instead of showing 0, which also
        // leaves the BMI blank.
        if (user.getWeight() != 0) {
            weightEdit.setText(HexUtil.floatToString(user.getWeight()));
        } else {
            weightEdit.setHint(getString(R.string.user_hint_input_weight));
        }
        if (user.getHeight() != 0) {
            heightEdit.setText(HexUtil.floatToString(user.getHeight()));
        } else {
            heightEdit.setHint(getString(R.string.user_hint_input_height));
        }
        // Runs after both fields are filled so the BMI reflects the stored values; it does nothing
        // if either is zero.
        updateBmi();
        // These set the highlight and check marks whose visibility collectUserInput later reads
        // back as the chosen values.
        updateSex(user.getSex());
        updateHandType(user.getHandType());
        if (user.getDateOfBirth() == null) {
            // This placeholder text is also what validateInput compares against to detect a
            // missing birthday.
            birthdayText.setText(getString(R.string.user_no_value));
        } else {
            int year = user.getYear();
            int month = user.getMonth();
            int day = user.getDay();
            // Year, month and day as stored, zero-padded to four, two and two digits and joined
            // with dots.
            birthdayText.setText(String.format(Locale.ENGLISH, "%04d.%02d.%02d", year, month, day));
        }
    }

    /**
     * 更新handType显示文字
     *
     * @param handType
     */
    private void updateHandType(int handType) {
        // 0 means left hand and any other value right hand; exactly one label is red and one check
        // visible, which is the state collectUserInput reads.
        if (handType == 0) {
            leftHandText.setTextColor(resources.getColor(R.color.font_common_red));
            leftHandCheck.setVisibility(View.VISIBLE);
            rightHandText.setTextColor(resources.getColor(R.color.font_common_black3));
            rightHandCheck.setVisibility(View.INVISIBLE);
        } else {
            rightHandText.setTextColor(resources.getColor(R.color.font_common_red));
            rightHandCheck.setVisibility(View.VISIBLE);
            leftHandText.setTextColor(resources.getColor(R.color.font_common_black3));
            leftHandCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 更新显示性别
     *
     * @param sex
     */
    private void updateSex(int sex) {
        // 1 means male and any other value female, highlighted the same way as updateHandType.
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

    /**
     * 根据身高体重更新显示 BMI
     */
    private void updateBmi() {
        // Empty or unparseable text becomes 0 through parseFloatOr, and a zero in either value
        // skips the update, leaving the previous BMI text in place.
        float weight = HexUtil.parseFloatOr(KeyboardUtils.getText(weightEdit), 0f);
        float height = HexUtil.parseFloatOr(KeyboardUtils.getText(heightEdit), 0f);
        if (height == 0 || weight == 0) {
            return;
        }
        Pair<Float, String> info = calculateBmi(height, weight);
        bmiValueText.setText(String.format(Locale.getDefault(),"%.1f", info.first));
        bmiDescText.setText(info.second);
    }

    private Pair<Float, String> calculateBmi(float height, float weight) {
        // Height is divided by 100 before it is squared, so it is taken in centimetres: weight 65
        // and height 170 give 65 / 1.7 / 1.7 ≈ 22.49, shown as 22.5 and classed normal.
        float bmi = (weight / (height / 100)) / (height / 100);
        // Bands: below 18.5 underweight, 18.5 to 24.9 normal, above 24.9 up to 29.9 overweight,
        // anything else obesity; bounds are checked on the unrounded float, so 24.95 is overweight
        // although it displays as 25.0.
        String res = bmi < 18.5 ? getString(R.string.user_bmi_underweight)
                : (18.5 <= bmi && bmi <= 24.9 ? getString(R.string.user_bmi_normal)
                : (24.9 < bmi && bmi <= 29.9 ? getString(R.string.user_bmi_overweight)
                : getString(R.string.user_bmi_obesity)));
        return new Pair<Float, String>(bmi, res);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.complete_user_info;
    }

    @Override
    public boolean shouldAdjustContentMargin() {
        return false;
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // 输入校验失败的提示
            case 1:
                // What 1 carries the list of error strings built by validateInput, and each entry
                // gets its own toast.
                ArrayList<String> list = (ArrayList<String>) msg.obj;
                for (String str : list) {
                    Toast.makeText(NewCompleteUserInfoActivity.this, str, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // return need update or not
    private boolean collectUserInput(float height, float weight) {
        // Height and weight arrive already validated; hand type and sex below are read from
        // check-mark visibility, so the on-screen choice at confirm time is what gets stored.
        userModel.setWeight(weight);
        userModel.setHeight(height);
        // 记录左右手设置
        int handType = (leftHandCheck.getVisibility() == View.VISIBLE) ? 0 : 1;
        userModel.setHandType(handType);
        // 记录性别
        int sex = (maleCheck.getVisibility() == View.VISIBLE) ? 1 : 0;
        userModel.setSex(sex);
        // 记录昵称
        String nick = nicknameEdit.getText().toString();
        // An empty nickname leaves the stored nickname unchanged rather than clearing it.
        if (!TextUtils.isEmpty(nick)) {
            userModel.setNickName(nick);
        }
        // If isDirty is still false after these setters, nothing is submitted and the screen
        // closes; returning false stops onClick from starting the upload.
        if (!userModel.isDirty) {
            finish();// 和默认值一样，则什么也不用做。
            return false;
        }
        return true;
    }

    /**
     * 校验输入，有错误时提示
     */
    private boolean validateInput(float height, float weight, String birthday) {
        // Both bounds are inclusive: weight 10 to 500 and height 30 to 260, so a height of 29.9 or
        // a weight of 500.1 fails.
        boolean weightValid = (weight < 10 || weight > 500) ? false : true;
        boolean heightValid = (height < 30 || height > 260) ? false : true;
        // A birthday counts as set once the label no longer shows the user_no_value placeholder.
        boolean hasBirthday = !getString(R.string.user_no_value).equals(birthday);
        ArrayList<String> alert = new ArrayList<String>();
        if (!hasBirthday)
            alert.add(getString(R.string.user_no_birthday));
        if (!heightValid)
            alert.add(getString(R.string.err_wrong_height));
        if (!weightValid)
            alert.add(getString(R.string.err_wrong_weight));
        // Every failing check is collected first, so each field's error is shown through onMessage
        // rather than only the first one.
        if (!alert.isEmpty()) {
            messageHandler.sendMessage(messageHandler.obtainMessage(1, alert));
        }
        return (weightValid && heightValid && hasBirthday);
    }

    private void submitUserInfo() {
        // A new loading tip is shown because handleCheckHulkMacEvent dismissed the previous one
        // just before calling here.
        showWaitingTip();
        // All values come from userModel as collectUserInput and the date picker left them.
        ProfileUpdateTask task = new ProfileUpdateTask(userModel.getSid(), userModel.getDateOfBirth(), userModel.getSex(), userModel.getHeight(),
                userModel.getWeight(), userModel.getEmail(), userModel.getHandType(), userModel.getNickName(), userModel.getIcon());
        // The result is read in handleSetUserEvent when the bus event arrives.
        setUserInfoFuture = DataUploader.getPrimaryScheduler().submit(task);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == confirmButtonId) {
            float weight = HexUtil.parseFloatOr(KeyboardUtils.getText(weightEdit), 0f);
            float height = HexUtil.parseFloatOr(KeyboardUtils.getText(heightEdit), 0f);
            // && short-circuits, so collectUserInput, which writes into userModel and may finish
            // the screen, runs only after validation passes; the profile upload follows later in
            // handleCheckHulkMacEvent.
            if (validateInput(height, weight, birthdayText.getText().toString()) && collectUserInput(height, weight)) {
                showWaitingTip();
                HulkMacCheck task = new HulkMacCheck();
                checkHulkMacFuture = DataUploader.getPrimaryScheduler().submit(task);
            }
        } else if (id == leftButtonId) {
            onBackPressed();
        } else if (id == R.id.complete_icon_frame) {
            Intent intent = new Intent(NewCompleteUserInfoActivity.this, IconSelectActivity.class);
            intent.putExtra(IconSelectActivity.SELECTED_ICON_EXTRA, userModel.getIcon());
            // Request code 1 is the one onActivityResult checks.
            openIntentForResult(intent, 1);
        } else if (id == R.id.complete_setting_left) {
            // Hand and sex taps only change the highlight; the model is written on confirm.
            updateHandType(0);
        } else if (id == R.id.complete_setting_right) {
            updateHandType(1);
        } else if (id == R.id.complete_male) {
            updateSex(1);
        } else if (id == R.id.complete_female) {
            updateSex(0);
        } else if (id == R.id.complete_birthday) {
            // The picker starts at the stored date or at defaults: year 1990 when unset, the
            // model's 1-based month turned into the picker's 0-based index (0 when unset), and day
            // 1 when unset.
            int year = userModel.getYear() > 0 ? userModel.getYear() : 1990;
            int month = userModel.getMonth() - 1 >= 0 ? userModel.getMonth() - 1 : 0;
            int day = userModel.getDay() >= 1 ? userModel.getDay() : 1;
            datePickerDialog = new DatePickerDialog(NewCompleteUserInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSelected(DatePicker dpView, int dpyear, int dpmonth, int dpday) {
                    // Any year after the current year minus 7 is rejected, matching the max date
                    // set below; an accepted date is stored as four-digit year, two-digit month
                    // and day with the 0-based month plus one, so index 0 becomes 01.
                    int oYear = Calendar.getInstance().get(Calendar.YEAR);
                    if (dpyear > oYear - 7) {
                        showToast(R.string.err_wrong_birthday);
                    } else {
                        String birthday = String.format(Locale.ENGLISH, "%04d%02d%02d", dpyear, dpmonth + 1, dpday);
                        // Only a changed date updates the label and the model and sets isDirty, so
                        // a birthday change alone is enough for collectUserInput to submit.
                        if (!birthday.equals(userModel.getDateOfBirth())) {
                            birthdayText.setText(String.format(Locale.ENGLISH, "%04d.%02d.%02d", dpyear, dpmonth + 1, dpday));
                            userModel.setDateOfBirth(birthday);
                            userModel.isDirty = true;
                        }
                    }
                }
            }, year, month, day);
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
            Calendar cal = Calendar.getInstance();
            // The selectable range runs from this fixed lower bound to seven years before now, the
            // same limit the listener checks by year.
            cal.set(1910, Calendar.JANUARY, 1, 0, 0, 0);
            long min = cal.getTimeInMillis();
            datePickerDialog.getDatePicker().setMinDate(min);

            cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -7);
            long max = cal.getTimeInMillis();
            datePickerDialog.getDatePicker().setMaxDate(max);
            datePickerDialog.show();
            // Hides whichever keyboard is open so it does not cover the picker.
            if (weightEdit.hasFocus()) {
                KeyboardUtils.hideKeyboard(NewCompleteUserInfoActivity.this, weightEdit);
            }
            if (heightEdit.hasFocus()) {
                KeyboardUtils.hideKeyboard(NewCompleteUserInfoActivity.this, heightEdit);
            }
            if (nicknameEdit.hasFocus()) {
                KeyboardUtils.hideKeyboard(NewCompleteUserInfoActivity.this, nicknameEdit);
            }
        } else if(id == R.id.complete_bmi_explan){
            // Shows the BMI explanation text in a dialog.
            ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.user_bmi_explain));
            dialog.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s is the text of whichever edit changed and focus decides which layout to adjust, so a
        // change to an unfocused edit, such as setText from fillUserInfo, moves nothing.
        if (heightEdit.hasFocus()) {
            // Empty text pins the edit to the right edge with its hint and hides the unit; any
            // text places the edit left of the unit label and shows it.
            if (s.length() == 0) {
                heightEdit.setHint(getString(R.string.user_hint_input_height));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) heightEdit.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                heightEdit.setLayoutParams(params);
                heightUnitText.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) heightEdit.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.LEFT_OF, heightUnitText.getId());
                heightEdit.setLayoutParams(params);
                heightUnitText.setVisibility(View.VISIBLE);
            }
        }
        if (weightEdit.hasFocus()) {
            if (s.length() == 0) {
                weightEdit.setHint(getString(R.string.user_hint_input_weight));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) weightEdit.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                weightEdit.setLayoutParams(params);
                weightUnitText.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) weightEdit.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.LEFT_OF, weightUnitText.getId());
                weightEdit.setLayoutParams(params);
                weightUnitText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for both edits after every change, including setText in fillUserInfo.
        updateBmi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSetUserEvent(ProfileUpdateTask.Factory event) {
        // Loading is dismissed first so the tip disappears on every outcome, success, failure or
        // exception.
        dismissLoading();
        try {
            if (setUserInfoFuture.get().success) {
                // On success the edited copy is saved, an app info upload is requested, the
                // current user is reloaded with its dirty flag cleared, and binding is scheduled
                // with its sid and hand type.
                LightApplication.getInstance().saveUser(userModel);
                UploadService.requestAppInfoUpload(true);
                userModel = DataUtils.getCurrentUser();
                userModel.isDirty = false;
                BindModuleJob.schedule(userModel.getSid(), userModel.getHandType());
                Intent intent;
                // A positive check_hulk_mac value sends the user to JoinHulkActivity marked as
                // coming from binding; otherwise the user goes home.
                boolean checkHulk = LightProvider.getScspInt("check_hulk_mac") > 0;
                if (checkHulk) {
                    intent = new Intent(this, JoinHulkActivity.class);
                    intent.putExtra("extra.from", "from.bind");
                } else {
                    intent = new Intent(this, NewHomeActivity.class);
                }
                // These flags clear the existing task so the target becomes its root and back does
                // not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openIntent(intent);
                finish();
            } else {
                // A failed result and both exceptions all end in the same network error toast,
                // with no retry.
                ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
            }
        } catch (InterruptedException e) {
            ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
        } catch (ExecutionException e) {
            ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCheckHulkMacEvent(HulkMacCheck.HulkMacEvent event) {
        dismissLoading();
        try {
            // Only a successful check starts the profile upload; otherwise the flow stops with a
            // network error toast.
            if (checkHulkMacFuture.get().success) {
                submitUserInfo();
            } else {
                ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
            }
        } catch (InterruptedException e) {
            ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
        } catch (ExecutionException e) {
            ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
        }
    }

    private void showWaitingTip() {
        // The loading text reuses the cloud_msg_valid_captcha string.
        String msg = getString(R.string.cloud_msg_valid_captcha);
        showLoading(msg);
    }
}
