package ralviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the app's usage statistics on the phone: how often each event happened, the last value
 * of valued events, launches, and the channel and device token last reported. Crashes are
 * counted when crash reporting is enabled before init.
 */
public final class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final String PREFS_NAME = "analytics_tracker";

    private static Context appContext;
    private static boolean logEnabled = true;
    private static boolean crashReportEnabled = true;
    private static String channel;
    private static String deviceToken;

    private AnalyticsTracker() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCrashReportEnabled(boolean enabled) {
        crashReportEnabled = enabled;
    }

    /**
     * With crash reporting on, an uncaught exception is counted as event "crash" before the
     * previous handler runs.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        if (crashReportEnabled) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    onEventValue(appContext, "crash", ex.getClass().getName());
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    }
                }
            });
        }
    }

    public static void onLaunch(Context context) {
        onEvent(context, "launch");
    }

    public static void onEvent(Context context, String eventId) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt(eventId, prefs.getInt(eventId, 0) + 1).apply();
        if (logEnabled) {
            Log.d(TAG, "event " + eventId);
        }
    }

    /**
     * Counts the event and keeps its last value under "eventId.value".
     */
    public static void onEventValue(Context context, String eventId, String value) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt(eventId, prefs.getInt(eventId, 0) + 1)
                .putString(eventId + ".value", value).commit();
        if (logEnabled) {
            Log.d(TAG, "event " + eventId + " = " + value);
        }
    }

    public static void setChannel(String name) {
        channel = name;
    }

    /**
     * Stores the channel set last; nothing is stored before one is set.
     */
    public static void sendChannel(Context context) {
        if (channel != null) {
            getPrefs(context).edit().putString("channel", channel).apply();
        }
    }

    public static void setDeviceToken(String token) {
        deviceToken = token;
    }

    public static void sendDeviceToken(Context context) {
        if (deviceToken != null) {
            getPrefs(context).edit().putString("device_token", deviceToken).apply();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        Context c = context != null ? context.getApplicationContext() : appContext;
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
