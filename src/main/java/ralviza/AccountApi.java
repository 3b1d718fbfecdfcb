/*
 * Builds JSON protocol requests for account actions (logging in with the saved user, binding a
 * phone or email, unbinding a module) and for WeChat sport-step partner calls, and posts them
 * through HttpClient. Each request is a ProtocolRequest: its url names the operation, its body is
 * the address to post to, and its requestId carries the JSON text with a numeric CID, an optional
 * SID and a PL payload. Some calls post through sendRequest and read the RC field with
 * parseResultCode. The WeChat calls go through executeRequest, which fills a BaseModel and reports
 * to a ResponseCallback. Their endpoints come from a partner config fetched from WX_CONFIG_URL and
 * cached for an hour in LightProvider.
 */
package ralviza;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.provider.LightProvider;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    /**
     * Created lazily by getInstance; volatile makes the double-checked lock publish a fully built
     * object.
     */
    private static volatile AccountApi instance = null;

    private AccountApi() {
    }

    /**
     * Only the public instance methods bindPhone, bindEmail, syncWxSportSteps, updateWxSportSteps
     * and fetchWxOpenId need this object; the other members are static.
     */
    public static AccountApi getInstance() {
        if (instance == null) {
            synchronized (AccountApi.class) {
                if (instance == null) {
                    instance = new AccountApi();
                }
            }
        }
        return instance;
    }

    /**
     * The url field gets the operation name, which executeRequest reports as the request code. The
     * body field gets SERVER_URL, which sendRequest and executeRequest use as the address to post
     * to; callers needing another endpoint overwrite the body afterwards.
     */
    private static ProtocolRequest newRequest(String operation) {
        ProtocolRequest req = new ProtocolRequest();
        req.setUrl(operation);
        req.setBody(AppConstants.SERVER_URL);
        return req;
    }

    /**
     * Every request starts as a JSON object holding the numeric CID that selects the server
     * operation; callers then add SID and PL.
     */
    private static JSONObject newRequestJson(int CID) {
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Logs in with the credentials held by the application's UserModel and, on success, copies the
     * session fields from the reply into that model and persists it. The post runs on the calling
     * thread through sendRequest, so unbindModule and updateWxSportSteps use this to get a fresh
     * SID inline.
     */
    public static boolean loginWithSavedUser() {
        boolean result = false;

        UserModel userModel = LightApplication.getInstance().getUserModel();

        String clientId = DeviceInfo2.getInstance().buildDeviceKey();

        JSONObject json = newRequestJson(10011);
        JSONObject pl = new JSONObject();
        try {
            String uid = userModel.getUID();
            // A stored UID is preferred; only when it is null or empty does the user name identify
            // the account.
            if (!TextUtils.isEmpty(uid)) {
                pl.put("UID", uid);
            } else {
                pl.put("UserName", userModel.getUserName());
            }
            pl.put("Password", userModel.getPassword());
            pl.put("ClientId", clientId);
            pl.put("ClientType", 2);
            json.put("PL", pl);
        } catch (JSONException e1) {
        }

        ProtocolRequest request = newRequest("rq_login");
        request.setRequestId(json.toString());
        String responseData = sendRequest(request);

        int resultCode = parseResultCode(responseData);

        // Only a positive RC counts as success. A failed or unparsable response yields -1 and
        // returns false.
        if (resultCode > 0) {
            // saveLoginResult swallows JSON errors, so a positive RC with a malformed body still
            // saves the unchanged model and returns true.
            saveLoginResult(userModel, responseData);

            LightApplication.getInstance().saveUser(userModel);
            result = true;
        }
        return result;
    }

    /**
     * Copies SID from the reply root, and UID, CellPhone, UserName and Email from its PL object,
     * into userModel. All reads happen before any setter, so a missing PL, SID or UID throws
     * before the model is touched and leaves it as it was. The optional fields become empty
     * strings when absent.
     */
    public static void saveLoginResult(UserModel userModel, String responseData) {
        try {
            JSONObject root = new JSONObject(responseData);
            JSONObject pl = root.getJSONObject("PL");
            String sid = root.getString("SID");
            String uid = pl.getString("UID");
            String cellPhone = pl.optString("CellPhone");
            String userName = pl.optString("UserName");
            String email = pl.optString("Email");

            userModel.setUserName(userName);
            userModel.setCellPhone(cellPhone);
            userModel.setEmail(email);
            userModel.setSid(sid);
            userModel.setUID(uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a phone-binding request (CID 10231, operation rq_setphone) carrying the captcha, the
     * number and the session id. It hands the request to a BaseAsyncTask built with the callback,
     * the activity and the cloud_msg_doing string, so the result reaches the caller only through
     * that callback.
     */
    public void bindPhone(ResponseCallback callback, Activity context, String sid,
                          String phoneNum, String captchaPrefix, String captchaSuffix) {
        BaseAsyncTask task = new BaseAsyncTask(callback, context,
                context.getString(R.string.cloud_msg_doing));

        JSONObject json = newRequestJson(10231);
        JSONObject pl = new JSONObject();
        try {
            // The captcha is sent as one string: a prefix of "ab" and a suffix of "12" give
            // "ab12".
            pl.put("Captcha", captchaPrefix + captchaSuffix);
            pl.put("CellPhone", phoneNum);
            json.put("PL", pl);

            json.put("SID", sid);
        } catch (JSONException e1) {
        }

        ProtocolRequest request = newRequest("rq_setphone");
        request.setRequestId(json.toString());

        task.execute(request);
    }

    /**
     * Works like bindPhone and uses the same CID 10231 and the same rq_setphone operation; only
     * the PL key differs, Email instead of CellPhone.
     */
    public void bindEmail(ResponseCallback callback, Activity context, String sid, String email,
                          String captchaPrefix, String captchaSuffix) {
        BaseAsyncTask task = new BaseAsyncTask(callback, context,
                context.getString(R.string.cloud_msg_doing));

        JSONObject json = newRequestJson(10231);
        JSONObject pl = new JSONObject();
        try {
            pl.put("Captcha", captchaPrefix + captchaSuffix);
            pl.put("Email", email);
            json.put("PL", pl);

            json.put("SID", sid);
        } catch (JSONException e1) {
        }

        ProtocolRequest request = newRequest("rq_setphone");
        request.setRequestId(json.toString());

        task.execute(request);
    }

    /**
     * Posts the request's JSON text to the address held in its body and returns the reply. Any
     * exception is printed and swallowed, and a null reply becomes an empty string, so callers
     * never get null. parseResultCode turns that empty string into -1.
     */
    public static String sendRequest(ProtocolRequest request) {
        String responseStr = null;
        try {
            responseStr = HttpClient.create().post(LightApplication.getInstance(), request.getBody(), request.getRequestId(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (responseStr == null) {
            responseStr = "";
        }
        return responseStr;
    }

    /**
     * Returns -1 when the data is not JSON or lacks RC.
     */
    private static int parseResultCode(String responseData) {
        try {
            JSONObject json = new JSONObject(responseData);
            return json.getInt("RC");
        } catch (JSONException e) {
        }
        return -1;
    }

    /**
     * Returns PL.ModuleId from a reply. It returns an empty string when the reply is not JSON or
     * lacks PL or ModuleId, because org.json's getters throw on missing keys.
     */
    public static String parseModuleId(String responseData) {
        String moduleId = "";
        try {
            Log.i("ProtocolBill", "getResponseModuleId: responseData:" + responseData);
            JSONObject root = new JSONObject(responseData);
            JSONObject pl = root.getJSONObject("PL");
            if (pl != null) {

                moduleId = pl.getString("ModuleId");
            }
        } catch (JSONException e) {
        }
        return moduleId;
    }

    /**
     * Asks the server to unbind moduleId for the session and, when the server accepts, clears the
     * key_module_id entry in LightProvider. Nothing is returned, so callers learn the outcome only
     * by reading that entry.
     */
    public static void unbindModule(String sid, String moduleId) {

        JSONObject json = newRequestJson(20041);
        JSONObject pl = new JSONObject();
        try {

            pl.put("ModuleId", moduleId);

            json.put("PL", pl);

            json.put("SID", sid);
        } catch (JSONException e1) {
        }

        ProtocolRequest request = newRequest("rq_unBindModule");
        request.setRequestId(json.toString());

        int resultCode = parseResultCode(sendRequest(request));
        // Any non-negative RC counts as success here, including 0, whereas loginWithSavedUser
        // needs a positive RC. The -1 from an unreadable reply falls to the default branch and
        // leaves the stored module id in place.
        if (resultCode >= 0) {
            LightProvider.putScspString("key_module_id", "");
        } else {
            switch (resultCode) {
                case -14:
                    // Session expired: log in again and retry once with the new SID
                    boolean loginStatus = loginWithSavedUser();
                    if (loginStatus) {
                        UserModel userModel = LightApplication.getInstance().getUserModel();
                        String newSessionId = userModel.getSid();
                        sid = newSessionId;
                        try {
                            json.put("SID", sid);
                        } catch (JSONException e1) {
                        }
                        request.setRequestId(json.toString());
                        // The same request object is reused with only SID replaced. A second
                        // failure is not retried, so re-login happens at most once per call.
                        resultCode = parseResultCode(sendRequest(request));
                        if (resultCode >= 0) {
                            LightProvider.putScspString("key_module_id", "");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends a step count for a WeChat union id to the partner URL listed under key "20511" in the
     * partner config. When the config cannot be loaded or has no such URL, the method returns
     * without calling the callback, so a caller waiting on it gets no signal.
     */
    public void syncWxSportSteps(ResponseCallback callback, String sessionId, String unionId,
                                 long timestamp, int step) {
        JSONObject config = getWxPartnerConfig();
        if (config == null) {
            return;
        }
        String baseUrl = config.optString(String.valueOf(20511));
        if (baseUrl.isEmpty()) {
            return;
        }

        JSONObject json = newRequestJson(20511);
        JSONObject pl = new JSONObject();
        try {
            json.put("SID", sessionId);
            json.put("PL", pl);

            pl.put("UnionId", unionId);
            // The timestamp arrives in milliseconds and is sent as whole seconds in a string: 5999
            // becomes "5".
            pl.put("TimesTamp", String.valueOf(timestamp / 1000));
            pl.put("Step", step);
        } catch (JSONException e1) {
        }

        ProtocolRequest request = newRequest("rq_syncWXSportSteps");
        request.setRetryable(false);
        request.setRequestId(json.toString());
        // Replacing the body redirects the post from SERVER_URL, which newRequest set, to the
        // partner URL from the config.
        request.setBody(baseUrl);
        executeRequest(request, callback);
    }

    /**
     * Returns the partner config JSON. It reuses the copy cached in LightProvider while that copy
     * is under an hour old and non-empty; otherwise it fetches WX_CONFIG_URL and caches the text
     * with the current time. It returns null when the fetch fails or the text is not valid JSON.
     */
    @Nullable
    public static JSONObject getWxPartnerConfig() {
        long memoryTimestamp = LightProvider.getScspLong("wx_partner_config_save");
        long nowTimestamp = System.currentTimeMillis();
        boolean invalid = nowTimestamp - memoryTimestamp > 3600000L;//小时
        String memoryConfig = LightProvider.getScspString("wx_partner_config");
        JSONObject config = null;

        // Example: saved at 1,000 ms and now 3,601,001 ms gives a difference of 3,600,001, which
        // exceeds 3,600,000, so the config is fetched again; at 3,601,000 ms the difference is
        // exactly 3,600,000 and the cache is still used.
        if (invalid || memoryConfig.isEmpty()) {
            HttpClient httpClient = HttpClient.create();
            // Dropping the cached text means a failed fetch returns null rather than falling back
            // to the stale copy.
            memoryConfig = null;
            try {
                memoryConfig = httpClient.getWithHeaders(LightApplication.getInstance(), AppConstants.WX_CONFIG_URL, "utf-8", null, null, null);
            } catch (IOException e) {
            }
            if (memoryConfig != null) {
                // The text is cached before it is parsed. A reply that is not JSON is therefore
                // still stored and stamped, and every call within the next hour parses it again
                // and returns null.
                LightProvider.putScspString("wx_partner_config", memoryConfig);
                LightProvider.putScspLong("wx_partner_config_save", System.currentTimeMillis());
                try {
                    config = new JSONObject(memoryConfig);
                } catch (JSONException e) {
                }
            }
        } else {
            try {
                config = new JSONObject(memoryConfig);
            } catch (JSONException e) {
            }
        }
        return config;
    }

    /**
     * Blocking variant that reports an operation type for a WeChat union id to the URL under key
     * "20541" and returns whether that post succeeded. It returns false when there is no user,
     * when the needed login fails, or when the config or URL is unavailable.
     */
    public boolean updateWxSportSteps(boolean uploadStep, String unionId,int type) {
        UserModel user = LightApplication.getInstance().getUserModel();

        if (user == null) {
            return false;
        }

        // A missing UID triggers an inline login with the saved credentials before the request is
        // built; if that login fails, nothing is sent.
        if (user != null && null == user.getUID() || user.getUID().equals("")) {
            boolean loginSuccess = getInstance().loginWithSavedUser();
            if(!loginSuccess)
                return false;
        }

        JSONObject config = getWxPartnerConfig();
        if (config == null) {
            return false;
        }
        String url = config.optString(String.valueOf(20541));
        if (url.isEmpty()) {
            return false;
        }

        JSONObject request = newRequestJson(20541);
        JSONObject pl = new JSONObject();
        try {
            request.put("SID", user.getSid());
            request.put("PL", pl);

            pl.put("UnionId", unionId);
            pl.put("UserId", user.getUID());
            pl.put("OPType",type);
        } catch (JSONException e1) {
        }

        ProtocolRequest req = newRequest("rq_syncWXSportSteps");
        req.setRetryable(false);
        req.setRequestId(request.toString());

        // With uploadStep true, the same JSON is first posted to SERVER_URL, still the body set by
        // newRequest, and that result is ignored. The body is then switched to the config URL for
        // the post whose result is returned.
        if(uploadStep)
            executeRequest(req,null);

        req.setBody(url);
        return executeRequest(req,null).isSuccess();
    }

    /**
     * Requests an open id for a union id from the URL under key "20531". Like syncWxSportSteps, it
     * returns without invoking the callback when the config or URL is missing.
     */
    public void fetchWxOpenId(ResponseCallback callback, String sessionId, String unionId) {
        JSONObject config = getWxPartnerConfig();
        if (config == null) {
            return;
        }
        String url = config.optString(String.valueOf(20531));
        if (url.isEmpty()) {
            return;
        }

        JSONObject json = newRequestJson(20531);
        JSONObject pl = new JSONObject();
        try {
            json.put("SID", sessionId);
            json.put("PL", pl);

            pl.put("UnionId", unionId);
        } catch (JSONException e1) {
        }

        ProtocolRequest request = newRequest("rq_getWXPubNumUserOpenId");
        request.setRetryable(false);
        request.setRequestId(json.toString());
        request.setBody(url);
        executeRequest(request, callback);
    }

    @NonNull
    private BaseModel executeRequest(ProtocolRequest request,ResponseCallback callback) {
        BaseModel result = new BaseModel();
        int httpState= 0;
        String request_code = null;

        String defaultErr = LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_unknow);
        result.setError(defaultErr);
        result.setError_msg(defaultErr);

        // Without a network, the result carries RC -9999 and no callback method is invoked, not
        // even onRequestCode.
        if(!DataUtils.isNetworkAvailable(false)) {
            result.setRC(-9999);
            Log.d("ProtocolBill", "doInBackground no network: " + result);
        } else {

            try {
                HttpClient httpClient = HttpClient.create();
                request_code = request.getUrl();
                String data = httpClient.post(LightApplication.getInstance(), request.getBody(), request.getRequestId(), "utf-8");

                // An empty reply sets err_net but leaves RC unset. A reply without RC throws
                // inside getInt, which the generic catch maps to err_unknow after the raw response
                // has already been stored.
                if (!TextUtils.isEmpty(data)) {
                    result.setResponse(data);
                    JSONObject j = new JSONObject(data);
                    int rcCode = j.getInt("RC");
                    result.setRC(rcCode);
                    // RN is stored as its raw string in RequestLimit.info; maxReqCount stays unset
                    // here.
                    if (j.has("RN")) {
                        String ldata = j.getString("RN");
                        RequestLimit limit = new RequestLimit();
                        limit.setInfo(ldata);
                        result.setRN(limit);
                    }
                } else {
                    defaultErr = LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_net);
                    result.setError(defaultErr);
                    result.setError_msg(defaultErr);
                }

                // Reached only when the post and the parsing complete, so any exception leaves
                // httpState at 0 in the result.
                httpState = httpClient.getResponseCode();

            } catch (ConnectTimeoutException e) {
                defaultErr = LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_timeout);
                result.setError(defaultErr);
                result.setError_msg(defaultErr);
            } catch (DataException e) {
                defaultErr = LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_data);
                result.setError(defaultErr);
                result.setError_msg(defaultErr);
            } catch (UnknownHostException e) {
                defaultErr = LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_net);
                result.setError(defaultErr);
                result.setError_msg(defaultErr);
            } catch (Exception e) {
                defaultErr = LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_unknow);
                result.setError(defaultErr);
                result.setError_msg(defaultErr);
            }

            if(result != null) {
                // request_code is the operation name from newRequest, or null when
                // HttpClient.create threw before the name was read.
                result.setRequest_code(request_code);
                result.setHttpstate(httpState);
                if(result.isSuccess()) {
                    if(callback != null) {
                        callback.onSuccess(result);
                    }
                } else {
                    if(callback != null) {
                        callback.onFailure(result);
                    }
                }
            } else {
                result = new BaseModel();
                result.setRequest_code(request_code);
                result.setHttpstate(httpState);
                if(callback != null) {
                    callback.onFailure(result);
                }
            }

            // Runs after onSuccess or onFailure, so the callback sees the result first and the
            // operation name last.
            if(callback != null) {
                callback.onRequestCode(request_code);
            }

        }
        return result;
    }

}
