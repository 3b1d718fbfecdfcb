/*
 * Keeps DataRecord copies in upload_home_table, keyed by the record's own id. insert and update
 * write every field, queryByTimeRange reads a window newest first, and deleteByIds removes rows by
 * id. All calls share one writable database taken from UploadDatabaseHelper when the singleton is
 * built.
 */
package ralviza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class UploadHomeDao extends BaseDao {


    private static volatile UploadHomeDao instance;

    /**
     * The _id key has no autoincrement and uses ON CONFLICT REPLACE, so inserting a record whose
     * id is already stored replaces that row instead of failing.
     */
    private static final ColumnInfo[] columnDefs = new ColumnInfo[]{
            new ColumnInfo("_id", "INTEGER", "primary key ON CONFLICT REPLACE"),
            new ColumnInfo("type", "INTEGER"),
            new ColumnInfo("date", "TEXT"),
            new ColumnInfo("time", "INTEGER"),
            new ColumnInfo("timezone", "INTEGER"),
            new ColumnInfo("value", "TEXT"),
            new ColumnInfo("state", "INTEGER"),
            new ColumnInfo("is_delete", "INTEGER"),
    };

    //定义表各属性值
    private static final String[] columns = new String[]{
            "_id",
            "type", "date", "time", "timezone", "value", "state", "is_delete",
    };

    public static final TableSchema table = new TableSchema(
            "upload_home_table",
            columnDefs,
            new String[]{"time"});

    /**
     * Opened once in the private constructor and shared by every call on the singleton.
     */
    private SQLiteDatabase db;

    private UploadHomeDao() {
        this.db = UploadDatabaseHelper.getInstance().getWritableDatabase();
    }

    public static UploadHomeDao getInstance() {
        if (instance == null) {
            synchronized (UploadHomeDao.class) {
                if (instance == null) {
                    instance = new UploadHomeDao();
                }
            }
        }
        return instance;
    }


    /**
     * Builds an IN list the same way as UploadDao, e.g. [3, 7] gives "_id in (3,7)", and returns
     * the number of deleted rows.
     */
    public long deleteByIds(ArrayList<Long> ids) {
        String idsStr = TextUtils.join(",", ids);
        String whereClause = String.format("_id in (%s)", idsStr);
        long count = db.delete("upload_home_table", whereClause, null);
        return count;
    }

    /**
     * Returns the stored row id or -1 on failure; a null record returns -1 without opening a
     * transaction.
     */
    public long insert(DataRecord r) {
        if (r == null) return -1;
        db.beginTransaction();
        ContentValues values = toContentValues(r);
        long id = db.insert("upload_home_table", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        return id;
    }

    /**
     * Matches on the record id bound as an argument and returns the updated count, 0 when no row
     * has that id.
     */
    public int update(DataRecord record) {
        ContentValues values = toContentValues(record);
        String where = "_id=?";
        return db.update("upload_home_table", values, where, new String[]{record.getId() + ""});
    }


    /**
     * Both bounds are inclusive, and rows come back newest first.
     */
    public ArrayList<DataRecord> queryByTimeRange(long timeFrom, long timeTo) {
        ArrayList<DataRecord> list = new ArrayList<DataRecord>();
        Cursor cursor = db.query("upload_home_table", columns, "time<=? and time>=?", new String[]{timeTo + "", timeFrom + ""},
                null, null, "time desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DataRecord info = fromCursor(cursor);
            list.add(info);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }



    /**
     * The date column at index 2 is not read, and state and is_delete become true only for a
     * stored 1.
     */
    public DataRecord fromCursor(Cursor cursor) {
        DataRecord dataRecord = new DataRecord();
        dataRecord.setId(cursor.getLong(0));
        dataRecord.setType(cursor.getInt(1));
        dataRecord.setTimeAndZone(cursor.getInt(4),cursor.getLong(3));
        dataRecord.setValue(cursor.getString(5));
        dataRecord.state = (cursor.getInt(6) == 1);
        dataRecord.isDelete = (cursor.getInt(7) == 1);
        return dataRecord;
    }

    /**
     * _id is always written, and the two flags go in as Booleans, which SQLite stores as 1 and 0;
     * fromCursor reads them back by comparing with 1.
     */
    public ContentValues toContentValues(DataRecord record) {
        ContentValues values = new ContentValues();
        values.put("_id", record.getId());
        values.put("type", record.getType());
        values.put("date", record.getDate());
        values.put("time", record.getTime());
        values.put("timezone", record.getTimeZone());
        values.put("value", record.getValue());
        values.put("state", record.state);
        values.put("is_delete", record.isDelete);
        return values;
    }
}
