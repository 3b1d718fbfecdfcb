/*
 * Reads and writes rows of home_table, either directly through the writable database held by a
 * lazily created singleton or through the app's content provider URIs. Rows map to DataRecord
 * through readRecord and toContentValues, and both depend on the fixed order of the columns array.
 * Many queries pass their cursor through convertCursor, mergeWithPending or mergeRelated. These
 * read the rows into records and rebuild an in-memory MatrixCursor in which rows of types 22, 10
 * and 9 collapse into one row per date. Each save posts the record on the bus and then passes it
 * to UploadHomeDao to insert or update.
 */
package ralviza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CursorReader extends BaseDao {

    public static final TableSchema table = new TableSchema(
            "home_table",
            new ColumnInfo[]{
                    new ColumnInfo("_id", "INTEGER", "primary key autoincrement"),
                    new ColumnInfo("time", "INTEGER"),
                    new ColumnInfo("timezone", "INTEGER"),
                    new ColumnInfo("value", "TEXT"),
                    new ColumnInfo("type", "INTEGER"),
                    new ColumnInfo("favorite", "INTEGER"),
                    new ColumnInfo("sub_id", "INTEGER"),
                    new ColumnInfo("date", "TEXT"),
                    new ColumnInfo("uptime", "TEXT")
            }, new String[]{"type", "date", "uptime"});

    /**
     * Writable database used by all instance methods; the static methods take a database or
     * Context instead.
     */
    private SQLiteDatabase db;

    private CursorReader() {
        db = Body37DatabaseHelper.getInstance().getWritableDatabase();
    }

    private static volatile CursorReader instance;

    /**
     * Double-checked locking: the unsynchronized read is a fast path, and the second null check
     * inside the lock keeps two threads from each building an instance; the volatile field makes
     * the finished instance visible to other threads.
     */
    public static CursorReader getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (CursorReader.class) {
            if (instance == null) {
                instance = new CursorReader();
            }
        }
        return instance;
    }

    /**
     * Projection for every direct query and layout for every MatrixCursor here: index 0 is _id, 1
     * time, 2 timezone, 3 value, 4 type, 5 favorite, 6 sub_id, 7 uptime. readRecord and each
     * addRow depend on this order. date is written by toContentValues but is not in this list, so
     * readRecord never reads it back.
     */
    private static final String[] columns = new String[]{"_id", "time", "timezone", "value", "type", "favorite", "sub_id", "uptime"};

    /**
     * Reads by column index rather than by name, so any cursor given here, including provider
     * cursors passed to readList, must follow the columns layout. setTimeAndZone takes the zone
     * (index 2) before the time (index 1), and favorite is true only for a stored 1.
     */
    public static DataRecord readRecord(Cursor cursor) {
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
     * Fills every column except _id, so insert lets the database assign the id and update leaves
     * it alone; callers that need a fixed id add it themselves.
     */
    public static ContentValues toContentValues(DataRecord record) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("time", record.getTime());
        contentValues.put("timezone", record.getTimeZone());
        contentValues.put("value", record.getValue());
        contentValues.put("type", record.getType());
        contentValues.put("sub_id", record.subId);
        contentValues.put("favorite", record.favorite ? 1 : 0);
        contentValues.put("date", record.getDate());
        record.uptime = System.currentTimeMillis(); //每次生成保存数据时都刷新更新时间
        contentValues.put("uptime", record.uptime);
        return contentValues;
    }

    /**
     * Partial update used by updateValue: only value and a fresh uptime are written, and all other
     * columns keep their stored values.
     */
    private static ContentValues buildValueUpdate(String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", value);
        contentValues.put("uptime", System.currentTimeMillis());
        return contentValues;
    }

    private static ContentValues buildValueFavoriteUpdate(String value, boolean favorite) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", value);
        contentValues.put("favorite", favorite ? 1 : 0);
        contentValues.put("uptime", System.currentTimeMillis());
        return contentValues;
    }

    /**
     * Seeds the table with a type 2 row at the fixed _id 1, stamped with the current time and zone
     * offset, on the database passed in rather than the singleton's.
     */
    public static void insertInitialRecord(SQLiteDatabase db) {
        DataRecord record = new DataRecord();
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        record.setType(2);
        ContentValues values = toContentValues(record);
        values.put("_id", 1);
        db.insert("home_table", null, values);
    }

    /**
     * An id above zero means the row is updated in place; otherwise it is inserted and the new
     * rowid is stored on the record. Returns that id, or -1 for a null record or a failed insert.
     * The update's row count is not checked, so the id is returned even when no row matched.
     */
    public long save(DataRecord record) {
        if (record == null) {
            return -1;
        }
        long result = record.getId();
        if (result > 0) {
            db.update("home_table", toContentValues(record), "_id=" + record.getId(), null);
        } else {
            result = db.insert("home_table", null, toContentValues(record));
            record.setId(result);
        }
        // The bus post and backup run after the write, so both see the record with its final id
        // and refreshed uptime.
        BusHolder.getBus().post(ObjectWrapper.of(record));
        backupRecord(record);
        return result;
    }

    /**
     * Updates each record with a positive id inside one transaction; records with id 0 or below
     * are skipped, not inserted. An empty list returns before any transaction starts. Unlike save,
     * nothing is posted or backed up.
     */
    public static void updateAll(SQLiteDatabase db, ArrayList<DataRecord> records) {
        if (records.isEmpty()) {
            return;
        }
        db.beginTransaction();
        for (DataRecord record : records) {
            long id = record.getId();
            if (id > 0) {
                db.update("home_table", toContentValues(record), "_id=" + record.getId(), null);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Tries an insert into the upload table first and updates instead when the insert reports a
     * negative result, so one call covers both new and existing records.
     */
    private static void backupRecord(DataRecord record) {
        if (UploadHomeDao.getInstance().insert(record) < 0) {
            UploadHomeDao.getInstance().update(record);
        }
    }

    /**
     * readList closes the cursor; only the first row is returned, or null when none matched.
     */
    public DataRecord findById(long id) {
        Cursor cursor = queryById(id);
        ArrayList<DataRecord> ret = readList(cursor);
        return ret != null && ret.size() > 0 ? ret.get(0) : null;
    }

    public Cursor queryById(long id) {
        return db.query("home_table", columns, "_id=" + id, null, null, null, null, null);
    }

    /**
     * Selects rows with an id above maxId, an uptime above maxUptime, or an id among updatedIds,
     * and only where uptime is before now. Example: maxId 5, maxUptime 100 and two ids give (_id>5
     * or uptime>100 or _id in (?,?)) and uptime<now, with the ids bound to the placeholders. The
     * result then goes through mergeWithPending.
     */
    public Cursor queryUpdatedSince(long maxId, long maxUptime, String[] updatedIds) {
        String selection = "(_id>" + maxId + " or uptime>" + maxUptime;
        if (updatedIds != null && updatedIds.length > 0) {
            final int len = updatedIds.length;
            selection += " or _id in (";
            for (int i = 0; i < len; i++) {
                // One ? placeholder per id, with a comma before each one after the first.
                selection += (i == 0 ? "" : ",") + "?";
            }
            selection += ")";
        }
        selection += ") and uptime<" + System.currentTimeMillis(); //并且更新时间小于当前系统时间
        Cursor cursor = db.query("home_table", columns, selection, updatedIds, null, null, "time desc, _id desc", null);
        return mergeWithPending(cursor);
    }

    /**
     * Pages by time relative to a pivot: descending takes earlier times, ascending takes later
     * ones, and the current id is always excluded. A limit of 0 or below means no limit; otherwise
     * "0,limit" takes the first limit rows. No grouping is applied here.
     */
    public Cursor queryByTypeBefore(int type, long currentId, long time, boolean isDesc, int limit) {
        String selection = typeSelection(type);
        selection += " and " + "_id" + "!=" + currentId;
        String column = "time";
        selection += " and " + column + (isDesc ? "<" : ">") + time;
        String limitString = limit > 0 ? "0," + limit : null;
        return db.query("home_table", columns, selection,
                null, null, null, isDesc ? "time desc, _id desc" : "time asc, _id desc", limitString);
    }

    public Cursor queryByTypeAndDate(int type, String date, boolean isDesc, int limit) {
        String selection = typeSelection(type);
        selection += " and " + "date" + (isDesc ? "<" : ">") + date;
        // For type 22 the limit is tripled. Its selection matches three stored types, and
        // convertCursor then collapses them into one row per date, so the returned cursor can hold
        // fewer rows than the limit.
        if(limit > 0) {
            limit = type == 22 ? limit * 3 : limit;
        }
        String limitString = limit > 0 ? "0," + limit : null;
        Cursor cursor = db.query("home_table", columns, selection,
                null, null, null, isDesc ? "time desc, _id desc" : "time asc, _id desc", limitString);
        return convertCursor(type, isDesc, cursor);
    }

    public ArrayList<DataRecord> queryListByType(int type, boolean isDesc, int limit) {
        return queryListFromDb(db, type, isDesc, limit);
    }

    /**
     * Static variant on any database; it returns raw rows without grouping, and readList closes
     * the cursor.
     */
    public static ArrayList<DataRecord> queryListFromDb(SQLiteDatabase db, int type, boolean isDesc, int limit) {
        String selection = typeSelection(type);
        String limitString = limit > 0 ? "0," + limit : null;
        return readList(db.query("home_table", columns, selection,
                null, null, null, isDesc ? "time desc, _id desc" : "time asc, _id desc", limitString));
    }

    /**
     * The provider's cursor must follow the columns layout because readRecord reads by index; only
     * the first row is kept.
     */
    public static DataRecord findByIdFromProvider(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(buildItemUri(id), null, null, null, null);
        ArrayList<DataRecord> ret = readList(cursor);
        return ret != null && ret.size() > 0 ? ret.get(0) : null;
    }

    /**
     * The cursor is closed in every case, and rows read before an exception are still returned.
     */
    public static ArrayList<DataRecord> readList(Cursor cursor) {
        ArrayList<DataRecord> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(readRecord(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    public static ArrayList<DataRecord> queryRecords(Context context, int type, String date) {
        return queryRecordsPage(context, type, date, 0, 0);
    }

    /**
     * A size of 0 or below means no limit; otherwise offset and size become a limit string such as
     * "20,10" for offset 20 and size 10, passed in the provider query's sortOrder slot. A positive
     * type uses the type/date URI, and any other type uses the date-only URI.
     */
    public static ArrayList<DataRecord> queryRecordsPage(Context context, int type, String date, int offset, int size) {
        String limit = size <= 0 ? null : offset + "," + size;
        if (type > 0) {
            return readList(context.getContentResolver().query(Uri.withAppendedPath(LightProvider.homeTUri, type + "/" + date), null, null, null, limit));
        } else {
            return readList(context.getContentResolver().query(Uri.withAppendedPath(LightProvider.homeDUri, date), null, null, null, limit));
        }
    }

    public static ArrayList<DataRecord> queryRecordsOrdered(Context context, int type, String date, boolean isDesc, int limit) {
        String sortOrder = null;
        ArrayList<DataRecord> ret;
        try {
            // Type, date and limit are encoded in the path, and the sort slot carries "DESC" or
            // null. Any exception, including one from the provider, yields an empty list.
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(LightProvider.homeTdUri, type + "/" + date + "/" + limit), null, null, null, isDesc ? "DESC" : sortOrder);
            ret = readList(cursor);
        } catch (Exception e) {
            ret = new ArrayList<DataRecord>();
        }
        return ret;
    }

    /**
     * Returns the provider cursor unread, so the caller must close it.
     */
    public static Cursor queryCursorByType(Context context, int type) {
        Uri uri = Uri.withAppendedPath(LightProvider.homeTUri, type + "/0");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return cursor;
    }

    public static ArrayList<DataRecord> queryRecordsByIds(Context context, long minDate, long maxDate, Long... ids) {
        // Ids are joined with commas and ended by a $, e.g. ids 4 and 7 give "4,7$", which follows
        // minDate and maxDate in the path.
        String idString = TextUtils.join(",", ids) + "$";
        return readList(context.getContentResolver().query(Uri.withAppendedPath(LightProvider.homeChangeUri, minDate + "/" + maxDate + "/" + idString), null, null, null, null));
    }

    public ArrayList<DataRecord> queryByDate(String fromDate, int type, String value) {
        // The value argument is passed through as the query's limit string.
        return readList(queryCursorByDate(db, fromDate, type, value));
    }

    public static ArrayList<DataRecord> queryByDateRange(SQLiteDatabase db, String fromDate, String toDate, int type) {
        return readList(queryDateRange(db, fromDate, toDate, type, null, false));
    }

    /**
     * Uses the same date for both bounds, so it covers one day, and the result passes through
     * convertCursor.
     */
    public static Cursor queryCursorByDate(SQLiteDatabase db, String date, int type, String limit) {
        return queryDateRange(db, date, date, type, limit, false);
    }

    // 只读取原生记录，不按日期合并
    public ArrayList<DataRecord> queryListByDay(String date, int type, String value) {
        return readList(queryCursorByDay(db, date, type, value));
    }

    /**
     * Same one-day range as queryCursorByDate but through queryDateRangeRaw, so rows are never
     * grouped or merged.
     */
    public static Cursor queryCursorByDay(SQLiteDatabase db, String day, int type, String limit) {
        return queryDateRangeRaw(db, day, day, type, limit, false);
    }

    /**
     * Maps a type to a WHERE fragment. Paired types match together, 22 also matches 10 and 9, and
     * any other type gives a plain equality. Example: 17 gives (type = 5 or type = 17), and 4
     * gives type=4.
     */
    private static String typeSelection(int type) {
        String ret = "type=";
        if (type == 14 || type == 15) {
            ret = "(type = 14 or type = 15)";
        } else if (type == 5 || type == 17) {
            ret = "(type = 5 or type = 17)";
        } else if (type == 3 || type == 16) {
            ret = "(type = 3 or type = 16)";
        } else if (type == 6 || type == 18) {
            ret = "(type = 6 or type = 18)";
        } else if (type == 12 || type == 20) {
            ret = "(type = 12 or type = 20)";
        } else if (type == 13 || type == 21) {
            ret = "(type = 13 or type = 21)";
        } else if (type == 22) {
            ret = "(type = 22 or type = 10 or type = 9)";
        } else {
            ret += type;
        }
        return ret;
    }

    /**
     * If both dates differ from "0", the filter is an inclusive between on both. If only fromDate
     * is "0", no date filter is applied. If toDate is "0", the range runs from 19100101 to today
     * in yyyyMMdd form. A type of 0 or below adds no type filter, so an unset fromDate with a
     * non-positive type selects every row.
     */
    public static Cursor queryDateRange(SQLiteDatabase db, String fromDate, String toDate, int type, String limit, boolean isAscending) {
        String selection = "";
        String[] selectionArgs = null;
        if (!fromDate.equals("0") && !toDate.equals("0")) {
            selection = "date between ? and ?";
            selectionArgs = new String[]{fromDate, toDate};
        } else if (!toDate.equals("0")){
        } else {
            Calendar now = Calendar.getInstance();
            // Calendar months are zero-based, hence +1, and Locale.ENGLISH keeps the formatted
            // digits ASCII so they compare correctly with stored dates.
            toDate = String.format(Locale.ENGLISH, "%04d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
            now.set(1910, Calendar.JANUARY, 1, 0, 0, 0);
            fromDate = String.format(Locale.ENGLISH, "%04d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
            selection = "date between ? and ?";
            selectionArgs = new String[]{fromDate, toDate};
        }
        if (type > 0) {
            selection += (TextUtils.isEmpty(selection) ? "" : " and ") + typeSelection(type);
        }
        String orderString = isAscending ? "time asc, _id desc" : "time desc, _id desc";
        // convertCursor always receives true here, whatever isAscending is, so grouped type 22
        // rows are ordered by the fixed date rule, not by this flag.
        return convertCursor(type, true, db.query("home_table", columns, selection, selectionArgs, null, null, orderString, limit));
    }

    /**
     * queryDateRangeRaw只读取原生的记录
     */
    public static Cursor queryDateRangeRaw(SQLiteDatabase db, String fromDate, String toDate, int type, String limit, boolean isAscending) {
        String selection = "";
        String[] selectionArgs = null;
        if (!fromDate.equals("0") && !toDate.equals("0")) {
            selection = "date between ? and ?";
            selectionArgs = new String[]{fromDate, toDate};
        } else if (!toDate.equals("0")){
        } else {
            Calendar now = Calendar.getInstance();
            toDate = String.format(Locale.ENGLISH, "%04d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
            now.set(1910, Calendar.JANUARY, 1, 0, 0, 0);
            fromDate = String.format(Locale.ENGLISH, "%04d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
            selection = "date between ? and ?";
            selectionArgs = new String[]{fromDate, toDate};
        }
        if (type > 0) {
            selection += (TextUtils.isEmpty(selection) ? "" : " and ") + typeSelection(type);
        }
        String orderString = isAscending ? "time asc, _id desc" : "time desc, _id desc";
        return db.query("home_table", columns, selection, selectionArgs, null, null, orderString, limit);
    }

    /**
     * Type 22 reads and closes the cursor and returns one grouped row per date. Type 0 mixes
     * grouped rows with the rest through mergeWithPending. Any other type returns the cursor
     * unchanged. isDesc matters only for type 22.
     */
    public static Cursor convertCursor(int type, boolean isDesc, Cursor cursor) {
        if (type == 22) {
            ArrayList<DataRecord> itemsByType = readList(cursor);
            cursor = groupByDate(isDesc, itemsByType);
        } else if (type == 0) {
            cursor = mergeWithPending(cursor);
        }
        return cursor;
    }

    // 按日期把记录合并成一行类型22的数据
    public static Cursor groupByDate(final boolean ascending, ArrayList<DataRecord> recordList) {
        // Groups records by their date string, then emits one row per date built from
        // BodyState.fromItems. Dates are parsed with Integer.parseInt, so each key must be numeric
        // or the sort throws.
        HashMap<String, ArrayList<DataRecord>> map = new HashMap<>();
        for (DataRecord record : recordList) {
            String date = record.getDate();
            ArrayList<DataRecord> items = map.get(date);
            if (null == items) {
                items = new ArrayList<>();
            }
            items.add(record);
            map.put(date, items);
        }
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        Iterator<Map.Entry<String, ArrayList<DataRecord>>> it = map.entrySet().iterator();
        ArrayList<Map.Entry<String,ArrayList<DataRecord>>> entries = new ArrayList<>();
        for (; it.hasNext();) {
            entries.add(it.next());
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, ArrayList<DataRecord>>>() {
            @Override
            public int compare(Map.Entry<String, ArrayList<DataRecord>> lhs, Map.Entry<String, ArrayList<DataRecord>> rhs) {
                // With the flag true, the larger date number comes first (latest day first); with
                // false, the smaller one does.
                return ascending ?
                        Integer.parseInt(rhs.getKey()) - Integer.parseInt(lhs.getKey()) :
                        Integer.parseInt(lhs.getKey()) - Integer.parseInt(rhs.getKey());
            }
        });
        for (Map.Entry<String, ArrayList<DataRecord>> entry : entries) {
            BodyState bodyStateData = BodyState.fromItems(entry.getValue());
            ReminderData journal = bodyStateData.getTag();
            String json = DataUtils.toJson(bodyStateData, BodyState.class);
            // When the state carries a tag, its data is merged into the JSON before the row is
            // added.
            if (null != journal) {
                json = ReminderData.mergeJsonData(json, journal);
            }
            // The synthetic row puts the state's start time in _id, its level in timezone, the
            // JSON in value, 22 as type, the remote flag as favorite, 0 as sub_id and the current
            // time as uptime.
            matrixCursor.addRow(new Object[]{
                    bodyStateData.getStartTime(),
                    bodyStateData.getTime(),
                    bodyStateData.getLevel(),
                    json,
                    22,
                    bodyStateData.isRemote() ? 1 : 0,
                    0L,
                    System.currentTimeMillis()});
        }
        return matrixCursor;
    }


    public static Cursor queryFavorites(SQLiteDatabase db, String limit) {
        // Favorites first pass through mergeRelated, which appends same-day rows of the partner
        // type, and then through mergeWithPending, which folds types 22, 10 and 9 into one row per
        // date.
        Cursor cursor = db.query("home_table", columns, "favorite=1", null, null, null, "time desc, _id desc", limit);
        cursor = mergeRelated(cursor);
        return mergeWithPending(cursor);
    }

    // 把类型22、10、9的记录按日期合并后与其他记录一起按时间排序
    public static Cursor mergeWithPending(Cursor cursor) {
        if (null == cursor) {
            return null;
        }
        ArrayList<DataRecord> recordNo22 = new ArrayList<DataRecord>();
        ArrayList<DataRecord> items = new ArrayList<>();
        try {
            // Read errors are swallowed, and the rows read before the error are kept.
            while (cursor.moveToNext()) {
                DataRecord record = readRecord(cursor);
                boolean isNo22 = record.getType() == 22 || record.getType() == 10 || record.getType() == 9;
                if (isNo22) {
                    recordNo22.add(record);
                } else {
                    items.add(record);
                }
            }
        } catch (Exception e) {
        }
        // With nothing to group, the original cursor is returned rewound to before its first row.
        if (!recordNo22.isEmpty()) {
            // Grouped rows are read back into records so they can be sorted together with the
            // ungrouped ones.
            items.addAll(readList(groupByDate(true, recordNo22)));
        } else {
            cursor.moveToPosition(-1);
            return cursor;
        }
        // Sorts by time descending, as the queries order their rows. A null record compares equal,
        // and equal times keep their order because the sort is stable.
        Collections.sort(items, new Comparator<DataRecord>() {
            @Override
            public int compare(DataRecord o1, DataRecord o2) {
                int i = 0;
                if (null != o1 && null != o2) {
                    long o1Time = o1.getTime();
                    long o2Time = o2.getTime();
                    if (o1Time > o2Time) {
                        i = -1;
                    } else if (o1Time != o2Time) {
                        i = 1;
                    }
                }
                return i;
            }
        });
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // The source cursor is closed only on this path; the caller receives the MatrixCursor
        // instead.
        closeCursor(cursor);
        cursor = matrixCursor;
        for (DataRecord r : items) {
            matrixCursor.addRow(new Object[]{
                    r.getId(),
                    r.getTime(),
                    r.getTimeZone(),
                    r.getValue(),
                    r.getType(),
                    r.favorite ? 1 : 0,
                    r.subId,
                    r.getId() == 0 ? System.currentTimeMillis() : r.uptime});
        }
        return cursor;
    }

    // 对类型10和9的记录补上同一天的另一类型记录
    public static Cursor mergeRelated(Cursor cursor) {
        // Loads every raw type 22, 10 and 9 row: day "0" falls into the default range from
        // 19100101 to today, and queryListByDay skips grouping.
        ArrayList<DataRecord> recordOf22 = CursorReader.getInstance().queryListByDay("0", 22, null);
        ArrayList<DataRecord> items = readList(cursor);
        ArrayList<DataRecord> extraRecords = null;
        Context context = LightApplication.getInstance().getApplicationContext();
        // Related rows are appended once per matching source row, so two type 10 rows on one date
        // add that date's type 9 rows twice. Rows already in items are not checked for.
        for (DataRecord record: items) {
            if (record.getType() == 10) {
                if (null == extraRecords) {
                    extraRecords = new ArrayList<>();
                }
                ArrayList<DataRecord> related = new ArrayList<>();
                for (DataRecord rOf22: recordOf22) {
                    if (rOf22.getType() == 9) {
                        if (record.getDate().equals(rOf22.getDate())) {
                            related.add(rOf22);
                        }
                    }
                }
                if (!related.isEmpty()) {
                    extraRecords.addAll(related);
                }
            } else if (record.getType() == 9) {
                if (null == extraRecords) {
                    extraRecords = new ArrayList<>();
                }
                ArrayList<DataRecord> related = new ArrayList<>();
                for (DataRecord rOf22: recordOf22) {
                    if (rOf22.getType() == 10) {
                        if (record.getDate().equals(rOf22.getDate())) {
                            related.add(rOf22);
                        }
                    }
                }
                if (!related.isEmpty()) {
                    extraRecords.addAll(related);
                }
            }
        }
        // This cursor is fully consumed and closed by readList above; the rebuilt MatrixCursor is
        // returned in its place.
        if (null != extraRecords) {
            items.addAll(extraRecords);
        }
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        for (DataRecord r: items) {
            matrixCursor.addRow(new Object[]{
                    r.getId(),
                    r.getTime(),
                    r.getTimeZone(),
                    r.getValue(),
                    r.getType(),
                    r.favorite ? 1 : 0,
                    r.subId,
                    r.getId() == 0 ? System.currentTimeMillis() : r.uptime});
        }
        return matrixCursor;
    }

    public static Cursor queryAll(Context context) {
        Cursor cursor = context.getContentResolver().query(LightProvider.homeFavUri, null, null, null, null);
        return cursor;
    }

    public static Cursor queryDates(SQLiteDatabase db, String date, int limit) {
        // Returns distinct dates before the given one, latest first; a negative limit means no
        // limit.
        return db.query("home_table", new String[]{"date"}, "date<?", new String[]{date}, "date", null, "date DESC", limit < 0 ? null : "" + limit);
    }

    public static Cursor queryDatesBetween(SQLiteDatabase db, String from, String to, int limit) {
        // from is inclusive and to is exclusive; the limit is always applied.
        return db.query("home_table", new String[]{"date"}, "date>=? and date<?", new String[]{from, to}, "date", null, "date DESC", "" + limit);
    }

    public static int countByDateRange(SQLiteDatabase db, String dateStart, String dateEnd, boolean isV1) {
        // Counts distinct dates, not rows, in the inclusive range that have any of the listed
        // types; when isV1 is false, types 14, 15 and 25 also count.
        String selection = "date between ? and ? and type in (" + "5, 3, 6, 10, 9, 8, 17, 16, 7, 18";
        selection += isV1 ? "" : ", 14, 15, 25";
        selection += ")";
        String[] selectionArgs = {dateStart, dateEnd};
        Cursor cursor = db.query("home_table", new String[]{"date"}, selection, selectionArgs, "date", null, null, null);
        int result = cursor.getCount();
        closeCursor(cursor);
        return result;
    }

    public static ArrayList<String> queryValuesByDateType(Context context, String dateStart, String dateEnd, int type) {
        Cursor cursor = null;
        ArrayList<String> result = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(LightProvider.homeBetweenUri, dateStart + "/" + dateEnd + "/" + type), null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // Only the first column of each provider row is read, as a string; on an
                // exception, the values read so far are returned.
                result.add(cursor.getString(0));
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public static ArrayList<String> queryValues(Context context, String date, int type) {
        Cursor cursor = null;
        ArrayList<String> result = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(LightProvider.homeUri, date + "/" + type), null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public static int updateById(SQLiteDatabase db, long id, ContentValues contentValues) {
        // After a successful direct update, the row is read back and sent to backup; unlike save,
        // nothing is posted on the bus.
        int updateResult = db.update("home_table", contentValues, "_id=" + id, null);
        if (updateResult > 0) {
            DataRecord record = getInstance().findById(id);
            backupRecord(record);
        }
        return updateResult;
    }

    private static Uri buildItemUri(long id) {
        return Uri.withAppendedPath(LightProvider.homeIdUri, Long.toString(id));
    }

    public static int updateValue(Context context, long id, String value) {
        // Goes through the provider with the item URI; only value and a fresh uptime change, and
        // the provider's row count is returned.
        return context.getContentResolver().update(buildItemUri(id), buildValueUpdate(value), null, null);
    }

    public static int updateValueFavorite(Context context, long id, String value, boolean favorite) {
        return context.getContentResolver().update(buildItemUri(id), buildValueFavoriteUpdate(value, favorite), null, null);
    }

    /**
     * Deletes the row, then marks the in-memory copy deleted and calls save. The copy keeps its
     * positive id, so save issues an update that matches no row, yet still posts the record on the
     * bus and backs it up with the deleted flag. Returns the delete count, or 0 when no row had
     * this id.
     */
    public int deleteById(long id) {
        int result = 0;
        DataRecord record = findById(id);
        if (record != null) {
            result = db.delete("home_table", "_id=?", new String[]{id + ""});
            record.deleted = true;
            if (save(record) < 0) {
                UploadHomeDao.getInstance().update(record);
            }
        }
        return result;
    }

    public static void deleteRemote(long dateTime) {
        // Deletes through the provider with the time in the path; any exception is ignored.
        Uri uri = Uri.withAppendedPath(LightProvider.homeDeleteUri, Long.toString(dateTime));
        try {
            LightApplication.getInstance().getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
        }
    }

}
