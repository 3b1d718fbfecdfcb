/*
 * Downloads the user's insurance policies and reconciles them with the locally stored ones.
 * Without a token the request goes through sendWithUser, and with one through sendWithSid; both
 * use code 45121 and an empty body. A JSONException, such as from a success payload lacking
 * DataSet, propagates out of sync and call, and HulkSyncEvent is then not posted. Otherwise the
 * event is posted whatever the outcome.
 */
package ralviza;

import com.google.gson.reflect.TypeToken;

import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HulkSyncPolicies implements Callable {
    private String token;

    public HulkSyncPolicies() {

    }

    public HulkSyncPolicies(String token) {
        this.token = token;
    }

    @Override
    public Object call() throws JSONException {
        return sync();
    }

    public DataUploader.UploadResponse sync() throws JSONException {
        JSONObject body = new JSONObject();
        DataUploader.UploadResponse result;
        if (token == null) {
            result = DataUploader.sendWithUser(45121, body);
        } else {
            result = DataUploader.sendWithSid(45121, token, body);
        }
        if (result.success) {
            JSONArray array = result.payload.getJSONArray("DataSet");
            // An empty DataSet stores nothing and leaves is_hulk_user untouched.
            if (array != null && array.length() != 0) {
                // Read once before any insert, so rows added by the loops below are not matched
                // against later entries.
                ArrayList<InsurancePolicy> policies = HulkInfoTable.listInfos();
                ArrayList<InsurancePolicy> refreshList = (ArrayList<InsurancePolicy>)
                        DataUtils.fromJsonType(array.toString(), new TypeToken<
                        ArrayList<InsurancePolicy>>() {
                }.getType());
                // With no stored policies, every downloaded entry is stored with reportFlag set to
                // its version, inserted or updated by factoryId and policyId.
                if (policies.isEmpty()) {
                    for (InsurancePolicy refresh : refreshList) {
                        refresh.reportFlag = refresh.version;
                        if (HulkInfoTable.findInfo(refresh.factoryId, refresh.policyId) ==
                                null) {
                            HulkInfoTable.insertInfo(refresh);
                        } else {
                            HulkInfoTable.updateInfo(refresh);
                        }
                    }
                } else {
                    // With stored policies, only downloaded entries matching a stored one by
                    // factoryId and insuranceType are handled, and unmatched entries are not
                    // stored. A changed appId updates the stored policy and clears collected data
                    // through clearHulkData, without saving the downloaded entry. An unchanged
                    // appId stores the entry as in the branch above.
                    for (InsurancePolicy refresh : refreshList) {
                        for (InsurancePolicy policy : policies) {
                            if (policy.factoryId.equals(refresh.factoryId) &&
                                    policy.insuranceType.equals(refresh.insuranceType)) {
                                if (!policy.appId.equals(refresh.appId)) {
                                    policy.appId = refresh.appId;
                                    HulkInfoTable.updateInfo(policy);
                                    HulkUtils.clearHulkData();
                                } else {
                                    refresh.reportFlag = refresh.version;
                                    if (HulkInfoTable.findInfo(refresh.factoryId, refresh.policyId)
                                            == null) {
                                        HulkInfoTable.insertInfo(refresh);
                                    } else {
                                        HulkInfoTable.updateInfo(refresh);
                                    }
                                }
                            }
                        }
                    }
                }
                if (!LightProvider.getScspBoolean("is_hulk_user")) {
                    LightProvider.putScspBoolean("is_hulk_user", true);
                }

                // Reloads the cached policy list after the table changes.
                HulkUtils.refreshPolicies();
            }
        }
        BusHolder.getBus().post(HulkSyncEvent.create());
        return result;
    }

    public static class HulkSyncEvent {
        private HulkSyncEvent() {
        }

        public static HulkSyncEvent create() {
            return new HulkSyncEvent();
        }
    }
}
