/*
 * Stores chart points in the "chr" table and reads them back. Each row carries a value, time,
 * timezone, state and the parent_id it belongs to. insertRecord writes one point, and
 * queryByParentId returns every point of one parent, newest first. Both methods open the database
 * through DatabaseManager on the application instance.
 */
package ralviza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.evdenor.light.LightApplication;

import java.util.ArrayList;

public class ChartRecordDao extends BaseDao implements BaseColumns {

    public static final TableSchema table = new TableSchema(
            "chr",
            new ColumnInfo[]{new ColumnInfo(_ID, "INTEGER", "primary key autoincrement"),
                    new ColumnInfo("parent_id", "INTEGER"),
                    new ColumnInfo("value", "INTEGER"),
                    new ColumnInfo("timezone", "INTEGER"),
                    new ColumnInfo("state", "INTEGER"),
                    new ColumnInfo("time", "INTEGER")});

    public static void insertRecord(ChartRecord record) {
        SQLiteDatabase db = DatabaseManager.getInstance(LightApplication.getInstance()).openDatabase();
        ContentValues values = new ContentValues();
        values.put("time", record.time);
        values.put("value", record.value);
        values.put("timezone", record.timeZone);
        values.put("state", record.state);
        // Unlike the other DAOs, parent_id is written even when it is 0.
        values.put("parent_id", record.parentId);
        db.insert("chr", null, values);
    }

    public static ArrayList<ChartRecord> queryByParentId(long parentId) {
        SQLiteDatabase db = DatabaseManager.getInstance(LightApplication.getInstance()).openDatabase();
        Cursor cursor = db.query(false,
                "chr",
                new String[]{
                        "value",
                        "time",
                        "timezone",
                        "state"
                },
                "parent_id = ?",
                new String[]{String.valueOf(parentId)},
                null,
                null,
                "time desc",
                null);

        // Returns null only when the cursor is null; a parent with no rows gives an empty list.
        ArrayList<ChartRecord> records = null;
        if (cursor != null) {
            records = new ArrayList<ChartRecord>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    ChartRecord record = new ChartRecord();
                    // The indexes follow the projection above (value 0, time 1, timezone 2, state
                    // 3), so the two must change together.
                    record.value = cursor.getInt(0);
                    record.time = cursor.getLong(1);
                    record.timeZone = cursor.getInt(2);
                    record.state = cursor.getInt(3);
                    records.add(record);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return records;
    }

}
