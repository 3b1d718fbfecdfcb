package com.evdenor.light;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.evdenor.light.activity.set.BraceletSettingActivity;
import com.evdenor.light.model.UserModel;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ralviza.AccountApi;
import ralviza.AppConstants;
import ralviza.DeviceInfo2;
import ralviza.FamilyUtil;
import ralviza.ProtocolRequest;
import ralviza.UserLoginTask;
import standin.CloudServer;

/**
 * A user who registered with a phone number and logged in, as the sign-up screens leave the app: the
 * account is created on the cloud stand-in through the app's own requests, then the app logs in with it.
 */
public final class SignedIn {

    private static final Map<String, String[]> ACCOUNTS = new HashMap<String, String[]>();

    private SignedIn() {
    }

    /** Registers "+86-phone" (nickname as given) and returns the account's UID and password. */
    public static String[] register(CloudServer cloud, String phone, String nickName) throws Exception {
        RuntimeEnvironment.getApplication();
        String full = "+86-" + phone;
        JSONObject code = call(10031, new JSONObject().put("Sms", full).put("Mac", standin.Bracelet.ADDRESS));
        String token = code.getJSONObject("PL").getString("CaptchaTokenA");
        JSONObject reg = call(10211, new JSONObject().put("Captcha", token + cloud.lastCode(full))
                .put("UserName", full).put("CellPhone", full).put("NickName", nickName)
                .put("DateOfBirth", "1980-01-01").put("Sex", 1).put("Height", 170).put("Weight", 65));
        String[] account = {reg.getJSONObject("PL").getString("UID"), reg.getJSONObject("PL").getString("Password"), nickName};
        ACCOUNTS.put(phone, account);
        return account;
    }

    /** Registers and logs the app in as that user; returns the stored user. */
    public static UserModel login(CloudServer cloud, String phone, String nickName) throws Exception {
        register(cloud, phone, nickName);
        return loginExisting(cloud, phone);
    }

    /** Signs up and logs in through the app's login task, profile complete, as a wearer of the bracelet. */
    public static void wearer(CloudServer cloud, String phone) throws Exception {
        String[] account = register(cloud, phone, "Wearer");
        UserModel user = new UserModel();
        user.setUID(account[0]);
        user.setPassword(account[1]);
        user.setNickName("Wearer");
        user.setDateOfBirth("19800101");
        user.setSex(1);
        user.setHeight(170);
        user.setWeight(65);
        assertTrue(new UserLoginTask(user, DeviceInfo2.getInstance().buildDeviceKey(), false).execute().success);
    }

    /** Binds the bracelet from its settings screen, the phone having been on for a while; returns that screen. */
    public static Activity bindFromSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Activity settings = Robolectric.buildActivity(BraceletSettingActivity.class).setup().get();
        settings.findViewById(R.id.profile_binding_pannel).performClick();
        TextView status = settings.findViewById(R.id.profile_binding_status);
        for (int i = 0; i < 3 && !app.getString(R.string.profile_bracelet_bounded).contentEquals(status.getText()); i++) {
            Host.await(() -> app.getString(R.string.profile_bracelet_bounded).contentEquals(status.getText()));
        }
        return settings;
    }

    /** Logs the app in as a user registered earlier, as after signing out and in again. */
    public static UserModel loginExisting(CloudServer cloud, String phone) throws Exception {
        String[] account = ACCOUNTS.get(phone);
        String nickName = account[2];
        UserModel user = new UserModel();
        user.setUID(account[0]);
        user.setPassword(account[1]);
        user.setNickName(nickName);
        user.setDateOfBirth("1980-01-01");
        LightApplication.getInstance().saveUser(user);
        if (!AccountApi.loginWithSavedUser()) {
            throw new IllegalStateException("login failed");
        }
        return LightApplication.getInstance().getUserModel();
    }

    /**
     * The follower asks to see the member's data and the member accepts, each on their own phone; the
     * follower is then logged in again with the family list synced.
     */
    public static void follow(CloudServer cloud, String follower, String member) throws Exception {
        register(cloud, member, "Member " + member);
        login(cloud, follower, "Follower " + follower);
        FamilyUtil.requestFriend("+86-" + member, new FamilyUtil.FriendParams());
        loginExisting(cloud, member);
        FamilyUtil.uploadAppInfo(LightApplication.getInstance().getUserModel()); // as UploadService does after login
        FamilyUtil.approveFriend(uid(follower), new FamilyUtil.FriendParams());
        loginExisting(cloud, follower);
        FamilyUtil.syncFriendList();
    }

    /** The UID of a user registered earlier. */
    public static String uid(String phone) {
        return ACCOUNTS.get(phone)[0];
    }

    private static JSONObject call(int cid, JSONObject pl) throws Exception {
        ProtocolRequest request = new ProtocolRequest();
        request.setBody(AppConstants.SERVER_URL);
        request.setRequestId(new JSONObject().put("CID", cid).put("PL", pl).toString());
        return new JSONObject(AccountApi.sendRequest(request));
    }
}
