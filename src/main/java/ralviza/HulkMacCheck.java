/*
 * Asks the server which factory the connected device serial is registered to and records the
 * answer in check_hulk_mac. With no device serial, nothing is sent, no event is posted and an
 * empty UploadResponse is returned.
 */
package ralviza;

import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class HulkMacCheck implements Callable {
    @Override
    public Object call() {
        return checkHulkMac();
    }

    public DataUploader.UploadResponse checkHulkMac() {
        DataUploader.UploadResponse result = null;
        String mac = LightApplication.getDeviceSn();
        if (TextUtils.isEmpty(mac)) {
            result = new DataUploader.UploadResponse();
        } else {
            String sid = LightApplication.getInstance().getUserModel().getSid();
            JSONObject body = new JSONObject();
            try {
                body.put("Sid", sid);
                body.put("Mac", mac);
            } catch (JSONException e) {
            }

            result = DataUploader.sendWithUser(45011, body);
            // The fixed FactoryId with StatusCode 1 stores 2, the same FactoryId with any other
            // status stores 1, and any other FactoryId stores -1. A response without payload
            // leaves the stored value unchanged.
            if (result.payload != null) {
                if ("ltMbiPqV".equals(result.payload.optString("FactoryId"))) {
                    if (result.payload.optInt("StatusCode") == 1) {
                        LightProvider.putScspInt("check_hulk_mac", 2);
                    } else {
                        LightProvider.putScspInt("check_hulk_mac", 1);
                    }
                } else {
                    LightProvider.putScspInt("check_hulk_mac", -1);
                }
            }

            // Posted after every sent request, successful or not.
            BusHolder.getBus().post(HulkMacEvent.create());
        }
        return result;
    }

    public static class HulkMacEvent {
        private HulkMacEvent() {
        }

        public static HulkMacEvent create() {
            return new HulkMacEvent();
        }
    }
}
