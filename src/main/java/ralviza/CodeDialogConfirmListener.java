package ralviza;

import android.view.View;

import com.evdenor.light.activity.set.UserInfoActivity;

/**
 * "Yes" of the phone-binding dialog: sends the phone and code once the input passes the checks.
 */
public class CodeDialogConfirmListener implements View.OnClickListener {

    private final UserInfoActivity activity;

    public CodeDialogConfirmListener(UserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (UserInfoActivity.runCheckCaptchaInput(activity)) {
            UserInfoActivity.runSubmitPhoneVerification(activity);
        }
    }
}
