package ralviza;

import com.evdenor.light.activity.home.HomeActivity;

/**
 * While the home screen shows, re-checks Bluetooth every 15 seconds (HomeActivity.refreshIfDue).
 */
public class StatusPoller extends PeriodicTask {

    private final HomeActivity activity;

    public StatusPoller(HomeActivity activity) {
        super(15000L);
        this.activity = activity;
    }

    @Override
    protected void onTick() {
        activity.refreshIfDue();
    }
}
