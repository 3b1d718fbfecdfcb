/*
 * Converts blood pressure readings into rows of "bphrrr_table" and, for readings that call for it,
 * into day records kept through CursorReader. insertRecord writes the raw row first and stores the
 * new row id on the record. When the record's bit 2 is set, it calls saveDetail once for each
 * raised flag (breath, heart, blood pressure). saveDetail finds or creates that day's DataRecord,
 * merges the reading into its JSON detail and saves it. updateParentId then writes the saved id
 * back into the raw row's parent_id. The singleton is shared by all callers, and saveDetail locks
 * on it.
 */
package ralviza;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores raw readings in "bphrrr_table". An insert can also write day records through CursorReader and
 * link back to them through parent_id.
 */
public class BloodPressureDao extends BaseDao {

    /**
     * volatile so the double-checked lock in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile BloodPressureDao instance;
    public static final TableSchema table = new TableSchema(
            "bphrrr_table",
            new ColumnInfo[]{new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
                    new ColumnInfo("time", "INTEGER"),
                    new ColumnInfo("parent_id", "INTEGER"),
                    new ColumnInfo("timezone", "INTEGER"),
                    new ColumnInfo("type", "INTEGER"),
                    new ColumnInfo("state", "INTEGER"),
                    new ColumnInfo("bp_high", "INTEGER"),
                    new ColumnInfo("bp_low", "INTEGER"),
                    new ColumnInfo("blood_speed", "INTEGER"),
                    new ColumnInfo("heart", "INTEGER"),
                    new ColumnInfo("breath", "INTEGER"),
            },
            new String[]{"type", "parent_id"});

    /**
     * The order here differs from the schema (state comes before type), so any code that reads a
     * cursor built from this projection by position must follow this order.
     */
    private static final String columns[] =
            {
                    "_id",
                    "time",
                    "timezone",
                    "state",
                    "type",
                    "parent_id",
                    "bp_high",
                    "bp_low",
                    "blood_speed",
                    "heart",
                    "breath",
            };

    private BloodPressureDao() {
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two racing threads from each creating an instance.
     */
    public static BloodPressureDao getInstance() {
        if (instance == null) {
            synchronized (BloodPressureDao.class) {
                if (instance == null) {
                    instance = new BloodPressureDao();
                }
            }
        }

        return instance;
    }

    public ContentValues toContentValues(BloodPressureRecord record) {
        ContentValues values = new ContentValues();
        // parent_id is written only when it is positive, so a new raw row has no parent until
        // updateParentId links it to a day record.
        if (record.parentId > 0) {
            values.put("parent_id", record.parentId);
        }
        values.put("time", record.time);
        values.put("timezone", record.timeZone);
        values.put("bp_high", record.bpHigh);
        values.put("bp_low", record.bpLow);
        values.put("blood_speed", record.bloodSpeed);
        values.put("heart", record.heartRate);
        values.put("breath", record.breathRate);
        values.put("state", record.state);
        values.put("type", record.type);

        return values;
    }

    /**
     * Links a raw row to a day record only if the row has no parent yet and the new id is
     * positive, and mirrors the change into the object only when the update hit a row. For
     * example, with record.parentId 0 and parentId 42, one row is updated and record.parentId
     * becomes 42. A record that already has parent 42 is left alone and the method returns false.
     */
    private boolean updateParentId(SQLiteDatabase db, BloodPressureRecord bloodPressureRecord, long parentId) {
        boolean result = false;
        if (bloodPressureRecord.parentId <= 0 && parentId > 0) {
            ContentValues values = new ContentValues();
            values.put("parent_id", parentId);

            // The where clause is built from bloodPressureRecord.id, so the id must already hold
            // the inserted row id, which insertRecord sets before calling saveDetail.
            long count = db.update("bphrrr_table",
                    values,
                    "_id=" + bloodPressureRecord.id,
                    null);
            if (count > 0) {
                result = true;
            }

            if (result) {
                bloodPressureRecord.parentId = parentId;
            }
        }
        return result;
    }

    /**
     * Reads the day record and then saves it. Being synchronized on the singleton stops two saves
     * through this DAO from both finding no record and both inserting one. Returns the saved
     * record id, or 0 if CursorReader.save gives no positive id.
     */
    private synchronized long saveDetail(SQLiteDatabase db, BloodPressureRecord bloodPressureRecord,
                                         int type) {
        long result = 0;
        RecordDetail detail;
        // Only the first record returned for the reading's day and type is reused; any others are
        // ignored.
        ArrayList<DataRecord> records = CursorReader.getInstance().queryByDate(DataUtils.formatDay(bloodPressureRecord.time), type, null);
        DataRecord record;
        if (records != null && records.size() > 0) {
            record = records.get(0);
            // 17 selects blood pressure, 16 selects heart rate, and every other type, including
            // the 18 passed by insertRecord, is treated as breath data.
            if (type == 17) {
                detail = DataUtils.fromJson(record.getValue(), BloodPressureData.class);
            } else if (type == 16) {
                detail = DataUtils.fromJson(record.getValue(), HeartRateData.class);
            } else {
                detail = DataUtils.fromJson(record.getValue(), BreathData.class);
            }
        } else {
            record = new DataRecord();
            // A new day record points back to the raw row through subId, and id 0 marks it as
            // unsaved.
            record.subId = bloodPressureRecord.id;
            record.setId(0);
            record.setType(type);
            if (type == 17) {
                detail = new BloodPressureData();
            } else if (type == 16) {
                detail = new HeartRateData();
            } else {
                detail = new BreathData();
            }
        }
        // Time and zone are overwritten with the latest reading's values even on an existing day
        // record.
        record.setTimeAndZone(bloodPressureRecord.timeZone, bloodPressureRecord.time);
        detail.fillFrom(bloodPressureRecord);
        if (type == 17) {
            record.setValue(DataUtils.toJson(detail, BloodPressureData.class));
        } else if (type == 16) {
            record.setValue(DataUtils.toJson(detail, HeartRateData.class));
        } else {
            record.setValue(DataUtils.toJson(detail, BreathData.class));
        }
        long recordId = CursorReader.getInstance().save(record);
        if (recordId > 0) {
            result = recordId;
            // Because updateParentId acts only while parentId is not positive, only the first
            // successful save links the row. If both breath and heart are high, parent_id ends up
            // pointing at the breath (type 18) record.
            updateParentId(db, bloodPressureRecord, recordId);
        }
        return result;
    }

    /**
     * Returns null when the record is null, when the insert fails, or when bit 2 is clear.
     * Otherwise it returns three slots: breath (18) at 0, heart (16) at 1 and blood pressure (17)
     * at 2. A slot stays 0 when its flag is clear or its save gives no positive id.
     */
    public long[] insertRecord(SQLiteDatabase db, BloodPressureRecord record) {
        long insertIds[] = null;
        if (record == null) {
            return insertIds;
        }

        long recordId = db.insert("bphrrr_table", null, toContentValues(record));
        if (recordId > 0) {
            if (record.isBit2Set()) {
                // The id must be set before saveDetail, which uses it both as the day record's
                // subId and in updateParentId's where clause.
                record.id = recordId;
                insertIds = new long[3];
                if (record.isBreathHigh()) {
                    insertIds[0] = saveDetail(db, record, 18);
                }
                if (record.isHeartHigh()) {
                    insertIds[1] = saveDetail(db, record, 16);
                }
                if (record.isBpHigh()) {
                    insertIds[2] = saveDetail(db, record, 17);
                }
            }
        }

        return insertIds;
    }
}
