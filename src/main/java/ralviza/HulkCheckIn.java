/*
 * Checks in at a level for the current policy and reports progress to the level screen through one
 * LevelupEvent posted twice. Code 1 is posted before the request, which sends FactoryId,
 * InsuranceType, PolicyId, AppId and Level with code 45851. The same object is then set to code 2
 * with the response and posted again. On success the payload is parsed into EnergyInfo and its
 * toString text is stored under hulk_check_in_data.
 */
package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.HulkLevelHomeActivity;
import com.evdenor.light.provider.LightProvider;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class HulkCheckIn implements Callable {
    private int level;

    public HulkCheckIn(int level) {
        this.level = level;
    }

    @Override
    public Object call() {
        return checkIn();
    }

    public DataUploader.UploadResponse checkIn() {
        HulkLevelHomeActivity.LevelupEvent event = new HulkLevelHomeActivity.LevelupEvent();
        event.code = 1;
        BusHolder.getBus().post(event);
        JSONObject body = new JSONObject();
        try {
            InsurancePolicy policy = HulkUtils.getCurrentPolicy();
            body.put("FactoryId", policy.factoryId);
            body.put("InsuranceType", policy.insuranceType);
            body.put("PolicyId", policy.policyId);
            body.put("AppId", String.valueOf(LightApplication.getAppId()));
            body.put("Level", this.level);
        } catch (JSONException e) {
        }
        DataUploader.UploadResponse result = DataUploader.sendWithUser(
                45851, body);
        if (result.success) {
            EnergyInfo info = DataUtils.fromJson(result.payload.toString(),
                    EnergyInfo.class);
            LightProvider.putFcspString("hulk_check_in_data",
                    info.toString());
        }
        // The event object from the first post is reused, so a subscriber that kept it sees code
        // and result change.
        event.code = 2;
        event.result = result;
        BusHolder.getBus().post(event);
        return result;
    }

}
