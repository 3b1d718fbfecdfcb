/*
 * Manages family.db at version 2, where creation does nothing and the only upgrade is from version
 * 1 to 2. That upgrade rewrites the stored records of each primary family entry from
 * FamilyFriendManager. For each primary entry it queries that entry's records by uid, splits them
 * with GuestInfoStore.processGuestInfoRequest and writes both groups back through HomeTableDao.
 * Any other version pair changes nothing.
 */
package ralviza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdenor.light.LightApplication;

import java.util.ArrayList;

public class FamilyDatabaseHelper extends SQLiteOpenHelper {


    public static volatile FamilyDatabaseHelper sInstance;

    /**
     * Double-checked locking on the volatile field builds one instance from the application
     * context.
     */
    public static FamilyDatabaseHelper getInstance() {
        if (sInstance == null) {
            synchronized (FamilyDatabaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new FamilyDatabaseHelper(LightApplication.getInstance());
                }
                return sInstance;
            }
        }
        return sInstance;
    }

    private FamilyDatabaseHelper(Context context) {
        super(context, "family.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            for (FamilyFriendManager.FamilyFriend primaryFamily : FamilyFriendManager.getInstance().getAll()) {
                // Both lists are rebuilt for each family, so records of different families are
                // never written together.
                ArrayList<DataRecord> otherRecords = new ArrayList<>();
                ArrayList<DataRecord> guestInfoRecords = new ArrayList<>();
                if (primaryFamily.isPrimary()) {
                    String familyId = primaryFamily.uid;
                    ArrayList<DataRecord> recordList;
                    // A failed query for one family prints the stack trace and moves on to the
                    // next family, leaving that family's records unchanged.
                    try {
                        recordList = HomeTableDao.queryByCategory(db,
                                14, true, 0, familyId);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Records for which processGuestInfoRequest returns false are written first,
                    // then those for which it returns true.
                    for (DataRecord record : recordList) {
                        if (GuestInfoStore.processGuestInfoRequest(record)) {
                            guestInfoRecords.add(record);
                        } else {
                            otherRecords.add(record);
                        }
                    }
                    HomeTableDao.updateAll(db, otherRecords, familyId);
                    HomeTableDao.updateAll(db, guestInfoRecords, familyId);
                }
            }
        }
    }
}
