/*
 * Downloads per-day health records for a time window, merges them with records already stored
 * locally, and moves the window back a week at a time until stored data is found or a stop
 * condition holds. execute calls load and then posts HealthFetchEvent carrying deviceId,
 * fromSwitch and the server response. HealthReportLoader calls load directly, so no event is
 * posted on that path. load changes startTime, endTime and rangeDays through shiftRangeBack, so a
 * second call on the same instance starts from the shifted window.
 */
package ralviza;

import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecordFetch implements Callable {
    private long startTime;
    private long endTime;
    private int rangeDays;
    private String deviceId;
    /**
     * When false, a successful lookup also sets hulk_hulk_switch_success to true; when true, that
     * flag is left alone.
     */
    private boolean fromSwitch;

    public HealthRecordFetch(String deviceId,
            long startTime,
            long endTime,
            int rangeDays,
            boolean fromSwitch) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.rangeDays = rangeDays;
        this.fromSwitch = fromSwitch;
        this.deviceId = deviceId;
    }

    @Override
    public Object call() {
        return execute();
    }

    public HealthFetchResult execute() {
        final HealthFetchResult result = load();
        BusHolder.getBus().post(HealthFetchEvent.create(this.deviceId,
                this.fromSwitch, result.result));
        return result;
    }

    /**
     * Queries rangeDays days ending at the day of endTime. When the call fails or has no payload,
     * nothing is retried and records stays null.
     */
    public HealthFetchResult load() {
        final DataUploader.UploadResponse result = HulkUtils.queryByDateSize(
                DataUtils.formatDay(endTime), rangeDays);
        List<HealthRecord> riskList = null;
        if (result.success && result.payload != null) {

            HulkUtils.recordDownload(startTime, endTime);
            riskList = parseDataSet(result, startTime, endTime);

            // No usable data. If the current policy's createTime, parsed as a long, is later than
            // endTime, the search stops and returns the empty or null list.
            if (riskList == null || riskList.isEmpty()) {
                if (Long.valueOf(HulkUtils.getCurrentPolicy().createTime) > endTime) {
                    if (!this.fromSwitch) {
                        LightProvider.putScspBoolean(
                                "hulk_hulk_switch_success",
                                true);
                    }
                    return new HealthFetchResult(result, riskList);
                }
                // Otherwise the window moves a week earlier. If isDownloadAllowed accepts the new
                // start, the newest stored record for deviceId is returned without another query;
                // otherwise load recurses on the earlier window.
                shiftRangeBack();
                if (HulkUtils.isDownloadAllowed(startTime)) {
                    return new HealthFetchResult(result,
                            HulkDataTable.listRecent(deviceId, 1));
                } else {
                    return load();
                }
            } else {
                // Data arrived. When nothing is stored for the start day, the window moves back a
                // week and load recurses. Otherwise the result is the newest stored record for
                // deviceId rather than the parsed list.
                if (HulkDataTable
                .listRecent(DataUtils.formatDay(startTime), 1).isEmpty()) {
                    shiftRangeBack();
                    return load();
                } else {
                    riskList = HulkDataTable.listRecent(deviceId, 1);
                    if (!this.fromSwitch) {
                        LightProvider.putScspBoolean(
                                "hulk_hulk_switch_success",
                                true);
                    }
                }
            }
        }
        return new HealthFetchResult(result, riskList);
    }

    /**
     * 604800000 ms is 7 × 86,400,000, one week. Both ends move together and every later query
     * spans 7 days; for example, an endTime at a Friday midnight becomes the previous Friday
     * midnight.
     */
    private void shiftRangeBack() {
        endTime -= 604800000L;
        startTime -= 604800000L;
        rangeDays = 7;
    }

    /**
     * Turns the DataSet array into HealthRecord objects for days between start and end inclusive,
     * saving each through HulkDataTable.saveWithValue as it goes. A missing required key on any
     * day throws JSONException and the method returns null, while records saved for earlier days
     * stay saved.
     */
    private static ArrayList<HealthRecord> parseDataSet(
                final DataUploader.UploadResponse result,
                long start,
                long end) {
        JSONObject rawPayload = result.payload;
        ArrayList<HealthRecord> risks = null;
        try {
            // Stored records for the window. Each is removed once matched, so it merges into at
            // most one downloaded day.
            List<HealthRecord> previous = HulkDataTable.listFromProvider(
                    DataUtils.formatDay(start), DataUtils.formatDay(end));
            JSONArray dataSet = rawPayload.getJSONArray("DataSet");
            int count = dataSet.length();
            risks = new ArrayList<HealthRecord>(count);
            for (int i = 0; i < count; ++i) {
                JSONObject day = dataSet.getJSONObject(i);
                String date = day.getString("Date");
                long dateMillis = DataUtils.parseDayMillis(date);
                if (dateMillis > end || dateMillis < start) {
                    // ignore invalid days
                    continue;
                }
                JSONObject data = day.getJSONObject("Data");
                boolean hasRecord = data.has("Value");
                HealthRecord risk;
                if (hasRecord) {
                    JSONObject value = data.optJSONObject("Value");
                    risk = DataUtils.fromJson(value.toString(),
                            HealthRecord.class);
                    String today = DataUtils.formatDay(System
                            .currentTimeMillis());
                    risk.date = date;
                    // Merges with the stored record of the same date. The local id is kept only
                    // when that date is today, and the larger sitting value wins along with its
                    // samples. Null score sets are filled from the stored ones, and the larger
                    // durationMinutes wins. Example: downloaded sitting 30 against stored 45 keeps
                    // 45 with the stored samples5 and samples10.
                    for (HealthRecord old : previous) {
                        if (old.date.equals(date)) {
                            if (today.equals(date)) {
                                risk.id = old.id;
                            }
                            if (risk.sitting < old.sitting) {
                                risk.sitting = old.sitting;
                                risk.samples5 = old.samples5;
                                risk.samples10 = old.samples10;
                            }
                            if (risk.mdScores == null) {
                                risk.mdScores = old.mdScores;
                            }
                            if (risk.fgScores == null) {
                                risk.fgScores = old.fgScores;
                            }
                            if (risk.durationMinutes < old.durationMinutes) {
                                risk.durationMinutes = old.durationMinutes;
                            }
                            // Breaking right after remove keeps the for-each loop from touching
                            // the changed list again, which would throw
                            // ConcurrentModificationException.
                            previous.remove(old);
                            break;
                        }
                    }
                } else {
                    // A day without Value still gets a record holding its date plus the fields set
                    // below.
                    risk = new HealthRecord(date);
                }
                risk.weight = data.getInt("Weight");
                risk.height = data.getInt("Height");
                JSONObject score = day.getJSONObject("Score");
                // BMI and CR must be present, since a missing key throws and fails the whole
                // parse.
                score.getDouble("BMI");
                double cr = score.getInt("CR");
                risk.score = score.getDouble("HealthIndex");
                // result keeps the raw Score JSON text, and timestamp marks when this parse ran.
                risk.result = score.toString();
                risk.timestamp = System.currentTimeMillis();

                risks.add(risk);

                HulkDataTable.saveWithValue(hasRecord, risk);
            }
            if (rawPayload.getBoolean("IsTruncated")) {
                rawPayload.getString("NextDate");
            }
        } catch (JSONException e) {
            risks = null;
        }
        return risks;
    }

    /**
     * Posted by execute: key is the device id and flag is the fromSwitch value the task was built
     * with.
     */
    public static class HealthFetchEvent {
        private String key;
        private boolean flag;
        private DataUploader.UploadResponse response;

        private HealthFetchEvent(String key,
                boolean flag,
                DataUploader.UploadResponse response) {
            this.key = key;
            this.flag = flag;
            this.response = response;
        }

        public String getKey() {
            return this.key;
        }

        public boolean getFlag() {
            return this.flag;
        }

        public DataUploader.UploadResponse getResponse() {
            return this.response;
        }

        public static HealthFetchEvent create(String key,
                boolean flag,
                DataUploader.UploadResponse response) {
            return new HealthFetchEvent(key, flag, response);
        }
    }

    /**
     * records is null when the request failed or returned no payload.
     */
    public static class HealthFetchResult {
        public DataUploader.UploadResponse result;
        public List<HealthRecord> records;

        public HealthFetchResult(DataUploader.UploadResponse result,
                List<HealthRecord> records) {
            this.result = result;
            this.records = records;
        }
    }
}
