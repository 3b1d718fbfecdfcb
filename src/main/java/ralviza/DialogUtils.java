package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

/**
 * Dialogs around a ready-made view.
 */
public class DialogUtils {

    /**
     * A title-less dialog showing the view; it is not shown yet.
     */
    public static Dialog create(Context context, View view, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
