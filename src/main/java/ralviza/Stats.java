/*
 * Collects timings, counts, single values and events as text lines in memory and writes them out
 * in batches to the debug log. Each nested kind checks its own sampling rate to decide whether a
 * commit is kept, then formats a line and passes it to record. record appends the line to the
 * shared pending list under the Stats.class lock. triggerUpload takes and empties that list, adds
 * what EventSender.drain returns, and logs each line with the secure flag, key and channel set
 * earlier.
 */
package ralviza;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Static statistics facade. Timer2, Counter, Gauge and EventRecorder each keep their own sampling
 * rate (out of 10000) and statistics interval; committed values are kept in memory until
 * triggerUpload hands them, with the events EventSender queued, to the "Monitor" log.
 */
public class Stats {
    /**
     * Sampling rates are parts of this value: 10000 keeps every commit, 5000 about half, 0 none.
     */
    static final int FULL_SAMPLING = 10000;
    private static final Random random = new Random();
    /**
     * Lines committed but not yet uploaded; every access happens under the Stats.class lock, since
     * commits can come from any thread.
     */
    private static final List<String> pending = new ArrayList<>();
    /**
     * Keyed by "module/point", so registering the same point again replaces its entry.
     */
    private static final Map<String, String> registered = new HashMap<>();
    private static final Map<EventType, Integer> intervals = new HashMap<>();
    /**
     * Non-null only between init and destroy; triggerUpload checks it before taking any lines.
     */
    private static Application application;
    private static String channel;
    private static String appKey;
    private static boolean secure;
    /**
     * Only whether this is null matters: while it is set, record logs each entry at once.
     */
    private static Map realTimeDebug;

    public static synchronized void init(Application app) {
        application = app;
    }

    public static synchronized void destroy() {
        application = null;
        // Lines still pending are dropped, not uploaded; sampling rates, intervals, key and
        // channel keep their values.
        pending.clear();
        registered.clear();
    }

    public static void triggerUpload() {
        List<String> lines;
        synchronized (Stats.class) {
            // Before init, the pending lines stay in the list and go out with a later upload.
            if (application == null) {
                return;
            }
            // The copy is taken and the list emptied under the lock, while logging happens outside
            // it, so commits made during an upload go into the next batch.
            lines = new ArrayList<>(pending);
            pending.clear();
        }
        // EventSender's queued lines follow the facade's own lines in the same batch.
        lines.addAll(EventSender.drain());
        for (String line : lines) {
            // The secure flag, key and channel are read at upload time, so changing them also
            // relabels lines committed earlier.
            Log2.debug("Monitor", new Object[]{"[upload]", secure ? "secure" : "plain", appKey, channel, line});
        }
    }

    public static void setSampling(int rate) {
        // Overwrites the rate of all four kinds; a rate set afterwards on one kind replaces it for
        // that kind only.
        Timer2.sampling = rate;
        Counter.sampling = rate;
        Gauge.sampling = rate;
        EventRecorder.sampling = rate;
    }

    public static void enableLog(boolean enabled) {
        Log2.setEnabled(enabled);
    }

    public static synchronized void setStatisticsInterval(EventType type, int seconds) {
        intervals.put(type, seconds);
    }

    public static synchronized void setStatisticsInterval(int seconds) {
        // Every EventType gets the same interval, replacing any interval set per type earlier.
        for (EventType type : EventType.values()) {
            intervals.put(type, seconds);
        }
    }

    public static void setRequestAuthInfo(boolean isSecure, String key, String secret, String authCode) {
        // Only the secure flag and the key are kept; they label each uploaded line.
        secure = isSecure;
        appKey = key;
    }

    public static void setChannel(String name) {
        channel = name;
    }

    /** While on, every commit is logged as it happens. */
    public static void turnOnRealTimeDebug(Map params) {
        realTimeDebug = params;
    }

    public static void turnOffRealTimeDebug() {
        realTimeDebug = null;
    }

    public static void register(String module, String point, EventParams eventParams) {
        register(module, point, eventParams, null, true);
    }

    public static void register(String module, String point, EventParams eventParams, boolean enabled) {
        register(module, point, eventParams, null, enabled);
    }

    public static void register(String module, String point, EventParams eventParams, ExtraParams extraParams) {
        register(module, point, eventParams, extraParams, true);
    }

    public static synchronized void register(String module, String point, EventParams eventParams,
                                             ExtraParams extraParams, boolean enabled) {
        // The value joins the parameters' string forms with a space and appends " off" for a
        // disabled point.
        registered.put(module + "/" + point, eventParams + " " + extraParams + (enabled ? "" : " off"));
    }

    static boolean sampled(int rate) {
        // Rates at or above FULL_SAMPLING skip the random draw. Otherwise nextInt gives 0..9999,
        // so a rate of 2500 keeps a commit when the draw is 0..2499, about one in four, and a rate
        // of 0 or below keeps none.
        return rate >= FULL_SAMPLING || random.nextInt(FULL_SAMPLING) < rate;
    }

    static synchronized void record(EventType type, String module, String point, String line) {
        // Joins the type, "module/point" and the kind's line with spaces; a null argument prints
        // as "null", so Timer2.commit("net", "login", 120.0) gives a line ending "net/login
        // null=120.0".
        String entry = type + " " + module + "/" + point + " " + line;
        pending.add(entry);
        if (realTimeDebug != null) {
            Log2.debug("Monitor", new Object[]{"[realtime]", entry});
        }
    }

    /** Durations. */
    public static class Timer2 {
        /**
         * Starts at full sampling, so every timer commit is kept until a rate is set.
         */
        static int sampling = FULL_SAMPLING;

        public static void setSampling(int rate) {
            sampling = rate;
        }

        public static void setStatisticsInterval(int seconds) {
            Stats.setStatisticsInterval(EventType.TIMER, seconds);
        }

        /**
         * Module and point are not consulted: the result depends only on this kind's rate and a
         * fresh random draw, so two calls for the same point can disagree.
         */
        public static boolean checkSampled(String module, String point) {
            return sampled(sampling);
        }

        public static void commit(String module, String point, double value) {
            commit(module, point, null, value);
        }

        public static void commit(String module, String point, String arg, double value) {
            // Sampling is decided per commit, and an unsampled value is dropped rather than
            // counted.
            if (checkSampled(module, point)) {
                record(EventType.TIMER, module, point, arg + "=" + value);
            }
        }
    }

    /** Successes and failures. */
    public static class Counter {
        static int sampling = FULL_SAMPLING;

        public static void setSampling(int rate) {
            sampling = rate;
        }

        public static void setStatisticsInterval(int seconds) {
            Stats.setStatisticsInterval(EventType.COUNTER, seconds);
        }

        public static boolean checkSampled(String module, String point) {
            return sampled(sampling);
        }

        public static void commitSuccess(String module, String point) {
            commitSuccess(module, point, null);
        }

        public static void commitSuccess(String module, String point, String arg) {
            // Without an argument the line reads "success null".
            if (checkSampled(module, point)) {
                record(EventType.COUNTER, module, point, "success " + arg);
            }
        }

        public static void commitFail(String module, String point, String errorCode, String errorMessage) {
            commitFail(module, point, null, errorCode, errorMessage);
        }

        public static void commitFail(String module, String point, String arg, String errorCode,
                                      String errorMessage) {
            if (checkSampled(module, point)) {
                // The four parts are joined by single spaces in this fixed order, so a null
                // argument gives "fail null code message".
                record(EventType.COUNTER, module, point, "fail " + arg + " " + errorCode + " " + errorMessage);
            }
        }
    }

    /** Single values. */
    public static class Gauge {
        static int sampling = FULL_SAMPLING;

        public static void setSampling(int rate) {
            sampling = rate;
        }

        public static void setStatisticsInterval(int seconds) {
            Stats.setStatisticsInterval(EventType.GAUGE, seconds);
        }

        public static boolean checkSampled(String module, String point) {
            return sampled(sampling);
        }

        public static void commit(String module, String point, double value) {
            if (checkSampled(module, point)) {
                // The value prints in Java's double form, so 3 becomes "3.0".
                record(EventType.GAUGE, module, point, String.valueOf(value));
            }
        }
    }

    /** Events of registered points, and timed events from begin to end. */
    public static class EventRecorder {
        static int sampling = FULL_SAMPLING;
        /**
         * Start times keyed by "module/point/name", guarded by the EventRecorder.class lock, which
         * is separate from the Stats.class lock that record takes.
         */
        private static final Map<String, Long> started = new HashMap<>();

        public static synchronized void begin(String module, String point, String name) {
            // Beginning the same name again overwrites the earlier start time, so only the last
            // begin counts.
            started.put(module + "/" + point + "/" + name, System.currentTimeMillis());
        }

        public static void end(String module, String point, String name) {
            Long start;
            synchronized (EventRecorder.class) {
                // The start is removed whether or not the end is sampled, so an unsampled event
                // leaves nothing behind.
                start = started.remove(module + "/" + point + "/" + name);
            }
            // An end with no matching begin, or a second end, finds no start and records nothing.
            if (start != null && checkSampled(module, point)) {
                // Elapsed wall-clock milliseconds: begun at 1000 and ended at 1350 gives "name
                // 350ms".
                record(EventType.EVENT, module, point, name + " " + (System.currentTimeMillis() - start) + "ms");
            }
        }

        public static void setSampling(int rate) {
            sampling = rate;
        }

        public static void setStatisticsInterval(int seconds) {
            Stats.setStatisticsInterval(EventType.EVENT, seconds);
        }

        public static boolean checkSampled(String module, String point) {
            return sampled(sampling);
        }

        public static void commit(String module, String point, double value) {
            commit(module, point, null, value);
        }

        public static void commit(String module, String point, Metric metric, double value) {
            if (checkSampled(module, point)) {
                // The metric prints by its string form, so the two-argument commit with value 5
                // gives "null 5.0".
                record(EventType.EVENT, module, point, metric + " " + value);
            }
        }

        public static void commit(String module, String point, Metric metric, Record record) {
            if (checkSampled(module, point)) {
                record(EventType.EVENT, module, point, metric + " " + record);
            }
        }
    }
}
