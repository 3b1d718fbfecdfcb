// Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent), which no registry serves: only the
// members the app calls. There is no QQ account behind it: login answers the app's listener the
// way the SDK does, with a session made up on this device, and requests answer with the SDK's
// JSON shapes ("ret" 0 on success).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    /**
     * Seconds a stand-in session lasts (90 days, as the SDK's tokens do).
     */
    private static final String EXPIRES_IN = "7776000";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    /**
     * Opens a session and answers with the SDK's login JSON (access_token, expires_in, openid).
     *
     * @return 0, the SDK's "login started"
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", EXPIRES_IN);
            response.put("pay_token", "");
            response.put("pf", "desktop_m_qq-10000144-android-2002-");
            response.put("msg", "");
        } catch (JSONException e) {
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    /**
     * Answers {"ret": 0} while the session is valid, otherwise the SDK's "token invalid" code.
     */
    public void checkLogin(final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            if (isSessionValid()) {
                response.put("ret", 0);
                response.put("msg", "");
            } else {
                response.put("ret", 100015);
                response.put("msg", "access token is revoked or invalid");
            }
        } catch (JSONException e) {
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    public void logout(Context context) {
        token.clear();
    }

    /**
     * The stand-in login answers at once, so no result comes back through an activity.
     *
     * @return false, nothing was handled
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
