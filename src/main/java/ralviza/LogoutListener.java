package ralviza;

import android.view.View;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.set.SysSetActivity;

/**
 * Confirms leaving the bracelet on the settings screen: the local binding is dropped and the
 * screen shows the logged-out state.
 */
public class LogoutListener implements View.OnClickListener {

    private final SysSetActivity activity;

    public LogoutListener(SysSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LightApplication.getInstance().unbindDevice();
        SysSetActivity.refresh(activity);
    }
}
