package ralviza;

import android.content.DialogInterface;
import android.os.Message;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * Closing the "updating" dialog brings the check-update screen's version and buttons up to date
 * (message 1010).
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {

    private final CheckUpdataActivity activity;

    public DialogCancelListener(CheckUpdataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.handleMessage(Message.obtain(null, 1010));
    }
}
