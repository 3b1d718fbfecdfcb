package ralviza;

import com.evdenor.light.activity.init.RegistActivty;

/**
 * One second of the registration screen's resend countdown, run on the UI thread.
 */
public class RegistCountdownRunnable implements Runnable {

    private final RegistActivty activity;

    public RegistCountdownRunnable(RegistActivty activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RegistActivty.tick(activity);
    }
}
