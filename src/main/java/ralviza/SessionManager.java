package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.model.UserModel;

/**
 * What the older account screens need of the current session: the last phone number used, this
 * device's client id and the session id.
 */
public class SessionManager {

    private static SessionManager instance;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The stored user's phone without its "+code-" prefix, or "" without a user.
     */
    public String getLastPhone() {
        UserModel user = LightApplication.getInstance().getUserModel();
        if (user == null || user.getCellPhone() == null) {
            return "";
        }
        return FamilyUtil.getNumberWithoutPrefix(user.getCellPhone());
    }

    /**
     * The client id this device logs in with.
     */
    public String getDeviceId() {
        return DeviceInfo2.getInstance().buildDeviceKey();
    }

    public String getSid() {
        UserModel user = LightApplication.getInstance().getUserModel();
        return user == null ? null : user.getSid();
    }
}
