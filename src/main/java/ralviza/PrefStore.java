/*
 * Provides typed static accessors over one SharedPreferences file, opened lazily in multi-process
 * mode. The first access waits for the application instance, opens the file under a class lock and
 * runs a one-time cleanup of retired keys. Every later call reuses the same object. Writes use
 * apply, and the getters return "", false, 0, 0f or 0 for missing keys.
 */
package ralviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.evdenor.light.LightApplication;

import java.util.Map;
import java.util.Set;

/**
 * Stores frequently changing values in a separate SharedPreferences file.
 */
public class PrefStore {
    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs() {
        // Double-checked: the outer test skips the lock once prefs is set, and the inner one stops
        // a second thread from opening the file and cleaning it again.
        if(null==prefs) {
            synchronized (PrefStore.class) {
                if(null==prefs) {
                    // Polls every 10 ms with no timeout until the application instance exists, so
                    // an early call blocks its thread until then.
                    while (LightApplication.getInstance()==null) {
                        SystemClock.sleep(10);
                        Thread.yield();
                    }
                    prefs= LightApplication.getInstance().getSharedPreferences("FrequentChangeSP.xml",
                            Context.MODE_MULTI_PROCESS);
                    clearStaleKeys();
                }
            }
        }
        return prefs;
    }

    private static void clearStaleKeys() {
        SharedPreferences.Editor editor=prefs.edit();
        editor.remove("key_appinfo");

        // Removals go through the editor, not the map being iterated, so the loop only reads the
        // map.
        Map<String, ?> map = prefs.getAll();
        Set<String> keySet= map.keySet();
        for(String key : keySet) {
            if(key.startsWith("key_last_modified_") || key.startsWith("key_text_config_prefix_")
                    || key.startsWith("txt_cfg_pfx_"))
                editor.remove(key);
        }

        // migrate the old cancel flag to the inverted "sent" flag
        if(map.containsKey("key_chr_cancel_command")) {
            // The cast throws if the old key holds a non-boolean. A stored true becomes
            // chr_cancel_command_sent false, and a stored false becomes true.
            boolean oldvalue=(boolean)map.get("key_chr_cancel_command");

            editor.putBoolean("chr_cancel_command_sent", !oldvalue);
            editor.remove("key_chr_cancel_command");
        }

        // All removals and the migration are committed together in this one apply.
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString2(String key) {
        return getPrefs().getString(key, "");
    }

    public static void putBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean2(String key)
    {
        return getPrefs().getBoolean(key, false);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt2(String key) {
        return getPrefs().getInt(key, 0);
    }

    public static void putFloat(String key, float value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat2(String key)
    {
        return getPrefs().getFloat(key, 0f);
    }

    public static void putLong(String key, long value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong2(String key)
    {
        return getPrefs().getLong(key, 0);
    }
}
