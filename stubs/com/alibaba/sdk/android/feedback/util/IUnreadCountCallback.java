// Stand-in for the Alibaba feedback SDK's unread-count callback
// (com.alibaba.sdk.android.feedback.util.IUnreadCountCallback), an outside SDK that no registry
// serves. Only the members the app calls.
package com.alibaba.sdk.android.feedback.util;

public interface IUnreadCountCallback {
    void onSuccess(int unreadCount);

    void onError(int code, String message);
}
