package ralviza;

import com.evdenor.light.activity.home.HomeActivity;

/**
 * While the home screen stays open, reminds of new app or firmware versions once an hour.
 */
public class ReminderPoller extends PeriodicTask {

    private final HomeActivity activity;

    public ReminderPoller(HomeActivity activity) {
        super(3600000L);
        this.activity = activity;
    }

    @Override
    protected void onTick() {
        if (!activity.isFinishing()) {
            AppUpdater.checkAndShowUpdateDialog(activity);
        }
    }
}
