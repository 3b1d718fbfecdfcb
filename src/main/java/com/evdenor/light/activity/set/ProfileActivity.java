/*
 * The profile hub screen: it shows the user's avatar, nickname, phone or email, an update hint and
 * the data-sync status, with rows that open the settings screens. Profile views are refreshed from
 * the app's user model in every onResume. Sync status comes from a worker thread that finds
 * pending upload rows and posts message 0, from a broadcast carrying extra.status, and from the
 * manual sync row. That row submits a UserLoginTask whose future SyncResultHandler reads when the
 * bus delivers the login event. The progress bar's visibility also serves as the flag for a
 * running sync.
 */
package com.evdenor.light.activity.set;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralviza.AccountApi;
import ralviza.BusHolder;
import ralviza.DataUploader;
import ralviza.DataUtils;
import ralviza.DeviceInfo2;
import ralviza.ExitConfirmActivity;
import ralviza.FamilyUtil;
import ralviza.NetworkUtils;
import ralviza.WeakMessageHandler;
import ralviza.ConfirmDialog;
import ralviza.AppUpdater;
import ralviza.ToastUtils;
import ralviza.UploadHomeDao;
import ralviza.UploadHulkTable;
import ralviza.UserLoginTask;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.TestToolsActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class ProfileActivity extends ExitConfirmActivity implements View.OnClickListener, WeakMessageHandler.MessageListener {
    private View           profilePanel;
    private View           snPanel;
    private View           helpPanel;
    private View           aboutPanel;
    private View           yubaoPanel;
    private ImageView      userIcon;
    private TextView       nicknameText;
    private TextView       cellText;
    private TextView       upgradeHint;
    private ImageView      syncIcon;
    private ProgressBar    syncProgress;
    private TextView       syncTimeText;
    private View           syncDivider;
    /**
     * Built on the first tap of the partner row and reused afterwards.
     */
    private ConfirmDialog  yuanMengDialog;

    private MainTitleBar titleBar;

    /**
     * Set when a manual sync starts and read by SyncResultHandler.handleLoginEvent.
     */
    private Future<DataUploader.UploadResponse> syncFuture;
    /**
     * A separate subscriber object, registered on the bus in onCreate and unregistered in
     * onDestroy, so the activity itself is not a subscriber.
     */
    private SyncResultHandler syncResultHandler = new SyncResultHandler();
    /**
     * Message 0 from checkUnsyncedData's worker thread arrives here and shows the sync icon.
     */
    private WeakMessageHandler messageHandler = new WeakMessageHandler(this);

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 0:
            showSyncIcon();
            break;
        }
    }

    /**
     * Hiding the progress bar also re-enables manual sync, because onClick only starts a sync
     * while the bar is GONE.
     */
    private void showSyncIcon() {
        syncProgress.setVisibility(View.GONE);
        syncIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setupViews();
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity.
        registerReceiver(statusReceiver, new IntentFilter("com.evdenor.light.action.BROADCAST_SYNC_DATA"));
        BusHolder.getBus().register(syncResultHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
        BusHolder.getBus().unregister(syncResultHandler);
    }

    /**
     * Runs the database queries on a new thread. All home upload rows (time range 0 to
     * Long.MAX_VALUE) and all rows of the other upload table are checked. If either is non-empty,
     * message 0 is posted; otherwise the views stay as they are.
     */
    private void checkUnsyncedData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!UploadHomeDao.getInstance().queryByTimeRange(0L, Long.MAX_VALUE).isEmpty()
                        || !UploadHulkTable.getInstance().listAll().isEmpty()) {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.user_profile;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing in onResume lets edits made in NewUserInfoActivity appear when the user comes
        // back.
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        UserModel user = LightApplication.getInstance().getUserModel();
        // With no signed-in user, the screen closes.
        if (user == null) {
            finish();
        } else {

            int icon = user.getIcon();
            userIcon.setImageResource(UserModel.USER_ICON_LIST[icon]);

            String nickname = user.getNickName();
            if (!TextUtils.isEmpty(nickname)) {
                nicknameText.setText(nickname);
            } else {
                nicknameText.setText(getString(R.string.profile_default_name));
            }

            String cellnumber = user.getCellPhone();
            String email = user.getEmail();
            // The phone number takes precedence over the email. If both are empty, the label keeps
            // its previous text.
            if (!TextUtils.isEmpty(cellnumber)) {
                cellText.setText(FamilyUtil.getNumberWithoutPrefix(cellnumber));
            } else if (!TextUtils.isEmpty(email)) {
                cellText.setText(email);
            }
            if (AppUpdater.hasNewAppVersion() || AppUpdater.hasNewDeviceVersion()) {
                upgradeHint.setVisibility(View.VISIBLE);
            } else {
                upgradeHint.setVisibility(View.GONE);
            }
        }
    }

    public void initViews() {
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        profilePanel = findViewById(R.id.profile_user_pannel);
        userIcon = (ImageView) findViewById(R.id.profile_user_icon);
        nicknameText = (TextView) findViewById(R.id.profile_user_nickname);
        cellText = (TextView) findViewById(R.id.profile_user_cell);
        snPanel = findViewById(R.id.profile_sn_pannel);
        helpPanel = findViewById(R.id.profile_help_pannel);
        aboutPanel = findViewById(R.id.profile_about_pannel);
        yubaoPanel = findViewById(R.id.profile_yubao_pannel);
        upgradeHint = (TextView) findViewById(R.id.profile_upgrade_hint);
        syncIcon = (ImageView) findViewById(R.id.iv_sync_icon);
        syncProgress = (ProgressBar) findViewById(R.id.pb_sync_loading);
        syncTimeText = (TextView) findViewById(R.id.tv_sync_time);
        syncDivider = findViewById(R.id.sync_divider);

    }

    public void setupViews() {
        titleBar.setShareViewVisibility(View.GONE);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.main_profile), this);

        profilePanel.setOnClickListener(this);
        snPanel.setOnClickListener(this);
        helpPanel.setOnClickListener(this);
        aboutPanel.setOnClickListener(this);
        // The partner row may be missing from the layout, so it is null-checked.
        if (yubaoPanel != null) {
            yubaoPanel.setOnClickListener(this);
        }

        findViewById(R.id.profile_bracelet_setting).setOnClickListener(this);
        findViewById(R.id.profile_sync_setting).setOnClickListener(this);
        findViewById(R.id.test_tools).setOnClickListener(this);

        // If an upload is already flagged as running, the spinner is shown at once; otherwise the
        // pending-data check decides whether the icon appears.
        if (LightProvider.getFcspBoolean("data_uploading")) {
            syncIcon.setVisibility(View.GONE);
            syncProgress.setVisibility(View.VISIBLE);
        } else {
            checkUnsyncedData();
        }

        showLastSyncTime();
    }

    private void showLastSyncTime() {
        long lastSyncTime = LightProvider.getFcspLong("key_last_upload_home_data_time");
        // 0 means no sync time was ever stored; the divider is shown in place of the time text.
        if (lastSyncTime != 0) {
            syncDivider.setVisibility(View.GONE);
            syncTimeText.setVisibility(View.VISIBLE);
            String currentDate = DataUtils.formatRelativeDate(this, lastSyncTime);
            syncTimeText.setText(getString(R.string.profile_data_sync_time, currentDate));
        } else {
            syncDivider.setVisibility(View.VISIBLE);
            syncTimeText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.profile_user_pannel) {
            openIntent(new Intent(this, NewUserInfoActivity.class));
        } else if (id == R.id.profile_sn_pannel) {
            openIntent(new Intent(this, SocialNetworkActivity.class));
        } else if (id == R.id.profile_help_pannel) {
            openIntent(new Intent(this, NewUserHelpActivity.class));
        } else if (id == R.id.profile_about_pannel) {
            openIntent(new Intent(this, NewAboutActivity.class));
        } else if (id == R.id.profile_yubao_pannel) {
            // The first use shows a warning dialog. Confirming opens the screen and sets the flag,
            // so later taps open it directly. Cancel only dismisses the dialog.
            if (LightProvider.getScspBoolean("vip_used_once_yuanmeng")) {
                Intent intent = new Intent(this, YuanMengActivity.class);
                openIntent(intent);
            } else {
                if (yuanMengDialog == null) {
                    yuanMengDialog = new ConfirmDialog(this);
                    yuanMengDialog.setTitle(R.string.partner_yuan_meng);
                    yuanMengDialog.setContent(getString(R.string.yuan_meng_service_warning));
                    yuanMengDialog.setConfirmButton(R.string.dialog_confirm, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ProfileActivity.this, YuanMengActivity.class);
                            openIntent(intent);
                            LightProvider.putScspBoolean("vip_used_once_yuanmeng", true);
                        }
                    });
                    yuanMengDialog.setCancelButton(R.string.dialog_cancel, null);
                }
                // Keeps repeated taps from showing the dialog twice.
                if (!yuanMengDialog.isShowing()) {
                    yuanMengDialog.show();
                }
            }
        } else if (id == R.id.profile_bracelet_setting) {
            Intent intent = new Intent(this, BraceletSettingActivity.class);
            openIntent(intent);
        } else if (id == R.id.profile_sync_setting) {
            // With no network, a failure toast is shown. A visible spinner means a sync is already
            // running, and the tap is then ignored.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.showToast(this, R.string.profile_data_sync_fail);
            } else if (syncProgress.getVisibility() == View.GONE) {
                // start sync
                syncIcon.setVisibility(View.GONE);
                syncProgress.setVisibility(View.VISIBLE);

                // A sync begins as a login with the current user and device key; the result is
                // handled in SyncResultHandler.handleLoginEvent.
                UserLoginTask loginTask = new UserLoginTask(DataUtils.getCurrentUser(), DeviceInfo2.getInstance().buildDeviceKey());
                syncFuture = DataUploader.getPrimaryScheduler().submit(loginTask);
            }
        } else if (id == R.id.test_tools) {
            Intent intent = new Intent(this, TestToolsActivity.class);
            openIntent(intent);
        }
    }
    
    public class SyncResultHandler {
        private SyncResultHandler() {
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleLoginEvent(UserLoginTask.Factory event) {
            try {
                // Blocks until the login future completes. Exceptions restore the icon.
                DataUploader.UploadResponse response = syncFuture.get();
                if (response.success) {
                    UserModel user = DataUtils.getCurrentUser();
                    AccountApi.saveLoginResult(user, response.rawResponse);
                    LightApplication.getInstance().saveUser(user);

                    UploadService.startManualUpload();

                    try {
                        UserLoginTask.processLoginResult(response);
                    } catch (JSONException e) {
                        // ignored
                    }
                } else {
                    showSyncIcon();
                    ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
                }
            } catch (InterruptedException | ExecutionException e) {
                showSyncIcon();
                ToastUtils.showToast(LightApplication.getInstance(), R.string.err_net);
            }
        }
        
    }

    /**
     * Reports the outcome of an upload. When status is true, the last sync time is refreshed and
     * the spinner hidden; when false or missing, the icon comes back so the user can retry.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status = intent.getBooleanExtra("extra.status", false);
            if (status) {
                showLastSyncTime();
                syncProgress.setVisibility(View.GONE);
            } else {
                showSyncIcon();
            }
        }
    };
}
