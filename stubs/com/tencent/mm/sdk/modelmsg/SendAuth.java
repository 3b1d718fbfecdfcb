// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    /**
     * Asks the WeChat app to authorise the app for the given scope.
     */
    public static class Req extends BaseReq {

        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }

    /**
     * The WeChat app's answer: the authorisation code, when the user confirmed.
     */
    public static class Resp extends BaseResp {

        public String code;
    }
}
