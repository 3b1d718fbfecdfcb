package ralviza;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the app's events on the phone: each event id keeps how many times it happened.
 */
public class Analytics {

    private static final String PREFS_NAME = "analytics_events";

    public static void onEvent(Context context, String eventId) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(eventId, prefs.getInt(eventId, 0) + 1).apply();
    }
}
