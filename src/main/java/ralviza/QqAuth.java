/*
 * Binds the app to a QQ account through the Tencent SDK and uploads daily step summaries to QQ
 * Health. A login stores the token, expiry, openid, bound flag and login time through
 * LightProvider and announces the change with a broadcast; logout clears them. collectStepRecords
 * builds one record per day starting from the later of the login time and the last successful
 * upload. uploadSteps sends those records and blocks the worker thread on a latch until the SDK
 * answers. QqUploadTask chains the login check, the upload and the result toast off the UI thread.
 * The result codes are shared: 1 login needed, 2 success or logged in, 3 error, 4 cancelled.
 */
package ralviza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;
import com.tencent.healthsdk.QQHealthCallback;
import com.tencent.healthsdk.QQHealthManager;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ同步步数工具类
 */

public class QqAuth {

    /**
     * Expects the SDK login JSON with access_token, expires_in and openid. A missing key throws a
     * JSONException, which is only printed, so nothing is stored. Empty strings do not throw, so
     * the bound flag and login time are written even when storeLoginToken stores nothing. The
     * login time later sets the earliest day that collectStepRecords will send.
     */
    public static void saveLoginResult(final Tencent mTencent, final JSONObject values) {
        try {
            String token = values.getString("access_token");
            String expires = values.getString("expires_in");
            String openId = values.getString("openid");
            storeLoginToken(mTencent, token, expires, openId);
            LightProvider.putScspBoolean("qq_bound", true);
            LightProvider.putScspLong("qq_login_time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three values must be non-empty. Only then is the live Tencent session updated, the
     * values persisted and the token-changed broadcast sent.
     */
    private static void storeLoginToken(final Tencent mTencent, final String token, final String expires, final String openId) {
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                && !TextUtils.isEmpty(openId)) {
            mTencent.setAccessToken(token, expires);
            mTencent.setOpenId(openId);

            LightProvider.putScspString("qq_token", token);
            LightProvider.putScspString("qq_expires", expires);
            LightProvider.putScspString("qq_openid", openId);
            Intent intent = new Intent();
            intent.setAction("com.evdenor.light.action.BROADCAST_QQ_TOKEN_CHANGED");
            LightApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * When the QQ app is installed, the web page address is Base64-encoded into QQ's forward
     * scheme so QQ opens it. Otherwise the plain address goes to whatever handles ACTION_VIEW.
     */
    public static void openQqHealthPage(Context context) {
        ReportHelper.reportGroupQq();
        String url;
        if (DataUtils.isPackageInstalled(context, "com.tencent.mobileqq")) {
            url = "mqqapi://forward/url?src_type=web&version=1&url_prefix=" + new String(Base64.encode("http://jiankang.qq.com/?_wv=2163715&_bid=233".getBytes(), Base64.DEFAULT));
        } else {
            url = "http://jiankang.qq.com/?_wv=2163715&_bid=233";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Walks forward in 24-hour steps from the later of login time and last upload until now. For
     * example, a last upload 2.5 days ago gives three query times: that moment, one day later and
     * two days later. A day is skipped when its query does not return exactly one record.
     */
    public static ArrayList<CountQuint> collectStepRecords(Context context) {
        ArrayList<CountQuint> records = new ArrayList<>();
        long loginTime = LightProvider.getScspLong("qq_login_time");
        long lastTime = LightProvider.getFcspLong("last_upload_steps_to_qq");
        long currentTime = System.currentTimeMillis();

        long startTime = Math.max(loginTime, lastTime);

        for (long time = startTime; time <= currentTime; time += 86400000L) {
            CountQuint countQuint = new CountQuint();
            ArrayList<DataRecord> dataRecords = CursorReader.queryRecords(context, 7, DataUtils.formatDay(time));
            if (dataRecords.size() != 1) continue;

            final DataRecord dataRecord = dataRecords.get(0);
            final HomeSubDataModel model = new HomeSubDataModel(dataRecord);
            final SportHourModel stepData = model.getTarget(SportHourModel.class);
            stepData.calcMetricsDefault();

            // The CountQuint fields carry the upload values, and getHealthData sends them as time,
            // distance, steps, duration and calories. The record time is stored in seconds and the
            // total time is multiplied by 60. Calories are divided by 1000 with integer division,
            // so 2500 becomes 2.
            countQuint.deepCount = (int) (model.getTime() / 1000);
            countQuint.lightCount = stepData.length;
            countQuint.awakeCount = stepData.getTotalSteps();
            countQuint.remCount = stepData.getTotalTime() * 60;
            countQuint.unknownCount = stepData.calories / 1000;

            records.add(countQuint);
        }

        // The empty-result toast is skipped when the caller is UploadService, so background runs
        // stay silent.
        if (records.size() == 0 && !(context instanceof UploadService)) {
            ToastUtils.showToast(context, R.string.qq_upload_no_steps);
        }

        return records;
    }

    /**
     * Must run off the main thread because it blocks on the latch until onComplete fires. A ret of
     * 0 marks success and stores the upload time, so the next collection starts from now. A
     * failure with retry false logs out and returns resultCode 1 when the network is up; otherwise
     * resultCode stays 3.
     */
    @WorkerThread
    public static DataUploader.UploadResponse uploadSteps(final Context context, final ArrayList<CountQuint> countQuintArray, final boolean retry) {
        ReportHelper.reportUnionQq();
        final DataUploader.UploadResponse result = new DataUploader.UploadResponse();
        final Tencent tencent = LightApplication.getTencent();
        final QQHealthManager healthManager = QQHealthManager.getInstance();
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback set a flag that the waiting thread reads
        // after the latch opens.
        final boolean[] retryNeeded = new boolean[1];
        QQHealthCallback cb = new QQHealthCallback() {

            @Override
            public String getHealthData() {
                // Errors while building the JSON are printed, and the partly filled object is
                // still sent.
                JSONObject packageData = new JSONObject();
                try {
                    packageData.put("access_token", tencent.getAccessToken());
                    packageData.put("oauth_consumer_key", "YOUR_QQ_APP_ID");
                    packageData.put("openid", tencent.getOpenId());
                    packageData.put("pf", "qzone");
                    packageData.put("type", 1);
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < countQuintArray.size(); i++) {
                        CountQuint countQuint = countQuintArray.get(i);
                        JSONObject packageObj = new JSONObject();
                        packageObj.put("type", 1);
                        packageObj.put("time", countQuint.deepCount);
                        packageObj.put("distance", countQuint.lightCount);
                        packageObj.put("steps", countQuint.awakeCount);
                        packageObj.put("duration", countQuint.remCount);
                        packageObj.put("calories", countQuint.unknownCount);
                        
                        jsonArray.put(i, packageObj);
                    }
                    packageData.put("data", jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return packageData.toString();
            }

            @Override
            public void onComplete(JSONObject jsonObject) {
                // Starts as an error and is overwritten only on success or when a logout happens.
                result.resultCode = 3;
                try {
                    Context ctx = context.getApplicationContext();
                    final int retCode = (Integer) jsonObject.get("ret");
                    if (retCode == 0) {
                        result.success = true;
                        result.resultCode = 2;
                        LightProvider.putFcspLong("last_upload_steps_to_qq", System.currentTimeMillis());
                    } else if (retry) {
                        // A failed first attempt runs once more with retry false after the wait, so
                        // there are at most two attempts and the caller gets the second result.
                        retryNeeded[0] = true;
                    } else {
                        if (NetworkUtils.isNetworkAvailable(ctx)) {
                            logout(true);
                            result.resultCode = 1;
                        }
                        result.success = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response is kept in every case so showUploadResult can show the server's msg
                // text.
                result.payload = jsonObject;
                latch.countDown();
            }
        };
        healthManager.uploadHealthData(LightApplication.getInstance(), cb);
        try {
            // An interrupt ends the wait early, and result is returned as it stands at that
            // moment.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (retryNeeded[0]) {
            return uploadSteps(context, countQuintArray, false);
        }
        return result;
    }

    /**
     * Success shows a fixed text. On failure it shows the payload's msg, or a network error string
     * when there is no payload or msg. A missing msg key throws inside getString, is caught, and
     * leaves msg null.
     */
    public static void showUploadResult(Context context, DataUploader.UploadResponse result) {
        if (result.success) {
            ToastUtils.showToast(context, context.getString(R.string.sn_sport_info_sync_done));
        } else {
            String msg = null;
            if (result.payload != null) {
                try {
                    msg = result.payload.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ToastUtils.showToast(context, TextUtils.isEmpty(msg) ? context.getString(R.string.err_net) : msg);
        }
    }

    /**
     * 返回值: 1 需要登录, 2 已登录, 3 出错, 4 取消
     */
    @WorkerThread
    public static int checkLoginStatus(Context context) {
        // Blocks until checkLogin calls one of the three callbacks. handleResult maps its boolean
        // to 2 when true and 1 when false. For 1 it also starts a thread that broadcasts a token
        // change 2 seconds later. An interrupt returns 3.
        final int[] result = new int[1];
        Tencent tencent = LightApplication.getTencent();
        final CountDownLatch latch = new CountDownLatch(1);
        QqAuthListener cb = new QqAuthListener(context) {
            @Override
            protected void handleResult(JSONObject jsonObject, boolean retry) {
                result[0] = retry ? 2 : 1;
                if(!retry){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemClock.sleep(2000);
                            LightApplication.sendQqTokenChanged();
                        }
                    }).start();
                }
                latch.countDown();
                }

            @Override
            public void onError(UiError uiError) {
                result[0] = 3;
                latch.countDown();
            }

            @Override
            public void onCancel() {
                result[0] = 4;
                latch.countDown();
            }
        };
        tencent.checkLogin(cb);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            result[0] = 3;
        }
        return result[0];
    }

    /**
     * Null input gives null. Otherwise it fills the WeChat user-info type with the QQ avatar and
     * nickname, and optString yields "" for any missing key.
     */
    @Nullable
    public static WeChatHelper.WxUserInfo parseQqUserInfo(@Nullable JSONObject userInfo) {
        if (userInfo == null) {
            return null;
        }
        final WeChatHelper.WxUserInfo result = new WeChatHelper.WxUserInfo();
        result.headImgUrl = userInfo.optString("figureurl_qq_2");
        result.nickname = userInfo.optString("nickname");
        return result;
    }

    /**
     * Clears the stored name and icon under 21 and resets the last upload time to 0. The next
     * collection then starts from the login time, since max(loginTime, 0) is loginTime.
     */
    public static void clearQqBinding() {
        WeChatHelper.setNickname(21, "");
        WeChatHelper.setIconPath(21, "");
        LightProvider.putFcspLong("last_upload_steps_to_qq", 0L);
    }

    /**
     * Uploads only when at least one day was collected, allowing one retry. The upload result is
     * neither returned nor shown.
     */
    public static void uploadDailySteps(Context context) {
        Calendar calendar = Calendar.getInstance();
        Calendar fourClock = Calendar.getInstance();
        fourClock.set(Calendar.HOUR_OF_DAY, 1);
        fourClock.set(Calendar.MINUTE, 0);
        fourClock.set(Calendar.SECOND, 0);
        long time;
        if (calendar.after(fourClock)) {
            time = calendar.getTimeInMillis();
        } else {
            time = calendar.getTimeInMillis() - 86400000L;
        }
        final ArrayList<CountQuint> countQuintArray = collectStepRecords(context);
        if (countQuintArray.size() > 0) {
            uploadSteps(context, countQuintArray, true);
        }
    }

    /**
     * Runs only when the bound flag is set and more than maxInterval ms have passed since the last
     * upload. For example, with maxInterval 3600000 and the last upload two hours ago, it uploads.
     * Unlike isBound, it does not check that the session is still valid.
     */
    public static void uploadStepsIfStale(Context context, long maxInterval) {
        long lastUploadTime = LightProvider.getFcspLong("last_upload_steps_to_qq");
        boolean needAuth = !LightProvider.getScspBoolean("qq_bound");
        if (!needAuth && System.currentTimeMillis() - lastUploadTime > maxInterval) {
            uploadDailySteps(context);
        }
    }

    /**
     * Ends the SDK session and clears the cached token. When asked, it posts message 1003 to the
     * app handler. It then resets the bound flag and login time and broadcasts the token change.
     */
    public static void logout(boolean showResult) {
        LightApplication la = LightApplication.getInstance();
        LightApplication.getTencent().logout(la);
        LightApplication.clearQqToken();
        if (showResult && la != null) {
            Handler handler = la.getHandler();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1003));
            }
        }
        LightProvider.putScspBoolean("qq_bound", false);
        LightProvider.putScspLong("qq_login_time", 0L);
        Intent intent = new Intent();
        intent.setAction("com.evdenor.light.action.BROADCAST_QQ_TOKEN_CHANGED");
        LightApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Requires both the stored flag and a valid SDK session, because the flag alone can outlive an
     * expired token.
     */
    public static boolean isBound() {
        return LightProvider.getScspBoolean("qq_bound") && LightApplication.getTencent().isSessionValid();
    }

    /**
     * Shows a progress dialog, checks login and uploads in the background, then dismisses the
     * dialog, shows a toast and calls one of the three hooks. Subclasses override onSuccess,
     * onError or onLoginRequired to react.
     */
    public static class QqUploadTask extends AsyncTask<Void, Void, DataUploader.UploadResponse> {
        private ProgressDialog progressDialog;
        private Context context;
        private String message;
        private ArrayList<CountQuint> steps;

        public QqUploadTask(Context context, String message, ArrayList<CountQuint> steps) {
            this.context = context;
            this.message = message;
            this.steps = steps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogFactory.createProgressDialog(context, message);
            progressDialog.show();
        }

        public ProgressDialog getProgressDialog() {
            return progressDialog;
        }

        /**
         * Only code 2 triggers an upload. Codes 1, 3 and 4 are copied into resultCode, and any
         * other code returns a default response.
         */
        protected DataUploader.UploadResponse syncInBackground(Void... params) {
            DataUploader.UploadResponse request;
            int result = QqAuth.checkLoginStatus(context);
            if (result == 2) {
                request = uploadCollected();
            } else if (result == 1) {
                request = new DataUploader.UploadResponse();
                request.resultCode = 1;
            } else if (result == 4) {
                request = new DataUploader.UploadResponse();
                request.resultCode = 4;
            } else if (result == 3) {
                request = new DataUploader.UploadResponse();
                request.resultCode = 3;
            } else {
                request = new DataUploader.UploadResponse();
            }
            return request;
        }

        protected DataUploader.UploadResponse uploadCollected() {
            DataUploader.UploadResponse response = QqAuth.uploadSteps(context, steps, true);
            return response;
        }

        /**
         * The dialog is not dismissed when the context is a destroyed activity, which avoids
         * touching a dead window; the toast still shows. Success calls onSuccess, codes 3 and 4
         * call onError, and code 1 calls onLoginRequired. Any other code calls no hook.
         */
        protected void onResult(DataUploader.UploadResponse result) {
            super.onPostExecute(result);
            if (!(context instanceof Activity) || !((Activity) context).isDestroyed()) {
                progressDialog.dismiss();
            }
            showUploadResult(context, result);
            if (result.success) {
                onSuccess();
            } else if (result.resultCode == 3 || result.resultCode == 4) {
                onError();
            } else if (result.resultCode == 1) {
                onLoginRequired();
            }
        }

        @Override
        protected DataUploader.UploadResponse doInBackground(Void... params) {
            DataUploader.UploadResponse response = syncInBackground(params);
            return response;
        }

        @Override
        protected void onPostExecute(DataUploader.UploadResponse result) {
            onResult(result);
        }

        public void onSuccess() {

        }

        public void onError() {

        }

        public void onLoginRequired() {

        }
    }

}
