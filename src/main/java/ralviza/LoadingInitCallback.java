package ralviza;

import android.os.Handler;
import android.os.Message;

import com.evdenor.light.activity.LoadingActivity;

/**
 * Called once the application is initialized (the bracelet service is bound). The 15 s render
 * timeout (message 1001) is dropped and the next screen is opened (message 1000).
 */
public class LoadingInitCallback implements Handler.Callback {
    private LoadingActivity activity;

    public LoadingInitCallback(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        CallbackHandler handler = LoadingActivity.getHandler(activity);
        handler.removeMessages(1001);
        handler.sendEmptyMessage(1000);
        return true;
    }
}
