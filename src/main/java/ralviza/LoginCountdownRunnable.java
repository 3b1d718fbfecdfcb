package ralviza;

import com.evdenor.light.activity.init.LoginActivity;

/**
 * One second of the login screen's resend countdown, run on the UI thread.
 */
public class LoginCountdownRunnable implements Runnable {

    private final LoginActivity activity;

    public LoginCountdownRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LoginActivity.tick(activity);
    }
}
