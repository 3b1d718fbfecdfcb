package ralviza;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    /**
     * Request to show the keyboard
     * 
     * @param editText
     *            the edit text need to show keyboard
     */
    public static void showKeyboard(Context context, EditText editText) {
        // Focus is requested first because the input method shows the keyboard for the focused
        // view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * Show keyboard after the given delay
     * 
     * @param editText
     *            the edit text need to show keyboard
     * @param delayMillis
     *            the delay before showing the keyboard
     */
    public static void showKeyboardDelayed(Context context, final EditText editText, long delayMillis) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            final InputMethodManager aIMM = imm;
            // The Handler is bound to the calling thread's Looper, so this must be called on a
            // thread that has one. The EditText is held until the runnable runs.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    aIMM.showSoftInput(editText, 0);
                }
            };
            handler.postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Request to hide the soft keyboard or input method.
     * 
     * @param editText
     *            the edit text need to hide keyboard
     */
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The token is null if the view is not attached to a window.
            IBinder token = editText.getWindowToken();
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * Get the text from the edit text
     * 
     * @param editText
     *            the edit text
     * @return the text, or null if the edit text is null
     */
    public static String getText(EditText editText) {
        // A null EditText gives null rather than throwing.
        return null == editText ? null : editText.getText().toString();
    }
}
