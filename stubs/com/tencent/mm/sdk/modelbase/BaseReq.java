// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls.
package com.tencent.mm.sdk.modelbase;

/**
 * A request the app sends to the WeChat app.
 */
public abstract class BaseReq {

    public String transaction;

    public abstract int getType();
}
