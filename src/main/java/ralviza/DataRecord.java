package ralviza;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a home table (home_table, or a family member's copy of it): a typed entry stamped
 * with a time and time zone whose value is the entry's JSON (a sleep summary, a measurement set,
 * a continuous heart-rate session ...). The date column is derived from the time.
 */
public class DataRecord {

    private long id;

    private long time;

    private int timeZone;

    private int type;

    private String value;

    public long subId;

    public boolean favorite;

    /**
     * Last change, in milliseconds; set each time the record is turned into ContentValues.
     */
    public long uptime;

    /**
     * Set when the row has been deleted, so listeners and backups can drop it as well.
     */
    public boolean deleted;

    /**
     * Set for records that came from the server rather than from the bracelet.
     */
    public boolean remote;

    public long sequence;

    /**
     * Upload state and delete mark of a row waiting in the upload table.
     */
    public boolean state;

    public boolean isDelete;

    /**
     * Ids of the app that wrote the record and of the app whose data it is. The cloud adds them
     * to the records of a family member's data; a record the member wrote about themself has
     * both equal.
     */
    private String source;

    private String target;

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    /**
     * The record as it is uploaded to the cloud (cid 20141). Deleted is set for a removed row and
     * for a row waiting in the upload table as a deletion.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("Id", id);
            object.put("Type", type);
            object.put("Time", time);
            object.put("TimeZone", timeZone);
            object.put("Value", value);
            object.put("SubId", subId);
            object.put("Favorite", favorite);
            object.put("Deleted", deleted || isDelete);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Reads a record of a family member's data as the cloud sends it (cids 60031 and 60141): the
     * keys of toJson plus Source and Target. Missing keys keep a new record's defaults, missing
     * Source and Target count as equal.
     */
    public static DataRecord fromJson(JSONObject object) {
        DataRecord record = new DataRecord();
        record.id = object.optLong("Id");
        record.type = object.optInt("Type");
        record.time = object.optLong("Time");
        record.timeZone = object.optInt("TimeZone");
        record.value = object.optString("Value", null);
        record.subId = object.optLong("SubId");
        record.favorite = object.optBoolean("Favorite");
        record.deleted = object.optBoolean("Deleted");
        record.source = object.optString("Source", "");
        record.target = object.optString("Target", "");
        record.remote = true;
        return record;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeAndZone(int timeZone, long time) {
        this.timeZone = timeZone;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The day of the record as yyyyMMdd, the form the date columns are queried with.
     */
    public String getDate() {
        return DataUtils.formatDay(time);
    }

    @Override
    public String toString() {
        return "DataRecord{id=" + id + ", type=" + type + ", time=" + time + ", timeZone=" + timeZone
                + ", value=" + value + ", favorite=" + favorite + ", subId=" + subId + '}';
    }
}
