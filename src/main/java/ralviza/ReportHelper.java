/*
 * Sends analytics events through AnalyticsTracker, passing the LightApplication instance as
 * context. Most methods fire one fixed event, some with a value or a name built from an id.
 * reportBoundDaily and reportConnectDaily send at most once per calendar day: each stores the last
 * reported day of year in LightProvider under its own key and skips the event while that day is
 * unchanged.
 */
package ralviza;

import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;

import java.util.Calendar;

/**
 * report helper.
 */
public class ReportHelper {
    /**
     * Logging and crash reporting are switched off before init is handed the application instance.
     */
    public static void initReporting() {
        AnalyticsTracker.setLogEnabled(false);
        AnalyticsTracker.setCrashReportEnabled(false);
        AnalyticsTracker.init(LightApplication.getInstance());
    }

    public static void reportLaunch() {
        AnalyticsTracker.onLaunch(LightApplication.getInstance());
    }

    /**
     * Sends either the bound or the not-bound event, at most once per day. The device counts as
     * bound when LightApplication returns a non-empty serial number. Only the day of year is
     * stored, so a second call on day 45 after a report on day 45 sends nothing. A call on day 46
     * reports again and stores 46.
     */
    public static void reportBoundDaily() {
        // 获取当前的年内天数
        int currentReportTime = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // 看看上次上报的是什么时候
        int lastReportTime = LightProvider.getFcspInt("key_last_report_bound_time");
        // 两次上报的时间不一样
        if (currentReportTime != lastReportTime) {
            // 判断当前设备是否绑定
            boolean isBound = !TextUtils.isEmpty(LightApplication.getDeviceSn());
            if (isBound) {
                AnalyticsTracker.onEvent(LightApplication.getInstance(), "cb");
            } else {
                AnalyticsTracker.onEvent(LightApplication.getInstance(), "cnb");
            }
            // 保存这次的上报时间
            LightProvider.putFcspInt("key_last_report_bound_time", currentReportTime);
        }


    }

    /**
     * Uses the same once-a-day gate as reportBoundDaily but under its own key, so the two daily
     * reports never suppress each other.
     */
    public static void reportConnectDaily() {
        // 获取当前的年内天数
        int currentReportTime = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // 看看上次上报的是什么时候
        int lastReportTime = LightProvider.getFcspInt("key_last_report_connect_time");
        if (currentReportTime != lastReportTime) {
            AnalyticsTracker.onEvent(LightApplication.getInstance(), "cc");
            LightProvider.putFcspInt("key_last_report_connect_time", currentReportTime);
        }
    }

    /**
     * The value is set on the tracker first and then sent by a separate call that takes only the
     * context; reportDeviceToken follows the same pattern.
     */
    public static void reportChannel(String channel) {
        AnalyticsTracker.setChannel(channel);
        AnalyticsTracker.sendChannel(LightApplication.getInstance());
    }

    public static void reportDeviceToken(String deviceToken) {
        AnalyticsTracker.setDeviceToken(deviceToken);
        AnalyticsTracker.sendDeviceToken(LightApplication.getInstance());
    }

    public static void reportLoginPage() {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "lpn");
    }

    public static void reportUa() {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "ua");
    }

    public static void reportUd() {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "ud");
    }

    /**
     * Sends the device version last stored in LightProvider as the value of the dv event; the
     * device itself is not queried here.
     */
    public static void reportDeviceVersion() {
        String device_version = LightProvider.getScspString("key_device_version");
        AnalyticsTracker.onEventValue(LightApplication.getInstance(), "dv", device_version);
    }

    /**
     * The step number is passed through DataUtils.toByteBinary before being sent as the event
     * value; reportGroupQueryStep does the same under its own event name.
     */
    public static void reportQueryStep(int currentStep) {
        AnalyticsTracker.onEventValue(LightApplication.getInstance(), "qs", DataUtils.toByteBinary(currentStep));
    }

    public static void reportGroupQueryStep(int currentStep) {
        AnalyticsTracker.onEventValue(LightApplication.getInstance(), "gqs", DataUtils.toByteBinary(currentStep));
    }

    /**
     * The message id goes into the event name and the flag into the value, so msg_id 12 with
     * favorite true sends event fav_12 with value Y.
     */
    public static void reportFavorite(int msg_id, boolean favorite) {
        AnalyticsTracker.onEventValue(LightApplication.getInstance(), "fav_" + msg_id, favorite ? "Y" : "N");
    }

    /**
     * The id is appended to the event name, so message 12 gives sh_12. reportSharePlatform appends
     * the platform name the same way after sh_p_.
     */
    public static void reportShare(int msg_id) {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "sh_" + msg_id);
    }

    public static void reportSharePlatform(String platform_name) {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "sh_p_" + platform_name);
    }

    public static void reportElq() {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "elq");
    }

    public static void reportGroupQq() {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "gqq");
    }

    public static void reportUnionQq() {
        AnalyticsTracker.onEvent(LightApplication.getInstance(), "uqq");
    }

}
