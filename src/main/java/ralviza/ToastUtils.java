/*
 * Thin wrappers around Toast.makeText that show the toast at once, with a short duration unless
 * one is given.
 */
package ralviza;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast显示工具
 */

public class ToastUtils {
    /**
     * Only this overload skips null or empty text. The others pass their input straight to
     * makeText.
     */
    public static void showToast(Context context, CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            showToast(context, text, Toast.LENGTH_SHORT);
        }
    }

    /**
     * resId must name a string resource; an unknown id makes makeText throw.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast toast = Toast.makeText(context, resId, duration);
        toast.show();
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
