/*
 * Shares one writable Body37 database among callers through a process-wide instance: the first
 * openDatabase call opens it through the helper, and later calls reuse the cached handle while
 * counting opens.
 */
package ralviza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private static volatile DatabaseManager sInstance = null;

    private SQLiteDatabase mDatabase;
    /**
     * Counts openDatabase calls; only the step from zero to one opens the database.
     */
    private AtomicInteger mOpenCount = new AtomicInteger();
    private boolean mIsOpen = false;
    private Body37DatabaseHelper mHelper = null;

    private DatabaseManager(Context context) {
        mHelper = new Body37DatabaseHelper(context.getApplicationContext());
    }

    public static DatabaseManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DatabaseManager.class) {
                if (sInstance == null) {
                    sInstance = new DatabaseManager(context);
                }
            }
        }
        return sInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCount.incrementAndGet() == 1) {
            mDatabase = mHelper.getWritableDatabase();
        }
        return mDatabase;
    }

}
