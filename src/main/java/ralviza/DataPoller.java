package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.home.HomeActivity;

/**
 * While the home screen shows, fetches the bracelet's latest collected data (command 88) every
 * five minutes.
 */
public class DataPoller extends PeriodicTask {

    private final HomeActivity activity;

    public DataPoller(HomeActivity activity) {
        super(300000L);
        this.activity = activity;
    }

    @Override
    protected void onTick() {
        if (LightApplication.isDeviceConnected()) {
            LightApplication.getInstance().sendCommands(88);
        }
    }
}
