/*
 * Opens the "upload.db" database at version 6 as a singleton on the application context. On first
 * creation, it creates each table in tables together with its index statements. When an older
 * version is found, onUpgrade moves the data forward one version per step until it reaches 6.
 */
package ralviza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdenor.light.LightApplication;

import java.util.ArrayList;

public class UploadDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "upload.db";
    private static final int DATABASE_VERSION = 6;

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built helper.
     */
    public static volatile UploadDatabaseHelper instance;

    /**
     * Tables are created in this order; each TableSchema supplies its own create and index SQL.
     */
    private static TableSchema[] tables = {
            UploadHomeDao.table,
            UploadDao.table,
            UploadHulkTable.TABLE
    };


    public static UploadDatabaseHelper getInstance() {

        if (instance == null) {
            synchronized (UploadDatabaseHelper.class) {
                if (instance == null) {
                    instance = new UploadDatabaseHelper(LightApplication.getInstance());
                }
            }
        }
        return instance;
    }

    private UploadDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableSchema item : tables) {
            db.execSQL(item.getCreateTableSql());
            String[] indexSql = item.getCreateIndexSql();

            if (indexSql != null) {
                for (String aIndexSql : indexSql) {
                    db.execSQL(aIndexSql);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step migrates one schema version and then runs the next step
        if (oldVersion == 1 && newVersion == 6) {
            // Recreates upload_home_table with an _id that replaces rows on conflict and copies
            // the old rows back. SELECT * needs the old table to have exactly these seven columns
            // in this order.
            db.execSQL("ALTER TABLE upload_home_table RENAME TO upload_home_table_bak");
            db.execSQL("CREATE TABLE if not exists upload_home_table (_id INTEGER primary key ON CONFLICT REPLACE," +
                    "type INTEGER," +
                    "date TEXT," +
                    "time INTEGER," +
                    "timezone INTEGER," +
                    "value TEXT," +
                    "state INTEGER)");
            db.execSQL("INSERT INTO upload_home_table SELECT * FROM upload_home_table_bak");
            db.execSQL("DROP TABLE upload_home_table_bak");
            onUpgrade(db, 2, 6);
        } else if (oldVersion == 2 && newVersion == 6) {
            long endTime = System.currentTimeMillis();
            ArrayList<UploadRawDataModel> list = new ArrayList<>();
            // Loads every row stamped between 0 and now, newest first, before any of them is
            // changed.
            Cursor c = db.query("upload_table", UploadDao.columns, "time<=? and time>=?", new String[]{endTime + "", 0L + ""}, null, null, "time desc");
            // On an empty table isAfterLast is true at once, so the loop is skipped.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                UploadRawDataModel model = UploadDao.fromCursor(c);
                list.add(model);
                c.moveToNext();
            }
            c.close();


            for (UploadRawDataModel t : list) {
                // Types 3 and 6 have their value reset to "0". For type 5, keys inside the value
                // text are renamed, so "bph":120 becomes "Sbp":120. A null value for type 5 would
                // throw.
                switch (t.type) {
                    case 3:
                        t.value = 0 + "";
                        break;
                    case 5:
                        t.value = t.value.replace("bph", "Sbp");
                        t.value = t.value.replace("bpl", "Dbp");
                        t.value = t.value.replace("bs", "Bfr");
                        break;
                    case 6:
                        t.value = 0 + "";
                        break;
                }
            }

            for (UploadRawDataModel t : list) {
                // Each row is updated in its own transaction.
                db.beginTransaction();
                ContentValues cv = UploadDao.toContentValues(t, true);
                db.update("upload_table", cv, "_id=" + t.id, null);
                db.setTransactionSuccessful();
                db.endTransaction();

            }
            onUpgrade(db, 3, 6);
        } else if (oldVersion == 3 && newVersion == 6) {
            // Adds the is_delete column to upload_home_table.
            db.execSQL("alter table upload_home_table add column is_delete integer");
            onUpgrade(db, 4, 6);
        } else if (oldVersion == 4 && newVersion == 6) {
            db.execSQL(UploadHulkTable.TABLE.getCreateTableSql());
            onUpgrade(db, 5, 6);
        }else if (oldVersion == 5 && newVersion == 6) {
            // Drops upload_hulk_table with all its rows and creates it again from the current
            // schema.
            db.execSQL("drop table if exists upload_hulk_table");
            db.execSQL(UploadHulkTable.TABLE.getCreateTableSql());
        }
    }
}
