package ralviza;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.evdenor.light.activity.set.CheckUpdataActivity;

/**
 * Keeps the update progress dialog open: the back key is swallowed while the bracelet updates.
 */
public class ProgressKeyListener implements DialogInterface.OnKeyListener {

    private final CheckUpdataActivity activity;

    public ProgressKeyListener(CheckUpdataActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
