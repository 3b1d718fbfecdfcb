/*
 * Shows a check-in result in a data-bound layout under the HulkDialog style. The binding gets the
 * result and a click handler whose onCloseClick dismisses the dialog.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evdenor.light.R;

public class HulkCheckInResultDialog extends Dialog {
    public HulkCheckInResultDialog(Context context, CheckInResult checkInResult) {
        super(context, R.style.HulkDialog);

        DialogHulkCheckInResultBinding dataBinding =
                DataBinder.inflate(LayoutInflater.from(getContext()), R.layout
                        .dialog_hulk_check_in_result, null, false);
        setContentView(dataBinding.getRoot());
        dataBinding.setCheckInResult(checkInResult);
        dataBinding.setClickHandler(new ClickHandler());
    }

    /**
     * An inner class, so its handler method can call the enclosing dialog's dismiss.
     */
    public class ClickHandler {
        public void onCloseClick(View view) {
            dismiss();
        }
    }
}
