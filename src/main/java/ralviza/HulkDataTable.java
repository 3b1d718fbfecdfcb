/*
 * Stores daily health records in hulk_data_table, keyed by date and factory id. Instance methods
 * use the writable database held by a lazily created singleton. Static methods go through the
 * application's ContentResolver on the provider's hulk URIs. Each row keeps the record's full JSON
 * in value, next to height, weight, score and result. The factory id comes from the current policy
 * at the moment of the call. save, and the update branch of saveWithValue, also queue a copy of
 * the record in UploadHulkTable.
 */
package ralviza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.evdenor.light.LightApplication;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.List;

public class HulkDataTable extends BaseDao {

    /**
     * Taken once in the constructor from the helper, then shared by every instance method.
     */
    private SQLiteDatabase db;
    /**
     * Volatile, so that the double-checked locking in getInstance publishes the object only once
     * it is fully constructed.
     */
    private static volatile HulkDataTable instance;
    /**
     * The last entry is not a real column. It carries a unique (factory_id, date) clause with on
     * conflict replace, so an insert that repeats a factory and date replaces the old row.
     */
    public static final TableSchema TABLE = new TableSchema(
            "hulk_data_table",
            new ColumnInfo[]{
            new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
            new ColumnInfo("factory_id", "INTEGER"),
            new ColumnInfo("value", "TEXT"),
            new ColumnInfo("date", "TEXT"),
            new ColumnInfo("height", "INTEGER"),
            new ColumnInfo("weight", "INTEGER"),
            new ColumnInfo("score", "INTEGER"),
            new ColumnInfo("insurance", "INTEGER"),
            new ColumnInfo("result", "TEXT"),
            new ColumnInfo("uptime", "INTEGER"),
            new ColumnInfo("constraint", "unique_date_factory unique (factory_id, date) on conflict replace")});

    /**
     * The order differs from the schema, because date comes before value here. Provider reads and
     * queryDateRange use this projection.
     */
    private static String[] COLUMNS = new String[]{"_id", "factory_id", "date",
            "value", "height", "weight",
            "score", "insurance", "result", "uptime"};

    private HulkDataTable() {
        db = HulkDatabaseHelper.getInstance().getWritableDatabase();
    }

    public static HulkDataTable getInstance() {
        // The outer check avoids taking the lock once the instance exists. The inner check stops
        // two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (HulkDataTable.class) {
                if (instance == null) {
                    instance = new HulkDataTable();
                }
            }
        }
        return instance;
    }

    public void save(HealthRecord r) {
        // A positive id means the row already exists, so it is rewritten by date and current
        // factory. An id of 0 inserts a new row instead, without score or result.
        if (r.id > 0) {
            updateRecord(r);
        } else {
            ContentValues values = new ContentValues();
            String value = DataUtils.toJson(r, HealthRecord.class);
            values.put("value", value);
            UserModel user = DataUtils.getCurrentUser();
            values.put("height", user.getHeight());
            values.put("weight", user.getWeight());
            values.put("factory_id", HulkUtils.getCurrentPolicy().factoryId);
            long time = System.currentTimeMillis();
            values.put("date", r.date);
            values.put("uptime", time);
            db.insert("hulk_data_table", null, values);
        }
        // Runs on both branches, so every save also queues the record for upload under the current
        // factory.
        UploadHulkTable.getInstance().insert(r, HulkUtils.getCurrentPolicy().factoryId);
    }

    /**
     * notSaved decides whether the JSON value column is written. Height, weight, score, result and
     * uptime come from the record itself, not from the user model. With a positive id, the method
     * updates the provider rows that match the date and factory and queues an upload copy.
     * Otherwise it only inserts, with no upload copy.
     */
    public static void saveWithValue(boolean notSaved, HealthRecord r) {
        ContentValues values = new ContentValues();
        if (notSaved) {
            String value = DataUtils.toJson(r, HealthRecord.class);
            values.put("value", value);
        }
        values.put("height", r.height);
        values.put("weight", r.weight);
        String factoryId = HulkUtils.getCurrentPolicy().factoryId;
        values.put("factory_id", factoryId);
        values.put("score", r.score);
        values.put("result", r.result);
        values.put("uptime", r.timestamp);
        values.put("date", r.date);
        if (r.id > 0) {
            String where = "date= ? and factory_id= ?";
            String[] whereArgs = new String[]{r.date, factoryId};
            LightApplication.getInstance().getContentResolver().update(LightProvider.hulkHUri, values, where, whereArgs);
            UploadHulkTable.getInstance().insert(r, factoryId);
        } else {
            LightApplication.getInstance().getContentResolver().insert(LightProvider.hulkHUri, values);
        }
    }

    public long insert(ContentValues values) {
        return db.insert("hulk_data_table", null, values);
    }

    /**
     * Tries an update first and inserts only when no row matched. The value and uptime columns are
     * never touched here.
     */
    public static void upsertScore(String date, double score, String result) {
        ContentValues values = new ContentValues();
        values.put("score", score);
        values.put("result", result);
        values.put("date", date);
        UserModel user = DataUtils.getCurrentUser();
        values.put("weight", user.getWeight());
        values.put("height", user.getHeight());
        String factoryId = HulkUtils.getCurrentPolicy().factoryId;
        values.put("factory_id", factoryId);

        String selection = "factory_id = ? and date = ?";
        int updated = LightApplication.getInstance().getContentResolver().update(LightProvider.hulkHUri, values, selection, new String[]{factoryId, date});
        // Example: no row exists for this factory and date, so the update returns 0 and the same
        // values are inserted as a new row.
        if (updated == 0) {
            LightApplication.getInstance().getContentResolver().insert(LightProvider.hulkHUri, values);
        }
    }

    public int update(ContentValues values, String where, String[] whereArgs) {
        return db.update("hulk_data_table", values, where, whereArgs);
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("hulk_data_table", columns, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Matches on date and the current factory, so only that factory's row for the date is
     * rewritten. factory_id and date themselves are not changed.
     */
    public void updateRecord(HealthRecord r) {
        ContentValues values = new ContentValues();
        String value = DataUtils.toJson(r, HealthRecord.class);
        values.put("value", value);
        UserModel user = DataUtils.getCurrentUser();
        values.put("height", user.getHeight());
        values.put("weight", user.getWeight());
        values.put("uptime", System.currentTimeMillis());
        db.update("hulk_data_table", values, "date = ? and factory_id = ?", new String[]{r.date, HulkUtils.getCurrentPolicy().factoryId});
    }

    //查询具体一天的数据
    public HealthRecord findByDate(String date) {
        // Filters by date and the current factory, the row updateRecord rewrites. Columns are read
        // by index as 0 _id, 1 value, 2 date.
        Cursor c = db.query("hulk_data_table", new String[]{"_id", "value", "date"}, "date = ? and factory_id = ?", new String[]{date, HulkUtils.getCurrentPolicy().factoryId}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String value = c.getString(1);
                    HealthRecord r = DataUtils.fromJson(value, HealthRecord.class);
                    r.id = c.getInt(0);
                    r.date = c.getString(2);
                    return r;
                }
            } finally {
                closeCursor(c);
            }
        }
        return null;
    }

    //查询区间内的数据
    public Cursor queryDateRange(String start, String end) {
        // Both bounds are inclusive and compared as TEXT, so the dates must sort lexically.
        // Grouping by date gives one row per date.
        return db.query("hulk_data_table", COLUMNS, "date>=? and date<=?", new String[]{start, end}, "date", null, null);
    }

    @Nullable
    public static HealthRecord loadFromProvider(String date) {
        Cursor cursor = null;
        try {
            cursor = LightApplication.getInstance().getContentResolver().query(LightProvider.hulkHUri, COLUMNS, "date = ?", new String[]{date}, null);
            if (cursor != null) {
                if (cursor.moveToNext())
                    return HealthRecord.fromCursor(cursor);
            }
        } catch (Exception e) {
            return null;
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    @Nullable
    public static List<HealthRecord> listFromProvider(String startDate, String endDate) {
        Cursor cursor = null;
        List<HealthRecord> results = new ArrayList<>();
        try {
            cursor = LightApplication.getInstance().getContentResolver().query(Uri.withAppendedPath(LightProvider.hulkDUri, startDate + "/" +
                    endDate), null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                results.add(HealthRecord.fromCursor(cursor));
            }
        } catch (Exception e) {
            return results;
        } finally {
            closeCursor(cursor);
        }
        return results;
    }

    @Nullable
    public static List<HealthRecord> listRecent(String date, int limit) {
        List<HealthRecord> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = LightApplication.getInstance().getContentResolver().query(LightProvider.hulkHUri, COLUMNS, "date<= ?", new String[]{date}, "date desc  limit " + limit);
            while (cursor != null && cursor.moveToNext()) {
                results.add(HealthRecord.fromCursor(cursor));
            }
        } catch (Exception e) {
            return results;
        } finally {
            closeCursor(cursor);
        }
        return results;
    }

    /**
     * Returns the number of rows deleted.
     */
    public long deleteByDateAndFactory(String date, String factoryId) {
        return db.delete("hulk_data_table", "date = ? and factory_id = ?", new String[]{date, factoryId});
    }

    /**
     * Deletes every row, for all factories.
     */
    public void clear() {
        db.delete("hulk_data_table", null, null);
    }
}
