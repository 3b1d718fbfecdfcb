package ralviza;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its callback weakly, so queued messages do not keep it alive.
 */
public class CallbackHandler extends Handler {

    private WeakReference<HandlerCallback> target;

    public CallbackHandler(HandlerCallback target) {
        this.target = new WeakReference<HandlerCallback>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        HandlerCallback callback = target.get();
        // Messages are dropped once the callback is collected, or when it is an Activity that is
        // finishing.
        if (callback != null && !(callback instanceof Activity && ((Activity) callback).isFinishing())) {
            callback.handleMessage(msg);
        }
    }
}
