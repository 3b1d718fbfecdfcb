/*
 * Drives the home screen: the user's name and today's date, today's records list, the band's
 * battery and connection state, a measuring entry and a bottom bar that hides while the user
 * scrolls. Broadcast receivers turn device, sync and login callbacks into messages on one
 * WeakMessageHandler, and onMessage applies them on the main thread to the views and the
 * HomeViewAdapter. Background threads read records from the provider and post them back as
 * MSG_ADD_NEW_RECORD. When onResume gets past its Bluetooth check, it starts a chain: update
 * check, QQ authorization, family emergency auth, then family friend auth, each step posting the
 * next only if it showed no dialog. The scan and sync receivers live from onCreate to onDestroy;
 * the login, connect-state and power-meter receivers live from onResume to onPause.
 */
package com.evdenor.light.activity.home;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.AppUpdater;
import ralviza.ConfirmDialog;
import ralviza.DataRecord;
import ralviza.DataUploader;
import ralviza.DeviceConnectStateReceiver;
import ralviza.FamilyFriendManager;
import ralviza.FamilyPopupController;
import ralviza.FamilyUtil;
import ralviza.CursorReader;
import ralviza.HomeSubDataModel;
import ralviza.HomeViewAdapter;
import ralviza.HulkUtils;
import ralviza.InsurancePolicy;
import ralviza.NetworkUtils;
import ralviza.DataUtils;
import ralviza.NewDataReceiver;
import ralviza.PowerMeterReceiver;
import ralviza.QqAuth;
import ralviza.QqAuthListener;
import ralviza.QuickScanReceiver;
import ralviza.TabActivity;
import ralviza.ToastUtils;
import ralviza.TitleBar2;
import ralviza.WeakMessageHandler;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.DataSetActivity;
import com.evdenor.light.activity.HulkHomeActivity;
import com.evdenor.light.activity.HulkSwitchPhoneActivity;
import com.evdenor.light.activity.JoinHulkActivity;
import com.evdenor.light.activity.set.NewUserInfoActivity;
import com.evdenor.light.activity.set.ProfileActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainUiMeasuringView;
import com.evdenor.light.utils.widget.NewBatteryView;
import com.evdenor.light.utils.widget.VerticalScrollView;
import com.tencent.tauth.Tencent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The three interfaces route view clicks to onClick, handler messages to onMessage and scroll
 * changes from the VerticalScrollView to onScrollChanged.
 */
public class NewHomeActivity extends TabActivity implements View.OnClickListener,
        WeakMessageHandler.MessageListener, VerticalScrollView.ScrollListener {

    /**
     * Static so other code can read it without an instance; set true in onResume only after the
     * receivers are registered, and cleared in onDestroy, not in onPause.
     */
    public static boolean active;

    // =============================================================================================
    // Constants
    // =============================================================================================
    protected static int exitTipDelay = 3000;

    /**
     * Message codes dispatched by onMessage. Several branches first remove queued copies of their
     * own code, so a burst of posts collapses into one run.
     */
    private static final int MSG_ADD_NEW_RECORD = 1002;
    private static final int MSG_LOAD_HISTORY = 1010;
    private static final int MSG_DEVICE_DISCONNECTED = 1011;
    private static final int MSG_DEVICE_BATTERY_READ = 1012;
    private static final int MSG_MEASURE_WITH_STATE = 1013;
    private static final int MSG_START_MEASURING = 1015;
    private static final int MSG_READ_NEW_RECORD = 1016;
    private static final int MSG_HIDE_BOTTOM_BAR = 1017;
    private static final int MSG_SHOW_BOTTOM_BAR = 1018;
    /**
     * Codes 2001 to 2004 form the startup chain and run in this order, each branch posting the
     * next.
     */
    private static final int MSG_CHECK_UPDATE = 2001;
    private static final int MSG_QQ_AUTH = 2002;
    private static final int MSG_FAMILY_EMERGENCY_AUTH = 2003;
    private static final int MSG_FAMILY_FRIEND_AUTH = 2004;


    // =============================================================================================
    // Views
    // =============================================================================================
    private TextView nameView;
    private TextView dateView;
    private ImageView userIconView;
    private View hulkEntranceView;
    private VerticalScrollView scrollView;
    private View bottomBar;
    private ImageView measuringIcon;
    private NewBatteryView batteryView;
    private MainUiMeasuringView measuringPanel;

    /**
     * Name last written to nameView; refreshUserInfo compares against it so the width is measured
     * again only when the text really changes.
     */
    private String displayedName;
    /**
     * Wall-clock millis of the last date header update; when it is no longer today,
     * refreshUserInfo rewrites the date and clears the list.
     */
    private long lastDateUpdate;
    private Animation bottomBarShowAnim;
    private Animation bottomBarHideAnim;
    /**
     * True from the start of a bar animation until its onAnimationEnd; while set, new bar
     * animations wait and the navigation clicks in onClick are ignored.
     */
    private boolean barAnimating;

    /**
     * Elapsed-realtime millis shared by two throttles: the 60000 ms Bluetooth enable prompt in
     * onResume and the 15000 ms window in reconnectDevice, so either one restarts the other's
     * window.
     */
    private long lastBtRequestTime;
    private BluetoothAdapter bluetoothAdapter;

    private HomeViewAdapter dataPresenter;

    private long startTime;
    /**
     * Guards unregisterReceiver in onPause, because onResume can return before registering
     * loginReceiver and unregistering an unregistered receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered;


    // =============================================================================================
    // Components
    // =============================================================================================
    private WeakMessageHandler handler = new WeakMessageHandler(this);
    /**
     * Created in initViews; onBackPressed asks it first whether a popup is showing, and onResume
     * tells it the family changed.
     */
    private FamilyPopupController popupManager;
    /**
     * Wall-clock millis of the back press that showed the exit tip.
     */
    private long lastBackPressTime;


    // =============================================================================================
    // Receivers
    // =============================================================================================
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        // Handles the QQ token changed broadcast: the Tencent instance is reset first, and the
        // extra, false when absent, decides whether the login prompt is shown.
        @Override
        public void onReceive(Context context, Intent intent) {
            LightApplication.resetTencent();
            boolean needLogin = intent.getBooleanExtra("extra.need.login", false);
            setMeizuDarkMode(needLogin);
        }
    };
    /**
     * Registered for the activity's whole lifetime and forwards each scan state to
     * handleDeviceStatus.
     */
    private QuickScanReceiver deviceListener = new QuickScanReceiver() {
        @Override
        public void onQuickScan(int state) {
            handleDeviceStatus(state);
        }
    };
    /**
     * The units argument is dropped; multi and valueBase become the handler id and status code of
     * postMeasureResult.
     */
    private PowerMeterReceiver measureListener = new PowerMeterReceiver() {
        @Override
        public void onPowerMeter(int multi, int valueBase, int units) {
            NewHomeActivity.this.postMeasureResult(multi, valueBase);
        }
    };
    /**
     * Each connection change becomes a MSG_MEASURE_WITH_STATE message through applyStatusBarTint.
     */
    private DeviceConnectStateReceiver connectionListener = new DeviceConnectStateReceiver() {
        @Override
        public void onConnectStateChanged(int previous, int current) {
            applyStatusBarTint(current);

            // Only a jump from 0 straight to 4 takes this path; the negative id makes
            // postMeasureResult schedule MSG_DEVICE_DISCONNECTED instead of a battery update.
            if (previous == 0 && current == 4) {
                postMeasureResult(-1, previous);
            }
        }
    };
    /**
     * Forwards each sync notice, so the new record is read 200 ms later by requestDataDelayed.
     */
    private NewDataReceiver syncListener = new NewDataReceiver() {
        @Override
        public void onNewData(int nbCommand, long newDataTime) {
            NewHomeActivity.this.requestDataDelayed(nbCommand, newDataTime);
        }
    };
    /**
     * Updated only by handleMeasureState; canStartMeasure refuses to start while it is false.
     */
    private boolean connected;
    /**
     * Stored request read in MSG_QQ_AUTH: -1 means none, 0 makes the dialog ask to bind and skip
     * the sync after login, and 1 makes startQqSync upload steps.
     */
    private int qqBindType = -1;
    /**
     * Kept so a dialog that is already showing is not opened a second time.
     */
    private ConfirmDialog qqDialog;


    // =============================================================================================
    // Methods
    // =============================================================================================
    @Override
    public void onMessage(Message msg) {
        if (msg.what == MSG_DEVICE_DISCONNECTED) {
            // Dropping queued copies first leaves at most one resend scheduled, however many
            // disconnect notices arrive; the resend then comes every 300000 ms, five minutes.
            handler.removeMessages(MSG_DEVICE_DISCONNECTED);
            LightApplication.getInstance().sendCommands(new int[]{2});
            // resend the command periodically.
            handler.sendEmptyMessageDelayed(MSG_DEVICE_DISCONNECTED, 300000L);
        } else if (msg.what == MSG_DEVICE_BATTERY_READ) {
            // arg1 carries the level and arg2 the status from postMeasureResult; status 2 counts
            // as charging.
            boolean isCharging = msg.arg2 == 2;
            batteryView.setBatteryLevel(msg.arg1, isCharging);
        } else if (msg.what == MSG_MEASURE_WITH_STATE) {
            handleMeasureState(msg.arg1);
        } else if (msg.what == MSG_LOAD_HISTORY) {
            // Only requests still queued are dropped; a query already running on its thread still
            // posts its result.
            handler.removeMessages(MSG_LOAD_HISTORY);

            // asynchronously load history records and display in a while.
            new Thread() {
                @Override
                public void run() {
                    ArrayList<HomeSubDataModel> subRecords = loadHistory();
                    // arg1 of 2 tells the MSG_ADD_NEW_RECORD branch to replace the whole list with
                    // the query result.
                    handler.obtainMessage(MSG_ADD_NEW_RECORD, 2, 0, subRecords).sendToTarget();
                }
            }.start();
        } else if (msg.what == MSG_READ_NEW_RECORD) {
            final int nbCommand = msg.arg2;
            new Thread() {
                @Override
                public void run() {
                    // read most nearly recorded data which proceeds each time when syncing data.
                    DataRecord dataRecord = CursorReader.findByIdFromProvider(NewHomeActivity.this, nbCommand);
                    // No matching record: the thread ends without posting anything.
                    if (dataRecord == null) return;

                    // make sure that the new data is belong to today.
                    if (DataUtils.isToday(getApplicationContext(), dataRecord.getTime())) {
                        // arg1 of 1 appends a single record; records from other days are dropped
                        // so the list only holds today.
                        handler.obtainMessage(MSG_ADD_NEW_RECORD, 1, 0, new HomeSubDataModel(dataRecord)).sendToTarget();
                    }
                }
            }.start();
        } else if (msg.what == MSG_ADD_NEW_RECORD) {
            long elapsedTime = startTime - SystemClock.uptimeMillis();

            // arg1 picks append (1) or replace (2); any other value leaves the list unchanged.
            int what = msg.arg1;
            if (what == 1) {
                dataPresenter.addRecord((HomeSubDataModel) msg.obj);
            } else if (what == 2) {
                dataPresenter.setRecords((ArrayList<HomeSubDataModel>) msg.obj);
            }
        } else if (msg.what == MSG_START_MEASURING) {
            // Posted 100 ms after connection state 4; removing copies keeps repeated connects from
            // starting it twice.
            handler.removeMessages(MSG_START_MEASURING);
            dataPresenter.startMeasuring();
        } else if (msg.what == MSG_CHECK_UPDATE) {
            handler.removeMessages(MSG_CHECK_UPDATE);
            // When the updater returns true the chain stops here for this resume; otherwise it
            // goes straight on to QQ authorization.
            if (!AppUpdater.checkAndShowUpdateDialog(this)) {
                handler.sendEmptyMessage(MSG_QQ_AUTH);
            }
        } else if (msg.what == MSG_QQ_AUTH) {
            handler.removeMessages(MSG_QQ_AUTH);
            // The stored request is used once: it is reset to -1 below after setLoading has read
            // it through qqBindType.
            qqBindType = LightProvider.getFcspInt("from_qq_type");
            // The chain goes on at once when there is no request or when setLoading returned
            // false, meaning the session was valid and the sync started; a shown login dialog
            // halts it.
            if (qqBindType == -1 || !setLoading(false)) {
                handler.sendEmptyMessage(MSG_FAMILY_EMERGENCY_AUTH);
            }

            LightProvider.putFcspInt("from_qq_type", -1);
        } else if (msg.what == MSG_FAMILY_EMERGENCY_AUTH) {
            handler.removeMessages(MSG_FAMILY_EMERGENCY_AUTH);
            // With at least one authorized member, only the first gets a dialog, which is handed a
            // message of this same code; with none the chain moves on to friend auth.
            ArrayList<FamilyFriendManager.FamilyFriend> authMembers = FamilyUtil.getAuthorizedMembers();
            if (authMembers.size() > 0) {
                FamilyFriendManager.FamilyFriend firstFriend = authMembers.get(0);
                FamilyUtil.showAuthRequestDialog(this
                        , handler.obtainMessage(MSG_FAMILY_EMERGENCY_AUTH), firstFriend);
            } else {
                handler.sendEmptyMessage(MSG_FAMILY_FRIEND_AUTH);
            }
        } else if (msg.what == MSG_FAMILY_FRIEND_AUTH) {
            handler.removeMessages(MSG_FAMILY_FRIEND_AUTH);

            // 找到第一个AppId不为空的成员
            for (FamilyFriendManager.FamilyFriend friend : FamilyFriendManager.getInstance().filterFriends(1, true)) {
                if (TextUtils.isEmpty(friend.selectAppId)) continue;

                FamilyUtil.showAuthRequestDialog(this
                        , handler.obtainMessage(MSG_FAMILY_FRIEND_AUTH), friend);
                return;
            }
        } else if (msg.what == MSG_HIDE_BOTTOM_BAR) {
            // Each hide request pushes the show back to 500 ms from now, so the bar comes back
            // only after scrolling has paused for half a second.
            handler.removeMessages(MSG_SHOW_BOTTOM_BAR);
            handler.sendEmptyMessageDelayed(MSG_SHOW_BOTTOM_BAR, 500);
            // The hide animation starts only when the bar is visible and no bar animation is
            // running.
            if (barAnimating == false && bottomBar.getVisibility() == View.VISIBLE) {
                barAnimating = true;
                bottomBar.startAnimation(bottomBarHideAnim);
            }
        } else if (msg.what == MSG_SHOW_BOTTOM_BAR) {
            if (barAnimating == false) {
                barAnimating = true;
                bottomBar.startAnimation(bottomBarShowAnim);
            } else {
                // A show that arrives mid-animation retries every 500 ms rather than cutting the
                // running animation.
                handler.sendEmptyMessageDelayed(MSG_SHOW_BOTTOM_BAR, 500);
            }
        }
    }

    // =============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with postTimeout in onBackPressed, which runs when the user leaves with a second
        // back press.
        LightApplication.cancelTimeout();

        initViews();
        initAnimations();

        // Runs after initViews so the activity is fully set up before it may open another screen.
        checkContinuesHr();

        deviceListener.register();
        syncListener.register();
    }

    private void checkContinuesHr() {
        // Both stored values must be set: the flag true and a non-zero start time, then the
        // continuous heart rate screen opens with extra.from 2.
        if (LightProvider.getFcspBoolean("chr_cancel_command_sent")
                && LightProvider.getFcspLong("key_chr_start_time") != 0) {
            Intent intent = new Intent(this, ContinuesHRActivity.class);
            intent.putExtra("extra.from", 2);
            openIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshUserInfo();

        // Fetched lazily; it stays null on devices without Bluetooth, which skips the enable
        // prompt.
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        long now = SystemClock.elapsedRealtime();
        // The prompt shows at most once per 60000 ms. Returning skips the receivers, the startup
        // chain and command 10; they run on the next onResume, which follows when the enable
        // screen closes.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()
                && now - lastBtRequestTime > 60000) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(intent);
            lastBtRequestTime = now;
            return;
        }

        // Registered on every pass and paired with the unregister in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdenor.light.action.BROADCAST_QQ_TOKEN_CHANGED");
        registerReceiver(loginReceiver, filter);
        connectionListener.register();
        measureListener.register();
        receiverRegistered = true;
        active = true;

        handler.sendEmptyMessage(MSG_CHECK_UPDATE);
        popupManager.onFamilyChanged(null);
        // Command 10 is only sent while the bracelet is linked.
        if (LightApplication.isDeviceConnected())
            LightApplication.getInstance().sendCommands(new int[]{10});
     }

    /**
     * The name shown falls back in order: nickname, cell phone without its prefix, email, then the
     * default string.
     */
    private void refreshUserInfo() {
        UserModel user = LightApplication.getInstance().getUserModel();
        String name = user.getNickName();
        if (TextUtils.isEmpty(name)) {
            // show cellphone number as a substitute.
            name = getString(R.string.profile_default_name);
            String cellPhone = user.getCellPhone();
            name = user.getEmail();
            if (!TextUtils.isEmpty(cellPhone))
                name = FamilyUtil.getNumberWithoutPrefix(cellPhone);
            else if (TextUtils.isEmpty(name))
                name = getString(R.string.profile_default_name);
        }

        // update user icon.
        int iconIndex = LightApplication.getInstance().getUserModel().getIcon();
        // The stored icon index goes straight into USER_ICON_LIST, so it must lie within that
        // array.
        userIconView.setImageResource(UserModel.USER_ICON_LIST[iconIndex]);

        // update name and date.
        boolean needClearData = !DataUtils.isToday(this, lastDateUpdate);
        // Relayout only happens on a new name or a new day; on a new day the list is cleared and
        // the MSG_LOAD_HISTORY sent below fills it again with today's records.
        if (!name.equals(displayedName) || needClearData) {
            if (needClearData) {
                lastDateUpdate = System.currentTimeMillis();
                String datePattern = getString(R.string.ui_dateformat_mmdd_no_week);
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
                dateView.setText(sdf.format(new Date()));

                dataPresenter.clear();
            }
            displayedName = name;
            // Measures with the date text just written, so the width reflects the current day.
            adjustNameWidth(displayedName, dateView.getText().toString());
            nameView.setText(displayedName);
        }

        // update entrance view.
        int switchHulkPhone = LightProvider.getScspInt("check_hulk_mac");
        // The entrance shows for a Hulk user or when the stored check_hulk_mac value equals 1; its
        // click is routed in onClick.
        if (HulkUtils.isHulkUser( ) || switchHulkPhone == 1) {
            hulkEntranceView.setVisibility(View.VISIBLE);
            hulkEntranceView.setOnClickListener(this);
        } else {
            hulkEntranceView.setVisibility(View.GONE);
        }

        // Sent on every refresh, so each resume reloads today's history.
        handler.sendEmptyMessage(MSG_LOAD_HISTORY);
    }

    /**
     * Caps the name's width so the name, the date, the two name margins and the divider fit the
     * screen width minus the common margins. Example: name 300 px, date 150 px, margins 16 px
     * each, divider 2 px gives 484 px; on a 480 px screen with 16 px side margins the room is 448
     * px, so the excess is 36 and the name is capped at 300 - 36 - 10 = 254 px.
     */
    private void adjustNameWidth(String name, String date) {
        final Resources res = getResources();
        final int nameLeft = res.getDimensionPixelSize(R.dimen.homepage_name_margin);
        final int nameRight = nameLeft;
        final int dateLeft = res.getDimensionPixelSize(R.dimen.homepage_divider_width);

        // caculate text width.
        Rect bounds = new Rect();
        TextPaint paint = nameView.getPaint();
        // Only the width of the text bounds is used.
        paint.getTextBounds(name, 0, name.length(), bounds);
        int nameWidth = bounds.width();
        paint = dateView.getPaint();
        paint.getTextBounds(date, 0, date.length(), bounds);
        int dateWidth = bounds.width();

        int totalWidth = nameWidth + dateWidth + nameLeft + nameRight + dateLeft;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int exceeds = totalWidth - (dm.widthPixels - res.getDimensionPixelSize(R.dimen.common_margin_left) - res.getDimensionPixelSize(R.dimen.common_margin_right));
        if (exceeds > 0) {
            nameView.setMaxWidth(nameWidth - exceeds - 10);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag prevents unregistering a receiver that onResume never registered.
        if (receiverRegistered) {
            unregisterReceiver(loginReceiver);
            receiverRegistered = false;
        }
        connectionListener.unregister();
        measureListener.unregister();
    }

    private void initViews() {
        hulkEntranceView = findViewById(R.id.hulk_entrance);

        nameView = (TextView) findViewById(R.id.tv_name);
        dateView = (TextView) findViewById(R.id.tv_date);
        userIconView = (ImageView) findViewById(R.id.user_icon);
        userIconView.setOnClickListener(this);
        findViewById(R.id.ll_datas).setOnClickListener(this);
        findViewById(R.id.ll_profile).setOnClickListener(this);

        scrollView = (VerticalScrollView) findViewById(R.id.sv_main_scroll);
        scrollView.setListener(this);

        bottomBar= findViewById(R.id.bottom_bar);
        bottomBar.setOnClickListener(this);
        measuringIcon = (ImageView) findViewById(R.id.iv_measuring);
        measuringIcon.setOnClickListener(this);
        measuringPanel = (MainUiMeasuringView) findViewById(R.id.mutv_measuring_panel);

        batteryView = (NewBatteryView) findViewById(R.id.ll_battery);
        batteryView.setOnClickListener(this);

        // Created before any handler message can reach it, since onResume and the receivers all go
        // through dataPresenter.
        dataPresenter = new HomeViewAdapter(this);

        popupManager = new FamilyPopupController(this, new TitleBar2(this), null);

        // The login status check runs on its own thread, and only when QQ is marked bound and the
        // network is up.
        if (LightProvider.getScspBoolean("qq_bound") && NetworkUtils.isNetworkAvailable(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    QqAuth.checkLoginStatus(NewHomeActivity.this);
                }
            }).start();
        }
        receiverRegistered = false;
    }

    private void initAnimations() {
        // One listener serves both animations and tells them apart by identity: the show animation
        // makes the bar visible as it starts, the hide animation makes it GONE as it ends, and
        // both clear barAnimating when they end.
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (animation == bottomBarShowAnim) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                barAnimating = false;
                if (animation == bottomBarHideAnim) {
                    bottomBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        };
        bottomBarShowAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_show_anim);
        bottomBarShowAnim.setAnimationListener(animListener);
        // Only the show animation gets an AccelerateInterpolator; the hide animation keeps
        // whatever its resource sets.
        bottomBarShowAnim.setInterpolator(new AccelerateInterpolator());
        bottomBarHideAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_hide_anim);
        bottomBarHideAnim.setAnimationListener(animListener);
    }

    private void handleDeviceStatus(int status) {
        // Scan state 1 starts measuring, 2 stops it, 5 stops it and shows the failure tip; any
        // other state is ignored.
        switch (status) {
            case 1:
                dataPresenter.startMeasuring();
                break;
            case 2:
                dataPresenter.stopMeasuring();
                break;
            case 5:
                dataPresenter.stopMeasuring();
                dataPresenter.showMeasureFailTip();
                break;
        }
    }

    /**
     * Posts the state as arg1, so handleMeasureState runs on the main thread.
     */
    public void applyStatusBarTint(int state) {
        handler.obtainMessage(MSG_MEASURE_WITH_STATE, state, 0).sendToTarget();
    }

    // 延时查询数据
    public void requestDataDelayed(int command, long dateInMillis) {
        // The command goes in arg1, and the long time is cast to int in arg2, keeping only its low
        // 32 bits; the 200 ms delay is applied before MSG_READ_NEW_RECORD is handled.
        Message msg = handler.obtainMessage(MSG_READ_NEW_RECORD, command, (int) dateInMillis);
        handler.sendMessageDelayed(msg, 200);
    }

    @NonNull
    private ArrayList<HomeSubDataModel> loadHistory() {
        long nowMillis = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d HH:mm", Locale.getDefault());
        ArrayList<DataRecord> records = CursorReader.queryRecords(this, 0, DataUtils.formatDay(nowMillis));
        ArrayList<HomeSubDataModel> subRecords = new ArrayList<>();
        // Walks the query result backwards, so its last record comes first in the list.
        for (int i = records.size() - 1; i >= 0; --i) {
            subRecords.add(new HomeSubDataModel(records.get(i)));
        }
        return subRecords;
    }

    /**
     * Each failed check shows its own toast and returns false, in this order: not connected,
     * isBleReady reporting true, a bind time still in the window, an active session or a non-zero
     * measuring_time.
     */
    private boolean canStartMeasure() {
        boolean connectable = connected;
        if (!connectable) {
            ToastUtils.showToast(this, R.string.main_ui_disconnect_can_not_start);
            return false;
        }
        if (LightApplication.getInstance().isBleReady()) {
            ToastUtils.showToast(this, R.string.ui_chr_charge_can_not_start);
            return false;
        }

        // a bind time within the next 10 seconds counts as just bound.
        long bindOkTime = LightProvider.getScspLong("bind_ok_time");
        connectable = true;
        // Example: with now at 1,000,000 ms, a bind_ok_time of 1,005,000 lies inside the window
        // and blocks; 990,000 lies outside, so it is reset to 0 and later calls skip this check.
        if (bindOkTime > 0) {
            long nowTime = System.currentTimeMillis();
            if (bindOkTime > nowTime && bindOkTime < nowTime + 10000) {
                connectable = false;
            } else {
                LightProvider.putScspLong("bind_ok_time", 0L);
            }
        }

        if (LightApplication.getInstance().isSessionActive() || !connectable
                || LightProvider.getFcspInt("measuring_time") != 0) {
            ToastUtils.showToast(this, R.string.ui_home_check_fail);
            return false;
        }
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frament_main_center_view_new;
    }

    @Override
    public int getStatusBarColor() {
        Resources res = getResources();
        return res.getColor(R.color.main_ui_color_red);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the family popup, then the measuring panel, and only then counts
        // toward leaving the app.
        if (popupManager.isPopupShowing()) {
            popupManager.hidePopup();
        } else if (measuringPanel.isPanelShowing()) {
            measuringPanel.setVisibility(false);
        } else {
            long nowTime = System.currentTimeMillis();
            // The 3000 ms of exitTipDelay is both the toast's length and the window for the second
            // press. Example: a press at 0 shows the tip, one at 2500 ms leaves, and one at 3500
            // ms shows the tip again.
            if (nowTime - lastBackPressTime > exitTipDelay) {
                // tip that push again will exit the app.
                ToastUtils.showToast(this, R.string.tip_finishapp, exitTipDelay);
                lastBackPressTime = nowTime;
            } else {
                // exit this app.
                LightApplication.postTimeout();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the measuring timer and the two lifetime receivers registered in onCreate.
        dataPresenter.cancelMeasuringTimer();
        syncListener.unregister();
        deviceListener.unregister();
        active = false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The measuring panel opens only after canStartMeasure passes all its checks.
        if (v.getId() == R.id.iv_measuring) {
            if (canStartMeasure()) {
                measuringPanel.setVisibility(true);
            }
        } else if (id == R.id.user_icon) {
            // Navigation is ignored while the bottom bar animates.
            if (!barAnimating) {
                openIntent(new Intent(this, NewUserInfoActivity.class));
            }
        } else if (id == R.id.ll_datas) {
            if (!barAnimating) {
                openTab(DataSetActivity.class, "", null);
            }
        } else if (id == R.id.ll_profile) {
            if (!barAnimating) {
                openIntent(new Intent(this, ProfileActivity.class));
            }
        } else if (id == R.id.ll_battery) {
            // The reconnect runs on its own thread, and only when isDeviceReady reports true.
            if (LightApplication.getInstance().isDeviceReady()) {
                new Thread() {
                    @Override
                    public void run() {
                        reconnectDevice();
                    }
                }.start();
            }
        } else if (id == R.id.hulk_entrance) {
            // A user who is not a Hulk user goes to JoinHulkActivity and one with no policy to the
            // switch phone screen. An inactive policy of this app opens HulkHomeActivity with
            // extra.type 3, an inactive policy of another app shows a toast, and an active policy
            // opens the switch phone screen or HulkHomeActivity by the same app test.
            if (HulkUtils.isHulkUser()) {
                InsurancePolicy policy = HulkUtils.getCurrentPolicy();
                if (policy != null) {
                    if (!policy.isActive()) {
                        if (!policy.isOtherApp()) {
                            Intent intent = new Intent(this, HulkHomeActivity.class);
                            intent.putExtra("extra.type", 3);

                            openIntent(intent);
                        } else {
                            ToastUtils.showToast(this, R.string.hulk_policy_out_time_tip);
                        }
                    } else {
                        if (policy.isOtherApp()) {
                            Intent intent = new Intent(this, HulkSwitchPhoneActivity.class);
                            intent.putExtra("extra.from", "from.home");
                            openIntent(intent);
                        } else {
                            openIntent(new Intent(this, HulkHomeActivity.class));
                        }
                    }
                } else {
                    Intent intent = new Intent(this, HulkSwitchPhoneActivity.class);
                    intent.putExtra("extra.from", "from.home");
                    openIntent(intent);
                }
            } else {
                Intent intent = new Intent(this, JoinHulkActivity.class);
                intent.putExtra("extra.from", "from.home");
                openIntent(intent);
            }
        }
    }

    public void reconnectDevice() {
        long nowTime = SystemClock.elapsedRealtime();
        // At most one attempt per 15000 ms, sharing lastBtRequestTime with the Bluetooth prompt in
        // onResume.
        if (nowTime - lastBtRequestTime > 15000) {
            lastBtRequestTime = nowTime;
            try {
                // With Bluetooth off, the service drops the device by its serial number; otherwise
                // connectionListener is registered again. Any exception is swallowed, so the
                // caller's thread keeps running.
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    LightApplication.getInstance().getService().disconnect(LightApplication.getDeviceSn());
                } else {
                    connectionListener.register();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void postMeasureResult(int handlerId, int statusCode) {
        // A negative id posts MSG_DEVICE_DISCONNECTED after 1000 ms; any other id becomes a
        // battery update with the id as level and the status code as charge state.
        if (handlerId < 0) {
            handler.sendEmptyMessageDelayed(MSG_DEVICE_DISCONNECTED, 1000);
        } else {
            Message msg = handler.obtainMessage(MSG_DEVICE_BATTERY_READ, handlerId, statusCode);
            msg.sendToTarget();
        }
    }

    private void handleMeasureState(int status) {
        // States 1 and 3 stop measuring and show level -1; state 4 marks the device connected and
        // starts measuring after 100 ms; any other state stops measuring and shows the battery as
        // disconnected.
        switch (status) {
            case 1:
            case 3:
                dataPresenter.stopMeasuringIfRunning();
                connected = false;
                batteryView.setBatteryLevel(-1, false);
                break;
            case 4:
                batteryView.setSelected(false);
                connected = true;
                handler.sendMessageDelayed(handler.obtainMessage(MSG_START_MEASURING), 100);
                break;
            default:
                dataPresenter.stopMeasuringIfRunning();
                connected = false;
                batteryView.setDisconnected();
                break;
        }
    }

    @Override
    public void openWithPayload(Class<?> clazz, Object value) {
        Intent intent = new Intent(this, clazz);
        // REORDER_TO_FRONT is set first and CLEAR_TOP added to it; a non-null value must be
        // Serializable or the cast throws ClassCastException.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (value != null) {
            Serializable serial = (Serializable) value;
            intent.putExtra("extra.data", serial);
        }
        openIntent(intent);
    }

    /**
     * Returns true when the argument or an invalid session calls for a login prompt; the stored
     * token is then cleared and a dialog shown unless one is already showing. With a valid session
     * it starts the sync and returns false, which lets the startup chain go on.
     */
    private boolean setLoading(boolean meizuDark) {
        // Captured as final so the login callback sees the bind request as it was when the dialog
        // was built.
        final boolean bindFlag = qqBindType == 0;

        Tencent tencent = LightApplication.getTencent();
        if (meizuDark || !tencent.isSessionValid()) {
            LightApplication.clearQqToken();
            if (qqDialog == null || !qqDialog.isShowing()) {
                qqDialog = new ConfirmDialog(this);
                qqDialog.setTitle(bindFlag ? R.string.qq_login_to_bind : R.string.qq_login_to_upload_data);
                qqDialog.setConfirmButton(R.string.qq_bind, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Tencent tencent = LightApplication.getTencent();
                        tencent.login(NewHomeActivity.this, "all", new QqAuthListener(NewHomeActivity.this) {
                            @Override
                            public void handleResult(JSONObject response, boolean fromColdStart) {
                                QqAuth.saveLoginResult(tencent, response);
                                // A bind request (type 0) stops after saving the login; otherwise
                                // the sync starts.
                                if (!bindFlag) {
                                    startQqSync();
                                }
                            }
                        });
                    }
                });
                qqDialog.setCancelButton(R.string.dialog_cancel, null);
                qqDialog.show();
            }

            return true;
        }

        startQqSync();
        return false;
    }

    private void startQqSync() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.err_no_network);
            return;
        }

        // Only type 1 uploads; other values, such as -1 after a forced login, do nothing.
        switch (qqBindType) {
            case 1:
                uploadQqData();
                break;
        }
    }

    private void uploadQqData() {
        // Pending records are collected on the calling thread and sent on a new thread in one
        // upload; with none pending nothing is sent.
        final ArrayList pending = QqAuth.collectStepRecords(this);
        if (pending.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 将之前的数据都一次性提交
                    DataUploader.UploadResponse task = QqAuth.uploadSteps(NewHomeActivity.this, pending, true);
                    // The upload's success flag is passed on through sendSyncMessage.
                    LightApplication.sendSyncMessage(task.success);
                }
            }).start();
        }
    }

    private void setMeizuDarkMode(boolean meizuDark) {
        // Resetting qqBindType to -1 first makes the dialog ask to upload data, and after login
        // startQqSync finds no request and uploads nothing.
        if (meizuDark) {
            qqBindType = -1;
            setLoading(true);
        }
    }

    @Override
    public void onScrollChanged(int l, int t) {
        // Scroll is taken as the difference between the two positions passed in; more than 20 px
        // hides the bar.
        int distance = Math.abs(l - t);
        if (distance > 20) {
            handler.removeMessages(MSG_HIDE_BOTTOM_BAR);
            // Handler time is absolute uptime, so 500 ms lies in the past and the hide message is
            // delivered on the next loop pass; removing the queued copy first keeps one pending.
            handler.sendEmptyMessageAtTime(MSG_HIDE_BOTTOM_BAR, 500L);
        }
    }
}
