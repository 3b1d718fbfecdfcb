package ralviza;

import android.os.AsyncTask;
import android.os.Message;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * Checks for new app and firmware versions off the UI thread, then lets the check-update screen
 * show the result (message 1010).
 */
public class VersionReadTask extends AsyncTask<Void, Void, Void> {

    private final CheckUpdataActivity activity;

    public VersionReadTask(CheckUpdataActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppUpdater.checkUpdates();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!activity.isFinishing()) {
            activity.handleMessage(Message.obtain(null, 1010));
        }
    }
}
