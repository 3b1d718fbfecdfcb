package ralviza;

import android.view.View;

import com.evdenor.light.activity.set.UserInfoActivity;

/**
 * "No" of the phone-binding dialog: stops the countdown and restores the send button.
 */
public class CodeDialogCancelListener implements View.OnClickListener {

    private final UserInfoActivity activity;

    public CodeDialogCancelListener(UserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UserInfoActivity.runResetCaptchaButton(activity);
    }
}
