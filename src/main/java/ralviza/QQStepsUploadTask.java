package ralviza;

import android.content.Context;

import com.evdenor.light.activity.set.QQSettingsActivity;

import java.util.ArrayList;

/**
 * Uploads the collected days of steps to QQ health from the QQ settings screen and, on success,
 * shows the new last-upload time there.
 */
public class QQStepsUploadTask extends QqAuth.QqUploadTask {
    private QQSettingsActivity activity;

    public QQStepsUploadTask(Context context, QQSettingsActivity activity, String message,
                             ArrayList<CountQuint> steps) {
        super(context, message, steps);
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        QQSettingsActivity.refreshLastSyncText(activity);
    }
}
