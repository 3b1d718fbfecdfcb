/*
 * Sends a captcha check without a user session. captchaPart and captchaSuffix are joined into the
 * Captcha field, and the body goes out through DataUploader.sendWithoutUser with code 10131. A
 * CaptchaEvent is then posted on the shared bus whatever the outcome, and the response is returned
 * to the caller.
 */
package ralviza;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaVerify implements Callable {
    private String captchaPart;
    private String captchaSuffix;

    public CaptchaVerify(String captchaPart, String captchaSuffix) {
        this.captchaPart = captchaPart;
        this.captchaSuffix = captchaSuffix;
    }

    @Override
    public Object call() {
        return verify();
    }

    public DataUploader.UploadResponse verify() {
        JSONObject body = new JSONObject();
        try {
            body.put("Captcha", captchaPart + captchaSuffix);
        } catch (JSONException e) {

        }
        DataUploader.UploadResponse result = DataUploader.sendWithoutUser(
                10131, body);
        BusHolder.getBus().post(CaptchaEvent.create());
        return result;
    }

    public static class CaptchaEvent {
        private CaptchaEvent() {
        }

        public static CaptchaEvent create() {
            return new CaptchaEvent();
        }
    }
}
