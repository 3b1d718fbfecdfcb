/*
 * Logs a user in under CID 10011 without a session, identifying them by UID or, when that is
 * empty, by user name. In the default notify-only mode, it only posts a Factory event on the bus.
 * Otherwise, a successful reply is copied into the user model and saved, and its Insurance list is
 * compared with the stored policies to decide whether to refresh them.
 */
package ralviza;

import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

public class UserLoginTask implements Callable {
    private UserModel user;
    private String clientId;
    private boolean notifyOnly;

    /**
     * Executes the current command.
     */
    @Override
    public Object call() throws JSONException {
        return execute();
    }

    public UserLoginTask(UserModel user, String clientId) {
        this.user = user;
        this.clientId = clientId;
        // The two-argument form is notify-only, so no login result is saved.
        notifyOnly = true;
    }

    public UserLoginTask(UserModel user, String clientId, boolean notifyOnly) {
        this.user = user;
        this.clientId = clientId;
        this.notifyOnly = notifyOnly;
    }

    public DataUploader.UploadResponse execute() throws JSONException {
        JSONObject body = new JSONObject();
        try {
            String uid = user.getUID();
            if (!TextUtils.isEmpty(uid)) {
                body.put("UID", uid);
            } else {
                body.put("UserName", user.getUserName());
            }
            body.put("Password", user.getPassword());
            body.put("ClientId", clientId);
            body.put("ClientType", 2);
        } catch (JSONException e1) {
        }

        final DataUploader.UploadResponse response = DataUploader.sendWithoutUser(10011, body);
        if (notifyOnly) {
            BusHolder.getBus().post(Factory.create());
        } else if (response.success) {
            AccountApi.saveLoginResult(user, response.rawResponse);
            LightApplication.getInstance().saveUser(user);
            processLoginResult(response);
        }
        return response;
    }

    /**
     * Sets is_hulk_user and refreshes policies when the reply's PL.Insurance list brings a factory
     * whose version is newer than the stored one, or brings any factory when nothing is stored. In
     * that case it also schedules GetInsuranceJob. An empty list clears the flag and the stored
     * table instead.
     */
    public static void processLoginResult(DataUploader.UploadResponse response) throws JSONException {
        Boolean newInfo = false;
        JSONObject json = new JSONObject(response.rawResponse);
        JSONObject PLData = json.getJSONObject("PL");

        ArrayList<UserModel.FactoryInfo> infos = (ArrayList<UserModel.FactoryInfo>) DataUtils.fromJsonType(PLData.optJSONArray("Insurance").toString(), new TypeToken<ArrayList<UserModel.FactoryInfo>>() {}.getType());
        ArrayList<InsurancePolicy> oldInfos = HulkInfoTable.listInfos();

        if (infos.size() > 0) {
            if (!oldInfos.isEmpty()) {
                for (UserModel.FactoryInfo info : infos) {
                    for (InsurancePolicy oldInfo : oldInfos) {
                        // Example: remote factory A at version 3 against stored A at version 2
                        // sets newInfo. A remote factory with no stored match does not set it, as
                        // long as something is stored.
                        if (info.factoryId.equals(oldInfo.factoryId)) {
                            if (info.version > oldInfo.version) {
                                newInfo = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                newInfo = true;
            }

            if (newInfo) {
                LightProvider.putScspBoolean("is_hulk_user", true);
                HulkUtils.refreshPolicies();
                GetInsuranceJob.schedule();
            }
        } else {
            LightProvider.putScspBoolean("is_hulk_user", false);
            HulkInfoTable.clear();
            HulkUtils.refreshPolicies();
        }
    }

    public static class Factory {

        private Factory() {
        }

        public static Factory create() {
            return new Factory();
        }
    }
}
