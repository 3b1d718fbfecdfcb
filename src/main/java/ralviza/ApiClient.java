package ralviza;

import android.app.Activity;

import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account requests of the older screens. Each call posts {"CID": n, "SID": ..., "PL": {...}} to
 * AppConstants.SERVER_URL through a BaseAsyncTask with a progress dialog, and the answer reaches
 * the callback with the operation name (rq_...) as its request code.
 */
public class ApiClient {

    private static ApiClient instance;

    private ApiClient() {
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Asks the server to text a verification code to "+code-number"; PL of the answer is the
     * CaptchaToken the code is later sent with.
     */
    public void requestCaptcha(Activity context, ResponseCallback callback, String phone,
                               String countryCode) {
        JSONObject pl = new JSONObject();
        try {
            pl.put("CellPhone", FamilyUtil.buildPhoneNumber(phone, countryCode));
        } catch (JSONException e) {
        }
        send(context, callback, "rq_Captcha", 10311, null, pl, CaptchaToken.class);
    }

    /**
     * Exchanges a verification code for the account's user name and password (PL is a UserModel).
     */
    public void retrievePwdByCaptcha(Activity context, ResponseCallback callback,
                                     String captchaToken, String captcha) {
        JSONObject pl = new JSONObject();
        try {
            pl.put("Captcha", captchaToken + captcha);
        } catch (JSONException e) {
        }
        send(context, callback, "rq_RetrievePwdByCaptcha", 10321, null, pl, UserModel.class);
    }

    public void login(Activity context, ResponseCallback callback, String userName,
                      String password, String clientId) {
        JSONObject pl = new JSONObject();
        try {
            pl.put("UserName", userName);
            pl.put("Password", password);
            pl.put("ClientId", clientId);
            pl.put("ClientType", 2);
        } catch (JSONException e) {
        }
        send(context, callback, "rq_login", 10011, null, pl, null);
    }

    /**
     * Reads the profile of the session's user (PL is a UserModel).
     */
    public void getUser(Activity context, ResponseCallback callback, String sid) {
        send(context, callback, "rq_getuser", 10221, sid, new JSONObject(), UserModel.class);
    }

    /**
     * Registers a new account; the answer's PL carries the generated Password.
     */
    public void regist(Activity context, ResponseCallback callback, String captchaToken,
                       String captcha, String userName, String nickName, String dateOfBirth,
                       int sex, float height, float weight, String cellPhone) {
        JSONObject pl = new JSONObject();
        try {
            pl.put("Captcha", captchaToken + captcha);
            pl.put("UserName", userName);
            pl.put("FactoryId", "37");
            pl.put("AuthVendor", 0);
            pl.put("NickName", nickName);
            pl.put("DateOfBirth", dateOfBirth);
            pl.put("Sex", sex);
            pl.put("Height", height);
            pl.put("Weight", weight);
            pl.put("CLientType", 2);
            pl.put("CellPhone", cellPhone);
        } catch (JSONException e) {
        }
        send(context, callback, "rq_regist", 10211, null, pl, null);
    }

    public void setUser(Activity context, ResponseCallback callback, String sid,
                        String dateOfBirth, int sex, float height, float weight, String email,
                        int handType) {
        JSONObject pl = new JSONObject();
        try {
            pl.put("DateOfBirth", dateOfBirth);
            pl.put("Sex", sex);
            pl.put("Height", height);
            pl.put("Weight", weight);
            pl.put("Email", email);
            pl.put("Wearing", handType);
        } catch (JSONException e) {
        }
        send(context, callback, "rq_setuser", 10231, sid, pl, null);
    }

    private void send(Activity context, ResponseCallback callback, String operation, int cid,
                      String sid, JSONObject pl, Class<?> modelClass) {
        JSONObject json = new JSONObject();
        try {
            json.put("CID", cid);
            if (sid != null) {
                json.put("SID", sid);
            }
            json.put("PL", pl);
        } catch (JSONException e) {
        }
        ProtocolRequest request = new ProtocolRequest();
        request.setUrl(operation);
        request.setBody(AppConstants.SERVER_URL);
        request.setRequestId(json.toString());
        request.setModelClass(modelClass);
        new BaseAsyncTask(callback, context, context.getString(R.string.cloud_msg_doing))
                .execute(request);
    }
}
