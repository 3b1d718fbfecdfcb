package ralviza;

import com.evdenor.light.activity.set.SysSetActivity;

/**
 * Refreshes the settings screen's account row when the bracelet reports its information (its
 * serial number among them) while registered.
 */
public class SysSetDeviceListener extends DeviceInfoReceiver {

    private final SysSetActivity activity;

    public SysSetDeviceListener(SysSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceInfo(int type, String extra) {
        SysSetActivity.refresh(activity);
    }
}
