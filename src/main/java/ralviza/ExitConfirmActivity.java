/*
 * Base activity that cancels the application timeout when it is created and, on three sign-up
 * screens, needs a second back press within 3000 ms to exit, posting the timeout again before
 * finishing.
 */
package ralviza;

import android.os.Bundle;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.set.NewCompleteUserInfoActivity;
import com.evdenor.light.activity.set.NewFirstActivity;
import com.evdenor.light.activity.set.NewRegisterActivty;
import com.evdenor.light.model.UserModel;

/**
 * 退出确认
 */
public class ExitConfirmActivity extends BaseActivity {
    public long lastBackPressTime;
    public boolean hasEnterAnim2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before the shouldInitialize check.
        LightApplication.cancelTimeout();
        if (shouldInitialize()) {
            onReady();
            // Read only when shouldInitialize returns true; otherwise hasEnterAnim2 stays false
            // and this class's finish adds no transition.
            hasEnterAnim2 = getIntent().getBooleanExtra("extra.has_anim", false);
        }
    }

    protected boolean shouldInitialize() {
        return true;
    }

    public void onReady() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        if (hasEnterAnim2) {
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out_full);
        }
    }

    /**
     * 退出时调用
     */
    @Override
    public void onBackPressed() {
        if ((this instanceof NewFirstActivity) || (this instanceof NewRegisterActivty) || (this instanceof NewCompleteUserInfoActivity)) {
            long currTime = System.currentTimeMillis();
            // Example: a press at 10000 ms shows the toast and stores the time; a press at 12000
            // ms (gap 2000, not above 3000) posts the timeout and finishes; a press at 14000
            // instead (gap 4000) shows the toast again.
            if (currTime - lastBackPressTime > 3000L) {
                ToastUtils.showToast(this, R.string.tip_finishapp, 3000);
                lastBackPressTime = currTime;
            } else {
                LightApplication.postTimeout();
                //结束应用程序
                finish();
            }
            return;
        }

        // Every other subclass falls back to BaseActivity's back handling.
        super.onBackPressed();
    }

    public void showToast(int msg) {
        ToastUtils.showToast(this, msg);
    }


    public void showToastText(String text) {
        ToastUtils.showToast(this, text);
    }

    public UserModel getUserModel() {
        return LightApplication.getInstance().getUserModel();
    }
}
