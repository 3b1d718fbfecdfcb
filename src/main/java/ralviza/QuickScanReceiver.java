/*
 * Carries a single int status as a broadcast with one fixed action. sendQuickScan puts the status
 * into an intent for LightApplication.dispatchIntent. On a subclass registered through register,
 * onReceive checks the action and passes the status to onQuickScan. Call unregister to stop
 * receiving.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class QuickScanReceiver extends BroadcastReceiver {

    public static final String EXTRA_STATUS     = "extra.status";

    @Override public void onReceive(Context context, Intent intent) {
        if("com.evdenor.light.action.BROADCAST_QUICK_SCAN".equals(intent.getAction())) {
            // An intent without the status extra is reported as status 0.
            int status = intent.getIntExtra(EXTRA_STATUS, 0);
            onQuickScan(status);
        }
    }

    public void register() {
        LightApplication.registerAppReceiver(this,
                new IntentFilter("com.evdenor.light.action.BROADCAST_QUICK_SCAN")
        );
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    public abstract void onQuickScan(int status);

    public static void sendQuickScan(int status) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_QUICK_SCAN");
        intent.putExtra(EXTRA_STATUS, status);
        LightApplication.dispatchIntent(intent);
    }
}
