/*
 * Joins the given parts into one debug line per call, separated by single spaces. The static
 * switch starts false, so nothing is logged until setEnabled(true) is called.
 */
package ralviza;

import android.util.Log;

/**
 * Debug log with a switch: lines reach android.util.Log only while enabled.
 */
public class Log2 {
    private static boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void debug(String tag, Object[] parts) {
        if (!enabled) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
        Log.d(tag, sb.toString());
    }
}
