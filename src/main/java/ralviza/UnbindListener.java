package ralviza;

import android.view.View;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.set.SysSetActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

/**
 * Confirms unbinding the bracelet: the server binding is removed off the UI thread, then the
 * bracelet itself is unbound and the screen refreshed.
 */
public class UnbindListener implements View.OnClickListener {

    private final SysSetActivity activity;

    public UnbindListener(SysSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final UserModel user = LightApplication.getInstance().getUserModel();
        final String moduleId = LightProvider.getScspString("key_module_id");
        if (user != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AccountApi.unbindModule(user.getSid(), moduleId);
                }
            }).start();
        }
        LightApplication.getInstance().unbindDevice();
        SysSetActivity.refresh(activity);
    }
}
