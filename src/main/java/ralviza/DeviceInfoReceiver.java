/*
 * Carries a device-info event, an int type plus a string, as a broadcast with one fixed action.
 * sendDeviceInfo puts both values into an intent and passes it to LightApplication.dispatchIntent.
 * On a subclass that called register, onReceive ignores other actions, unpacks the two extras and
 * calls onDeviceInfo. Pair each register with unregister.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class DeviceInfoReceiver extends BroadcastReceiver {

    public static final String EXTRA_TYPE = "extra.type";
    public static final String EXTRA_EXTRA = "extra.extra";

    @Override public void onReceive(Context context, Intent intent) {
        if("com.evdenor.light.action.BROADCAST_DEVICE_INFO".equals(intent.getAction())) {
            // A missing type extra reads as -1 and a missing string extra as null, so onDeviceInfo
            // must handle both.
            int type = intent.getIntExtra(EXTRA_TYPE, -1);
            String extra = intent.getStringExtra(EXTRA_EXTRA);
            onDeviceInfo(type, extra);
        }
    }

    public void register() {
        LightApplication.registerAppReceiver(this,
                new IntentFilter("com.evdenor.light.action.BROADCAST_DEVICE_INFO")
        );
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    public abstract void onDeviceInfo(int type, String extra);

    public static void sendDeviceInfo(int type, String extra) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_DEVICE_INFO");
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_EXTRA, extra);
        LightApplication.dispatchIntent(intent);
    }
}
