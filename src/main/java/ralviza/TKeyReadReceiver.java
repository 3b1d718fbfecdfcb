/*
 * Sends an int type under extra.type in an intent with one fixed action, through
 * LightApplication.dispatchIntent; no receiving code is defined here.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.evdenor.light.LightApplication;

public abstract class TKeyReadReceiver extends BroadcastReceiver {

    public static final String EXTRA_TYPE   = "extra.type";

    public static void sendTKeyRead(int type) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_T_KEY_READ");
        intent.putExtra(EXTRA_TYPE, type);
        LightApplication.dispatchIntent(intent);
    }
}
