package ralviza;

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
