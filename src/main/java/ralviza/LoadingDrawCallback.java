package ralviza;

import android.os.Handler;
import android.os.Message;

import com.evdenor.light.activity.LoadingActivity;

/**
 * Runs on the splash's first draw: the window has its size by then, so the icon reveal starts
 * from the launcher's source bounds in the intent.
 */
public class LoadingDrawCallback implements Handler.Callback {
    private LoadingActivity activity;

    public LoadingDrawCallback(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        LoadingActivity.runAnimateFromSource(activity, activity.getIntent());
        return true;
    }
}
