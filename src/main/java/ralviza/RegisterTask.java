/*
 * Registers a new account under CID 10211 through DataUploader.sendWithoutUser, with no user or
 * session attached. It then posts a Factory event on the bus and returns the response to the
 * executor.
 */
package ralviza;

import android.text.TextUtils;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask implements Callable {
    private String captchaPrefix;
    private String captchaSuffix;
    private String userName;
    private String nickName;
    private String dateOfBirth;
    private int sex;
    private double height;
    private double weight;
    private String cellPhone;
    private String email;

    /**
     * Executes the current command.
     */
    @Override
    public Object call() {
        return execute();
    }

    public RegisterTask(String captchaPrefix, String captchaSuffix, String userName, String nickName,
                        String dateOfBirth, int sex, double height, double weight,
                        String cellPhone, String email) {
        this.captchaPrefix = captchaPrefix;
        this.captchaSuffix = captchaSuffix;
        this.userName = userName;
        this.nickName = nickName;
        this.dateOfBirth = dateOfBirth;
        this.sex = sex;
        this.height = height;
        this.weight = weight;
        this.cellPhone = cellPhone;
        this.email = email;
    }

    public DataUploader.UploadResponse execute() {
        JSONObject body = new JSONObject();
        try {
            // The captcha halves are joined into one string, as in AccountApi's binding calls.
            body.put("Captcha", captchaPrefix + captchaSuffix);
            body.put("UserName", userName);
            // Every registration sent from here uses the fixed string "37" as FactoryId, 0 as
            // AuthVendor and 2 under the key CLientType.
            body.put("FactoryId", "37");
            body.put("AuthVendor", 0);
            body.put("NickName", nickName);
            body.put("DateOfBirth", dateOfBirth);
            body.put("Sex", sex);
            body.put("Height", height);
            body.put("Weight", weight);
            body.put("CLientType", 2);

            // A null or empty phone or email is left out of the body rather than sent empty, so a
            // registration may carry neither.
            if (!TextUtils.isEmpty(cellPhone)) {
                body.put("CellPhone", cellPhone);
            }

            if (!TextUtils.isEmpty(email)) {
                body.put("Email", email);
            }
        } catch (JSONException e1) {
        }

        final DataUploader.UploadResponse response =  DataUploader.sendWithoutUser(10211, body);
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
