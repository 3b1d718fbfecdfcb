package ralviza;

import android.text.TextUtils;

import com.evdenor.light.activity.set.QQSettingsActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Answer to the QQ user-info request of the QQ settings screen: the profile JSON goes to the
 * screen as message 1, then the avatar named in "figureurl_qq_2" is saved and loaded as message 2
 * on a separate thread. Every answer enables the avatar again.
 */
public class QQUserInfoListener implements IUiListener {
    private QQSettingsActivity activity;

    public QQUserInfoListener(QQSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object response) {
        QQSettingsActivity.getAvatarView(activity).setEnabled(true);
        if (!(response instanceof JSONObject)) {
            return;
        }
        final JSONObject json = (JSONObject) response;
        CallbackHandler handler = QQSettingsActivity.getHandler(activity);
        handler.sendMessage(handler.obtainMessage(1, json));
        final String avatarUrl = json.optString("figureurl_qq_2");
        if (!TextUtils.isEmpty(avatarUrl)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WeChatHelper.saveIcon(21, avatarUrl);
                    new QQProfileLoader(activity).run();
                }
            }).start();
        }
    }

    @Override
    public void onError(UiError e) {
        QQSettingsActivity.getAvatarView(activity).setEnabled(true);
    }

    @Override
    public void onCancel() {
        QQSettingsActivity.getAvatarView(activity).setEnabled(true);
    }
}
