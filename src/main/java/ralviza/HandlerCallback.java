package ralviza;

import android.os.Message;

/**
 * Receives the messages of a CallbackHandler.
 */
public interface HandlerCallback {
    void handleMessage(Message msg);
}
