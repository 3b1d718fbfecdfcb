package ralviza;

import com.evdenor.light.activity.home.FamilyMemberActivity;

/**
 * Posted by FamilyMemberActivity once the spinner has been up for its minimum time: stops it.
 */
public class DelayedRefreshRunnable implements Runnable {
    private final FamilyMemberActivity activity;

    public DelayedRefreshRunnable(FamilyMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (FamilyMemberActivity.getRefreshLayout(activity) != null) {
            FamilyMemberActivity.getRefreshLayout(activity).setRefreshing(false);
        }
    }
}
