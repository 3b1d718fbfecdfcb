/*
 * Shows and edits the bracelet's settings: its on/off status, binding, the hand it is worn on, the
 * detect mode and, for bound devices that pass DataUtils.isSpecialDevice, the heart-rate and
 * body-temperature measurement modes. Choices are held only in fields (handType, detectMode,
 * cardioMeasureMode, bodyMeasureMode) until onBackPressed compares them with the UserModel and
 * LightProvider values. After the user confirms, it writes them back and sends command 12 to a
 * connected device. refreshSettingState reloads every field and view from storage, and runs on
 * create, after unbinding, after a bind completes and when braceletCallback receives info type 4.
 * Binding is driven by a BluetoothConnectPresenter whose messages reach onMessage through
 * bindListener, and the two receivers registered in onCreate are unregistered in onDestroy.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ralviza.AccountApi;
import ralviza.BaseActivity;
import ralviza.BluetoothConnectPresenter;
import ralviza.ConfirmDialog;
import ralviza.DataUploader;
import ralviza.DeviceConnectStateReceiver;
import ralviza.DeviceInfoReceiver;
import ralviza.DeviceInfoUpload;
import ralviza.DataUtils;
import ralviza.ToastUtils;
import ralviza.WeakMessageHandler;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainTitleBar;

public class BraceletSettingActivity extends BaseActivity implements View.OnClickListener, WeakMessageHandler.MessageListener {

    private MainTitleBar titleBar;
    private View statusPanel;
    private TextView statusText;
    private View bindingPanel;
    private TextView bindingStatusText;
    private TextView modeDescText;
    private TextView bodyModeDescText;
    private View completeLeftCheck;
    private TextView completeLeftText;
    private View completeRightCheck;
    private TextView completeRightText;

    private View userModeACheck;
    private View userModeBCheck;
    private TextView userModeAText;
    private TextView userModeBText;
    private TextView setTimeText;
    private TextView bodySetTimeText;

    private View measureModePanel;
    private View bodyMeasureModePanel, divider;
    private View userDetectPanel;

    /**
     * -1 means nothing loaded yet, so the first refreshSettingState call writes the description
     * text for any stored mode other than -1; both fields then hold the user's unsaved choice
     * until onBackPressed.
     */
    private int cardioMeasureMode = -1, bodyMeasureMode = -1;
    private BluetoothConnectPresenter bindTask;
    /**
     * Set when the user confirms turning the bracelet off and cleared by driveCallback when the
     * state reaches 0; while set, taps on the status panel only show a toast.
     */
    private boolean switching;
    /**
     * Current on-screen selections written by applyStatusBarTint and updateUserModeState;
     * onBackPressed compares them with the saved UserModel.
     */
    private int handType, detectMode;
    /**
     * Saved custom hour list read by refreshSettingState; onBackPressed compares it with the
     * temporary list MeasureBodyModeSettingActivity stores, to detect an edited custom schedule.
     */
    private String body1Data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: getRunningInstance looks up the views the next two calls use, and
        // applyViewStyle looks up setTimeText and bodySetTimeText, which refreshSettingState
        // writes.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_bracelet_setting);
        this.getRunningInstance();
        this.applyViewStyle();
        this.refreshSettingState();

        this.driveCallback.register();
        this.braceletCallback.register();
    }

    /**
     * Finds the views and makes this activity the click listener for the hand and detect-mode
     * options; the two measure panels get their listener later, and only when refreshSettingState
     * shows them.
     */
    public void getRunningInstance() {
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        statusPanel = findViewById(R.id.profile_status_pannel);
        statusText = (TextView) findViewById(R.id.profile_bracelet_status);
        bindingPanel = findViewById(R.id.profile_binding_pannel);
        bindingStatusText = (TextView) findViewById(R.id.profile_binding_status);
        modeDescText = (TextView) findViewById(R.id.tv_mode_desc);
        bodyModeDescText = (TextView) findViewById(R.id.tv_body_mode_desc);

        completeLeftText = (TextView) findViewById(R.id.complete_setting_left);
        completeLeftText.setOnClickListener(this);
        completeRightText = (TextView) findViewById(R.id.complete_setting_right);
        completeRightText.setOnClickListener(this);
        completeLeftCheck = findViewById(R.id.complete_left_check);
        completeRightCheck = findViewById(R.id.complete_right_check);

        userModeACheck = findViewById(R.id.user_mode_a_check);
        userModeBCheck = findViewById(R.id.user_mode_b_check);
        userModeAText = (TextView) findViewById(R.id.user_mode_a);
        userModeAText.setOnClickListener(this);
        userModeBText = (TextView) findViewById(R.id.user_mode_b);
        userModeBText.setOnClickListener(this);

        divider = findViewById(R.id.divider);
        measureModePanel = findViewById(R.id.rl_measure_mode);
        bodyMeasureModePanel = findViewById(R.id.rl_body_measure_mode);
        userDetectPanel = findViewById(R.id.user_detect_pannel);
    }

    /**
     * The left hand starts highlighted red here; refreshSettingState then applies the side saved
     * in the user model.
     */
    public void applyViewStyle() {
        this.titleBar.setShareViewVisibility(View.GONE);
        this.titleBar.setFavoriteViewVisibility(View.GONE);
        this.titleBar.setTitle(getString(R.string.bracelet_setting), this);

        statusPanel.setOnClickListener(this);
        bindingPanel.setOnClickListener(this);
        completeLeftText.setTextColor(getResources().getColor(R.color.font_common_red));
        setTimeText = (TextView) findViewById(R.id.tv_set_time);
        bodySetTimeText = (TextView) findViewById(R.id.tv_body_set_time);
    }

    /**
     * Highlights the left option for type 0 and the right option for any other value, then records
     * the choice in handType; nothing is saved until onBackPressed.
     */
    private void applyStatusBarTint(int type) {
        if (type == 0) {
            completeLeftText.setTextColor(getResources().getColor(R.color.font_common_red));
            completeLeftCheck.setVisibility(View.VISIBLE);
            completeRightText.setTextColor(getResources().getColor(R.color.font_common_black3));
            completeRightCheck.setVisibility(View.INVISIBLE);
        } else {
            completeRightText.setTextColor(getResources().getColor(R.color.font_common_red));
            completeRightCheck.setVisibility(View.VISIBLE);
            completeLeftText.setTextColor(getResources().getColor(R.color.font_common_black3));
            completeLeftCheck.setVisibility(View.INVISIBLE);
        }
        handType = type;
    }

    /**
     * Same pattern as applyStatusBarTint: 0 selects option A, any other value option B, and the
     * value is kept only in the field.
     */
    private void updateUserModeState(int detectMode) {
        if (detectMode == 0) {
            userModeAText.setTextColor(getResources().getColor(R.color.font_common_red));
            userModeACheck.setVisibility(View.VISIBLE);
            userModeBText.setTextColor(getResources().getColor(R.color.font_common_black3));
            userModeBCheck.setVisibility(View.INVISIBLE);
        } else {
            userModeBText.setTextColor(getResources().getColor(R.color.font_common_red));
            userModeBCheck.setVisibility(View.VISIBLE);
            userModeAText.setTextColor(getResources().getColor(R.color.font_common_black3));
            userModeACheck.setVisibility(View.INVISIBLE);
        }
        this.detectMode = detectMode;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the two measure panels open editors with the current mode, and
        // the results come back through onActivityResult under request codes 1 and 2.
        int id = v.getId();
        if (id == R.id.rl_measure_mode) {// 心率测量
            Intent intent = new Intent(this, MeasureModeSettingActivity.class);
            intent.putExtra("extra.type", cardioMeasureMode);
            openIntentForResult(intent, 1);
        } else if (id == R.id.rl_body_measure_mode) {//体温测量
            Intent intent = new Intent(this, MeasureBodyModeSettingActivity.class);
            intent.putExtra("extra.type", bodyMeasureMode);
            openIntentForResult(intent, 2);
        } else if (id == R.id.profile_status_pannel) {
            // Checks run in order: no serial number, a switch already in progress, then the
            // connection and BLE-ready state.
            if (TextUtils.isEmpty(LightApplication.getDeviceSn())) {
                // 手环ID为空，Toast提示
                ToastUtils.showToast(this, R.string.tip_no_drive);
            } else if (this.switching) {// 功能处于切换中
                ToastUtils.showToast(this, R.string.profile_switching_mode);
            } else {
                // Connected but not BLE ready: confirming calls hasCapability, shows the off label
                // at once and sets switching, which driveCallback clears when the state reaches 0.
                if (isDeviceConnected() && !LightApplication.getInstance().isBleReady()) {
                    // 关闭提示对话框
                    final ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.ui_dg_close_drive));
                    dialog.setConfirmButton(R.string.ui_regist_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LightApplication.getInstance().hasCapability();
                            setLoading(false);
                            switching = true;
                        }
                    });
                    dialog.setCancelButton(R.string.ui_regist_no, null);
                    dialog.show();
                } else if (isDeviceConnected() && LightApplication.getInstance().isBleReady()) {
                    ToastUtils.showToast(this, R.string.err_charging_shutdown);
                } else {
                    // Not connected: driveCallback is registered again if a connection has
                    // appeared meanwhile, then an information dialog with no confirm action is
                    // shown.
                    refreshDriveState();
                    final ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.ui_dg_open_drive));
                    dialog.setConfirmButton(getString(R.string.confirm), null);
                    dialog.show();
                }
            }
        } else if (id == R.id.profile_binding_pannel) {
            if (TextUtils.isEmpty(LightApplication.getDeviceSn())) {
                // Any earlier presenter is destroyed first so only one bind attempt is active; a
                // false return from connect shows the err_no_bluetooth toast.
                if (this.bindTask != null) {
                    this.bindTask.destroy();
                }
                this.bindTask = new BluetoothConnectPresenter(this, this.bindListener);
                if (!this.bindTask.connect()) {
                    ToastUtils.showToast(this, R.string.err_no_bluetooth);
                }
            } else {
                // 解绑提示对话框
                final ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.ui_sys_set_unbind_msg));
                dialog.setConfirmButton(android.R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LightApplication.getInstance().unbindDevice();
                        // 更新页面
                        refreshSettingState();
                        // 解绑时删除移动设备与手环的绑定
                        if (LightApplication.getInstance().getUserModel() != null) {
                            // Keeps the AccountApi call off the UI thread; the user model is
                            // checked first because the thread reads its sid.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    AccountApi.unbindModule(LightApplication.getInstance()
                                            .getUserModel().getSid(), LightProvider
                                            .getScspString("key_module_id"));
                                }
                            }).start();
                        }
                    }
                });
                dialog.setCancelButton(android.R.string.cancel, null);
                dialog.show();
            }
        } else if (id == R.id.complete_setting_left) {
            applyStatusBarTint(0);
        } else if (id == R.id.complete_setting_right) {
            applyStatusBarTint(1);
        } else if (id == R.id.user_mode_a) {
            this.updateUserModeState(0);
        } else if (id == R.id.user_mode_b) {
            this.updateUserModeState(1);
        } else if (v == setTimeText) {
            LightApplication.getInstance().sendCommands(new int[]{13});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the field and its description change here; storage is written later by
        // onBackPressed, so cancelling there discards the choice. data is read only on RESULT_OK.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                cardioMeasureMode = data.getIntExtra("extra.type", -1);
                modeDescText.setText(DataUtils.getModeName(cardioMeasureMode));
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                bodyMeasureMode = data.getIntExtra("extra.type", -1);
                bodyModeDescText.setText(DataUtils.getBraceletModeDesc(bodyMeasureMode));
            }
        }
    }

    private boolean isDeviceConnected() {
        return LightApplication.isDeviceConnected();
    }

    /**
     * true shows the on label and false the off label; only the text changes, not the device.
     */
    private void setLoading(boolean show) {
        statusText.setText(show ? R.string.profile_bracelet_status_on : R.string.profile_bracelet_status_off);
    }

    private void refreshDriveState() {
        try {
            if (LightApplication.isDeviceConnected()) {
                driveCallback.register();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the screen from storage and the current UserModel; it also resets handType and
     * detectMode to the saved values, replacing any unsaved hand or detect choice.
     */
    private void refreshSettingState() {
        if (LightApplication.isDeviceBound()) {
            bindingStatusText.setText(getString(R.string.profile_bracelet_bounded));
        } else {
            bindingStatusText.setText(getString(R.string.profile_bracelet_unbounded));
        }
        UserModel user = LightApplication.getInstance().getUserModel();
        this.applyStatusBarTint(user.getHandType());
        this.updateUserModeState(user.getDetectMode());
        // The text is rewritten only when the stored mode differs from the field: with the field
        // at -1 and 2 stored, the name for 2 is written and the field becomes 2, and a second call
        // with 2 still stored leaves the text alone.
        int newMode = LightProvider.getFcspInt("cardio_measure_mode");
        if (cardioMeasureMode != newMode) {
            modeDescText.setText(DataUtils.getModeName(newMode));
        }
        cardioMeasureMode = newMode;

        int newBodyMode = LightProvider.getFcspInt("body_measure_mode");
        if (bodyMeasureMode != newBodyMode) {
            bodyModeDescText.setText(DataUtils.getBraceletModeDesc(newBodyMode));
        }
        bodyMeasureMode = newBodyMode;
        body1Data = LightProvider.getFcspString("body_measure_mode1_data");
        // The measure panels and their listeners appear only for a bound device passing
        // isSpecialDevice; otherwise they and the divider stay hidden.
        if (LightApplication.isDeviceBound() && DataUtils.isSpecialDevice()) {
            divider.setVisibility(View.VISIBLE);
            measureModePanel.setVisibility(View.VISIBLE);
            setTimeText.setVisibility(View.VISIBLE);
            measureModePanel.setOnClickListener(this);

            bodySetTimeText.setVisibility(View.VISIBLE);
            bodyMeasureModePanel.setVisibility(View.VISIBLE);
            bodyMeasureModePanel.setOnClickListener(this);

            long cardioSetTime = LightProvider.getFcspLong("cardio_measure_set_time");
            // A stored set time of 0 means none was recorded, so the line is hidden.
            if (cardioSetTime != 0) {
                setTimeText.setVisibility(View.VISIBLE);
                setTimeText.setText(getString(R.string.measure_setup_time, DataUtils.formatRelativeDate(this, cardioSetTime)));
            } else {
                setTimeText.setVisibility(View.GONE);
            }

            long bodySetTime = LightProvider.getFcspLong("body_measure_set_time");
            if (bodySetTime != 0) {
                bodySetTimeText.setVisibility(View.VISIBLE);
                bodySetTimeText.setText(getString(R.string.measure_setup_time, DataUtils.formatRelativeDate(this, bodySetTime)));
            } else {
                bodySetTimeText.setVisibility(View.GONE);
            }
        } else {
            measureModePanel.setVisibility(View.GONE);
            setTimeText.setVisibility(View.GONE);

            bodySetTimeText.setVisibility(View.GONE);
            bodyMeasureModePanel.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // The detect-mode panel is shown only for a bound device passing isLegacyDevice.
        if (LightApplication.isDeviceBound() && DataUtils.isLegacyDevice()) {
            userDetectPanel.setVisibility(View.VISIBLE);
        } else {
            userDetectPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 手环开关状态回调接口
     */
    private DeviceConnectStateReceiver driveCallback = new DeviceConnectStateReceiver() {
        @Override
        public void onConnectStateChanged(int state, int lastState) {
            // Acts only on state 0: the label shows on when the previous state was 4 and off
            // otherwise, and any pending switch ends.
            if (state == 0) {
                setLoading(lastState == 4);
                switching = false;
            }
        }
    };

    private DeviceInfoReceiver braceletCallback = new DeviceInfoReceiver() {
        @Override
        public void onDeviceInfo(int type, String info) {
            // Info type 4 reloads the whole screen from storage.
            if (type == 4) {
                refreshSettingState();
            }
        }
    };

    /**
     * Set by message 11003; a later 12000 or failing 11004 then makes the presenter show its
     * connect dialog again and clears it, and it is also cleared when no presenter exists.
     */
    private boolean pendingBind = false;

    @Override
    public void onBackPressed() {
        // Each on-screen choice is compared with its saved value; in custom body mode 1 the body
        // mode also counts as changed when the temporary hours differ from the saved ones.
        // Example: saved cardio mode 0 and the user picked 2, so changed is true, the dialog
        // appears, and confirm stores mode 2 with the current time.
        UserModel user = LightApplication.getInstance().getUserModel();
        int detectMode = user.getDetectMode();
        boolean userChanged = handType != user.getHandType();
        boolean detectChanged = this.detectMode != detectMode;

        int modeCache = LightProvider.getFcspInt("cardio_measure_mode");
        boolean changed = cardioMeasureMode != modeCache;

        int bodyModeCache = LightProvider.getFcspInt("body_measure_mode");
        boolean bodyChanged = bodyMeasureMode != bodyModeCache;
        boolean body1DataChanged = !body1Data.equals(LightProvider.getFcspString("body_measure_mode1_temp_data"));
        if (bodyMeasureMode == 1) {
            bodyChanged = bodyChanged || body1DataChanged;
        }

        if (changed || userChanged || detectChanged || bodyChanged) {
            // Cancel leaves without saving anything; confirm writes only what changed, then
            // finishes.
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(R.string.bracelet_measure_change_tip);
            dialog.setCancelButton(R.string.dialog_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Copied into final locals so the anonymous listener can read the flags.
            final boolean cacheChanged = changed;
            final boolean cacheBody1DataChanged = body1DataChanged;
            final boolean cacheUserChanged = userChanged;
            final boolean cacheBodyChanged = bodyChanged;
            final boolean cacheDetectChanged = detectChanged;
            dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cacheChanged || cacheBodyChanged) {
                        // One timestamp is shared so both set times match; command 12 carries both
                        // current modes and is sent only while connected, otherwise only storage
                        // changes.
                        long time = System.currentTimeMillis();
                        if (cacheChanged) {
                            LightProvider.putFcspLong("cardio_measure_set_time", time);
                            LightProvider.putFcspInt("cardio_measure_mode", cardioMeasureMode);
                        }
                        if (cacheBodyChanged) {
                            LightProvider.putFcspLong("body_measure_set_time", time);
                            LightProvider.putFcspInt("body_measure_mode", bodyMeasureMode);
                            if (bodyMeasureMode == 1) {// 自定义模式，确认则保存数据
                                if (cacheBody1DataChanged) {
                                    // Promotes the temporary custom hours to the saved key, which
                                    // refreshSettingState reads into body1Data.
                                    LightProvider.putFcspString("body_measure_mode1_data",
                                            LightProvider.getFcspString("body_measure_mode1_temp_data"));
                                }
                            }
                        }
                        if (LightApplication.isDeviceConnected()) {
                            LightApplication.getInstance().sendCommands(12, cardioMeasureMode, bodyMeasureMode);
                        }
                    }
                    // Hand and detect mode are saved together through the user model even if only
                    // one changed.
                    if (cacheUserChanged || cacheDetectChanged) {
                        user.setHandType(handType);
                        user.setDetectMode(BraceletSettingActivity.this.detectMode);
                        LightApplication.getInstance().saveUser(user);
                    }
                    finish();
                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate and destroys any bind presenter still
        // running.
        super.onDestroy();
        this.driveCallback.unregister();
        this.braceletCallback.unregister();
        if (this.bindTask != null) {
            this.bindTask.destroy();
            this.bindTask = null;
        }
    }

    /**
     * Passed to each BluetoothConnectPresenter; its messages are delivered to onMessage.
     */
    private WeakMessageHandler bindListener = new WeakMessageHandler(this);

    @Override
    public void onMessage(Message msg) {
        // Drives the bind flow by message code. 11004 with arg1 0 and arg2 4 ends a bind started
        // here: the screen is refreshed, the presenter destroyed, and a DeviceInfoUpload with the
        // user's sid and hand type is queued on the secondary scheduler. The bindTask check skips
        // all this when no bind was started from this screen.
        if (msg.what == 11003) {
            pendingBind = true;
        } else if (msg.what == 12000) {
            if (this.bindTask == null) {
                pendingBind = false;
            } else if (pendingBind) {
                pendingBind = false;
                this.bindTask.showConnectDialog();
            } else {
                this.bindTask.showConnectDialog();
            }
        } else if (msg.what == 11004) {
            if (msg.arg1 == 0 && msg.arg2 == 4) {
                if (bindTask != null) {
                    this.refreshSettingState();
                    this.bindTask.destroy();
                    bindTask = null;
                    UserModel user = LightApplication.getInstance().getUserModel();
                    DeviceInfoUpload uploader = new DeviceInfoUpload(user.getSid(), user.getHandType());
                    DataUploader.getSecondaryScheduler().submit(uploader);
                }
            } else if (pendingBind) {
                if (bindTask == null) {
                    pendingBind = false;
                } else {
                    this.bindTask.releaseConnection();
                    pendingBind = false;
                    this.bindTask.showConnectDialog();
                }
            }
        }
    }

}
