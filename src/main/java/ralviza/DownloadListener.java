package ralviza;

import android.os.Message;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * Passes the bracelet's update progress to the check-update screen as message 1020 (arg1 the
 * percentage or a negative status, arg2 the part being sent).
 */
public class DownloadListener extends OtaProgressReceiver {

    private final CheckUpdataActivity activity;

    public DownloadListener(CheckUpdataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOtaProgress(int progress, int error) {
        activity.handleMessage(Message.obtain(null, 1020, progress, error));
    }
}
