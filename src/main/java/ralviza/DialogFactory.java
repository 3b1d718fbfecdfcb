/*
 * Builds dialogs that show a message: a platform ProgressDialog in determinate mode, or the custom
 * SimpleLoadingDialog. The two-argument overloads delegate with cancelable set to false, so those
 * dialogs can't be cancelled by the user.
 */
package ralviza;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Creates dialogs
 */
public class DialogFactory {
    public static ProgressDialog createProgressDialog(Context context, String message) {
       return createProgressDialog(context, message, false);
    }

    public static ProgressDialog createProgressDialog(Context context, String message,
                                                      boolean cancelable){
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(false);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static SimpleLoadingDialog createCustomDialog(Context context, String message) {
        return createCustomDialog(context, message, false);
    }

    public static SimpleLoadingDialog createCustomDialog(Context context, String message, boolean cancelable){
        SimpleLoadingDialog dialog = new SimpleLoadingDialog(context);
        dialog.setContent(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
