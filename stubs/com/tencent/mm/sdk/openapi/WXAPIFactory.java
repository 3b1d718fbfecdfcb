// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    /**
     * The returned line reaches WeChat only when the WeChat app is installed; requests are never
     * answered with an account.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId) {
        final Context appContext = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean openWXApp() {
                Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
                if (intent == null) {
                    return false;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return req != null && isInstalled();
            }

            private boolean isInstalled() {
                try {
                    appContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
