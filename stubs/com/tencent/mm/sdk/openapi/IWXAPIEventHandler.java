// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Receives the WeChat app's answers that {@link IWXAPI#handleIntent} finds in an intent.
 */
public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
