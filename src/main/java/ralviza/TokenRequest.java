/*
 * Sends an empty body with code 10241 under the given session token through
 * DataUploader.sendWithSid. It then posts TokenEvent on the shared bus whatever the outcome and
 * returns the server response to the caller.
 */
package ralviza;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TokenRequest implements Callable {
    private String token;

    @Override
    public Object call() {
        return request();
    }

    public TokenRequest(String token) {
        this.token = token;
    }

    public DataUploader.UploadResponse request() {
        JSONObject body = new JSONObject();
        DataUploader.UploadResponse result = DataUploader.sendWithSid(
                10241, token, body);
        BusHolder.getBus().post(TokenEvent.create());
        return result;
    }

    public static class TokenEvent {
        private TokenEvent() {
        }

        public static TokenEvent create() {
            return new TokenEvent();
        }
    }
}
