package ralviza;

import android.view.View;

import com.evdenor.light.activity.set.QQSettingsActivity;

/**
 * The title bar's back button on the QQ settings screen: closes the screen.
 */
public class QQSettingsTitleClickListener implements View.OnClickListener {
    private QQSettingsActivity activity;

    public QQSettingsTitleClickListener(QQSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
