/*
 * Joins the user to the plan by receipt number and ID card number through three chained background
 * tasks. A tap on join checks the input and submits a verify task. Its bus event parses the
 * returned policy and asks for confirmation, which submits a bind. The bind event submits a policy
 * sync, and the sync event opens the plan's home screen and schedules a login job. Each step's
 * Future is kept in a field and read with get() by the handler of the next event. Back and skip
 * both go through onBackPressed.
 */
package com.evdenor.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import ralviza.BusHolder;
import ralviza.DataUploader;
import ralviza.DataUtils;
import ralviza.TabActivity;
import ralviza.HulkBindPolicy;
import ralviza.HulkCommonDialog;
import ralviza.HulkSyncPolicies;
import ralviza.HulkUtils;
import ralviza.InsurancePolicy;
import ralviza.KeyboardUtils;
import ralviza.LoginJob;
import ralviza.PolicyMacRequestTask;
import ralviza.ToastUtils;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.NewHomeActivity;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JoinHulkActivity extends TabActivity implements View.OnClickListener {
    private View backButton;
    private View skipButton;

    private EditText receiptInput;
    private EditText idCardInput;
    private View joinButton;

    /**
     * Filled in order: verifyTask on join, bindTask when the verify dialog is confirmed, and
     * queryTask after a successful bind. Each is read only by its matching event handler.
     */
    private Future<DataUploader.UploadResponse> verifyTask;
    private Future<DataUploader.UploadResponse> bindTask;
    private Future<DataUploader.UploadResponse> queryTask;

    private JoinHulkEventHandler eventHandler = new JoinHulkEventHandler();
    private String from;
    private boolean fromHome;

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
        return R.layout.activity_join_hulk;
    }

    private void getRunningInstance() {
        backButton = findViewById(R.id.hulk_back);
        backButton.setOnClickListener(this);
        skipButton = findViewById(R.id.hulk_skip);
        skipButton.setOnClickListener(this);

        receiptInput = (EditText) findViewById(R.id.hulk_receipt);
        idCardInput = (EditText) findViewById(R.id.hulk_id_card);
        joinButton = findViewById(R.id.hulk_join);
        joinButton.setOnClickListener(this);

        // From home, back is shown and skip is hidden. Otherwise the reverse, and both still lead
        // to onBackPressed.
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

    //判断是否包含内置的x
    private boolean hasInnerX(String idCardNo) {
        // Only the first x or X is checked, using indexOf. "12x3" has x at index 2 while the last
        // index is 3, so it is rejected. "123X" passes.
        boolean r1 = idCardNo.contains("x") && (idCardNo.indexOf("x") != (idCardNo.length() - 1));
        boolean r2 = idCardNo.contains("X") && (idCardNo.indexOf("X") != (idCardNo.length()- 1));
        return r1 || r2 ;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hulk_join) {
            String receiptNo = receiptInput.getText().toString();
            String idCardNo = idCardInput.getText().toString();
            // An empty receipt, an empty ID, or an ID with an inner x shows the input-wrong toast,
            // and no task is submitted.
            if (TextUtils.isEmpty(receiptNo)
                    || TextUtils.isEmpty(idCardNo)
                    || hasInnerX(idCardNo)) {
                ToastUtils.showToast(JoinHulkActivity.this, R.string.join_hulk_input_wrong);
            } else {
                // The keyboard is hidden and loading shown before the verify task is submitted.
                // handleVerifyIdEvent dismisses the loading when the result arrives.
                hideKeyboards();
                showLoading("");
                PolicyMacRequestTask task = new PolicyMacRequestTask(receiptNo, idCardNo);
                verifyTask = DataUploader.getPrimaryScheduler().submit(task);
            }
        } else if (v.getId() == R.id.hulk_back) {
            onBackPressed();
        } else if (v.getId() == R.id.hulk_skip) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboards();
        // When not opened from home, back replaces the whole task with a fresh home screen. From
        // home, it uses the default back behavior.
        if (!fromHome) {
            Intent intent = new Intent(this, NewHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            openIntent(intent);
            finish();
        } else {
            super.onBackPressed();
        }

    }

    private void hideKeyboards() {
        KeyboardUtils.hideKeyboard(this, receiptInput);
        KeyboardUtils.hideKeyboard(this, idCardInput);
    }

    public class JoinHulkEventHandler {
        private JoinHulkEventHandler() {}

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleVerifyIdEvent(PolicyMacRequestTask.Factory ev) {
            dismissLoading();
            try {
                // Future.get() blocks until the verify task finishes if it has not already. Its
                // payload is parsed as JSON into an InsurancePolicy.
                DataUploader.UploadResponse rsp = verifyTask.get();
                if (rsp.success) {
                    final InsurancePolicy policy = DataUtils.fromJson(rsp.payload.toString(), InsurancePolicy.class);
                    // A successful response that does not parse to a policy shows the same
                    // not-match dialog as the -305 and -302 codes.
                    if (policy != null) {
                        // The fixed factoryId is set on the parsed policy before it is shown and
                        // bound.
                        policy.factoryId = "ltMbiPqV";

                        final String name = policy.name;
                        // The period shown is computed from the policy's validity and insurance
                        // duration. The dialog content is the name line followed by the period
                        // line.
                        final String period = HulkUtils.calcExpiryDate(policy.validity, policy.insuranceDuration);
                        final HulkCommonDialog dialog = new HulkCommonDialog(JoinHulkActivity.this);
                        dialog.setTitle(R.string.hulk_verify_title);
                        dialog.setContent(getString(R.string.hulk_verify_name, name) + "\n" + getString(R.string.hulk_home_period, period));
                        dialog.setConfirmButton(R.string.hulk_verify_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the confirm button continues to the bind step. Cancel just
                                // closes the dialog.
                                showLoading("");
                                HulkBindPolicy task = new HulkBindPolicy(policy);
                                bindTask = DataUploader.getPrimaryScheduler().submit(task);
                            }
                        });
                        dialog.setCancelButton(R.string.hulk_verify_cancel, null);
                        dialog.show();
                    } else {
                        HulkCommonDialog dialog = new HulkCommonDialog(JoinHulkActivity.this);
                        dialog.setTitle(R.string.join_hulk_not_match_title);
                        dialog.setContent(getString(R.string.join_hulk_not_match));
                        dialog.setConfirmButton(R.string.hulk_dialog_got_it, null);
                        dialog.show();
                    }
                } else if (-305 == rsp.resultCode
                        || -302 == rsp.resultCode) { //验证不通过
                    HulkCommonDialog dialog = new HulkCommonDialog(JoinHulkActivity.this);
                    dialog.setTitle(R.string.join_hulk_not_match_title);
                    dialog.setContent(getString(R.string.join_hulk_not_match));
                    dialog.setConfirmButton(R.string.hulk_dialog_got_it, null);
                    dialog.show();
                } else {
                    ToastUtils.showToast(JoinHulkActivity.this, R.string.hulk_home_toast_no_network);
                }
            } catch (InterruptedException e) {}
              catch (ExecutionException e1) {

                  // A socket-timeout cause shows the no-network toast. Other execution failures
                  // show the generic network toast, with loading already dismissed.
                  if (e1.getCause() instanceof SocketTimeoutException) {
                      Log.e("JoinHulkActivity", "handleVerifyIdEvent: eeeeeeeeeeeeeeeee");
                      ToastUtils.showToast(JoinHulkActivity.this, R.string.err_no_network);
                  } else {
                      ToastUtils.showToast(JoinHulkActivity.this, R.string.hulk_home_toast_no_network);
                  }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleBindInsuranceEvent(HulkBindPolicy.HulkBindEvent ev) {
            // Loading from the confirm step is dismissed first. On success a new loading is shown
            // for the sync step.
            dismissLoading();
            try {
                DataUploader.UploadResponse rsp = bindTask.get();
                if (rsp.success) {
                    showLoading("");
                    HulkSyncPolicies task = new HulkSyncPolicies();
                    queryTask = DataUploader.getPrimaryScheduler().submit(task);
                } else if (rsp.resultCode == -309){
                    ToastUtils.showToast(JoinHulkActivity.this, R.string.hulk_policy_out_time_tip);
                    dismissLoading();

                } else {
                    ToastUtils.showToast(JoinHulkActivity.this, R.string.hulk_home_toast_no_network);
                    dismissLoading();
                }
            } catch (InterruptedException | ExecutionException e) {
                ToastUtils.showToast(JoinHulkActivity.this, R.string.hulk_home_toast_no_network);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleGetInsuranceEvent(HulkSyncPolicies.HulkSyncEvent ev) {
            dismissLoading();
            try {
                // On success the home screen opens and this screen finishes. finish() does not
                // return early, so LoginJob.schedule() still runs after it.
                DataUploader.UploadResponse rsp = queryTask.get();
                if (rsp.success) {
                    Intent intent = new Intent(JoinHulkActivity.this, HulkHomeActivity.class);
                    openIntent(intent);
                    finish();
                    LoginJob.schedule();
                } else {
                    ToastUtils.showToast(JoinHulkActivity.this, R.string.hulk_home_toast_no_network);
                }
            } catch (InterruptedException | ExecutionException e) {
                ToastUtils.showToast(JoinHulkActivity.this, R.string.hulk_home_toast_no_network);
            }
        }
    }
}
