// Stand-in for the ShareSDK framework entry point (cn.sharesdk.framework.ShareSDK), an outside
// share SDK that no registry serves. Only the members the app calls.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
