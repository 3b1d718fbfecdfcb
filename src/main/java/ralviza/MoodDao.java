/*
 * Defines mood_table and inserts MoodModel rows into it through a lazily created singleton.
 * toContentValues maps the model's fields to columns, and insertMood writes them inside a
 * transaction on the database the caller supplies. The new row id is then stored back on the
 * model.
 */
package ralviza;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class MoodDao extends BaseDao {

    public static final TableSchema table = new TableSchema(
            "mood_table", new ColumnInfo[]{
            new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
            new ColumnInfo("parent_id", "INTEGER"),
            new ColumnInfo("time", "INTEGER"),
            new ColumnInfo("timezone", "INTEGER"),
            new ColumnInfo("value", "INTEGER"),
            new ColumnInfo("x_value", "INTEGER"),
            new ColumnInfo("y_value", "INTEGER"),
            new ColumnInfo("type", "INTEGER"),
            new ColumnInfo("state", "INTEGER"),
    },
            new String[]{"type", "parent_id"});

    private MoodDao() {
    }

    private static volatile MoodDao instance;

    /**
     * Double-checked locking: the second null check inside the lock keeps two threads from each
     * creating an instance, and the volatile field publishes it.
     */
    public static MoodDao getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (MoodDao.class) {
            if (instance == null) {
                instance = new MoodDao();
            }
        }
        return instance;
    }

    private static final String[] columns = new String[]{
            "_id",
            "parent_id",
            "time",
            "timezone",
            "value",
            "x_value",
            "y_value",
            "type",
            "state",
    };

    /**
     * parent_id is not set when parentId is 0 or below, so an insert leaves that column to the
     * table's default.
     */
    public ContentValues toContentValues(MoodModel record) {
        ContentValues contentValues = new ContentValues();
        if (record.parentId > 0) {
            contentValues.put("parent_id", record.parentId);
        }
        contentValues.put("time", record.time);
        contentValues.put("timezone", record.timeZone);
        contentValues.put("value", record.moodValue);
        contentValues.put("x_value", record.positionX);
        contentValues.put("y_value", record.positionY);
        contentValues.put("state", record.state);
        contentValues.put("type", record.type);
        return contentValues;
    }

    /**
     * A null record is ignored. SQLiteDatabase.insert returns -1 on failure, so the model's id
     * becomes -1 when the insert fails.
     */
    public void insertMood(SQLiteDatabase db, MoodModel record) {
        if (record != null) {
            db.beginTransaction();
            record.id = db.insert("mood_table", null, toContentValues(record));
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

}
