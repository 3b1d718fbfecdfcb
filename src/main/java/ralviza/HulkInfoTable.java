/*
 * Stores insurance policies in hulk_info_table and maps them to and from InsurancePolicy objects.
 * Static methods go through the application's ContentResolver on hulkIUri. The lazily created
 * singleton runs raw queries and writes on the helper's writable database. toContentValues
 * flattens a policy: it strips hyphens from the start date, derives an end date and stores detail
 * as JSON. fromCursor reads the COLUMNS projection back by index.
 */
package ralviza;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.HulkInfoDetailActivity;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class HulkInfoTable extends BaseDao {

    /**
     * Created on the first call to getInstance and kept for the life of the process.
     */
    private static HulkInfoTable instance;
    private SQLiteDatabase db;

    public static final TableSchema TABLE = new TableSchema("hulk_info_table",
            new ColumnInfo[]{
            new ColumnInfo("id", "INTEGER", "primary key"),
            new ColumnInfo("factory_type", "TEXT not null"),
            new ColumnInfo("insurance_id", "TEXT"),
            new ColumnInfo("insurance_type", "TEXT"),
            new ColumnInfo("name", "INTEGER"),
            new ColumnInfo("app_id", "INTEGER"),
            new ColumnInfo("amount", "INTEGER"),
            new ColumnInfo("gender", "INTEGER"),
            new ColumnInfo("birthday", "TEXT"),
            new ColumnInfo("start_date", "TEXT"),
            new ColumnInfo("end_date", "TEXT"),
            new ColumnInfo("bind_date", "TEXT"),
            new ColumnInfo("status", "INTEGER"),
            new ColumnInfo("version", "INTEGER"),
            new ColumnInfo("remote_version", "INTEGER"),
            new ColumnInfo("detail", "TEXT")
            });

    /**
     * The order must match the indices 0 to 15 that fromCursor reads, so a change here needs the
     * same change there.
     */
    public static final String[] COLUMNS = new String[]{"id", "factory_type", "insurance_id",
        "insurance_type", "name", "app_id", "amount",
        "gender", "birthday", "start_date",
        "end_date", "bind_date", "status", "version",
        "remote_version", "detail"

    };

    private HulkInfoTable(){
        db = HulkDatabaseHelper.getInstance().getWritableDatabase();
    }

    public static HulkInfoTable getInstance(){
        if(instance == null)
            instance = new HulkInfoTable();
        return instance;
    }

    /**
     * Only a policy whose factoryId equals this one literal is stored, and the others return
     * without writing. Every stored policy gets id 1, so each insert targets the same primary key.
     */
    public static void insertInfo(InsurancePolicy policy) {
        ContentValues values = new ContentValues();
        if (policy.factoryId.equals("ltMbiPqV")) {
            values.put("id", 1);
        }else
            return;
        // toContentValues sets no id, so the 1 put above survives putAll.
        values.putAll(toContentValues(policy));
        ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
        contentResolver.insert(LightProvider.hulkIUri, values);
    }

    /**
     * Returns the first row that matches both factory type and policy id. It returns null when
     * nothing matches or the cursor is null. The finally block closes the cursor even after a
     * return.
     */
    public static InsurancePolicy findInfo(String factoryType, String policyId) {
        Cursor cursor = null;
        ContentResolver resolver = LightApplication.getInstance().getContentResolver();
        String where = "factory_type = ? and insurance_id = ?";
        cursor = resolver.query(LightProvider.hulkIUri, COLUMNS,
                where, new String[]{factoryType, policyId}, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return fromCursor(cursor);
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return null;
    }

    /**
     * Builds the values that insertInfo and updateInfo write. It never sets id.
     */
    private static ContentValues toContentValues(InsurancePolicy item) {
        ContentValues values = new ContentValues();
        values.put("factory_type", item.factoryId);
        values.put("insurance_type", item.insuranceType);
        values.put("insurance_id", item.policyId); //保险单号
        values.put("name", item.name);//被保人姓名
        values.put("app_id", item.appId);
        values.put("amount", item.basisInsuranceAmount);//保险金额
        values.put("gender", item.sex);
        values.put("birthday", item.dateOfBirth);
        // Hyphens are removed before the date is stored and parsed, so start_date is kept without
        // separators.
        String startDate = item.startDate.replace("-", "");
        values.put("start_date", startDate);
        Calendar calendar = DataUtils.parseCalendar(startDate);
        DataUtils.clearTimeOfDay(calendar);
        // 结束日期 = 开始日期 + 年数 - 1天
        if (!TextUtils.isEmpty(item.insuranceDuration)) {
            int years = Integer.valueOf(item.insuranceDuration);
            Calendar end = Calendar.getInstance();
            // Copies the millis into a fresh Calendar, so the parsed start calendar is not
            // modified.
            end.setTimeInMillis(calendar.getTimeInMillis());
            end.add(Calendar.YEAR, years);
            end.add(Calendar.DAY_OF_YEAR, -1);
            values.put("end_date", DataUtils.formatDay(end.getTimeInMillis()));
        }
        values.put("bind_date", item.createTime);
        values.put("status", item.policyStatus);
        values.put("version", item.version);
        // reportFlag is stored under remote_version, and fromCursor reads index 14 back into
        // reportFlag.
        values.put("remote_version", item.reportFlag);
        values.put("detail", DataUtils.toJson(item.detail, HulkInfoDetailActivity.SavedInfo.class));
        return values;
    }

    /**
     * Rewrites every mapped column of the rows that match the policy id and factory. id is left as
     * it is.
     */
    public static void updateInfo(InsurancePolicy item) {
        ContentValues values = toContentValues(item);
        String where = "insurance_id = ? and factory_type = ?";
        String[] whereArgs = new String[]{item.policyId, item.factoryId};
        ContentResolver resolver = LightApplication.getInstance().getContentResolver();
        resolver.update(LightProvider.hulkIUri, values, where, whereArgs);
    }

    public static void clear() {
        ContentResolver resolver = LightApplication.getInstance().getContentResolver();
        resolver.delete(LightProvider.hulkIUri, null, null);
    }

    /**
     * moveToFirst followed by the isAfterLast loop gives an empty list for an empty cursor. A null
     * cursor also gives an empty list.
     */
    public static ArrayList<InsurancePolicy> listInfos() {
        ContentResolver resolver = LightApplication.getInstance().getContentResolver();
        Cursor cursor = resolver.query(LightProvider.hulkIUri, COLUMNS, null, null, null, null);
        ArrayList<InsurancePolicy> items = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                items.add(fromCursor(cursor));
                cursor.moveToNext();
            }
            closeCursor(cursor);
        }
        return items;
    }

    /**
     * Each field is read by its position in COLUMNS. Column 0 (id) goes into syncStatus.
     */
    private static InsurancePolicy fromCursor(Cursor cursor) {
        InsurancePolicy item = new InsurancePolicy();
        item.syncStatus = cursor.getInt(0);
        item.factoryId = cursor.getString(1);
        item.policyId = cursor.getString(2);
        item.insuranceType = cursor.getString(3);
        item.name = cursor.getString(4);
        item.appId = cursor.getString(5);
        item.basisInsuranceAmount = cursor.getString(6);
        item.sex = cursor.getString(7);
        item.dateOfBirth = cursor.getString(8);
        item.startDate = cursor.getString(9);
        item.endDate = cursor.getString(10);
        item.createTime = cursor.getString(11);
        item.policyStatus = cursor.getInt(12);
        item.version = cursor.getInt(13);
        item.reportFlag = cursor.getInt(14);
        // detail is parsed from JSON back into the SavedInfo type it was written from.
        item.detail = DataUtils.fromJson(cursor.getString(15), HulkInfoDetailActivity.SavedInfo.class);
        return item;
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("hulk_info_table", columns, selection, selectionArgs, null, null, sortOrder);
    }

    public int update(ContentValues values, String where, String[] whereArgs) {
        return db.update("hulk_info_table", values, where, whereArgs);
    }

    public long insert(ContentValues values) {
        return db.insert("hulk_info_table", null, values);
    }

    public int delete(String where, String[] whereArgs) {
        return db.delete("hulk_info_table", where, whereArgs);
    }
}
