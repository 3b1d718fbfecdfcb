package ralviza;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.home.UserHelpActivity;

/**
 * Receives the unread feedback replies for UserHelpActivity and stores their count, which the
 * screen's submit button reads through LightApplication.setFeedback(-1). Errors leave the stored
 * count unchanged.
 */
public class UploadCallback implements IUnreadCountCallback {
    private final UserHelpActivity activity;

    public UploadCallback(UserHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int unreadCount) {
        LightApplication.setFeedback(unreadCount);
    }

    @Override
    public void onError(int code, String message) {
    }
}
