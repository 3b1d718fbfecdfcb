package ralviza;

import android.os.Message;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * While a firmware update is under way, every change of the bracelet's connection makes the
 * check-update screen re-read the version and its update buttons (message 1010).
 */
public class DeviceUpdateListener extends DeviceConnectStateReceiver {

    private final CheckUpdataActivity activity;

    public DeviceUpdateListener(CheckUpdataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectStateChanged(int status, int state) {
        activity.handleMessage(Message.obtain(null, 1010));
    }
}
