/*
 * Rebinds the user's current insurance policy to this phone through two chained background tasks.
 * Confirming the dialog submits a policy sync. The sync event on the bus reads that task's result,
 * sets the current policy's factoryId and submits a bind. The bind event reads its result and
 * opens the plan's home screen on success, or shows a toast on failure. Each bus handler reads the
 * Future that the previous step stored in a field, and whether the screen came from home decides
 * if back or skip is offered.
 */
package com.evdenor.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ralviza.BusHolder;
import ralviza.DataUploader;
import ralviza.TabActivity;
import ralviza.HulkBindPolicy;
import ralviza.HulkCommonDialog;
import ralviza.HulkSyncPolicies;
import ralviza.HulkUtils;
import ralviza.InsurancePolicy;
import ralviza.ToastUtils;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.NewHomeActivity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HulkSwitchPhoneActivity extends TabActivity implements View.OnClickListener {
    private View backButton;
    private View skipButton;

    private View switchButton;
    private String from;
    private boolean fromHome;
    /**
     * Set when the dialog is confirmed and read in handleGetInsuranceEvent. bindTask is set there
     * and read in handleBindInsuranceEvent.
     */
    private Future<DataUploader.UploadResponse> queryTask;
    private Future<DataUploader.UploadResponse> bindTask;

    private SwitchPhoneEventHandler eventHandler = new SwitchPhoneEventHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        from = intent.getStringExtra("extra.from");
        // A missing extra gives false, because the comparison is made on the literal string.
        fromHome = "from.home".equals(from);
        getRunningInstance();
        BusHolder.getBus().register(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(eventHandler);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_hulk_switch_phone;
    }

    private void getRunningInstance() {
        backButton = findViewById(R.id.hulk_back);
        backButton.setOnClickListener(this);
        skipButton = findViewById(R.id.hulk_skip);
        skipButton.setOnClickListener(this);
        switchButton = findViewById(R.id.hulk_switch);
        switchButton.setOnClickListener(this);
        // From home, back is shown and skip is hidden. Otherwise the reverse. INVISIBLE keeps the
        // hidden views' space in the layout.
        if (fromHome) {
            backButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.hulk_skip_underline).setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            findViewById(R.id.hulk_skip_underline).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hulk_switch) {
            final HulkCommonDialog dialog = new HulkCommonDialog(this);
            dialog.setTitle(R.string.hulk_switch_dialog_title);
            dialog.setContent(getString(R.string.hulk_switch_dialog_content));
            dialog.setConfirmButton(R.string.hulk_switch_dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InsurancePolicy defaultPolicy = HulkUtils.getCurrentPolicy();
                    // With no current policy, confirming does nothing: no task runs and no loading
                    // is shown.
                    if (defaultPolicy != null) {
                        HulkSyncPolicies task = new HulkSyncPolicies();
                        queryTask = DataUploader.getPrimaryScheduler().submit(task);
                        // The loading indicator stays up until handleGetInsuranceEvent dismisses
                        // it.
                        showLoading("");
                    }
                }
            });
            dialog.setCancelButton(R.string.hulk_switch_dialog_cancel, null);
            dialog.show();
        } else if (v.getId() == R.id.hulk_back) {
            onBackPressed();
        } else if (v.getId() == R.id.hulk_skip) {
            Intent intent = new Intent(this, NewHomeActivity.class);
            // CLEAR_TASK with NEW_TASK makes the home screen the only activity in a fresh task,
            // and finish removes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            openIntent(intent);
            finish();
        }
    }

    public class SwitchPhoneEventHandler {
        private SwitchPhoneEventHandler() {}

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleBindInsuranceEvent(HulkBindPolicy.HulkBindEvent ev) {
            try {
                DataUploader.UploadResponse rsp = bindTask.get();
                if (rsp.success) {
                    Intent homeIntent = new Intent(HulkSwitchPhoneActivity.this, HulkHomeActivity.class);
                    openIntent(homeIntent);
                    finish();
                } else if (rsp.resultCode == -309) {
                    dismissLoading();
                    ToastUtils.showToast(HulkSwitchPhoneActivity.this, R.string.hulk_policy_out_time_tip);
                } else {
                    dismissLoading();
                    ToastUtils.showToast(HulkSwitchPhoneActivity.this, R.string.join_hulk_switch_failure);
                }
            } catch (InterruptedException | ExecutionException e) {
                ToastUtils.showToast(HulkSwitchPhoneActivity.this, R.string.join_hulk_switch_failure);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleGetInsuranceEvent(HulkSyncPolicies.HulkSyncEvent ev) {
            // Loading is dismissed before the result is read, whatever the outcome.
            dismissLoading();
            try {
                DataUploader.UploadResponse rsp = queryTask.get();
                if (rsp.success) {
                    // The current policy is fetched again here rather than reused from the confirm
                    // step, and its factoryId is set before the bind is submitted.
                    InsurancePolicy policy = HulkUtils.getCurrentPolicy();
                    policy.factoryId = "ltMbiPqV";

                    HulkBindPolicy task = new HulkBindPolicy(policy, true);
                    bindTask = DataUploader.getPrimaryScheduler().submit(task);
                } else {
                    // A sync result that is not successful, or a failed or interrupted sync task,
                    // both show the no-network toast.
                    ToastUtils.showToast(HulkSwitchPhoneActivity.this, R.string.hulk_home_toast_no_network);
                }
            } catch (InterruptedException | ExecutionException e) {
                ToastUtils.showToast(HulkSwitchPhoneActivity.this, R.string.hulk_home_toast_no_network);
            }
        }
    }
}
