/*
 * Keeps one table of DataRecord rows per device, named from "home_table_" plus the mac, with time,
 * zone, a text value, type, favorite flag, sub_id, day string and update time. Instance methods
 * work on a writable database taken from FamilyDatabaseHelper when the singleton is built; the
 * static query helpers go either through LightProvider content URIs or through a database passed
 * in. Every list result is read by readList and fromCursor, which depend on the order of columns.
 * Many queries first pass through CursorReader.mergeWithPending or convertCursor. The class also
 * creates, drops, clears, backs up and restores a device's table.
 */
package ralviza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class HomeTableDao extends BaseDao {

    /**
     * Opened once in the constructor and shared by every instance method for the singleton's
     * lifetime.
     */
    private SQLiteDatabase database;
    private static volatile HomeTableDao instance;

    /**
     * fromCursor reads by position: _id 0, time 1, timezone 2, value 3, type 4, favorite 5, sub_id
     * 6, uptime 7. date is not part of this projection.
     */
    private static final String columns[] =
            {
                    "_id",
                    "time",
                    "timezone",
                    "value",
                    "type",
                    "favorite",
                    "sub_id",
                    "uptime",
            };


    public static HomeTableDao getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (HomeTableDao.class) {
            if (instance == null) {
                instance = new HomeTableDao();
            }
        }

        return instance;
    }

    private HomeTableDao() {
        database = FamilyDatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Requires a cursor positioned on a row whose columns follow the order of columns. favorite is
     * true only when the stored value is exactly 1.
     */
    public static DataRecord fromCursor(Cursor cursor) {
        DataRecord record = new DataRecord();
        record.setId(cursor.getLong(0));
        record.setTimeAndZone(cursor.getInt(2), cursor.getLong(1));
        record.setValue(cursor.getString(3));
        record.setType(cursor.getInt(4));
        record.subId = cursor.getLong(6);
        record.favorite = cursor.getInt(5) == 1;
        record.uptime = cursor.getLong(7);
        return record;
    }

    /**
     * _id is added only when positive, so a new record gets an autoincrement id on insert. Each
     * call also stamps record.uptime with the current time, so every save or update marks the row
     * as changed for queryUpdated.
     */
    public static ContentValues toContentValues(DataRecord record) {
        ContentValues values = new ContentValues();
        if (record.getId() > 0) {
            values.put("_id", record.getId());
        }

        values.put("time", record.getTime());
        values.put("timezone", record.getTimeZone());
        values.put("value", record.getValue());
        values.put("type", record.getType());
        values.put("sub_id", record.subId);
        values.put("favorite", record.favorite ? 1 : 0);
        values.put("date", record.getDate());
        record.uptime = System.currentTimeMillis();
        values.put("uptime", record.uptime);

        return values;
    }

    /**
     * Builds the table for one mac, then runs each index statement after the create statement;
     * uptime is declared TEXT here although the code stores millisecond values in it.
     */
    public void createTable(String mac) {
        TableSchema table = new TableSchema(
                getTableName(mac),
                new ColumnInfo[]{new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
                        new ColumnInfo("time", "INTEGER"),
                        new ColumnInfo("timezone", "INTEGER"),
                        new ColumnInfo("value", "TEXT"),
                        new ColumnInfo("type", "INTEGER"),
                        new ColumnInfo("favorite", "INTEGER"),
                        new ColumnInfo("sub_id", "INTEGER"),
                        new ColumnInfo("date", "TEXT"),
                        new ColumnInfo("uptime", "TEXT")
                },
                new String[]{"type", "date", "uptime"});

        database.execSQL(table.getCreateTableSql());
        String[] indexSql = table.getCreateIndexSql();
        if (indexSql != null) {
            for (String sql : indexSql) {
                database.execSQL(sql);
            }
        }
    }

    private static String getTableName(String mac) {
        return "home_table_" + mac;
    }

    private static String getBackupTableName(String mac) {
        return "home_table_" + mac + "_bak";
    }

    /**
     * Returns -1 for a null record. A record with a positive id is updated; if no row matches, it
     * is inserted, and because toContentValues keeps the positive _id, the row is recreated under
     * that same id. A record without an id is inserted, and its id becomes the insert result,
     * which is -1 on failure.
     */
    public long save(DataRecord record, String mac) {
        long result = -1;
        if (record == null) {
            return result;
        }
        String tableName = getTableName(mac);
        if (record.getId() > 0) {
            long count = database.update(tableName,
                    toContentValues(record),
                    "_id=" + record.getId(),
                    null);
            if (count == 0) {
                record.setId(database.insert(tableName, null, toContentValues(record)));
            }

        } else {
            record.setId(database.insert(tableName, null, toContentValues(record)));
        }
        result = record.getId();

        return result;
    }

    /**
     * Only records with a positive id are updated, all in one transaction; other records are
     * skipped. An empty list does nothing, and a null list throws on isEmpty.
     */
    public static void updateAll(SQLiteDatabase db, ArrayList<DataRecord> records, String mac) {
        if (!records.isEmpty()) {
            db.beginTransaction();
            for (DataRecord dataRecord : records) {
                if (dataRecord.getId() > 0) {
                    db.update(getTableName(mac),
                            toContentValues(dataRecord),
                            "_id=" + dataRecord.getId(),
                            null);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row has that id; readList closes the cursor.
     */
    public DataRecord getById(long recordId, String mac) {
        Cursor c = queryById(recordId, mac);
        ArrayList<DataRecord> recordArrayList = readList(c);
        return (recordArrayList == null || recordArrayList.size() <= 0) ? null : recordArrayList.get(0);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryById(long id, String mac) {
        Cursor c = database.query(
                getTableName(mac),
                columns,
                "_id=" + id,
                null,
                null,
                null,
                null,
                null);

        return c;
    }

    /**
     * Selects rows added after id left, changed after uptime right, or listed in ids, and only
     * rows stamped before now. With left 10, right 1000 and ids {"3","7"}, the where clause
     * becomes "(_id>10 or uptime>1000 or _id in (?,?)) and uptime<now", with ids bound to the
     * placeholders. Rows come newest first.
     */
    public Cursor queryUpdated(long left, long right, String[] ids, String mac) {
        String where = "(" + "_id" + ">" + left + " or " + "uptime" + ">" + right;
        if (ids != null && ids.length > 0) {
            int length = ids.length;
            where += " or " + "_id" + " in (";
            for (int index = 0; index < length; index++) {
                where += (index == 0 ? "" : ",") + "?";
            }

            where += ")";
        }
        where += ")";
        where += " and " + "uptime" + "<" + System.currentTimeMillis();
        Cursor c = database.query(
                getTableName(mac),
                columns,
                where,
                ids,
                null,
                null,
                "time desc, _id desc",
                null);

        return c;
    }

    /**
     * Reads from the cursor's current position to the end and closes the cursor in every case. An
     * exception is printed, and the rows read so far are returned.
     */
    private static ArrayList<DataRecord> readList(Cursor c) {
        ArrayList<DataRecord> arrayList = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                arrayList.add(fromCursor(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return arrayList;
    }

    /**
     * Passes limit 0, so queryPage does no paging and returns every row.
     */
    public static ArrayList<DataRecord> queryByType(Context context, int type, String mac, String token) {
        return queryPage(context, type, mac, 0, 0, token);
    }

    /**
     * With a positive limit, "offset,limit" is passed as the provider's sortOrder argument; for
     * example, offset 20 and limit 10 give "20,10". A positive type selects the typed URI with
     * path token/type/mac, and any other type uses the day URI with path token/mac.
     */
    public static ArrayList<DataRecord> queryPage(Context context, int type, String mac, int offset, int limit, String token) {
        String sorOlder = limit > 0 ? offset + "," + limit : null;
        if (type > 0) {
            return readList(context.getContentResolver().query(
                    Uri.withAppendedPath(LightProvider.familyTUri, token + "/" + type + "/" + mac),
                    null,
                    null,
                    null,
                    sorOlder));
        } else {
            return readList(context.getContentResolver().query(
                    Uri.withAppendedPath(LightProvider.familyDUri, token + "/" + mac),
                    null,
                    null,
                    null,
                    sorOlder));
        }
    }

    /**
     * The path here is mac/type/0, and the caller must close the returned cursor.
     */
    public static Cursor queryCursor(Context context, int type, String mac) {
        return context.getContentResolver().query(
                Uri.withAppendedPath(LightProvider.familyTUri, mac + "/" + type + "/" + 0),
                null,
                null,
                null,
                null);
    }

    /**
     * The types are joined with commas and ended with "$", so types 5 and 17 give "5,17$" in the
     * path mac/start/end/ids.
     */
    public static ArrayList<DataRecord> queryRange(Context context, String mac, long start, long end, Long... typeList) {
        String ids = TextUtils.join(",", typeList) + "$";
        return readList(context.getContentResolver().query(
                Uri.withAppendedPath(LightProvider.familyChangeUri, mac + "/" + start + "/" + end + "/" + ids),
                null,
                null,
                null,
                null));
    }

    /**
     * Dates are compared as yyyyMMdd strings. Both non-"0" gives a between range; an end of "0"
     * replaces both bounds. A start of "0" with a real end applies no date filter. sort is passed
     * as the query's limit.
     */
    private static Cursor queryDateRange(SQLiteDatabase db,
                                         String start,
                                         String end,
                                         int type,
                                         String sort, boolean older, String mac) {
        String selections = "";
        String selectionArgs[] = null;
        if (!start.equals("0") && !end.equals("0")) {
            selections = "date" + " between ? and ?";
            selectionArgs = new String[]{start, end};
        } else if (end.equals("0")) {
            // No end date: query from 1910-01-01 up to today
            Calendar calendar = Calendar.getInstance();
            end = String.format(Locale.ENGLISH, "%04d%02d%02d", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            calendar.set(1910, 0, 1, 0, 0, 0);
            start = String.format(Locale.ENGLISH, "%04d%02d%02d", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            selections = "date" + " between ? and ?";
            selectionArgs = new String[]{start, end};
        }
        // The type filter is joined with "and" only when a date clause exists; a type of 0 or less
        // adds no type filter.
        if (type > 0) {
            selections += (TextUtils.isEmpty(selections) ? "" : " and ") + buildTypeSelection(type);
        }
        String orderBy = older ? "time asc, _id desc" :
                "time desc, _id desc";
        Cursor cursor = db.query(getTableName(mac),
                HomeTableDao.columns,
                selections,
                selectionArgs,
                null,
                null,
                orderBy,
                sort);
        return CursorReader.convertCursor(type, true, cursor);
    }

    /**
     * Uses the same day as both bounds, newest first; a day of "0" falls into the branch that
     * covers everything up to today.
     */
    public Cursor queryCursorByDate(String day, int type, String sort, String mac) {
        return queryDateRange(database, day, day, type, sort, false, mac);
    }

    /**
     * Returns each distinct date earlier than day once, newest first, with sort used as the row
     * limit.
     */
    public Cursor queryBeforeDate(String day, int sort, String mac) {
        Cursor cursor = database.query(getTableName(mac),
                new String[]{"date"},
                "date" + "<?",
                new String[]{day},
                "date",
                null,
                "date" + " DESC",
                sort + "");
        cursor = CursorReader.mergeWithPending(cursor);

        return cursor;
    }

    /**
     * ascending picks dates earlier than date and orders them newest first, while false picks
     * later dates oldest first. A positive limit gives "0,limit"; otherwise there is no limit.
     */
    public Cursor queryDatePaged(String mac, int type, String date, boolean ascending, int limit) {
        String selections = buildTypeSelection(type) + " and " + "date" + (ascending ? "<" : ">") + "?";
        String sort = limit > 0 ? 0 + "," + limit : null;
        String orderBy = ascending ? "time desc, _id desc" :
                "time asc, _id desc";
        Cursor cursor = database.query(
                getTableName(mac),
                columns,
                selections,
                new String[]{date},
                null,
                null,
                orderBy,
                sort);

        cursor = CursorReader.mergeWithPending(cursor);
        return cursor;
    }

    /**
     * Returns distinct dates from dateAfter up to but not including dateBefore, newest first. The
     * limit is passed as text, so 0 returns no rows.
     */
    public Cursor queryByDateRange(String dateAfter, String dateBefore, int limit, String mac) {
        Cursor cursor = database.query(getTableName(mac),
                new String[]{"date"},
                "date" + ">=? and " + "date" + "<?",
                new String[]{dateAfter, dateBefore},
                "date",
                null,
                "date" + " DESC",
                limit + "");
        cursor = CursorReader.mergeWithPending(cursor);

        return cursor;
    }

    // Builds the where clause for a type, including the types queried together with it
    private static String buildTypeSelection(int type) {
        String selections;
        // Each pair matches both of its members whichever one is asked for; for example, 17 gives
        // "(type = 5 or type = 17)".
        switch (type) {
            case 14:
            case 15:
                selections = "(type = 14 or type = 15)";
                break;
            case 5:
            case 17:
                selections = "(type = 5 or type = 17)";
                break;
            case 3:
            case 16:
                selections = "(type = 3 or type = 16)";
                break;
            case 6:
            case 18:
                selections = "(type = 6 or type = 18)";
                break;

            case 12:
            case 20:
                selections = "(type = 12 or type = 20)";
                break;
            case 13:
            case 21:
                selections = "(type = 13 or type = 21)";
                break;
            // Only 22 widens to 10 and 9; asking for 10 or 9 alone reaches the default branch and
            // matches that type only.
            case 22:
                selections = "(type = 22 or type = 10 or type = 9)";
                break;
            default:
                selections = "type" + "=" + type;
                break;

        }
        return selections;
    }

    /**
     * asc true orders by time descending and false by time ascending. A positive limit returns the
     * first limit rows; otherwise every matching row is returned.
     */
    public static ArrayList<DataRecord> queryByCategory(SQLiteDatabase db, int type, boolean asc,
                                                        int limit, String mac) {
        String selections = buildTypeSelection(type);
        if (limit > 0) {
            return readList(CursorReader.mergeWithPending(db.query(getTableName(mac),
                    columns,
                    selections,
                    null,
                    null,
                    null,
                    asc ? "time desc, _id desc" :
                            "time asc, _id desc",
                    0 + "," + limit)));
        } else {
            return readList(CursorReader.mergeWithPending(db.query(getTableName(mac),
                    columns,
                    selections,
                    null,
                    null,
                    null,
                    asc ? "time desc, _id desc" :
                            "time asc, _id desc",
                    null)));
        }
    }

    /**
     * Skips the row with the given id and takes times strictly before (ascending) or after time.
     * For example, type 16, id 8, time 500 with ascending gives "(type = 3 or type = 16) and
     * _id!=8 and time<500", newest first.
     */
    public Cursor queryAfter(int type, long id, long time, boolean ascending, int limit, String mac) {
        String selections = buildTypeSelection(type) + " and "
                + "_id" + "!=" + id + " and "
                + "time" + (ascending ? "<" : ">") + time;
        String sort = null;
        if (limit > 0) {
            sort = 0 + "," + limit;
        }
        Cursor cursor = database.query(getTableName(mac),
                columns,
                selections,
                null,
                null,
                null,
                ascending ? "time desc, _id desc" :
                        "time asc, _id desc",
                sort);

        return CursorReader.convertCursor(type, ascending, cursor);
    }

    /**
     * desc sends "DESC" as the provider's sortOrder; otherwise null is sent. The other arguments
     * travel in the path mac/type/start/end/limit.
     */
    public static ArrayList<DataRecord> queryWithFlags(Context context, String mac, int type, long start, long end, boolean desc, int limit) {
        return readList(context.getContentResolver().query(
                Uri.withAppendedPath(LightProvider.familyTtUri, mac + "/" + type + "/" + start + "/" + end + "/" + limit),
                null,
                null,
                null,
                desc ? "DESC" : null));
    }

    /**
     * Collects the first column of each row; a null cursor or an exception gives the strings
     * gathered so far, and the cursor is closed either way.
     */
    public static ArrayList<String> queryStrings(Context context, String mac, String column, int limit, String token) {
        Cursor cursor = null;
        ArrayList<String> strings = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(LightProvider.familyBetweenUri, token + "/" + mac + "/" + column + "/" + limit),
                    null,
                    null,
                    null,
                    null);

            while (null != cursor && cursor.moveToNext()) {
                strings.add(cursor.getString(0));
            }
        } catch (Exception e) {
            return strings;
        } finally {
            closeCursor(cursor);
        }

        return strings;
    }

    public static ArrayList<String> queryStringsByType(Context context, String mac, int type, String token) {
        Cursor cursor = null;
        ArrayList<String> strings = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(LightProvider.familyUri, token + "/" + mac + "/" + type),
                    null,
                    null,
                    null,
                    null);

            // A null cursor throws here; the exception is caught and printed, and an empty list is
            // returned.
            while (cursor.moveToNext()) {
                strings.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return strings;
    }

    public void deleteById(long id, String mac) {
        // Deletes only when the row exists; deleted is set on the local copy read here, which is
        // not returned.
        DataRecord toDel = getById(id, mac);
        if (toDel != null) {
            database.delete(getTableName(mac), "_id" + "=?", new String[]{id + ""});
            toDel.deleted = true;
        }
    }

    public void dropTable(String mac) {
        database.execSQL("DROP TABLE IF EXISTS " + getTableName(mac));
    }

    public void clearTable(String mac) {
        try {
            // Removes every row but keeps the table and its indexes; errors are printed, not
            // thrown.
            database.execSQL("DELETE FROM " + getTableName(mac));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void backupTable(String mac) {
        try {
            // Any earlier backup is replaced. CREATE TABLE AS copies columns and rows but not the
            // primary key or indexes.
            database.execSQL("DROP TABLE IF EXISTS " + getBackupTableName(mac));
            database.execSQL(String.format("CREATE TABLE %s AS SELECT * FROM %s",
                    getBackupTableName(mac),
                    getTableName(mac)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreTable(String mac) {
        // Drop, recreate and copy back run in one transaction; an exception skips
        // setTransactionSuccessful, so everything rolls back. INSERT ... SELECT * needs the
        // backup's columns in the same order as the schema, and the backup table is kept
        // afterwards.
        database.beginTransaction();
        try {
            database.execSQL("DROP TABLE IF EXISTS " + getTableName(mac));
            createTable(mac);
            database.execSQL(String.format("INSERT INTO %s SELECT * FROM %s",
                    getTableName(mac),
                    getBackupTableName(mac)));
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

}
