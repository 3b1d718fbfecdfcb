/*
 * Reads and writes hourly step summaries in sport_hour as SportHourModel objects. save inserts or
 * updates by id, findByTime fetches the row for one exact hour start, and listByParent or
 * listByParentViaProvider return the hours linked to a parent, from the database or through a
 * content provider URI. aggregateByParent folds such a list into one model. Conversion goes
 * through toContentValues and fromCursor, which rely on the order of PROJECTION.
 */
package ralviza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;

public class SportHourDao extends BaseDao {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile SportHourDao instance;
    /**
     * Static because the table name is fixed, unlike the per-subclass schema in SportBaseDao.
     */
    public static final TableSchema TABLE = new TableSchema("sport_hour",
            new ColumnInfo[]{
                    new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
                    new ColumnInfo("parent_id", "INTEGER"),
                    new ColumnInfo("time", "INTEGER"),
                    new ColumnInfo("timezone", "INTEGER"),
                    new ColumnInfo("run_steps", "INTEGER"),
                    new ColumnInfo("walk_steps", "INTEGER"),
                    new ColumnInfo("still_steps", "INTEGER"),
                    new ColumnInfo("extra_steps", "INTEGER"),
                    new ColumnInfo("run_time", "INTEGER"),
                    new ColumnInfo("walk_time", "INTEGER"),
                    new ColumnInfo("extra_time", "INTEGER"),
                    new ColumnInfo("length", "INTEGER"),
                    new ColumnInfo("calories", "INTEGER"),
            },
            new String[]{"parent_id", "time"});

    /**
     * The order differs from TABLE: timezone is at index 9 and the three time columns at 10 to 12,
     * after length and calories. fromCursor reads by these indexes, so changing this array means
     * changing fromCursor too.
     */
    private final static String[] PROJECTION = new String[]{
            "_id",             // 0
            "parent_id",       // 1
            "time",            // 2
            "run_steps",      // 3
            "walk_steps",      // 4
            "still_steps",     // 5
            "extra_steps",    // 6
            "length",          // 7
            "calories",        // 8
            "timezone",       // 9
            "run_time",         // 10
            "walk_time",         // 11
            "extra_time",         // 12
    };

    private SportHourDao() {
    }

    public static SportHourDao getInstance() {
        if (instance == null) {
            synchronized (SportHourDao.class) {
                if (instance == null) {
                    instance = new SportHourDao();
                }
            }
        }
        return instance;
    }



    public SportHourModel fromCursor(Cursor cursor) {
        SportHourModel model = new SportHourModel();
        model.id = cursor.getLong(0);
        model.parentId = cursor.getLong(1);
        model.time = cursor.getLong(2);
        model.timeZone = cursor.getInt(9);
        model.runSteps = cursor.getInt(3);
        model.walkSteps = cursor.getInt(4);
        model.stillSteps = cursor.getInt(5);
        model.extraSteps = cursor.getInt(6);
        model.length = cursor.getInt(7);
        model.calories = cursor.getInt(8);
        model.runTime = cursor.getInt(10);
        model.walkTime = cursor.getInt(11);
        model.extraTime = cursor.getInt(12);
        return model;
    }

    /**
     * _id is never put: inserts get it from autoincrement and updates pass it in the where clause.
     */
    public ContentValues toContentValues(SportHourModel model) {
        ContentValues values = new ContentValues();
        values.put("parent_id", model.parentId);
        values.put("time", model.time);
        values.put("timezone", model.timeZone);
        values.put("run_steps", model.runSteps);
        values.put("walk_steps", model.walkSteps);
        values.put("still_steps", model.stillSteps);
        values.put("extra_steps", model.extraSteps);
        values.put("length", model.length);
        values.put("calories", model.calories);
        values.put("run_time", model.runTime);
        values.put("walk_time", model.walkTime);
        values.put("extra_time", model.extraTime);
        return values;
    }


    /**
     * An id of 0 or less means a new row: the insert result, the new id or -1, goes into r.id and
     * is returned. Otherwise the count of updated rows is returned, so both successful cases give
     * a positive value.
     */
    public long save(SQLiteDatabase db, SportHourModel r) {
        if (r == null) return -1;
        if (r.id <= 0) {
            ContentValues values = toContentValues(r);
            r.id = db.insert("sport_hour", null, values);
            return r.id;
        } else {
            ContentValues values = toContentValues(r);
            return db.update("sport_hour", values, "_id=" + r.id, null);
        }
    }

    /**
     * The hours come back ordered by time and then _id, and the cursor is closed after reading.
     */
    public static ArrayList<SportHourModel> listByParent(SQLiteDatabase db, long parentId) {
        Cursor cursor = queryByParent(db, parentId);
        return readAll(cursor);
    }

    public static Cursor queryByParent(SQLiteDatabase db, long parentId) {
        return db.query("sport_hour", PROJECTION, "parent_id=" + parentId, null, null, null, "time, _id");
    }

    /**
     * moveToNext from the starting position visits every row, and a null cursor gives an empty
     * list. A fresh instance converts each row, since the method is static and fromCursor keeps no
     * state. An exception ends reading and returns the rows read so far.
     */
    private static ArrayList<SportHourModel> readAll(Cursor cursor) {
        ArrayList<SportHourModel> list = new ArrayList<SportHourModel>();
        try {
            while (cursor != null && cursor.moveToNext()) {
                list.add(new SportHourDao().fromCursor(cursor));
            }
            return list;
        } catch (Exception e) {
            return list;
        } finally {
            closeCursor(cursor);
        }
    }


    /**
     * The parent id is appended as the last path segment of LightProvider.sportUri, with null
     * projection, selection and sort order, so the provider decides the column layout readAll
     * reads.
     */
    public static ArrayList<SportHourModel> listByParentViaProvider(Context context, long parentId) {
        Uri uri = Uri.withAppendedPath(LightProvider.sportUri, "" + parentId);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return readAll(cursor);
    }

    /**
     * Matches time exactly, so callers must pass an hour start as stored; with several matches the
     * lowest _id is returned. No match or a query error gives null.
     */
    public SportHourModel findByTime(SQLiteDatabase db, long dayTime) {
        Cursor cursor = null;
        try {
            cursor = db.query("sport_hour", PROJECTION, "time=" + dayTime, null, null, null, "time, _id");
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Starts from an empty model and adds each linked hour; with no hours it still returns a
     * model, with calcMetricsDefault applied to its starting values.
     */
    public SportHourModel aggregateByParent(SQLiteDatabase db, long parentId) {
        ArrayList<SportHourModel> list = SportHourDao.listByParent(db, parentId);
        SportHourModel hourModel = new SportHourModel();
        for (SportHourModel m : list) {
            hourModel.addHour(m);
        }
        hourModel.calcMetricsDefault();
        return hourModel;
    }
}
