/*
 * Abstract receiver for the device connect-state broadcast. sendConnectStateBroadcast puts a
 * status and a state into an intent dispatched by LightApplication. A subclass registered through
 * register receives them in onConnectStateChanged until it unregisters.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class DeviceConnectStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.evdenor.light.action.BROADCAST_DEVICE_CONNECT_STATE".equals(intent.getAction())) {
            // Missing extras give state 5 and status 0. The callback takes status first and then
            // state, matching sendConnectStateBroadcast's parameters, not the order the extras are
            // read here.
            int connectState = intent.getIntExtra("extra.state", 5);
            int connectStatus = intent.getIntExtra("extra.status", 0);
            onConnectStateChanged(connectStatus, connectState);
        }
    }

    public abstract void onConnectStateChanged(int status, int state);

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdenor.light.action.BROADCAST_DEVICE_CONNECT_STATE");
        LightApplication.registerAppReceiver(this, filter);
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    public static void sendConnectStateBroadcast(int status, int state) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_DEVICE_CONNECT_STATE");
        intent.putExtra("extra.state", state);
        intent.putExtra("extra.status", status);
        LightApplication.dispatchIntent(intent);
    }
}
