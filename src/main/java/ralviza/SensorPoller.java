package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.home.HomeActivity;

/**
 * While the home screen shows, asks the connected bracelet for its status (command 7) every
 * minute.
 */
public class SensorPoller extends PeriodicTask {

    private final HomeActivity activity;

    public SensorPoller(HomeActivity activity) {
        super(60000L);
        this.activity = activity;
    }

    @Override
    protected void onTick() {
        if (LightApplication.isDeviceConnected()) {
            LightApplication.getInstance().sendCommands(7);
        }
    }
}
