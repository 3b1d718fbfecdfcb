/*
 * Keeps raw upload records in upload_table, using one writable database from UploadDatabaseHelper
 * that is opened when the singleton is first built. Records are inserted one at a time, read back
 * for a time window newest first, and removed by id. fromCursor and toContentValues convert rows
 * using the order of columns.
 */
package ralviza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class UploadDao extends BaseDao {

    private static volatile UploadDao instance;
    /**
     * Opened once in the private constructor and shared by every call on the singleton.
     */
    private SQLiteDatabase db;

    private static final ColumnInfo[] columnDefs = new ColumnInfo[]{
            new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
            new ColumnInfo("upload_time", "TEXT"),
            new ColumnInfo("time", "INTEGER"),
            new ColumnInfo("timezone", "INTEGER"),
            new ColumnInfo("type", "INTEGER"),
            new ColumnInfo("value", "TEXT"),
            new ColumnInfo("state", "INTEGER"),
    };


    //定义表各属性值
    public static final String[] columns = new String[]{
            "_id", "upload_time", "time", "timezone", "type", "value", "state",
    };

    public static final TableSchema table = new TableSchema(
            "upload_table",
            columnDefs,
            new String[]{"time"});

    private UploadDao() {
        this.db = UploadDatabaseHelper.getInstance().getWritableDatabase();
    }

    public static UploadDao getInstance() {
        if (instance == null) {
            synchronized (UploadDao.class) {
                if (instance == null) {
                    instance = new UploadDao();
                }
            }
        }
        return instance;
    }


    /**
     * Ids are joined into an IN list, e.g. [3, 7] gives "_id in (3,7)", and the number of deleted
     * rows is returned; an empty list gives "_id in ()", which SQLite treats as matching no rows.
     */
    public long deleteByIds(ArrayList<Long> ids) {
        String idsStr = TextUtils.join(",", ids);
        String whereClause = String.format("_id in (%s)", idsStr);
        long count = db.delete("upload_table", whereClause, null);
        return count;
    }

    /**
     * withId is false, so _id comes from autoincrement, and the new id or -1 is written into r.id.
     */
    public long insert(UploadRawDataModel r) {
        long rowId = -1;
        if (r == null) return rowId;
        db.beginTransaction();
        ContentValues values = toContentValues(r, false);
        rowId = db.insert("upload_table", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        r.id = rowId;
        return rowId;
    }

    /**
     * Returns an array parallel to the input: each slot holds the new row id, or -1 for a null
     * entry or a failed insert, and a null input array returns null. Each element gets its own
     * transaction.
     */
    public long[] insertAll(UploadRawDataModel[] r) {
        long[] rowIds = null;
        if (r != null) {
            rowIds = new long[r.length];
            int index = 0;
            for (UploadRawDataModel model : r) {
                if (model == null) {
                    rowIds[index] = -1;
                } else {
                    db.beginTransaction();
                    ContentValues values = toContentValues(model, false);
                    long rowId = db.insert("upload_table", null, values);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    model.id = rowId;
                    rowIds[index] = rowId;
                }
                index++;
            }
        }
        return rowIds;
    }

    /**
     * Both bounds are inclusive and bound as string arguments, e.g. 100 to 200 returns times 100
     * through 200, newest first.
     */
    public ArrayList<UploadRawDataModel> queryByTimeRange(long timeFrom, long timeTo) {
        ArrayList<UploadRawDataModel> list = new ArrayList<UploadRawDataModel>();
        Cursor cursor = db.query("upload_table", columns, "time<=? and time>=?", new String[]{timeTo + "", timeFrom + ""},
                null, null, "time desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            UploadRawDataModel info = fromCursor(cursor);
            list.add(info);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Static and stateless; it reads by the indexes of columns, putting upload_time at index 1
     * into timeStr.
     */
    public static UploadRawDataModel fromCursor(Cursor cursor) {
        UploadRawDataModel record = new UploadRawDataModel();
        record.id = cursor.getInt(0);
        record.timeStr = cursor.getString(1);
        record.time = cursor.getLong(2);
        record.timeZone = cursor.getInt(3);
        record.type = cursor.getInt(4);
        record.value = cursor.getString(5);
        record.state = cursor.getInt(6);
        return record;
    }

    /**
     * Only a true withId writes r.id into _id; both insert paths here pass false.
     */
    public static ContentValues toContentValues(UploadRawDataModel r, boolean withId) {
        ContentValues values = new ContentValues();
        if (withId) {
            values.put("_id", r.id);
        }
        values.put("upload_time", r.timeStr);
        values.put("time", r.time);
        values.put("timezone", r.timeZone);
        values.put("type", r.type);
        values.put("value", (r.value));
        values.put("state", r.state);
        return values;
    }

}
