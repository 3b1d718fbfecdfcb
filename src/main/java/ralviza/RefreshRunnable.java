package ralviza;

import com.evdenor.light.activity.set.UserInfoActivity;

/**
 * One second of the phone-binding countdown of the user info screen, run on the UI thread.
 */
public class RefreshRunnable implements Runnable {

    private final UserInfoActivity activity;

    public RefreshRunnable(UserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UserInfoActivity.runTickCountdown(activity);
    }
}
