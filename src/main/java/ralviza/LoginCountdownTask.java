package ralviza;

import com.evdenor.light.activity.init.LoginActivity;

import java.util.TimerTask;

/**
 * Timer tick of the login screen: hands the countdown step to the UI thread through the send
 * button.
 */
public class LoginCountdownTask extends TimerTask {

    private final LoginActivity activity;

    public LoginCountdownTask(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LoginActivity.getSendCodeButton(activity).post(LoginActivity.getTickRunnable(activity));
    }
}
