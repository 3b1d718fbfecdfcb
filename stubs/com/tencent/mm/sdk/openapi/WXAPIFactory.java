// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members the
// app calls. The WeChat app behind it answers an authorisation request as WeChat does, by opening the
// app's <package>.wxapi.WXEntryActivity, with a code from the WeChat server at the system property
// light.wechat.url (the cloud stand-in sets it) and never with a real account.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public final class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static final String EXTRA_ERR_CODE = "wechat.errCode";
    private static final String EXTRA_CODE = "wechat.code";

    /**
     * Set by a run or test: the WeChat user backs out of the authorisation instead of confirming it.
     */
    public static boolean userBacksOut;

    private WXAPIFactory() {
    }

    /**
     * The returned line reaches WeChat only when the WeChat app is installed; requests are never
     * answered with a real account.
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
                if (req == null || !isInstalled()) {
                    return false;
                }
                if (req instanceof SendAuth.Req) {
                    String code = userBacksOut ? null : authorize(((SendAuth.Req) req).scope);
                    // 0 done, -2 the user backed out, -1 the WeChat server could not be reached
                    appContext.startActivity(new Intent()
                            .setClassName(appContext, appContext.getPackageName() + ".wxapi.WXEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(EXTRA_ERR_CODE, code != null ? 0 : userBacksOut ? -2 : -1)
                            .putExtra(EXTRA_CODE, code));
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                handler.onResp(resp);
                return true;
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

    /**
     * The code the WeChat server issues for the user's confirmation, or null without a server.
     */
    private static String authorize(String scope) {
        String server = System.getProperty("light.wechat.url");
        if (server == null) {
            return null;
        }
        try (InputStream in = new URL(server + "/sns/oauth2/authorize?scope=" + URLEncoder.encode(scope, "UTF-8"))
                .openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            return null;
        }
    }
}
