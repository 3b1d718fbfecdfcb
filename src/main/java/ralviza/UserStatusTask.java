package ralviza;

import com.evdenor.light.activity.set.SysSetActivity;

/**
 * Keeps the settings screen's account row in step with the bracelet's connection state while
 * registered.
 */
public class UserStatusTask extends DeviceConnectStateReceiver {

    private final SysSetActivity activity;

    public UserStatusTask(SysSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectStateChanged(int status, int state) {
        SysSetActivity.refresh(activity);
    }
}
