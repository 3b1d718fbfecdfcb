/*
 * Uploads the user's saved insurance detail under CID 45131. It seeds the body with the current
 * policy's factory id, insurance type and policy id plus the app id. It then merges in every field
 * of the SavedInfo, sends the body with the user attached, and posts a Factory event on the bus.
 */
package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.HulkInfoDetailActivity;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class HulkInfoRequestTask implements Callable {
    private HulkInfoDetailActivity.SavedInfo info;

    /**
     * Executes the current command.
     */
    @Override
    public Object call() throws JSONException {
        return execute();
    }

    public HulkInfoRequestTask(HulkInfoDetailActivity.SavedInfo info) {
        this.info = info;
    }

    public DataUploader.UploadResponse execute() throws JSONException {
        JSONObject body = new JSONObject();
        try {
            InsurancePolicy policy = HulkUtils.getCurrentPolicy();
            body.put("FactoryId", policy.factoryId);
            body.put("InsuranceType", policy.insuranceType);
            body.put("PolicyId", policy.policyId);
            body.put("AppId", String.valueOf(LightApplication.getAppId()));
        } catch (JSONException e) {
        }

        // SavedInfo is serialized to JSON and copied key by key, so a field with the same name as
        // a policy key replaces the policy value. A JSONException here propagates out of execute
        // and call.
        JSONObject pl = new JSONObject(DataUtils.toJson(info, HulkInfoDetailActivity.SavedInfo.class));
        Iterator<String> it = pl.keys();
        while (it.hasNext()) {
            String key = it.next();
            body.put(key, pl.get(key));
        }

        final DataUploader.UploadResponse response = DataUploader.sendWithUser(45131, body);
        BusHolder.getBus().post(Factory.create());
        return response;
    }

    public static class Factory {
        public static Factory create() {
            return new Factory();
        }
    }
}
