// Stand-in for the QQ Connect SDK (com.tencent.connect), which no registry serves: only the members
// the app calls.
package com.tencent.connect.auth;

/**
 * The session a Tencent instance holds: app id, access token, its expiry and the user's openid.
 */
public class QQToken {

    private final String appId;
    private String accessToken;
    private long expireTimeMillis;
    private String openId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * @param expiresIn seconds from now, as the SDK passes "expires_in"
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        this.expireTimeMillis = System.currentTimeMillis() + seconds * 1000L;
    }

    public boolean isSessionValid() {
        return accessToken != null && !accessToken.isEmpty() && openId != null && !openId.isEmpty()
                && System.currentTimeMillis() < expireTimeMillis;
    }

    public void clear() {
        accessToken = null;
        openId = null;
        expireTimeMillis = 0;
    }
}
