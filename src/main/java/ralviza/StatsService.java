/*
 * Declares the statistics operations as instance methods, one for each public static member of the
 * Stats facade. The timer, counter, gauge and event prefixes stand for Stats' Timer2, Counter,
 * Gauge and EventRecorder classes. sendEvent and forwardEvent come on top of these. init takes no
 * Application, unlike the facade's init.
 */
package ralviza;

import java.util.Map;

/**
 * The statistics service interface: StatsBridge implements it through Stub and forwards each call
 * to the static Stats facade.
 */
public interface StatsService {
    void init();

    void destroy();

    void triggerUpload();

    void setSampling(int rate);

    void enableLog(boolean enabled);

    /**
     * The kind comes as a plain int here, where the facade's method takes an EventType.
     */
    void setStatisticsInterval(int eventType, int interval);

    void setStatisticsInterval(int interval);

    void setRequestAuthInfo(boolean secure, String appKey, String secret, String authCode);

    void setChannel(String channel);

    void turnOnRealTimeDebug(Map params);

    void turnOffRealTimeDebug();

    void timerSetSampling(int rate);

    void timerSetStatisticsInterval(int interval);

    /**
     * The facade's Timer2.checkSampled draws afresh on each call, and timerCommit draws again, so
     * a true answer here does not ensure the commit is kept.
     */
    boolean timerCheckSampled(String module, String point);

    void timerCommit(String module, String point, double value);

    void timerCommit(String module, String point, String arg, double value);

    void counterSetSampling(int rate);

    void counterSetStatisticsInterval(int interval);

    boolean counterCheckSampled(String module, String point);

    void counterCommitSuccess(String module, String point);

    void counterCommitSuccess(String module, String point, String arg);

    void counterCommitFail(String module, String point, String errorCode, String errorMessage);

    void counterCommitFail(String module, String point, String arg, String errorCode, String errorMessage);

    void gaugeSetSampling(int rate);

    void gaugeSetStatisticsInterval(int interval);

    boolean gaugeCheckSampled(String module, String point);

    void gaugeCommit(String module, String point, double value);

    void register(String module, String point, EventParams eventParams);

    void register(String module, String point, EventParams eventParams, boolean enabled);

    void register(String module, String point, EventParams eventParams, ExtraParams extraParams);

    void register(String module, String point, EventParams eventParams, ExtraParams extraParams, boolean enabled);

    /**
     * eventBegin and eventEnd pair up by module, point and name; the duration is measured when
     * eventEnd is called.
     */
    void eventBegin(String module, String point, String name);

    void eventEnd(String module, String point, String name);

    void eventSetSampling(int rate);

    void eventSetStatisticsInterval(int interval);

    boolean eventCheckSampled(String module, String point);

    void eventCommit(String module, String point, double value);

    void eventCommit(String module, String point, Metric metric, double value);

    void eventCommit(String module, String point, Metric metric, Record record);

    /**
     * These two take an Event with a data string; Stats itself has no methods of these names.
     */
    void sendEvent(Event event, String data);

    void forwardEvent(Event event, String data);

    /**
     * Base of the service implementations.
     */
    abstract class Stub implements StatsService {
    }
}
