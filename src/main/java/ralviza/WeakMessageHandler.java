/*
 * Delivers messages to a MessageListener held only weakly. A message is dropped when the listener
 * has been collected or is an Activity that is finishing.
 */
package ralviza;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakMessageHandler extends Handler {

    private WeakReference<MessageListener> target;

    public WeakMessageHandler(MessageListener target) {
        this.target = new WeakReference<MessageListener>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = target.get();
        if(listener != null && !(listener instanceof Activity && ((Activity) listener).isFinishing())) {
            listener.onMessage(msg);
        }
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }
}
