package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.home.HomeActivity;

/**
 * While the home screen shows, asks the bracelet for unsynced records (command 10, which the
 * service itself limits to once a minute) every minute.
 */
public class SyncPoller extends PeriodicTask {

    private final HomeActivity activity;

    public SyncPoller(HomeActivity activity) {
        super(60000L);
        this.activity = activity;
    }

    @Override
    protected void onTick() {
        if (LightApplication.isDeviceConnected()) {
            LightApplication.getInstance().sendCommands(10);
        }
    }
}
