/*
 * Adapts a SleepRecord to the raw-data upload interface. Start time and time zone come from the
 * wake fields, id and state are 0, the type is the constant 8, and the JSON body carries the sleep
 * and wake times formatted by HexUtil.formatTime.
 */
package ralviza;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepItem implements UploadRawDataModel.RawDataSource {
    private SleepRecord sleepData;
    private long time;
    private int type;

    public SleepItem(SleepRecord sleepData) {
        this.time = sleepData.wakeTimestamp;
        this.type = sleepData.wakeTimezone;
        this.sleepData = sleepData;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public long getStartTime() {
        return time;
    }

    @Override
    public int getTimeZone() {
        return type;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public String getJson() {
        JSONObject object = new JSONObject();
        try {
            // On a JSONException, the object keeps only the keys already put, so the body can be
            // {}.
            object.put("GoToSleep", HexUtil.formatTime(sleepData.sleepTimestamp, sleepData.sleepTimezone));
            object.put("GetUp", HexUtil.formatTime(sleepData.wakeTimestamp, sleepData.wakeTimezone));
        } catch (JSONException e) {
        }
        return object.toString();
    }
}
