package ralviza;

import android.app.Dialog;
import android.view.View;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * "Yes" of the firmware update question: closes the question and starts the update with its
 * progress dialog.
 */
public class UpdateConfirmListener implements View.OnClickListener {

    private final CheckUpdataActivity activity;
    private final Dialog dialog;

    public UpdateConfirmListener(CheckUpdataActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
        CheckUpdataActivity.runShowUpdateProgressDialog(activity);
    }
}
