/*
 * Sends an int status under extra.status in an intent with one fixed action, through
 * LightApplication.dispatchIntent; no receiving code is defined here.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.evdenor.light.LightApplication;

abstract public class WorkingStatusReceiver extends BroadcastReceiver {

    public static final String EXTRA_STATUS     = "extra.status";

    public static void sendWorkingStatus(int status) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_WORKING_STATUS");
        intent.putExtra(EXTRA_STATUS, status);
        LightApplication.dispatchIntent(intent);
    }
}
