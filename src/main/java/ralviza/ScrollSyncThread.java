package ralviza;

import com.evdenor.light.activity.home.FamilyMemberActivity;

/**
 * Merges the records stored since the last load into FamilyMemberActivity's list, then asks the
 * main thread to redraw (message 1002). arg2 carries the record to scroll to; arg1 -1 keeps the
 * scroll position otherwise.
 */
public class ScrollSyncThread extends Thread {
    private final FamilyMemberActivity activity;
    private final int recordId;

    public ScrollSyncThread(FamilyMemberActivity activity, int recordId) {
        this.activity = activity;
        this.recordId = recordId;
    }

    @Override
    public void run() {
        FamilyMemberActivity.runMergeRecords(activity, 0);
        FamilyMemberActivity.getHandlerOf(activity).obtainMessage(1002, -1, recordId).sendToTarget();
    }
}
