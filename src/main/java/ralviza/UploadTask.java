package ralviza;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.evdenor.light.provider.LightProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Feedback channel of the older help screen, on the app's feedback SDK. The contact parameters
 * are kept in the provider, so every instance sees the ones set last; uploadParams() hands them
 * to the SDK and start() opens the feedback page. getRequest() asks the SDK for unread replies.
 */
public class UploadTask {
    private static final String APP_KEY = "YOUR_FEEDBACK_APP_KEY";
    private static final String KEY_PARAMS = "feedback_upload_params";

    private final Request request = new Request();

    public UploadTask(Context context) {
        FeedbackAPI.init((Application) context.getApplicationContext(), APP_KEY);
    }

    public Request getRequest() {
        return request;
    }

    /**
     * Null until setParams has been called once.
     */
    public UploadParams getParams() {
        String json = LightProvider.getScspString(KEY_PARAMS);
        return TextUtils.isEmpty(json) ? null : DataUtils.fromJson(json, UploadParams.class);
    }

    public void setParams(UploadParams params) {
        LightProvider.putScspString(KEY_PARAMS, DataUtils.toJson(params, UploadParams.class));
    }

    /**
     * Sends the stored parameters to the feedback SDK. Returns false when none are stored.
     */
    public boolean uploadParams() {
        UploadParams params = getParams();
        if (params == null) {
            return false;
        }
        JSONObject info = new JSONObject();
        try {
            if (params.getFields() != null) {
                for (Map.Entry<String, String> field : params.getFields().entrySet()) {
                    info.put(field.getKey(), field.getValue());
                }
            }
            info.put("sex", params.getSex());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FeedbackAPI.setAppExtInfo(info);
        return true;
    }

    public void start() {
        FeedbackAPI.openFeedbackActivity();
    }

    /**
     * The unread-reply query: setting a callback asks the SDK at once, and the answer arrives on
     * the callback.
     */
    public static class Request {
        private IUnreadCountCallback callback;

        public void setCallback(IUnreadCountCallback callback) {
            this.callback = callback;
            FeedbackAPI.getFeedbackUnreadCount(callback);
        }

        public IUnreadCountCallback getCallback() {
            return callback;
        }
    }
}
