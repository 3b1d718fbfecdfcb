package ralviza;

import com.evdenor.light.activity.set.SysSetActivity;
import com.evdenor.light.model.UserModel;

/**
 * Runs off the UI thread once the settings screen has connected a bracelet: schedules the upload
 * that binds the bracelet to the user's account.
 */
public class AccountLogoutRunnable implements Runnable {

    private final SysSetActivity activity;
    private final UserModel user;

    public AccountLogoutRunnable(SysSetActivity activity, UserModel user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void run() {
        if (user == null) {
            return;
        }
        BindModuleJob.schedule(user.getSid(), user.getHandType());
    }
}
