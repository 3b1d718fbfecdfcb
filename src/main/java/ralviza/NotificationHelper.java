/*
 * Handles the app's system notifications: low-battery alerts, a CRC-error alert that opens the
 * update screen, and family request and approval alerts. Every notification goes through
 * buildNotification and gets a new-task PendingIntent whose request code equals its notification
 * id. updatePowerNotification also keeps the shared LightProvider values for the last alert time,
 * the last power level and the predicted power-off time. notificationId derives the family alert
 * ids, so notifyFamilyRequest and cancelNotification must use the same friend and grant to reach
 * the same notification.
 */
package ralviza;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.FamilyListActivity;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.activity.set.NewCheckUpdateActivity;
import com.evdenor.light.provider.LightProvider;

public class NotificationHelper {
    public static void updatePowerNotification(Context context, int power, int status, int power_current) {
        // 通知相关处理
        long lastNotify = LightProvider.getFcspLong("key_last_notification_time");
        // Alerts at most once per 30 minutes, and only while power is at or below 30 and status is
        // not 2; the stored time is written first so the next call within the window is throttled.
        if (System.currentTimeMillis() - lastNotify > 30 * 60 * 1000 && power <= 30 && 2 != status) {
            LightProvider.putFcspLong("key_last_notification_time", System.currentTimeMillis());
            ReportHelper.reportLoginPage();
            Notification notification = buildNotification(context,
                    context.getString(R.string.low_power_noti_title),
                    context.getString(R.string.low_power_noti_message));
            Intent intent = new Intent(context, NewHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The string resource id serves as both the PendingIntent request code and the
            // notification id, so a new low-power alert replaces the previous one instead of
            // stacking.
            notification.contentIntent = PendingIntent.getActivity(context, R.string.low_power_noti_ticker, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.low_power_noti_ticker, notification);
        } else if ((power > 30 || 2 == status) && lastNotify > 0) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.low_power_noti_ticker);
            // Clearing the time to 0 lets the next low reading alert at once, and it stops later
            // high readings from calling cancel again because lastNotify is no longer above 0.
            LightProvider.putFcspLong("key_last_notification_time", 0);
        }
        // The prediction is recomputed only for status 0, 1 or 2 and only when power differs from
        // the stored level, so repeated identical readings keep the earlier prediction.
        if (0 == status || 1 == status || 2 == status) {
            if (LightProvider.getFcspInt("key_last_power_left") != power) {
                long power_off_time = System.currentTimeMillis();
                if (power > 20) {
                    // Each point above 20 adds a linear share of the span, e.g. power 60 gives 40
                    // * 417600000 / 80 = 208,800,000 ms, about 58 hours; at 20 or below the
                    // predicted time is now.
                    power_off_time += (power - 20) * 417600000L / 80L; // 4d:20h == 417600000ms
                }
                LightProvider.putFcspInt("key_last_power_left", power);
                LightProvider.putFcspLong("key_predicted_power_off_time", power_off_time);
            }
        }
    }

    public static void showCrcErrorNotification(Context context) {
        Notification notification = buildNotification(context,
                context.getString(R.string.err_crc_wrong),
                context.getString(R.string.err_crc_wrong_message));
        Intent intent = new Intent(context, NewCheckUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.contentIntent = PendingIntent.getActivity(context, R.string.err_crc_wrong, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.err_crc_wrong, notification);
    }

    public static void notifyFamilyRequest(Context context, String trustedUid, int grant) {
        FamilyFriendManager.FamilyFriend config = FamilyFriendManager.getInstance().getFriend(trustedUid);
        // Nothing is shown for an unknown uid or for a grant the friend doesn't hold.
        if (config == null || !config.hasGrant(grant)) return;
        if (grant == 2) {
            // 授权
            if (!config.isVisible(grant)) {
                String title = context.getString(R.string.family_noti_new_auth_apply_title, config.getDisplayName());
                String message = context.getString(R.string.family_noti_new_auth_apply_message);
                Intent intent = new Intent(context, FamilyListActivity.class);
                // Grant 2 alerts use a negative id and the other branch always uses grant 1, so
                // cancelNotification finds the right one whenever it is given the same grant kind.
                showNotification(context, notificationId(config, 2), title, message, intent);
            }
        } else {
            // 好友通过
            if (config.isVisible(grant)) {
                String title = context.getString(R.string.family_noti_new_friend_approve_title, config.getDisplayName());
                String message = context.getString(R.string.family_noti_new_friend_approve_message);
                Intent intent = FamilyUtil.createMemberIntent(context, config.uid);
                showNotification(context, notificationId(config, 1), title, message, intent);
            }
        }
    }

    private static void showNotification(Context context, int id, String title, String message, Intent intent) {
        Notification notification = buildNotification(context, title, message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the id as the request code keeps each friend's PendingIntent separate, so
        // FLAG_CANCEL_CURRENT only replaces the intent for that same friend and grant.
        notification.contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    private static int notificationId(FamilyUtil.Friend config, int grant) {
        // The first 7 characters of the uid are read as hex, with 0 as the fallback, so the uid
        // must be at least 7 characters long. For example, "0000a1f" gives 2591, and grant 2 turns
        // it into -2591. Seven hex digits stay below 2^28, so the sign alone keeps the two grant
        // kinds apart.
        int uid = HexUtil.parseHexIntOr(config.uid.substring(0, 7), 0);
        return grant == 2 ? -uid : uid;
    }

    /**
     * Needs the same grant kind that was used when the notification was shown, because the sign of
     * the id depends on it.
     */
    public static void cancelNotification(Context context, FamilyUtil.Friend config, int grant) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId(config, grant));
    }

    private static Notification buildNotification(Context context, String title, String message) {
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .build();
        // Plain assignment replaces any flags the builder set with auto-cancel alone, so a tap
        // dismisses the notification; DEFAULT_ALL adds the system sound, vibration and lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        return notification;
    }
}
