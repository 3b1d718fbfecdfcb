package ralviza;

import com.evdenor.light.activity.set.UserInfoActivity;

import java.util.TimerTask;

/**
 * Timer tick of the phone-binding countdown: hands the step to the UI thread through the captcha
 * button.
 */
public class CountdownTask extends TimerTask {

    private final UserInfoActivity activity;

    public CountdownTask(UserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UserInfoActivity.getCaptchaButton(activity).post(UserInfoActivity.getRefreshTask(activity));
    }
}
