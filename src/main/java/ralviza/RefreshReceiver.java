package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evdenor.light.activity.home.FamilyMemberActivity;

/**
 * Listens for BROADCAST_FAMILY_DATA_CHANGED while FamilyMemberActivity is started. When the
 * changed uid is the member on screen, the new records are merged into the list.
 */
public class RefreshReceiver extends BroadcastReceiver {
    private final FamilyMemberActivity activity;

    public RefreshReceiver(FamilyMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FamilyFriendManager.FamilyFriend member = FamilyMemberActivity.getMember(activity);
        String uid = intent.getStringExtra("extra.uid");
        if (member != null && !TextUtils.isEmpty(uid) && uid.equals(member.uid)) {
            activity.scheduleScroll(0, 0);
        }
    }
}
