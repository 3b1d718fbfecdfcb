/*
 * Sends the user's profile fields under CID 10231 with the given session id through
 * DataUploader.sendWithSid. It then posts a Factory event on the bus and returns the response; the
 * same CID is used by AccountApi's phone and email binding.
 */
package ralviza;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUpdateTask implements Callable {
    private String sessionId;
    private String dateOfBirth;
    private int sex;
    private double height;
    private double weight;
    private String email;
    private String nickName;
    private int wearing;
    private int icon;

    /**
     * Executes the current command.
     */
    @Override
    public Object call() {
        return execute();
    }

    /**
     * The arguments come in the order email, wearing, nickName, icon, which differs from the order
     * the fields are declared.
     */
    public ProfileUpdateTask(String sessionId, String dateOfBirth, int sex, double height,
                             double weight, String email, int wearing, String nickName, int icon) {
        this.sessionId = sessionId;
        this.dateOfBirth = dateOfBirth;
        this.sex = sex;
        this.height = height;
        this.weight = weight;
        this.email = email;
        this.nickName = nickName;
        this.wearing = wearing;
        this.icon = icon;
    }

    public DataUploader.UploadResponse execute() {
        JSONObject body = new JSONObject();
        try {
            body.put("DateOfBirth", dateOfBirth);
            body.put("Sex", sex);
            body.put("Height", height);
            body.put("Weight", weight);
            body.put("NickName", nickName);
            body.put("Email", email);
            body.put("Wearing", wearing);

            // Custom is sent as a JSON string nested inside the body, not as an object: icon 3
            // gives "Custom":"{\"icon\":3}".
            JSONObject custom = new JSONObject();
            custom.put("icon", icon);
            body.put("Custom", custom.toString());
        } catch (JSONException e1) {
        }

        final DataUploader.UploadResponse response = DataUploader.sendWithSid(10231, sessionId, body);
        BusHolder.getBus().post(Factory.create());
        return response;
    }

    public static class Factory {
        private Factory() {
        }

        public static Factory create() {
            return new Factory();
        }
    }
}
