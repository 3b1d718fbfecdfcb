// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls.
package com.tencent.mm.sdk.modelbiz;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class JumpToBizProfile {

    private JumpToBizProfile() {
    }

    /**
     * Asks the WeChat app to show an official account's profile.
     */
    public static class Req extends BaseReq {

        public String toUserName;
        public String extMsg;
        public int profileType;

        @Override
        public int getType() {
            return 7;
        }
    }
}
