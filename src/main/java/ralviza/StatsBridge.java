package ralviza;

import android.app.Application;

import java.util.Map;

/**
 * Serves StatsService calls by forwarding each one to the static Stats facade or its nested
 * Timer2, Counter, Gauge and EventRecorder groups. It also forwards to EventSender for events. It
 * keeps no state besides the Application, which only init uses. Apart from the int-to-EventType
 * conversion and one debug log, arguments and return values pass through unchanged.
 */
public class StatsBridge extends StatsService.Stub {
    private Application application;

    /**
     * Construction does not start Stats; that happens only when init() is called.
     */
    public StatsBridge(Application application) {
        this.application = application;
    }

    @Override
    public void init() {
        Stats.init(application);
    }

    @Override
    public void destroy() {
        Stats.destroy();
    }

    @Override
    public void triggerUpload() {
        Stats.triggerUpload();
    }

    @Override
    public void setSampling(int rate) {
        Stats.setSampling(rate);
    }

    @Override
    public void enableLog(boolean enabled) {
        Stats.enableLog(enabled);
    }

    @Override
    public void setStatisticsInterval(int eventType, int interval) {
        // The raw int is converted to an EventType before forwarding. The single-argument
        // setStatisticsInterval sets an interval with no event type.
        Stats.setStatisticsInterval(mapAction(eventType), interval);
    }

    @Override
    public void setRequestAuthInfo(boolean secure, String appKey, String secret, String authCode) {
        Stats.setRequestAuthInfo(secure, appKey, secret, authCode);
    }

    @Override
    public void setChannel(String channel) {
        Stats.setChannel(channel);
    }

    @Override
    public void turnOnRealTimeDebug(Map params) {
        Stats.turnOnRealTimeDebug(params);
    }

    @Override
    public void turnOffRealTimeDebug() {
        Stats.turnOffRealTimeDebug();
    }

    /**
     * Timer calls go to Stats.Timer2. The commit overloads differ only in the extra arg string.
     */
    @Override
    public void timerSetSampling(int rate) {
        Stats.Timer2.setSampling(rate);
    }

    @Override
    public void timerSetStatisticsInterval(int interval) {
        Stats.Timer2.setStatisticsInterval(interval);
    }

    /**
     * Returns Stats' sampling decision for this module and point, so callers can skip building a
     * commit.
     */
    @Override
    public boolean timerCheckSampled(String module, String point) {
        return Stats.Timer2.checkSampled(module, point);
    }

    @Override
    public void timerCommit(String module, String point, double value) {
        Stats.Timer2.commit(module,point,value);
    }

    @Override
    public void timerCommit(String module, String point, String arg, double value) {
        Stats.Timer2.commit(module,point,arg,value);
    }

    /**
     * Counter calls go to Stats.Counter. Success and failure are separate commits, and failures
     * carry an error code and message.
     */
    @Override
    public void counterSetSampling(int rate) {
        Stats.Counter.setSampling(rate);
    }

    @Override
    public void counterSetStatisticsInterval(int interval) {
        Stats.Counter.setStatisticsInterval(interval);
    }

    @Override
    public boolean counterCheckSampled(String module, String point) {
        return Stats.Counter.checkSampled(module, point);
    }

    @Override
    public void counterCommitSuccess(String module, String point) {
        Stats.Counter.commitSuccess(module, point);
    }

    @Override
    public void counterCommitSuccess(String module, String point, String arg) {
        Stats.Counter.commitSuccess(module,point,arg);
    }

    @Override
    public void counterCommitFail(String module, String point, String errorCode, String errorMessage) {
        Stats.Counter.commitFail(module, point, errorCode, errorMessage);
    }

    @Override
    public void counterCommitFail(String module, String point, String arg, String errorCode, String errorMessage) {
        Stats.Counter.commitFail(module, point, arg, errorCode, errorMessage);
    }

    /**
     * Gauge calls go to Stats.Gauge, which has a single commit form that takes a numeric value.
     */
    @Override
    public void gaugeSetSampling(int rate) {
        Stats.Gauge.setSampling(rate);
    }

    @Override
    public void gaugeSetStatisticsInterval(int interval) {
        Stats.Gauge.setStatisticsInterval(interval);
    }

    @Override
    public boolean gaugeCheckSampled(String module, String point) {
        return Stats.Gauge.checkSampled(module, point);
    }

    @Override
    public void gaugeCommit(String module, String point, double value) {
        Stats.Gauge.commit(module, point,value);
    }

    @Override
    public void setStatisticsInterval(int interval) {
        Stats.setStatisticsInterval(interval);
    }

    /**
     * The four register overloads add an enabled flag, ExtraParams, or both. Each passes its
     * arguments straight to the matching Stats.register.
     */
    @Override
    public void register(String module, String point, EventParams eventParams) {
        Stats.register(module, point, eventParams);
    }

    @Override
    public void register(String module, String point, EventParams eventParams, boolean enabled) {
        Stats.register(module, point, eventParams, enabled);
    }

    @Override
    public void register(String module, String point, EventParams eventParams, ExtraParams extraParams) {
        Stats.register(module, point, eventParams, extraParams);
    }

    @Override
    public void register(String module, String point, EventParams eventParams, ExtraParams extraParams, boolean enabled) {
        Stats.register(module, point, eventParams, extraParams, enabled);
    }

    /**
     * eventBegin and eventEnd name the same module, point and name, and forward to
     * Stats.EventRecorder begin and end.
     */
    @Override
    public void eventBegin(String module, String point, String name) {
        Stats.EventRecorder.begin(module, point, name);
    }

    @Override
    public void eventEnd(String module, String point, String name) {
        Stats.EventRecorder.end(module, point, name);
    }

    @Override
    public void eventSetSampling(int rate) {
        Stats.EventRecorder.setSampling(rate);
    }

    @Override
    public void eventSetStatisticsInterval(int interval) {
        Stats.EventRecorder.setStatisticsInterval(interval);
    }

    @Override
    public boolean eventCheckSampled(String module, String point) {
        return Stats.EventRecorder.checkSampled(module, point);
    }

    @Override
    public void eventCommit(String module, String point, double value) {
        Stats.EventRecorder.commit(module,point,value);
    }

    @Override
    public void eventCommit(String module, String point, Metric metric, double value) {
        Stats.EventRecorder.commit(module,point,metric,value);
    }

    /**
     * This overload alone writes a debug log entry before committing the Record.
     */
    @Override
    public void eventCommit(String module, String point, Metric metric, Record record) {
        Log2.debug("Monitor", new Object[]{"[stat_commit3]"});
        Stats.EventRecorder.commit(module, point, metric, record);
    }

    /**
     * Whatever EventType.fromValue returns for the int, including for values it does not
     * recognize, is passed on unchanged.
     */
    private EventType mapAction(int action){
       return EventType.fromValue(action);
    }

    /**
     * sendEvent and forwardEvent forward to EventSender.send and EventSender.forward.
     */
    @Override
    public void sendEvent(Event event, String data) {
        EventSender.send(event, data);
    }

    @Override
    public void forwardEvent(Event event, String data) {
        EventSender.forward(event, data);
    }
}
