package com.evdenor.light.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evdenor.light.provider.LightProvider;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's answer to the auth request of SocialNetworkActivity: the code is kept under wx_user_code
 * (empty when the user backed out), which that screen reads when it resumes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        LightProvider.putScspString("wx_user_code", resp.errCode == 0 ? ((SendAuth.Resp) resp).code : "");
    }
}
