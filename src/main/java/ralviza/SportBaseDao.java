/*
 * Maps sample rows between a SQLite table and SportSleepModel objects, and each subclass supplies
 * the table name through getTableName. toContentValues and fromCursor convert in both directions.
 * insert, the query methods and the parent update and delete methods all build their SQL on that
 * name. Rows are grouped under a parent through parent_id, and queries return them ordered by time
 * and then _id.
 */
package ralviza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class SportBaseDao  extends BaseDao{
    /**
     * Built while the superclass part of the object is initialised, so getTableName runs before
     * any subclass field is set; an override must return its name without relying on such fields.
     */
    public final TableSchema table = new TableSchema(getTableName(),
            new ColumnInfo[]{
                    new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
                    new ColumnInfo("parent_id", "INTEGER"),
                    new ColumnInfo("time", "INTEGER"),
                    new ColumnInfo("timezone", "INTEGER"),
                    new ColumnInfo("value", "INTEGER"),
                    new ColumnInfo("duration", "INTEGER"),
                    new ColumnInfo("state", "INTEGER"),
            },
            new String[]{"parent_id"});

    /**
     * The array order fixes the indexes fromCursor reads, from 0 for _id to 6 for state, and
     * queries pass it as the projection so the positions match.
     */
    protected final static String[] columns = new String[]{
            "_id",             // 0
            "parent_id",       // 1
            "time",            // 2
            "timezone",        // 3
            "value",           // 4
            "duration",       // 5
            "state",           // 6
    };
    public SportSleepModel fromCursor(Cursor cursor) {
        SportSleepModel model = new SportSleepModel();
        model.setId(cursor.getInt(0));
        model.setParentId(cursor.getInt(1));
        // Timezone sits at index 3 and time at index 2, and they are passed zone first.
        model.setTimeAndZone(cursor.getInt(3), cursor.getLong(2));
        model.setValue(cursor.getInt(4));
        model.setDuration(cursor.getInt(5));
        model.setState(cursor.getInt(6));
        return model;
    }

    public ContentValues toContentValues(SportSleepModel model) {
        ContentValues values = new ContentValues();
        // An id of 0 marks a model not yet stored, so _id is left out and the autoincrement key
        // assigns it; any other id is written as given.
        if (model.getId() != 0) values.put("_id", model.getId());
        values.put("parent_id", model.getParentId());
        values.put("time", model.getStartTime());
        values.put("timezone", model.getTimeZone());
        values.put("value", model.getValue());
        values.put("duration", model.getDuration());
        values.put("state", model.getState());
        return values;
    }

    /**
     * The new row id, or -1 when SQLiteDatabase.insert fails, is written back into the model and
     * returned; a null model returns -1 without touching the database.
     */
    public long insert(SQLiteDatabase db, SportSleepModel model) {
        long rowId = -1;
        if (model == null) return rowId;
        db.beginTransaction();
        ContentValues values = toContentValues(model);
        rowId = db.insert(getTableName(), null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        model.setId(rowId);
        return rowId;
    }

    /**
     * Reads from the first row to the last, so an empty cursor gives an empty list, and an
     * exception returns the rows collected so far; closeCursor runs in every case.
     */
    public ArrayList<SportSleepModel> readAll(Cursor c) {
        ArrayList<SportSleepModel> list = new ArrayList<SportSleepModel>();
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                list.add(fromCursor(c));
                c.moveToNext();
            }
            return list;
        } catch (Exception e) {
            return list;
        } finally {
            closeCursor(c);
        }

    }

    public abstract String getTableName();

    public Cursor queryByParent(SQLiteDatabase db, long parentId) {
        // Ordering by time and then _id keeps rows with equal times in insert order.
        return db.query(getTableName(), columns, "parent_id=" + parentId, null, null, null, "time, _id");
    }

    public ArrayList<SportSleepModel> queryByTimeRange(SQLiteDatabase db, long fromTime, long toTime) {
        // toTime is exclusive: BETWEEN includes both ends, so subtracting 1 gives the half-open
        // range, e.g. 1000 to 2000 selects times 1000 to 1999.
        String sql = "time between " + fromTime + " and " + (toTime - 1);
        Cursor cursor = db.query(getTableName(), columns, sql, null, null, null, "time, _id");
        return readAll(cursor);
    }


    /**
     * Runs two updates in order: rows already pointing at newParentId are reset to 0, then rows
     * with time in [startTime, endTime) get newParentId, so rows outside the range lose the link;
     * only the second count is returned.
     */
    public int updateParentForRange(SQLiteDatabase db, long newParentId, long startTime, long endTime) {
        ContentValues values = new ContentValues();
        values.put("parent_id", 0);
        db.update(getTableName(), values, "parent_id = " + newParentId, null);
        values.put("parent_id", newParentId);
        return db.update(getTableName(), values, "time between " + startTime + " and " + (endTime - 1), null);
    }

    public int deleteByParent(SQLiteDatabase db, long parentId) {
        return db.delete(getTableName(), "parent_id=" + parentId, null);
    }
}
