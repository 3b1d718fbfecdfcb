package com.evdenor.light.activity.set;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ralviza.BluetoothConnectPresenter;
import ralviza.DataUtils;
import ralviza.ExitConfirmActivity;
import ralviza.WeakMessageHandler;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

/**
 * 引导界面,其中包括三个按钮:购买按钮,反馈按钮,绑定手环按钮
 */
public class NewFirstActivity extends ExitConfirmActivity implements View.OnClickListener, WeakMessageHandler.MessageListener {
    private TextView buyText;
    private TextView feedbackText;
    private Button bindingButton;

    private View helpPanel;
    /**
     * Created at field init so it exists before initListeners hands it to the presenter.
     */
    private WeakMessageHandler messageHandler = new WeakMessageHandler(this);
    private BluetoothConnectPresenter bluetoothManager;
    /**
     * Set by message 11003; decides whether an 11004 that is not the registration case releases
     * the connection and reopens the dialog.
     */
    private boolean pendingConnect = false;
    /**
     * Set only when the entrance animation ends, so later focus gains do not replay it.
     */
    private boolean animationDone;
    private View copyrightView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.first_page_tmp;
    }

    public void initViews() {
        buyText = (TextView) findViewById(R.id.first_buy);
        feedbackText = (TextView) findViewById(R.id.first_feedback);
        bindingButton = (Button) findViewById(R.id.first_binding_btn);

        helpPanel = findViewById(R.id.first_help_pannel);
        copyrightView = findViewById(R.id.first_copyright);
    }

    public void initListeners() {
        // Starting at zero alpha is what lets the entrance animation fade these views in.
        bindingButton.setAlpha(0.0f);
        helpPanel.setAlpha(0.0f);
        copyrightView.setAlpha(0.0f);

        bluetoothManager = new BluetoothConnectPresenter(this, messageHandler);
        buyText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        bindingButton.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !animationDone) {
            playEntranceAnimation();
        }
    }

    private void playEntranceAnimation() {
        ObjectAnimator buttonAnim = ObjectAnimator.ofFloat(bindingButton, "alpha", new float[]{0f, 1.0f});
        ObjectAnimator helpAnim = ObjectAnimator.ofFloat(helpPanel, "alpha", new float[]{0f, 1.0f});
        ObjectAnimator copyrightAnim = ObjectAnimator.ofFloat(copyrightView, "alpha", new float[]{0f, 1.0f});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(copyrightAnim, helpAnim, buttonAnim);
        // On an AnimatorSet this sets each child's duration, so the three fades take 500 ms each,
        // about 1500 ms in sequence.
        animatorSet.setDuration(500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationDone = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == 11003) {
            pendingConnect = true;
        } else if (msg.what == 12000) {
            // 12000 shows the connect dialog in both branches; only the pending flag differs.
            if (pendingConnect) {
                pendingConnect = false;
                bluetoothManager.showConnectDialog();
            } else {
                bluetoothManager.showConnectDialog();
            }
        } else if (msg.what == 11004) {
            // arg1 0 with arg2 4 goes to registration and closes this screen; any other 11004 acts
            // only while a connect is pending.
            if (msg.arg1 == 0 && msg.arg2 == 4) {
                openScreen(NewRegisterActivty.class);
                finish();
            } else {
                if (pendingConnect) {
                    bluetoothManager.releaseConnection();
                    pendingConnect = false;
                    bluetoothManager.showConnectDialog();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == bindingButton) {
            if (bluetoothManager != null) {
                // false means no Bluetooth is available, so only a toast tip is shown.
                boolean hasBluetooth = bluetoothManager.connect();
                if (!hasBluetooth) {
                    showToast(R.string.err_no_bluetooth);
                }
            }
        } else if (v == buyText) {
            // The buy link opens in a browser intent built from the title and URL strings.
            Intent intent = DataUtils.buildBrowserIntent(this, getString(R.string.first_more), getString(R.string.how_to_buy_url));
            openIntent(intent);
        } else if (v == feedbackText) {
            openWithAnim(NewUserHelpActivity.class, true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Destroyed here and in onDestroy; nulling the field turns the second call into a no-op.
        if (bluetoothManager != null) {
            bluetoothManager.destroy();
            bluetoothManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothManager != null) {
            bluetoothManager.destroy();
            bluetoothManager = null;
        }
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // The first press, or one more than 3000 ms after the last, only shows a 3000 ms toast and
        // records the time: presses 2000 ms apart exit, presses 4000 ms apart show the toast
        // again.
        if (now - lastBackPressTime > 3000) {
            ToastUtils.showToast(NewFirstActivity.this, R.string.tip_finishapp, 3000);
            lastBackPressTime = now;
            return;
        }
        LightApplication.getInstance().stopBlueService();
        finish();
        // The process is killed after the Bluetooth service is stopped and the screen finished.
        Process.killProcess(Process.myPid());
    }
}
