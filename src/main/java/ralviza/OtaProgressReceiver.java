/*
 * Carries progress reports as a broadcast with one fixed action holding two ints, progress and
 * error. sendOtaProgress builds the intent and passes it to LightApplication.dispatchIntent. On a
 * subclass registered through register, onReceive checks the action and hands both values to
 * onOtaProgress.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class OtaProgressReceiver extends BroadcastReceiver {

    public static final String EXTRA_PROGRESS     = "extra.progress";
    public static final String EXTRA_ERROR        = "extra.error";

    @Override public void onReceive(Context context, Intent intent) {
        if("com.evdenor.light.action.BROADCAST_OTA_PROGRESS".equals(intent.getAction())) {
            // Both extras default to 0 when absent, so an intent without them reads as progress 0
            // with error 0, which onOtaProgress cannot tell apart from a real report.
            int progress = intent.getIntExtra(EXTRA_PROGRESS, 0);
            int error = intent.getIntExtra(EXTRA_ERROR, 0);
            onOtaProgress(progress, error);
        }
    }

    public void register() {
        LightApplication.registerAppReceiver(this,
                new IntentFilter("com.evdenor.light.action.BROADCAST_OTA_PROGRESS")
        );
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    public abstract void onOtaProgress(int progress, int error);

    public static void sendOtaProgress(int progress, int error) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_OTA_PROGRESS");
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_ERROR, error);
        LightApplication.dispatchIntent(intent);
    }
}
