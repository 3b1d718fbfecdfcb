package ralviza;

import android.os.Message;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * Passes what the bracelet reports about itself to the check-update screen while registered:
 * its firmware version (type 4) as message 1002 and its serial number (type 5) as message 1003.
 */
public class DeviceSyncListener extends DeviceInfoReceiver {

    private final CheckUpdataActivity activity;

    public DeviceSyncListener(CheckUpdataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceInfo(int type, String extra) {
        if (extra == null) {
            return;
        }
        if (type == 4) {
            activity.handleMessage(Message.obtain(null, 1002, extra));
        } else if (type == 5) {
            activity.handleMessage(Message.obtain(null, 1003, extra));
        }
    }
}
