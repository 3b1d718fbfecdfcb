package ralviza;

import com.evdenor.light.activity.init.CompleteUserInfoActivity;

/**
 * Runs once the completed information is saved, off the UI thread: uploads this app's
 * information for the user.
 */
public class CompleteUserInfoTask implements Runnable {

    private final CompleteUserInfoActivity activity;

    public CompleteUserInfoTask(CompleteUserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new UserSessionTask(CompleteUserInfoActivity.getUser(activity)).execute();
    }
}
