// Stand-in for ShareSDK's one-key share sheet (cn.sharesdk.onekeyshare.OnekeyShare), an outside
// share SDK that no registry serves. Only the members the app calls: it collects the share
// parameters and, on show, hands them to the log instead of a social platform.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class OnekeyShare {
    private static final String TAG = "OnekeyShare";
    private final HashMap<String, Object> params = new HashMap<>();

    public void disableSSOWhenAuthorize() {
        params.put("disableSSO", true);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setSilent(boolean silent) {
        params.put("silent", silent);
    }

    public void setPlatform(String platform) {
        params.put("platform", platform);
    }

    public void setVenueName(String venueName) {
        params.put("venueName", venueName);
    }

    public void show(Context context) {
        Log.i(TAG, "share " + params);
    }
}
