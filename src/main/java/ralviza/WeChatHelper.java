/*
 * Runs the WeChat login and step-sharing flow. An authorization code goes to requestAccessToken,
 * then parseAccessToken, then requestUserInfo, then parseUserInfo, which stores the user JSON and
 * marks the account bound in LightProvider. getUserInfo later re-reads that stored JSON.
 * syncSportInfo reads today's single step record and the stored user, checks that an open id
 * exists, and then uploads the steps. Both remote calls block on a latch for up to three minutes,
 * so this runs inside SportSyncTask's background step. The bind status, user JSON, icon paths,
 * nicknames and last upload time are shared LightProvider keys, and clearBindingData resets them.
 */
package ralviza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.provider.LightProvider;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat helper utils:
 * <ul>
 *     <li>update user profile: nickname, avatar</li>
 *     <li>using {@link CursorReader} to query today's step data</li>
 * </ul>
 */
public class WeChatHelper {
    /**
     * The base host comes from the light.wechat.url system property and falls back to the built-in
     * default, so both OAuth requests can be pointed elsewhere without code changes.
     */
    private static final String OAUTH_URL = System.getProperty("light.wechat.url", "https://api.weixin.qq.com");

    /**
     * Holds the fields read from the access-token JSON; absent string fields become empty strings
     * and an absent expires_in becomes 0.
     */
    public static class WxAccessToken {
        public String accessToken;
        public int expiresIn;
        public String refreshToken;
        public String openId;
        public String scope;
    }

    /**
     * Holds the user fields read from the user-info JSON. unionId is the key used for the open-id
     * lookup, the step upload and the profile update.
     */
    public static class WxUserInfo {
        public String openId;
        public String headImgUrl;
        public String unionId;
        public String nickname;
    }

    /**
     * Shows a progress dialog, runs syncSportInfo off the main thread, then dismisses the dialog
     * and shows a toast for the result code.
     */
    public static class SportSyncTask extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private ProgressDialog progressDialog;
        private String message;

        public SportSyncTask(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogFactory.createProgressDialog(context, message);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return syncSportInfo(context);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * The dialog is dismissed only when the context is not an Activity or is an Activity that
         * is not yet destroyed. Codes map to messages as follows: 0 gives done, -2 gives no data,
         * -1 gives no user, and both -3 and -4 give the sync-failure text. Any other code toasts
         * an empty string.
         */
        protected void showResult(Integer result) {
            super.onPostExecute(result);
            if (!(context instanceof Activity) || !((Activity) context).isDestroyed()) {
                progressDialog.dismiss();
            }

            String message = "";
            if (result == 0) {
                message = context.getString(R.string.sn_sport_info_sync_done);
            } else if (result == -2) {
                message = context.getString(R.string.sn_sport_no_data);
            } else if (result == -1) {
                message = context.getString(R.string.sn_sport_no_user);
            } else if (result == -3) {
                message = context.getString(R.string.sn_sport_info_sync_fail);
            } else if (result == -4) {
                message = context.getString(R.string.sn_sport_info_sync_fail);
            }
            ToastUtils.showToast(context, message);
        }
    }

    /**
     * request for user access token
     *
     * @param code authorization code
     * @return If failure, return {@code null}, else return the response content
     */
    @Nullable
    public static String requestAccessToken(@NonNull String code) {
        String APPID = "YOUR_WECHAT_APP_ID";
        String APPSECRET = "YOUR_WECHAT_APP_SECRET";

        // The code is appended to the query string exactly as passed in. Any IOException from the
        // request makes the method return null.
        StringBuilder accessTokenUrl = new StringBuilder(OAUTH_URL + "/sns/oauth2/access_token?");
        accessTokenUrl.append("appid=").append(APPID);
        accessTokenUrl.append("&secret=").append(APPSECRET);
        accessTokenUrl.append("&code=").append(code);
        accessTokenUrl.append("&grant_type=authorization_code");

        String response = null;
        HttpClient httpClient = HttpClient.create();
        try {
            response = httpClient.getWithHeaders(LightApplication.getInstance(),
                    accessTokenUrl.toString(), "utf-8", null, null, null);
        } catch (IOException e) {
            response = null;
        }
        return response;
    }

    /**
     * Builds the path at the root of external storage: resourceId 20 writes wx_icon.png and any
     * other value writes qq_icon.png. An existing file is deleted before the download, and the
     * path is then recorded through setIconPath.
     */
    public static void saveIcon(int resourceId, String url) {
        StringBuilder path = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append('/').append(resourceId == 20 ? "wx_icon.png" : "qq_icon.png");
        String iconPath = path.toString();

        File file = new File(path.toString());
        if (file.exists()) {
            file.delete();
        }
        DataUtils.downloadFile(url, iconPath);

        setIconPath(resourceId, iconPath);
    }

    /**
     * Here 20 selects the wx_ key and every other value selects the qq_ key. setNickname differs:
     * it also accepts 21 for qq and ignores any other value.
     */
    public static void setIconPath(int resourceId, String iconPath) {
        if (resourceId == 20) {
            LightProvider.putScspString("wx_icon_path", iconPath);
        } else {
            LightProvider.putScspString("qq_icon_path", iconPath);
        }
    }

    public static String getIconPath(int resourceId) {
        return resourceId == 20 ? LightProvider.getScspString("wx_icon_path") : LightProvider.getScspString("qq_icon_path");
    }

    public static void setNickname(int resourceId, String nickname) {
        if (resourceId == 20) {
            LightProvider.putScspString("wx_nickname", nickname);
        } else if (resourceId == 21) {
            LightProvider.putScspString("qq_nickname", nickname);
        }
    }

    /**
     * parse access token response content, json data.
     *
     * @param response from {@link #requestAccessToken(String)}
     * @return If failure, return {@code null}, else return {@link WxAccessToken}
     */
    @Nullable
    public static WxAccessToken parseAccessToken(@Nullable String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        WxAccessToken accessToken = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A response counts as success when errcode is missing or empty, since optString
            // returns an empty string for a missing key. Malformed JSON leaves the result null.
            if (TextUtils.isEmpty(jsonObject.optString("errcode"))) {
                accessToken = new WxAccessToken();
                accessToken.accessToken = jsonObject.optString("access_token");
                accessToken.expiresIn = jsonObject.optInt("expires_in");
                accessToken.refreshToken = jsonObject.optString("refresh_token");
                accessToken.openId = jsonObject.optString("openid");
                accessToken.scope = jsonObject.optString("scope");
            }
        } catch (JSONException e) {
        }

        return accessToken;
    }

    /**
     * request for user info
     *
     * @param token from {@link #parseAccessToken(String)}
     * @return If failure, return {@code null}, else return user info json string
     */
    @Nullable
    public static String requestUserInfo(@Nullable WxAccessToken token) {
        // A null token returns null without any network request, so a failed parseAccessToken can
        // be chained straight into this call.
        if (token == null) {
            return null;
        }

        StringBuilder userInfoUrl = new StringBuilder(OAUTH_URL + "/sns/userinfo?");
        userInfoUrl.append("access_token=").append(token.accessToken);
        userInfoUrl.append("&openid=").append(token.openId);

        String response = null;
        HttpClient httpClient = HttpClient.create();
        try {
            response = httpClient.getWithHeaders(LightApplication.getInstance(),
                    userInfoUrl.toString(), "utf-8", null, null, null);
        } catch (IOException e) {
            response = null;
        }
        return response;
    }

    /**
     * parse user info response content, json data.
     *
     * @param response from {@link #requestUserInfo(WxAccessToken)}
     * @return If failure, return {@code null}, else return {@link WxUserInfo}
     */
    @Nullable
    public static WxUserInfo parseUserInfo(@Nullable String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        WxUserInfo userInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On success this also stores the raw JSON and sets the bind status to 1. Because
            // getUserInfo calls this method, every successful read rewrites both keys. After
            // clearBindingData the stored string is empty, so the method returns null and writes
            // nothing.
            if (TextUtils.isEmpty(jsonObject.optString("errcode"))) {
                LightProvider.putScspString("wx_user_info", response);
                LightProvider.putScspInt("wx_bind_status", 1);

                userInfo = new WxUserInfo();
                userInfo.openId = jsonObject.optString("openid");
                userInfo.headImgUrl = jsonObject.optString("headimgurl");
                userInfo.unionId = jsonObject.optString("unionid");
                userInfo.nickname = jsonObject.optString("nickname");
            }
        } catch (JSONException e) {
        }

        return userInfo;
    }

    /**
     * upload today's sport info to remote service if current user has authorization.
     *
     * @param context context
     * @return upload result, <code>0</code> means successfully, else means failure.
     */
    public static int syncSportInfo(Context context) {
        // The checks run in a fixed order, so the first failing one decides the code. With no
        // single step record the result is -2, even when no user is stored. With no stored user
        // the result is -1. With no open id for the union id the result is -4. A failed upload
        // gives -3.
        SportHourModel stepData = getSportRecord(context);
        if (stepData == null) {
            return -2;
        }

        WxUserInfo wxUserInfo = getUserInfo();
        if (wxUserInfo == null) {
            return -1;
        }
        else
        {
            // 查询是否绑定openid
            if(!hasOpenId(wxUserInfo.unionId))
            {
                return -4;
            }
        }

        // <code>0</code> means successfully to upload sport info, else means failure.
        return (uploadSportSteps(wxUserInfo.unionId, System.currentTimeMillis(),
                stepData.getTotalSteps())) ? 0 : -3;
    }

    /**
     * 如果上次执行的时间距离现在的时间超过指定的时间，上传用户的运动信息
     */
    public static void syncSportInfoIfStale(Context context, long upload_interval) {
        // The interval is the current time minus the last successful upload time. For example,
        // with a one-hour interval and a last upload two hours ago, 7,200,000 is greater than
        // 3,600,000, so the sync runs. Nothing runs unless the bind status is 1. The sync runs on
        // the calling thread and can block it.
        long uploadTime = LightProvider.getFcspLong("wx_sport_info_upload_time");
        long interval = System.currentTimeMillis() - uploadTime;
        if (isBound() && interval > upload_interval) {
            syncSportInfo(context);
        }
    }

    /**
     * jump weixin public account(公众号) profile.
     *
     * @param api {@link IWXAPI} instance, nothing is done if null.
     */
    public static void openBizProfile(IWXAPI api) {
        if (api == null) {
            return;
        }

        // The WeChat app is opened before the profile request is sent, and any exception while
        // building or sending the request is swallowed.
        api.openWXApp();

        try {
            JumpToBizProfile.Req req = new JumpToBizProfile.Req();
            req.toUserName = "YOUR_WECHAT_BIZ_ACCOUNT_ID";
            req.profileType = 0;
            api.sendReq(req);
        } catch (Exception e) {
        }
    }

    /**
     * The upload result is carried back through the openId field of a throwaway WxUserInfo. The
     * field is filled only when onSuccess sees the matching request code, and that same branch
     * records the upload time that syncSportInfoIfStale compares against. The latch is released
     * only in onRequestCode. If that callback never fires, the wait ends after three minutes, and
     * the method returns true only when a non-empty response had already been written.
     */
    public static boolean uploadSportSteps(String unionId, long timestamp, int steps) {
        final WxUserInfo wxUserInfo = new WxUserInfo();
        final CountDownLatch latch = new CountDownLatch(1);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(BaseModel result) {
                if (!"rq_syncWXSportSteps".equals(result.getRequest_code())) {
                    return;
                }

                wxUserInfo.openId = result.getResponse();
                LightProvider.putFcspLong("wx_sport_info_upload_time", System.currentTimeMillis());
            }

            @Override
            public void onFailure(BaseModel result) {
            }

            @Override
            public void onRequestCode(String requestCode) {
                latch.countDown();
            }
        };
        AccountApi.getInstance().syncWxSportSteps(callback,
                LightApplication.getInstance().getUserModel().getSid(),
                unionId, timestamp, steps);

        try {
            latch.await(3, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
        }

        return !TextUtils.isEmpty(wxUserInfo.openId);
    }

    /**
     * Returns false without a remote call when no user is stored; otherwise it returns the boolean
     * from updateWxSportSteps for the stored union id.
     */
    public static boolean syncUserInfo(boolean auth, int stepTarget) {
        WxUserInfo wxUserInfo = getUserInfo();

        return (wxUserInfo != null && AccountApi.getInstance().updateWxSportSteps(auth,
                wxUserInfo.unionId,
                stepTarget));
    }

    public static boolean hasOpenId(String unionId) {
        String openId = fetchOpenId(unionId);
        return !TextUtils.isEmpty(openId);
    }

    @NonNull
    public static String fetchOpenId(String unionId) {
        // A StringBuilder holds the result because the anonymous callback can only write through a
        // final reference. The open id is read from PL.OpenId in the response JSON. A missing PL
        // object, invalid JSON, a failure callback or a three-minute timeout all leave the builder
        // empty, so the method returns an empty string rather than null.
        final CountDownLatch latch = new CountDownLatch(1);

        final StringBuilder openId = new StringBuilder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(BaseModel result) {
                if (!"rq_getWXPubNumUserOpenId".equals(result.getRequest_code())) {
                    return;
                }

                String response = result.getResponse();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject pl = jsonObject.optJSONObject("PL");
                    String appId = pl == null ? "" : pl.optString("OpenId");

                    openId.append(appId);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(BaseModel result) {
            }

            @Override
            public void onRequestCode(String requestCode) {
                latch.countDown();
            }
        };
        AccountApi.getInstance().fetchWxOpenId(callback,
                LightApplication.getInstance().getUserModel().getSid(),
                unionId);

        try {
            latch.await(3, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
        }

        return openId.toString();
    }

    /**
     * clear binding data
     */
    public static void clearBindingData() {
        // Only the resourceId 20 nickname and icon path are cleared. Resetting the upload time to
        // 0 and the bind status to 0 makes isBound false and getUserInfo return null until a new
        // parseUserInfo succeeds.
        setNickname(20, "");
        setIconPath(20, "");

        LightProvider.putScspString("wx_user_info", "");
        LightProvider.putFcspLong("wx_sport_info_upload_time", 0);
        LightProvider.putScspInt("wx_bind_status", 0);
    }

    public static void setBindStatus(int status) {
        LightProvider.putScspInt("wx_bind_status", status);
    }

    public static boolean isBound() {
        // Only a stored value of exactly 1 counts as bound.
        return (LightProvider.getScspInt("wx_bind_status") == 1);
    }

    @Nullable
    public static WxUserInfo getUserInfo() {
        String json = LightProvider.getScspString("wx_user_info");
        return (parseUserInfo(json));
    }

    /**
     * get today's step data
     *
     * @return <code>null</code> if failure, else valid step data.
     */
    @Nullable
    public static SportHourModel getSportRecord(Context context) {
        // Today's records are queried by the formatted day string. Step data is returned only when
        // exactly one record comes back, so zero records or two or more both give null.
        SportHourModel stepData = null;

        long ts = System.currentTimeMillis();
        CursorReader homeDao = CursorReader.getInstance();
        ArrayList<DataRecord> records = homeDao.queryRecords(context, 7, DataUtils.formatDay(ts));
        if (!records.isEmpty() && records.size() <= 1) {
            HomeSubDataModel model = new HomeSubDataModel(records.get(0));
            stepData = model.getTarget(SportHourModel.class);
        }

        return stepData;
    }
}
