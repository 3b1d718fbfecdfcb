package ralviza;

import android.content.DialogInterface;
import android.os.Message;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * Closing the "update failed" dialog makes the check-update screen read the version again
 * (message 1010).
 */
public class FailureCancelListener implements DialogInterface.OnCancelListener {

    private final CheckUpdataActivity activity;

    public FailureCancelListener(CheckUpdataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.handleMessage(Message.obtain(null, 1010));
    }
}
