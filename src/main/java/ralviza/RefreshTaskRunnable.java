package ralviza;

import com.evdenor.light.activity.home.FamilyMemberActivity;
import com.evdenor.light.service.UploadService;

import java.util.ArrayList;
import java.util.List;

/**
 * The full refresh of FamilyMemberActivity, run on a worker thread: asks UploadService to fetch
 * the member's data from the cloud (its broadcast merges what arrives), rebuilds the day groups
 * from the store, then hands them to the main thread, which replaces the list and shows it from
 * the top (message 1002, arg1 1).
 */
public class RefreshTaskRunnable implements Runnable {
    private final FamilyMemberActivity activity;

    public RefreshTaskRunnable(FamilyMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FamilyFriendManager.FamilyFriend member = FamilyMemberActivity.getMember(activity);
        if (member != null) {
            UploadService.requestFriendData(member.uid);
        }
        final ArrayList<?> groups = FamilyMemberActivity.runBuildGroups(activity);
        final CallbackHandler handler = FamilyMemberActivity.getHandlerOf(activity);
        handler.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                List<Object> list = FamilyMemberActivity.getGroupList(activity);
                list.clear();
                list.addAll(groups);
                handler.obtainMessage(1002, 1, 0).sendToTarget();
            }
        });
    }
}
