/*
 * Reacts to the system's time-zone-changed broadcast by asking the connected bracelet to set its
 * clock again through command 1.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.home.HomeActivity;

/**
 * A change of the phone's time zone sets the bracelet's clock again (command 1).
 */
public class TimezoneReceiver extends BroadcastReceiver {

    private final HomeActivity activity;

    public TimezoneReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered here, or a change while no bracelet is connected, send nothing.
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                && LightApplication.isDeviceConnected()) {
            LightApplication.getInstance().sendCommands(1);
        }
    }
}
