/*
 * Requests a verification code without a user session. It sends either CellPhone or Email with
 * code 10311 through sendWithoutUser, then posts VerifyCodeEvent whatever the outcome.
 */
package ralviza;

import android.text.TextUtils;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVerifyCode implements Callable {
    private String value;
    private String region;
    private boolean isEmail;

    @Override
    public Object call() {
        return sendCode();
    }

    public SendVerifyCode(String value, String region, boolean isEmail) {
        this.value = value;
        this.region = region;
        this.isEmail = isEmail;
    }

    public DataUploader.UploadResponse sendCode() {
        JSONObject body = new JSONObject();
        // A non-email request with an empty region sends an empty body. The built phone number is
        // written back into value, so repeating sendCode on one instance rebuilds from that
        // number.
        boolean isSms = !isEmail && !TextUtils.isEmpty(region);
        if (isSms) {
            value = FamilyUtil.buildPhoneNumber(value, region);
        }
        try {
            if (isSms) {
                body.put("CellPhone", value);
            }
            if (isEmail) {
                body.put("Email", value);
            }
        } catch (JSONException e) {

        }

        DataUploader.UploadResponse result = DataUploader.sendWithoutUser(
                10311, body);
        BusHolder.getBus().post(VerifyCodeEvent.create());
        return result;
    }

    public static class VerifyCodeEvent {
        private VerifyCodeEvent() {
        }

        public static VerifyCodeEvent create() {
            return new VerifyCodeEvent();
        }
    }
}
