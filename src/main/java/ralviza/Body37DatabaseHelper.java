/*
 * Owns the schema of the body37_light.db SQLite database at version 16. A fresh database gets
 * every table listed by getTables, with its indexes, and then an initial record. Upgrades walk
 * older versions forward: each branch applies one version's changes and calls onUpgrade again with
 * a later old version, so a single call from an old database runs every later step in turn. A
 * downgrade, or an old version that no branch matches, drops the listed tables and builds them
 * again, losing their rows.
 */
package ralviza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdenor.light.LightApplication;

import java.util.ArrayList;

public class Body37DatabaseHelper extends SQLiteOpenHelper {

    private static volatile Body37DatabaseHelper sInstance;

    /**
     * Double-checked locking over the volatile field creates at most one instance, built on the
     * application context; both returns yield that same object once it is set.
     */
    public static Body37DatabaseHelper getInstance() {
        if (sInstance == null) {
            synchronized (Body37DatabaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new Body37DatabaseHelper(LightApplication.getInstance());
                }
                return sInstance;
            }
        }
        return sInstance;
    }

    public Body37DatabaseHelper(Context context) {
        this(context, "body37_light.db", null, 16);
    }

    public Body37DatabaseHelper(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * These tables are created on a fresh database and dropped on a reset; a new array is built on
     * each call.
     */
    private TableSchema[] getTables() {
        return new TableSchema[] {
                CursorReader.table,
                FatigueDao.table,
                MoodDao.table,
                BloodPressureDao.table,
                SleepDao.getInstance().table,
                SportHourDao.TABLE,
                SportDayDao.getInstance().table,
                ChartRecordDao.table,
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    private void createAllTables(SQLiteDatabase db) {
        final TableSchema[] tables = getTables();
        for (TableSchema table : tables) {
            db.execSQL(table.getCreateTableSql());
            final String[] indexSql = table.getCreateIndexSql();
            if (indexSql != null) {
                for (String index : indexSql) {
                    db.execSQL(index);
                }
            }
        }
        // Runs after the loop so the table it writes into already exists.
        CursorReader.insertInitialRecord(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTables(db);
        createAllTables(db);
    }

    private void dropAllTables(SQLiteDatabase db) {
        final TableSchema[] tables = getTables();
        for (TableSchema table : tables) {
            db.execSQL("drop table if exists " + table.getName());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example from version 9: this branch adds three sport_hour columns, then recurses as 10
        // to add home_table.uptime filled from time, as 11 to create the upload table and its
        // indexes, as 12 to create the chart record table, and finally as 15 to rewrite the stored
        // records. The branches for 9, 10, 11 and 15 also require newVersion 16; any other pairing
        // with those old versions falls to the drop-and-recreate branch.
        if (oldVersion == 9 && newVersion == 16) {
            db.execSQL("alter table sport_hour add column run_time integer");
            db.execSQL("alter table sport_hour add column walk_time integer");
            db.execSQL("alter table sport_hour add column extra_time integer");
            onUpgrade(db, 10, 16);
        } else if (oldVersion == 10 && newVersion == 16) {
            db.execSQL("alter table home_table add column uptime integer");
            db.execSQL("update home_table set uptime = time");
            onUpgrade(db, 11, 16);
        } else if (oldVersion == 11 && newVersion == 16) {
            db.execSQL(UploadDao.table.getCreateTableSql());
            String[] createIndexSql = UploadDao.table.getCreateIndexSql();
            if (createIndexSql != null) {
                for (String aCreateIndexSql : createIndexSql) {
                    db.execSQL(aCreateIndexSql);
                }
            }
            onUpgrade(db, 12, 16);
        } else if (oldVersion == 13 || oldVersion == 12) {
            db.execSQL(ChartRecordDao.table.getCreateTableSql());
            onUpgrade(db, 15, 16);
        } else if (oldVersion == 14) {
            // An SQLiteException from this statement is swallowed, so the upgrade still goes on to
            // the version-15 step.
            try {
                db.execSQL("alter table chr add column state integer");
            } catch (SQLiteException e) {
                // do nothing
            }
            onUpgrade(db, 15, 16);
        } else if (oldVersion == 15 && newVersion == 16) {
            // Queried records are split by GuestInfoStore.processGuestInfoRequest; records for
            // which it returns false are written back first, then those for which it returns true.
            ArrayList<DataRecord> otherRecords = new ArrayList<>();
            ArrayList<DataRecord> guestInfoRecords = new ArrayList<>();
            for (DataRecord record : CursorReader.queryListFromDb(db,
                    14, true, 0)) {
                if (GuestInfoStore.processGuestInfoRequest(record)) {
                    guestInfoRecords.add(record);
                } else {
                    otherRecords.add(record);
                }
            }
            CursorReader.updateAll(db, otherRecords);
            CursorReader.updateAll(db, guestInfoRecords);
        } else {
            // Any other pair, for example version 5 to 16, loses every row in the listed tables.
            dropAllTables(db);
            createAllTables(db);
        }
    }
}
