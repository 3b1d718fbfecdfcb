/*
 * Binds the inherited sport and sleep DAO behaviour to sleep_table and adds clean-up of stale rows
 * and reads through the provider. updateParentForRange first runs the inherited update, then
 * deletes rows older than the range start whose parent is 0 or the given parent. queryByParentId
 * fetches rows through the provider and maps each with fromCursor.
 */
package ralviza;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;

public class SleepDao extends SportBaseDao {

    private SleepDao() {}

    private static volatile SleepDao instance;

    public static SleepDao getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (MoodDao.class) {
            if (instance == null) {
                instance = new SleepDao();
            }
        }
        return instance;
    }

    @Override public String getTableName() {
        return "sleep_table";
    }

    @Override public int updateParentForRange(SQLiteDatabase db, long parentId, long start, long end) {
        int result = super.updateParentForRange(db, parentId, start, end);
        deleteByParent(db, start, parentId);
        return result;
    }

    /**
     * Example: parentId 7 and time 100 give (parent_id = 0 or parent_id = 7) and time < 100; a
     * parentId of 0 or below matches only parent_id = 0. Returns the number of deleted rows.
     */
    public int deleteByParent(SQLiteDatabase db, long time, long parentId) {
        String sql = "parent_id";
        if (parentId > 0) {
            sql = "(" + sql + " = 0 or " + sql + " = " + parentId + ")";
        } else {
            sql += " = 0";
        }
        sql += " and time < " + time;
        return db.delete("sleep_table", sql, null);
    }

    /**
     * Each row is mapped by a new SleepDao made with the private constructor, not the singleton.
     * An exception ends the read early, and the cursor is always closed.
     */
    private static ArrayList<SportSleepModel> readSleepList(Cursor cursor) {
        ArrayList<SportSleepModel> result = new ArrayList<>();
        try {
            while (cursor != null && cursor.moveToNext()) {
                result.add(new SleepDao().fromCursor(cursor));
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public static ArrayList<SportSleepModel> queryByParentId(Context context, long parentId) {
        Uri uri = Uri.withAppendedPath(LightProvider.sleepUri, "" + parentId);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        ArrayList<SportSleepModel> result = readSleepList(cursor);
        return result;
    }

}
