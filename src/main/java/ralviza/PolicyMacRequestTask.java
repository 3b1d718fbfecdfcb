/*
 * Sends the device serial as Mac, together with a policy id and an entity id, under CID 45021 with
 * the user attached. It then posts a Factory event on the bus and returns the response.
 */
package ralviza;

import com.evdenor.light.LightApplication;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyMacRequestTask implements Callable {
    private String policyId;
    private String entityId;

    /**
     * Executes the current command.
     */
    @Override
    public Object call() {
        return execute();
    }

    public PolicyMacRequestTask(String policyId, String entityId) {
        this.policyId = policyId;
        this.entityId = entityId;
    }

    public DataUploader.UploadResponse execute() {
        JSONObject body = new JSONObject();
        try {
            body.put("Mac", LightApplication.getDeviceSn());
            // A null id is left out of the body, because JSONObject.put removes the key for a null
            // value.
            body.put("PolicyId", policyId);
            body.put("Id", entityId);
        } catch (JSONException e) {
        }

        final DataUploader.UploadResponse response = DataUploader.sendWithUser(45021, body);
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
