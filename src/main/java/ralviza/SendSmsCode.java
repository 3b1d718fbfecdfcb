/*
 * Requests a verification code by SMS or email for the connected device. Without a device serial
 * it shows a toast, sends nothing, posts no event and returns an empty UploadResponse. Otherwise
 * it builds the body, sends it with code 10031 through sendWithoutUser and posts SmsCodeEvent.
 */
package ralviza;

import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSmsCode implements Callable {
    private String value;
    private String countryCode;
    private boolean isEmail;

    @Override
    public Object call() {
        return sendCode();
    }

    public SendSmsCode(String value, String countryCode, boolean isEmail) {
        this.value = value;
        this.countryCode = countryCode;
        this.isEmail = isEmail;
    }

    public DataUploader.UploadResponse sendCode() {
        String mac = LightApplication.getDeviceSn();
        DataUploader.UploadResponse result;
        if (TextUtils.isEmpty(mac)) {
            ToastUtils.showToast(LightApplication.getInstance(), R.string.err_ota_not_connect);
            result = new DataUploader.UploadResponse();
        } else {

            JSONObject body = new JSONObject();
            // SMS needs a non-email request with a country code; a non-email request without one
            // sends only Mac.
            boolean isSms = !isEmail && !TextUtils.isEmpty(countryCode);
            if (isSms) {
                // Overwrites the field, so a second sendCode on the same instance passes the
                // already built number to buildPhoneNumber again.
                value = FamilyUtil.buildPhoneNumber(value, countryCode);
            }
            try {
                if (isSms) {
                    body.put("Sms", value);
                }
                if (isEmail) {
                    body.put("Email", value);
                }
                // CountryCode is added only for email requests.
                if (isEmail){
                    body.put("CountryCode", countryCode);
                }
                body.put("Mac", mac);

            } catch (JSONException e) {

            }
            result = DataUploader.sendWithoutUser(10031, body);
            BusHolder.getBus().post(SmsCodeEvent.create());
        }
        return result;
    }

    public static class SmsCodeEvent {
        private SmsCodeEvent() {
        }

        public static SmsCodeEvent create() {
            return new SmsCodeEvent();
        }
    }
}
