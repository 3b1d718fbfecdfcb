/*
 * Grows the level view to 1.2 times its size on both axes over 150 ms, then shrinks it back to
 * normal size over another 150 ms, so one pulse takes about 300 ms.
 */
package ralviza;

import android.app.Activity;
import android.view.View;

/**
 * Gives the selected mood level a short grow-and-back pulse, once the screen has settled.
 */
public class MoodRunnable implements Runnable {

    private final Activity activity;
    private final View levelView;

    public MoodRunnable(Activity activity, View levelView) {
        this.activity = activity;
        this.levelView = levelView;
    }

    @Override
    public void run() {
        // A finishing activity gets no animation, so nothing starts on a screen that is going
        // away.
        if (activity.isFinishing()) {
            return;
        }
        // withEndAction starts the shrink only after the grow has ended.
        levelView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                levelView.animate().scaleX(1f).scaleY(1f).setDuration(150);
            }
        });
    }
}
