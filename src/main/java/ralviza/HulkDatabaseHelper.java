/*
 * Manages hulk.db at version 5, whose two tables, hulk data and hulk info, are created with their
 * indexes on a fresh database. Upgrades chain: each branch applies one version's changes and
 * recurses with the next old version. A version-1 database therefore passes through the table
 * rebuild, the version-3 columns and the version-4 column in turn. A database at any version no
 * branch matches is left unchanged.
 */
package ralviza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdenor.light.LightApplication;

public class HulkDatabaseHelper extends SQLiteOpenHelper {


    private static volatile HulkDatabaseHelper sInstance;

    public static HulkDatabaseHelper getInstance() {
        if (sInstance == null) {
            synchronized (HulkDatabaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new HulkDatabaseHelper(LightApplication.getInstance());
                }
                return sInstance;
            }
        }
        return sInstance;
    }

    private HulkDatabaseHelper(Context context) {
        super(context, "hulk.db", null, 5);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    private TableSchema[] getTables() {
        return new TableSchema[] {
                HulkDataTable.TABLE,
                HulkInfoTable.TABLE,
        };
    }

    /**
     * Tables are created in getTables order, each followed by its indexes when its schema lists
     * any.
     */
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
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 || oldVersion == 2) {
            // The old table is renamed first because the create statement uses if not exists and
            // would do nothing while a table of that name is present; only the nine listed columns
            // are copied across, and then the backup is dropped.
            db.execSQL("ALTER TABLE hulk_data_table RENAME TO hulk_table_bak");
            db.execSQL(HulkDataTable.TABLE.getCreateTableSql());
            db.execSQL("INSERT INTO hulk_data_table(factory_id,date,value,height,weight,score,insurance,result,uptime) SELECT factory_id,date,value,height,weight,score,insurance,result,uptime FROM hulk_table_bak");
            db.execSQL("DROP TABLE hulk_table_bak");
            // Continues as version 3 so the info-table columns are added as well.
            onUpgrade(db, 3, 5);
        } else if (oldVersion == 3) {
            db.execSQL("alter table hulk_info_table add column insurance_type text");
            db.execSQL("alter table hulk_info_table add column version integer");
            db.execSQL("alter table hulk_info_table add column remote_version integer");
            onUpgrade(db, 4, 5);
        } else if (oldVersion == 4) {
            // Final step; it does not recurse.
            db.execSQL("alter table hulk_info_table add column detail text");
        }
    }
}
