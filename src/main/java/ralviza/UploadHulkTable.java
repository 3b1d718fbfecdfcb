/*
 * Queues health records for upload in upload_hulk_table, kept in the upload database and reached
 * through a double-checked singleton. insert stores a record's JSON with the current user's height
 * and weight and the given factory id. listByDate and listAll rebuild HealthRecord objects, then
 * overwrite id, date, height and weight from the columns. Rows are removed by a list of ids, by
 * date and factory, or all at once.
 */
package ralviza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdenor.light.model.UserModel;

import java.util.ArrayList;

public class UploadHulkTable extends BaseDao {

    private static volatile UploadHulkTable instance;
    private SQLiteDatabase db;
    /**
     * date is the primary key with replace on conflict, so the table holds one row per date. A
     * second insert for the same date replaces the first whatever its factory_id.
     */
    private static final ColumnInfo[] COLUMN_DEFS = new ColumnInfo[]{
        new ColumnInfo("_id", "INTEGER"),
            new ColumnInfo("date", "TEXT", "primary key ON CONFLICT REPLACE"),
            new ColumnInfo("value", "TEXT"),
            new ColumnInfo("height", "INTEGER"),
            new ColumnInfo("weight", "INTEGER"),
            new ColumnInfo("factory_id", "TEXT")
    };

    public static final TableSchema TABLE = new TableSchema(
            "upload_hulk_table", COLUMN_DEFS);

    /**
     * Leaves out factory_id. fromCursor reads these five columns by index.
     */
    private static final String[] COLUMNS = new String[]{"_id", "date", "value",
        "height", "weight"};

    private UploadHulkTable(){
        db = UploadDatabaseHelper.getInstance().getWritableDatabase();
    }

    public static UploadHulkTable getInstance(){
        if(instance == null){
            synchronized (UploadHulkTable.class){
                if(instance == null){
                    instance = new UploadHulkTable();
                }
            }
        }
        return instance;
    }

    public long deleteByIds(ArrayList<Long> ids) {
        // The ids are joined with commas straight into the IN clause, with no bind arguments. For
        // example, ids 3 and 7 give "_id in (3,7)".
        String selection = "_id in (" + TextUtils.join(",", ids) + ")";
        return db.delete("upload_hulk_table", selection, null);
    }

    public long deleteByDateAndFactory(String date, String factoryId) {
        return db.delete("upload_hulk_table", "date = ? and factory_id = ?",
                new String[]{date, factoryId});
    }

    public void clear() {
        db.delete("upload_hulk_table", null, null);
    }

    public long insert(HealthRecord r, String factoryId) {
        ContentValues values = new ContentValues();
        // _id copies the record's own id rather than one assigned by this table.
        values.put("_id", r.id);
        values.put("date", r.date);
        String value = DataUtils.toJson(r, HealthRecord.class);
        values.put("value", value);
        UserModel user = DataUtils.getCurrentUser();
        values.put("height", user.getHeight());
        values.put("weight", user.getWeight());
        values.put("factory_id", factoryId);
        return db.insert("upload_hulk_table", null, values);
    }


    public ArrayList<HealthRecord> listByDate(String date) {
        String sel = null;
        String[] args = null;
        // A null or empty date means no filter and every row is read, which is what listAll relies
        // on.
        if (!TextUtils.isEmpty(date)) {
            sel = "date=? ";
            args = new String[]{date};
        }
        Cursor cursor = db.query("upload_hulk_table", COLUMNS, sel, args, null, null, null);
        ArrayList<HealthRecord> datas = new ArrayList<>();
        // For an empty cursor, isAfterLast is already true, so the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            datas.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return datas;
    }

    public ArrayList<HealthRecord> listAll() {
        return listByDate("");
    }

    private HealthRecord fromCursor(Cursor cursor) {
        // The id is read as an int and widened to long.
        final long id = cursor.getInt(0);
        final String date = cursor.getString(1);
        final String data = cursor.getString(2);
        final int height = cursor.getInt(3);
        final int weight = cursor.getInt(4);
        // The JSON is parsed first, then the column values overwrite id, height, weight and date.
        final HealthRecord r = DataUtils.fromJson(data, HealthRecord.class);
        r.id = id;
        r.height = height;
        r.weight = weight;
        r.date = date;
        return r;
    }

}
