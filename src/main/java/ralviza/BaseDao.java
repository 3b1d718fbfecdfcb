package ralviza;

import android.database.Cursor;

/**
 * Base of the table classes: each subclass describes its table with a TableSchema and reads and
 * writes it through the database it is given.
 */
public abstract class BaseDao {

    /**
     * Closes a cursor that may be null or already closed.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
