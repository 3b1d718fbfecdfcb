/*
 * Carries a power reading as a broadcast with one fixed action holding three ints: power, status
 * and state. sendPowerMeter packs them and passes the intent to LightApplication.dispatchIntent.
 * On a subclass registered through register, onReceive checks the action, reads the three extras
 * and calls onPowerMeter in the same order.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class PowerMeterReceiver extends BroadcastReceiver {

    public static final String EXTRA_POWER        = "extra.power";
    public static final String EXTRA_STATUS       = "extra.status";
    public static final String EXTRA_STATE        = "extra.state";

    @Override public void onReceive(Context context, Intent intent) {
        if("com.evdenor.light.action.BROADCAST_POWER_METER".equals(intent.getAction())) {
            // The defaults apply only to an intent that lacks an extra, since sendPowerMeter
            // always sets all three: power -1, status 1, state 0.
            int power = intent.getIntExtra(EXTRA_POWER, -1);
            int status = intent.getIntExtra(EXTRA_STATUS, 1);
            int state = intent.getIntExtra(EXTRA_STATE, 0);
            onPowerMeter(power, status, state);
        }
    }

    public void register() {
        LightApplication.registerAppReceiver(this,
                new IntentFilter("com.evdenor.light.action.BROADCAST_POWER_METER")
        );
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    public abstract void onPowerMeter(int power, int status, int state);

    public static void sendPowerMeter(int power, int status, int state) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_POWER_METER");
        intent.putExtra(EXTRA_POWER, power);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_STATE, state);
        LightApplication.dispatchIntent(intent);
    }
}
