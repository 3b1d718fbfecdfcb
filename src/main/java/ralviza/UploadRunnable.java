package ralviza;

import com.evdenor.light.activity.home.UserHelpActivity;

/**
 * Runs off the main thread: hands the contact parameters UserHelpActivity stored last to the
 * feedback SDK.
 */
public class UploadRunnable implements Runnable {
    private final UserHelpActivity activity;

    public UploadRunnable(UserHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new UploadTask(activity).uploadParams();
    }
}
