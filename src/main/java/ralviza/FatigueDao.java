/*
 * Maps fatigue readings onto rows of "fatigue_table" through a lazily created singleton.
 * insertRecord turns a record into content values, inserts it inside a transaction and writes the
 * new row id back into the record.
 */
package ralviza;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class FatigueDao extends BaseDao {

    public static final TableSchema table = new TableSchema(
            "fatigue_table",
            new ColumnInfo[]{new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
                    new ColumnInfo("parent_id", "INTEGER"),
                    new ColumnInfo("time", "INTEGER"),
                    new ColumnInfo("timezone", "INTEGER"),
                    new ColumnInfo("value", "INTEGER"),
                    new ColumnInfo("type", "INTEGER"),
                    new ColumnInfo("state", "INTEGER"),
            },
            new String[]{"type", "parent_id"});

    private static final String[] columns =
            {
                    "_id",
                    "parent_id",
                    "time",
                    "timezone",
                    "value",
                    "type",
                    "state"
            };

    /**
     * volatile so a thread that takes the fast path in getInstance sees a fully built instance.
     */
    private static volatile FatigueDao instance;


    private FatigueDao() {
    }


    /**
     * Returns at once once the instance exists; only the first callers take the lock, and the
     * inner check stops a second instance from being created.
     */
    public static FatigueDao getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (FatigueDao.class) {
            if (instance == null) {
                instance = new FatigueDao();
            }
        }

        return instance;
    }

    public ContentValues toContentValues(FatigueRecord weightListEntry) {
        ContentValues values = new ContentValues();

        // parent_id is written only when positive; otherwise the column is left out of the insert.
        if (weightListEntry.parentId > 0) {
            values.put("parent_id", weightListEntry.parentId);
        }

        values.put("time", weightListEntry.time);
        values.put("timezone", weightListEntry.timeZone);
        values.put("value", weightListEntry.value);
        values.put("state", weightListEntry.state);
        values.put("type", weightListEntry.type);

        return values;
    }

    public void insertRecord(SQLiteDatabase db, FatigueRecord record) {
        if (record != null) {
            db.beginTransaction();
            // SQLiteDatabase.insert returns -1 on failure, and that value is stored in record.id
            // as is.
            long rowId = db.insert("fatigue_table", null, toContentValues(record));
            record.id = rowId;
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

}
