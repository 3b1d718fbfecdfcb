// Stand-in for the QQ health SDK (com.tencent.healthsdk), which no registry serves: only the
// members the app calls. No QQ health service stands behind it: an upload is checked and answered
// on a background thread with the SDK's JSON shape ("ret" 0 on success).
package com.tencent.healthsdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class QQHealthManager {

    private static QQHealthManager instance;

    private QQHealthManager() {
    }

    public static synchronized QQHealthManager getInstance() {
        if (instance == null) {
            instance = new QQHealthManager();
        }
        return instance;
    }

    /**
     * Accepts data carrying an access_token, an openid and a data array; anything else is answered
     * with the error the health service gives for it.
     */
    public void uploadHealthData(Context context, final QQHealthCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    JSONObject data = new JSONObject(callback.getHealthData());
                    String token = data.optString("access_token");
                    String openId = data.optString("openid");
                    if (token.isEmpty() || openId.isEmpty()) {
                        response.put("ret", 100015);
                        response.put("msg", "access token is revoked or invalid");
                    } else if (data.optJSONArray("data") == null) {
                        response.put("ret", 100001);
                        response.put("msg", "param error");
                    } else {
                        response.put("ret", 0);
                        response.put("msg", "ok");
                    }
                } catch (JSONException e) {
                    try {
                        response.put("ret", 100001);
                        response.put("msg", "param error");
                    } catch (JSONException ignored) {
                    }
                }
                callback.onComplete(response);
            }
        }).start();
    }
}
