/*
 * Builds a dialog cancel listener that cancels the given AsyncTask with interruption allowed, or
 * returns null when no task is given.
 */
package ralviza;

import android.content.DialogInterface;
import android.os.AsyncTask;

public class AsyncTaskCancelHelper {
    public static DialogInterface.OnCancelListener createCancelListener(final AsyncTask<?, ?, ?> t) {
        return t == null ? null : new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                t.cancel(true);
            }
        };
    }
}
