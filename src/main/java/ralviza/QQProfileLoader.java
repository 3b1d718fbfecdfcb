package ralviza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evdenor.light.activity.set.QQSettingsActivity;

import java.io.File;

/**
 * Runs off the UI thread: decodes the QQ avatar saved on the last profile fetch and hands it to
 * the screen as message 2. Without a saved avatar nothing is sent.
 */
public class QQProfileLoader implements Runnable {
    private QQSettingsActivity activity;

    public QQProfileLoader(QQSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String path = WeChatHelper.getIconPath(21);
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            CallbackHandler handler = QQSettingsActivity.getHandler(activity);
            handler.sendMessage(handler.obtainMessage(2, bitmap));
        }
    }
}
