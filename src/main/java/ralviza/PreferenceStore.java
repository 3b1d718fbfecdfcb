/*
 * Stores app settings in one SharedPreferences file named "Constant". The file is opened lazily
 * and shared across processes. Every getter and setter goes through getPrefs, which waits for the
 * application instance, opens the file and runs a key migration once per process before handing it
 * out. Each setter writes one key and commits it asynchronously with apply. Getters return fixed
 * defaults when a key is absent: "" for strings, false for booleans, and 0 for numbers unless a
 * default is passed.
 */
package ralviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.evdenor.light.LightApplication;

import java.util.ArrayList;
import java.util.Map;

/**
 * 本地偏爱设置类
 */

public class PreferenceStore {
    /**
     * Shared by all callers. It is null until the first getPrefs call and is then assigned once
     * under the class lock.
     */
    private static SharedPreferences prefs;

    /**
     * The outer null check skips the lock once the file is open. The inner check stops two racing
     * threads from both opening the file and migrating it. The loop polls every 10 ms until the
     * application instance exists, so an early call blocks the calling thread instead of failing.
     * migrateKeys runs only after prefs is assigned, because it reads prefs directly.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (PreferenceStore.class) {
                if (prefs == null) {
                    while (LightApplication.getInstance() == null) {
                        SystemClock.sleep(10);
                        Thread.yield();
                    }
                    prefs = LightApplication.getInstance().getSharedPreferences("Constant", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                    migrateKeys();
                }
            }
        }
        return prefs;
    }

    /**
     * Each legacy boolean flag is replaced by a key with the opposite meaning, and the old key is
     * removed. For example, a stored qq_not_bound=true becomes qq_bound=false. Since the old keys
     * are gone afterwards, a later run finds nothing to convert. The checks read a getAll snapshot
     * taken before any edit, so the queued removals do not affect them. A non-boolean value under
     * one of these keys makes the cast throw.
     */
    private static void migrateKeys() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("key_latest_data_time");
        final Map<String, ?> map = prefs.getAll();
        if (map.containsKey("qq_not_bound")) {
            editor.putBoolean("qq_bound", ! ((boolean) map.get("qq_not_bound")));
            editor.remove("qq_not_bound");
        }
        if (map.containsKey("key_is_first")) {
            editor.putBoolean("guide_showed_home", ! ((boolean) map.get("key_is_first")));
            editor.remove("key_is_first");
        }
        if (map.containsKey("key_is_first_family")) {
            editor.putBoolean("guide_showed_family", ! ((boolean) map.get("key_is_first_family")));
            editor.remove("key_is_first_family");
        }
        if (map.containsKey("appinfo_upload")) {
            editor.putBoolean("appinfo_upload_done", ! ((boolean) map.get("appinfo_upload")));
            editor.remove("appinfo_upload");
        }
        if (map.containsKey("wx_succ_upload")) {
            editor.putBoolean("wx_succ_upload_fail", ! ((boolean) map.get("wx_succ_upload")));
            editor.remove("wx_succ_upload");
        }
        if (map.containsKey("vip_first_yuanmeng")) {
            editor.putBoolean("vip_used_once_yuanmeng", ! ((boolean) map.get("vip_first_yuanmeng")));
            editor.remove("vip_first_yuanmeng");
        }
        if (map.containsKey("key_family_friend_list")) {
            editor.remove("key_family_friend_list");
        }
        // Four per-screen tip flags get the same inversion into a key with the suffix "_new". For
        // example, tip_BreathDetailActivity=false becomes tip_BreathDetailActivity_new=true.
        final ArrayList<String> tips = new ArrayList<>();
        tips.add("tip_BreathDetailActivity");
        tips.add("tip_JiBuDetailActivity");
        tips.add("tip_XinLvDetailActivity");
        tips.add("tip_XueYaDetailActivity");
        for (String tip : tips) {
            if (map.containsKey(tip)) {
                editor.putBoolean(tip + "_new", ! ((boolean) map.get(tip)));
                editor.remove(tip);
            }
        }
        // All removals and puts are applied together in one asynchronous write.
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A missing key and a stored 0 both give 0 here. Use the two-argument form to tell them apart.
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(String key) {
        return getPrefs().getFloat(key, 0);
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(String key) {
        return getPrefs().getLong(key, 0);
    }

}
