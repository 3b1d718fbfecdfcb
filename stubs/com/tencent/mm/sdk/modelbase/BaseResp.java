// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls.
package com.tencent.mm.sdk.modelbase;

/**
 * The WeChat app's answer to a request: errCode 0 when it was carried out.
 */
public abstract class BaseResp {

    public int errCode;
}
