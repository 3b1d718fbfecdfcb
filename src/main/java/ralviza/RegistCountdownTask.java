package ralviza;

import com.evdenor.light.activity.init.RegistActivty;

import java.util.TimerTask;

/**
 * Timer tick of the registration screen: hands the countdown step to the UI thread through the
 * send button.
 */
public class RegistCountdownTask extends TimerTask {

    private final RegistActivty activity;

    public RegistCountdownTask(RegistActivty activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RegistActivty.getSendCodeButton(activity).post(RegistActivty.getTickRunnable(activity));
    }
}
