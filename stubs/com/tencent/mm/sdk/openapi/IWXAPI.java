// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's line to the WeChat app.
 */
public interface IWXAPI {

    /**
     * @return false when the WeChat app could not be opened
     */
    boolean openWXApp();

    /**
     * @return false when the request could not be handed to the WeChat app
     */
    boolean sendReq(BaseReq req);

    /**
     * Hands the WeChat app's answer carried by the intent to the handler.
     *
     * @return false when the intent carries no answer
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
