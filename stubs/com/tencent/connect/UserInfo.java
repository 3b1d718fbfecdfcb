// Stand-in for the QQ Connect SDK (com.tencent.connect.UserInfo), which no registry serves: only
// the members the app calls.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the profile of the session's user. The stand-in has no QQ profile to read: a valid
 * session gets the SDK's answer shape with a plain nickname and no picture, an invalid one the
 * SDK's "token invalid" error.
 */
public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final boolean valid = token != null && token.isSessionValid();
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("msg", "");
            response.put("nickname", "QQ");
            response.put("gender", "");
            response.put("figureurl_qq_1", "");
            response.put("figureurl_qq_2", "");
        } catch (JSONException e) {
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete(response);
                } else {
                    listener.onError(new UiError(100015, "access token is revoked or invalid", null));
                }
            }
        });
    }
}
