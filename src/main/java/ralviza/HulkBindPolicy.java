/*
 * Binds an insurance policy on the server and mirrors it in local storage. bind sends code 45111
 * with the fixed FactoryId, the policy id, the app id as a string and, unless skipMac is set, the
 * device serial as Mac. On success it saves the returned CreateTime, sets check_hulk_mac to 2,
 * updates or inserts the local policy row and reloads the cached policies through
 * HulkUtils.refreshPolicies. HulkBindEvent is posted whatever the outcome.
 */
package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class HulkBindPolicy implements Callable {
    private InsurancePolicy policy;
    private boolean skipMac;

    public HulkBindPolicy(InsurancePolicy policy) {
        this(policy, false);
    }

    public HulkBindPolicy(InsurancePolicy policy, boolean skipMac) {
        this.policy = policy;
        this.skipMac = skipMac;
    }

    @Override
    public Object call() {
        return bind();
    }

    public DataUploader.UploadResponse bind() {
        String mac = LightApplication.getDeviceSn();
        JSONObject body = new JSONObject();
        String appId = LightApplication.getAppId() + "";
        try {
            body.put("FactoryId", "ltMbiPqV");
            body.put("PolicyId", policy.policyId);
            body.put("AppId", appId);
            if (!this.skipMac) {
                body.put("Mac", mac);
            }
        } catch (JSONException e) {
        }
        final DataUploader.UploadResponse result =
                DataUploader.sendWithUser(45111, body);
        if (result.success) {
            String date = result.payload.optString("CreateTime");
            LightProvider.putScspString("hulk_first_bound_date", date);
            LightProvider.putScspInt("check_hulk_mac", 2);
            boolean replace = false;
            List<InsurancePolicy> policies = HulkUtils.getPolicies();
            // Only the first stored policy with the fixed FactoryId is updated. Its version
            // becomes reportFlag + 1 and reportFlag then follows it, so reportFlag 3 gives version
            // 4 and reportFlag 4.
            for (InsurancePolicy localPolicy : policies) {
                if ("ltMbiPqV".equals(localPolicy.factoryId)) {
                    replace = true;
                    localPolicy.appId = appId;
                    localPolicy.version = localPolicy.reportFlag + 1;
                    localPolicy.reportFlag = localPolicy.version;
                    localPolicy.createTime = date;
                    HulkInfoTable.updateInfo(localPolicy);
                    break;
                }
            }
            // With no stored match, the passed policy is inserted as version 1 with reportFlag 1.
            if (!replace) {
                policy.appId = appId;
                policy.version = 1;
                policy.reportFlag = 1;
                policy.createTime = date;
                HulkInfoTable.insertInfo(policy);
            }
            HulkUtils.refreshPolicies();
        }
        BusHolder.getBus().post(HulkBindEvent.create());
        return result;
    }

    public static class HulkBindEvent {
        private HulkBindEvent() {
        }

        public static HulkBindEvent create() {
            return new HulkBindEvent();
        }
    }
}
