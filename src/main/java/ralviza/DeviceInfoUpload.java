/*
 * Reports the paired device's details under the session identified by token and records the module
 * id parsed from the reply. upload gathers device type, serial number, the value sent as Mac and
 * the hardware version from LightProvider and DataUtils, plus the app version name. It sends them
 * with code 20011 through DataUploader.sendWithSid, stores the parsed module id under
 * key_module_id only on success, then posts DeviceInfoEvent whatever the outcome.
 */
package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUpload implements Callable {
    private String token;
    private int wearing;

    @Override
    public Object call() {
        return upload();
    }

    public DeviceInfoUpload(String token, int wearing) {
        this.token = token;
        this.wearing = wearing;

    }

    public DataUploader.UploadResponse upload() {
        JSONObject body = new JSONObject();
        // key_device_type equal to 2 selects the first fixed name, and any other value selects the
        // second.
        String name = LightProvider.getScspInt("key_device_type") ==
                2 ? "Journey" : "37 Light";
        String sn = LightProvider.getScspString("key_device_sn");
        String mac = DataUtils.readDeviceInfo();
        String hardwareVer = LightProvider.getScspString(
                "key_device_version");
        String softwareVer = LightApplication.getVersionName();
        try {
            body.put("Name", name);
            body.put("Description", "");
            body.put("SerialNo", sn);
            body.put("Mac", mac);
            // DeviceType is always the string 01, while Description and Custom are sent as empty
            // strings.
            body.put("DeviceType", "01");
            body.put("HardwareVer", hardwareVer);
            body.put("SoftwareVer", softwareVer);
            body.put("Wearing", wearing);
            body.put("Custom", "");
        } catch (JSONException e) {

        }
        final DataUploader.UploadResponse result =
                DataUploader.sendWithSid(20011, token, body);
        if (result.success) {
            LightProvider.putScspString("key_module_id", AccountApi.parseModuleId(
                    result.rawResponse));
        }
        BusHolder.getBus().post(DeviceInfoEvent.create());
        return result;
    }

    public static class DeviceInfoEvent {
        private DeviceInfoEvent() {
        }

        public static DeviceInfoEvent create() {
            return new DeviceInfoEvent();
        }
    }
}
