/*
 * Skips TextView.setText when the new text matches what is shown: Spanned text is compared with
 * equals, and other text character by character.
 */
package ralviza;

import android.text.Spanned;
import android.widget.TextView;

public class TextViewHelper {
    public static void setTextIfChanged(TextView textView, CharSequence newText) {
        CharSequence oldText = textView.getText();
        // The same reference, or null over empty text, counts as unchanged.
        if (newText == oldText || newText == null && oldText.length()==0) return;

        if (newText instanceof Spanned) {
            if (!newText.equals(oldText))  textView.setText(newText);
        } else if (contentDiffers(newText, oldText)) {
            textView.setText(newText);
        }
    }

    /**
     * True when exactly one side is null, the lengths differ, or any character differs.
     */
    private static boolean contentDiffers(CharSequence newText,
                                          CharSequence oldText) {
        if ((newText == null) != (oldText == null)) {  // only one of them is null
            return true;
        }
        if (newText == null) {
            return false;
        }

        final int newLen = newText.length();
        if (newLen != oldText.length()) {
            return true;
        }
        for (int i = 0; i < newLen; i++) {
            if (newText.charAt(i) != oldText.charAt(i)) {
                return true;
            }
        }
        return false;
    }
}
