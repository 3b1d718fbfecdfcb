package ralviza;

import com.evdenor.light.activity.init.LoginActivity;

/**
 * Runs after a captcha login, off the UI thread: uploads this app's information for the user who
 * just logged in.
 */
public class LoginBackgroundTask implements Runnable {

    private final LoginActivity activity;

    public LoginBackgroundTask(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new UserSessionTask(LoginActivity.getUserModel(activity)).execute();
    }
}
