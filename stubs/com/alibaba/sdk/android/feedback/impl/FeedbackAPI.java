// Stand-in for the Alibaba feedback SDK entry point (com.alibaba.sdk.android.feedback.impl.FeedbackAPI),
// an outside SDK that no registry serves. Only the members the app calls. It keeps no account and
// reaches no server: the unread count of replies lives in memory and opening the feedback page
// marks every reply read.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

public class FeedbackAPI {
    private static Application application;
    private static String appKey;
    private static int unreadCount;
    private static JSONObject appExtInfo;

    public static void init(Application app, String key) {
        application = app;
        appKey = key;
    }

    /**
     * Answers through the callback the way the SDK does: onError before init, onSuccess after.
     */
    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        if (callback == null) {
            return;
        }
        if (application == null || appKey == null) {
            callback.onError(-1, "FeedbackAPI not initialized");
        } else {
            callback.onSuccess(unreadCount);
        }
    }

    /**
     * Extra information about the user that goes with the feedback messages.
     */
    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity() {
        if (application == null) {
            Log.w("FeedbackAPI", "openFeedbackActivity before init");
            return;
        }
        unreadCount = 0;
        Log.i("FeedbackAPI", "feedback page opened for app key " + appKey
                + (appExtInfo == null ? "" : ", user " + appExtInfo));
    }
}
