/*
 * Holds the data model and server calls behind family sharing: friends and authorizations, the
 * per-app profiles each one carries, and the contact-book lookups used to name them.
 * syncFriendList pulls both lists from the server, tags each entry with its type and hands them to
 * FamilyFriendManager. syncMemberData pages one friend's records into HomeTableDao and stores the
 * date the next sync resumes from. The request helpers wrap a small JSON body and send it through
 * DataUploader under a fixed request code. Phone numbers move between a "+code-local" form and
 * contact-book numbers through the normalize, strip and split helpers, and the dialog helpers tie
 * user choices to those requests and to caller-supplied Messages.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.FamilyMemberFragmentActivity;
import com.evdenor.light.activity.home.FamilyMemberInfoActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.UploadService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class FamilyUtil {
    /**
     * One family entry as exchanged with the server. Gson fills the annotated fields, while type
     * and newFlag are also written locally, by syncFriendList and syncMemberData respectively.
     */
    public static class Friend implements Serializable,Cloneable {
        private static final long serialVersionUID = 3841985L;
        /**
         * The UID
         */
        @Expose
        @SerializedName(value = "UID")
        public String uid;
        @Expose
        @SerializedName(value = "CellPhone")
        public String cellPhone;
        @Expose
        @SerializedName(value = "Email")
        public String email;
        @Expose
        @SerializedName(value = "Custom")
        public String custom;
        @Expose
        @SerializedName(value = "NickName")
        public String nickName;
        @Expose
        @SerializedName(value = "Status")
        public int status;
        /**
         * A list of the App info in the friend
         */
        @Expose
        @SerializedName(value = "AppInfoList")
        public ArrayList<AppInfo> appInfoList;

        /**
         * Optional per-friend settings; when null, getDisplayName and getPhone fall back to the
         * top-level fields alone.
         */
        @Expose
        @SerializedName(value = "Params")
        public FriendParams params;
        @Expose
        @SerializedName(value = "UpdateTime")
        public long updateTime;
        /**
         * selected app id
         */
        @SerializedName(value = "selectAppid")
        public String selectedAppId;
        /**
         * The friend type
         */
        @SerializedName(value = "type")
        public int type;
        /**
         * Raised by syncMemberData whenever a page delivers at least one record; read back through
         * isNewFriend.
         */
        @SerializedName(value = "isNew")
        public boolean newFlag;

        /**
         * Without params the name is the first non-empty of nickName, cellPhone and email, else
         * "Unknown". With params, params.nickName comes first, then nickName, then an address-book
         * name for the phone, then email, and finally params.cellPhone.
         */
        public String getDisplayName() {
            String name;
            if (params == null) {
                if (!TextUtils.isEmpty(nickName)) {
                    name = nickName;
                } else if (!TextUtils.isEmpty(cellPhone)) {
                    name = cellPhone;
                } else if (!TextUtils.isEmpty(email)) {
                    name = email;
                } else {
                    name = "Unknown";
                }
            } else {
                if (!TextUtils.isEmpty(params.nickName)) {
                    name = params.nickName;
                } else if (!TextUtils.isEmpty(nickName)) {
                    name = nickName;
                } else if (!TextUtils.isEmpty(cellPhone)) {
                    // The lookup splits getPhone into local number and country code, so a
                    // contact's name wins over the raw cellPhone, which is used only when no
                    // contact matches, including when contacts permission is missing.
                    name = findContactName(getLocalNumber(), getCountryCodeOf());
                    if (TextUtils.isEmpty(name))
                        name = cellPhone;
                } else if (!TextUtils.isEmpty(email)) {
                    name = email;
                } else {
                    // params.cellPhone may itself be null or empty here, so the result is not
                    // guaranteed to be non-empty.
                    name = params.cellPhone;
                }
            }
            return name;
        }

        /**
         * 根据各个字段找到phone number
         */
        public String getPhone() {
            // Picks cellPhone, then params.cellPhone, then params.friendUserName; never returns
            // null, only "" when all are empty or params is absent.
            return
                    !TextUtils.isEmpty(cellPhone) ? cellPhone :
                            params != null && !TextUtils.isEmpty(params.cellPhone) ? params.cellPhone :
                                    params != null && !TextUtils.isEmpty(params.friendUserName) ? params.friendUserName : "";
        }

        public String getLocalNumber() {
            // Strips a "+code-" head from getPhone, e.g. "+44-20123" gives "20123"; numbers
            // without that form come back unchanged.
            return getNumberWithoutPrefix(getPhone());
        }

        public String getCountryCodeOf() {
            // Same split as getLocalNumber, e.g. "+44-20123" gives "44"; any other form gives "".
            return getCountryCode(getPhone());
        }

        /**
         * Null when getSelectedAppInfo finds nothing; only the profile fields copied by
         * toUserModel are filled.
         */
        public UserModel getUserModel() {
            AppInfo ai = this.getSelectedAppInfo();
            return ai != null ? ai.toUserModel() : null;
        }

        public String getEmail() {
            return email;
        }

        public String getContact() {
            // Phone is preferred over email; null, not "", when neither is set.
            return !TextUtils.isEmpty(cellPhone) ? cellPhone :
                    !TextUtils.isEmpty(email) ? email : null;
        }

        public boolean hasCellPhone() {
            return !TextUtils.isEmpty(cellPhone);
        }

        /**
         * Parsed form of the custom JSON, filled lazily and cached by getCustomInfo.
         */
        @SerializedName(value = "CustomInfo")
        public CustomInfo customInfo;

        public @Nullable
        CustomInfo getCustomInfo() {
            // Returns the cache if present, null if there is no custom text, otherwise parses
            // custom's "icon" key.
            if (customInfo != null)
                return customInfo;
            if (custom == null)
                return null;
            // The object is cached before parsing, so a failed parse leaves iconIndex at 0 and is
            // never retried.
            customInfo = new CustomInfo();
            try {
                JSONObject object = new JSONObject(custom);
                customInfo.iconIndex = object.getInt("icon");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return customInfo;
        }

        private int resolveIcon() {
            // Identity comparison: only the SELF instance takes its icon from the local user model
            // instead of server data.
            if (this == FamilyFriendManager.FamilyFriend.SELF) {
                return LightApplication.getInstance().getUserModel().getIcon();
            } else {
                if (getCustomInfo() != null)
                    return getCustomInfo().iconIndex;
                else
                    return -1;
            }
        }

        public int getUserIconRes() {
            int idx = resolveIcon();
            // Clamping maps both -1 (no custom info) and 0 to index 1, so entry 0 of the icon list
            // is never returned; indexes past the list's end still throw.
            idx = Math.max(1, idx);
            return UserModel.USER_ICON_LIST[idx];
        }

        @Override
        public String toString() {
            // Serializes with a plain Gson, so every field, including those without @Expose,
            // appears in the text.
            return new Gson().toJson(this, Friend.class);
        }

        @SerializedName(value = "isMutual")
        public boolean isMutual = false;

        public boolean isAuthType() {
            // syncFriendList sets type 2 on authorization entries and 1 on friends.
            return this.type == 2;
        }

        public AppInfo getSelectedAppInfo() {
            // With no selected id, the list is sorted by updateTime ascending and the last, most
            // recently updated entry is returned; with an id, the first entry whose appId matches
            // is returned, or null.
            if (TextUtils.isEmpty(selectedAppId)) {
                return this.appInfoList != null && !appInfoList.isEmpty() ? getSortedAppInfos().get(appInfoList.size() - 1) : null;
            } else {
                if (appInfoList == null)
                    return null;
                for (AppInfo ai : appInfoList) {
                    if (ai != null && selectedAppId.equals(ai.appId))
                        return ai;
                }
                return null;
            }
        }

        public boolean isNewFriend() {
            return newFlag;
        }

        /**
         * Sorts appInfoList in place, so the order changes for every holder of the list; a null
         * list is returned as null.
         */
        public ArrayList<AppInfo> getSortedAppInfos() {
            if (appInfoList != null)
                Collections.sort(appInfoList);
            return appInfoList;
        }
    }

    /**
     * Only the "icon" key of the custom JSON is read into this.
     */
    public static class CustomInfo implements Serializable {
        @Expose
        @SerializedName(value = "icon")
        public int iconIndex;
    }

    /**
     * Per-friend request parameters; toJson sends only NickName and FriendUserName, so cellPhone
     * stays local.
     */
    public static class FriendParams implements Serializable,Cloneable {
        /**
         * cell phone number
         */
        @Expose
        @SerializedName(value = "CellPhone")
        public String cellPhone;
        /**
         * remarkable name
         */
        @Expose
        @SerializedName(value = "NickName")
        public String nickName;
        /**
         * user name of the requested friend
         */
        @Expose
        @SerializedName(value = "FriendUserName")
        public String friendUserName;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // copy uses Object.clone, so this is a shallow field-by-field copy.
            return copy();
        }

        /**
         * JSONObject.put with a null value leaves the key out, so unset fields are simply absent
         * from the body.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("NickName", nickName);
                object.put("FriendUserName", friendUserName);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return object;
        }

        /**
         * For each field, a non-null local value that differs from b's is kept and reported as a
         * change; a null local value adopts b's value without being reported. b must not be null.
         */
        public boolean mergeFrom(FriendParams b) {
            boolean changed = false;
            if (this.nickName != null && !this.nickName.equals(b.nickName)) {
                changed |= true;
            } else if (b.nickName != null && !b.nickName.equals(this.nickName)) {
                this.nickName = b.nickName;
            }
            if (this.friendUserName != null && !this.friendUserName.equals(b.friendUserName)) {
                changed |= true;
            } else if (b.friendUserName != null && !b.friendUserName.equals(this.friendUserName)) {
                this.friendUserName = b.friendUserName;
            }
            return changed;
        }

        public FriendParams copy() throws CloneNotSupportedException {
            FriendParams fp= (FriendParams) super.clone();
            return fp;
        }
    }

    /**
     * Profile of one app installation; ordering is by updateTime, so Collections.sort puts the
     * oldest first.
     */
    public static class AppInfo implements Serializable, Cloneable, Comparable {
        @Expose
        @SerializedName(value = "AppId")
        public String appId;
        /**
         * user profile weight
         */
        @Expose
        @SerializedName(value = "Weight")
        public float weight;
        /**
         * user profile height
         */
        @Expose
        @SerializedName(value = "Height")
        public float height;
        /**
         * user profile birth
         */
        @Expose
        @SerializedName(value = "Birth")
        public String birth;
        /**
         * user nick name
         */
        @Expose
        @SerializedName(value = "NickName")
        public String nickName;
        /**
         * user icon
         */
        @Expose
        @SerializedName(value = "Icon")
        public int icon;
        /**
         * user profile gender
         */
        @Expose
        @SerializedName(value = "Gender")
        public int gender;
        /**
         * user profile hand type
         */
        @Expose
        @SerializedName(value = "HandType")
        public int handType;
        /**
         * Last update time of this appinfo
         */
        @Expose
        @SerializedName(value = "UpdateTime")
        public long updateTime;
        /**
         * The device model
         */
        @Expose
        @SerializedName(value = "Model")
        public String model;
        /**
         * Set by fillFrom for locally built info; server-parsed entries keep false unless the JSON
         * sets it.
         */
        public @SerializedName(value = "IsDirty")
        boolean dirty = false;

        /**
         * Round-trips through DataUtils.toJson; a parse failure yields an empty object instead of
         * null, so callers always get something to send.
         */
        public JSONObject toJson() {
            JSONObject object = null;
            try {
                object = new JSONObject(DataUtils.toJson(this, AppInfo.class));
            } catch (JSONException e1) {
                e1.printStackTrace();
                object = new JSONObject();
            }
            return object;
        }

        @Override
        public int compareTo(Object anotherObject) {
            // The argument is cast, so comparing with anything but an AppInfo throws
            // ClassCastException.
            return compareUpdateTime((AppInfo) anotherObject);
        }

        public int compareUpdateTime(AppInfo anotherObject) {
            // Explicit three-way comparison of the longs, e.g. 5 against 9 gives -1, 9 against 9
            // gives 0.
            return updateTime < anotherObject.updateTime ? -1 : updateTime == anotherObject.updateTime ? 0 : 1;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Resources res = LightApplication.getInstance().getResources();
            int curyear = Calendar.getInstance().get(Calendar.YEAR);
            // Age is the current year minus the first four characters of birth read as a year,
            // with 2000 passed as the parse fallback; a missing or shorter birth assumes the
            // current year minus 20, giving an age of 20.
            int year = (birth == null || birth.length() < 4) ? (curyear - 20) : HexUtil.parseIntOr(birth.substring(0, 4), 2000);
            // Composes a two-line summary: label, gender (1 is male, any other value female), age,
            // height in cm and weight in kg, then the device label and model.
            sb
                    .append(res.getString(R.string.family_info_appinfo_user))
                    .append(gender == 1 ? res.getString(R.string.family_info_sex_male) : res.getString(R.string.family_info_sex_female))
                    .append(curyear - year).append(res.getString(R.string.family_age))
                    .append(height).append("cm ")
                    .append(weight).append("kg")
                    .append("\n")
                    .append(res.getString(R.string.family_info_appinfo_device))
                    .append(model);
            return sb.toString();
        }

        public void fillFrom(UserModel u) {
            // Concatenation with "" turns the application's id into the string form appId stores.
            appId = "" + LightApplication.getAppId();
            // The int casts drop fractions before storing back into floats, e.g. 70.6 becomes
            // 70.0.
            weight = (int) u.getWeight();
            height = (int) u.getHeight();
            birth = u.getDateOfBirth();
            gender = u.getSex();
            handType = u.getHandType();
            nickName = u.getNickName();
            // Records the model of the device running this code, not the profile owner's.
            model = Build.MODEL;
            icon = u.getIcon();
            dirty = true;
        }

        /**
         * Only sex, hand type, height, weight and birth are copied; nickname and icon are left
         * unset.
         */
        public UserModel toUserModel() {
            UserModel u = new UserModel();
            u.setSex(gender);
            u.setHandType(handType);
            u.setHeight(height);
            u.setWeight(weight);
            u.setDateOfBirth(birth);
            return u;
        }
    }

    /**
     * Delete the friend in friend list
     *
     * @param friendUID the friend uid to delete
     * @return a Upload response represents the request result
     */
    public static DataUploader.UploadResponse deleteFriend(String friendUID) {
        JSONObject content = new JSONObject();
        try {
            content.put("FriendUid", friendUID);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The response is returned either way; the branch only chooses which line is logged.
        DataUploader.UploadResponse res = DataUploader.sendWithUser(60041, content);
        if (res.success) {
            Log.d("FamilyUtil", " delFriend succ");
        } else {
            Log.d("FamilyUtil", friendUID + "is not registered");
        }
        return res;
    }

    /**
     * Request a new friend
     *
     * @param friendUserName friend user name to request
     * @param fp             params wrap
     * @return a Upload response represents the request result
     */
    public static DataUploader.UploadResponse requestFriend(String friendUserName, FriendParams fp) {
        JSONObject content = new JSONObject();
        try {
            content.put("FriendUserName", friendUserName);
            // fp must not be null; its toJson carries only nickname and friend user name.
            content.put("Params", fp.toJson());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        DataUploader.UploadResponse res = DataUploader.sendWithUser(60051, content);
        if (res.success) {
            Log.d("FamilyUtil", " request succ");
        } else {
            Log.d("FamilyUtil", friendUserName + "is not registered");
        }
        return res;
    }

    /**
     * Approve a request
     *
     * @param friendUID friend uid to approve
     * @param fp        params wrap
     * @return a Upload response represents the request result
     */
    public static DataUploader.UploadResponse approveFriend(String friendUID, FriendParams fp) {
        JSONObject content = new JSONObject();
        try {
            content.put("FriendUid", friendUID);
            content.put("Params", fp.toJson());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // showAuthRequest calls this from an AsyncTask's background step with an empty
        // FriendParams, so Params is sent as an empty object.
        DataUploader.UploadResponse res = DataUploader.sendWithUser(60071, content);
        if (res.success) {
            Log.d("FamilyUtil", " approve succ");
        } else {
            Log.d("FamilyUtil", friendUID + "is not registered");
        }
        return res;
    }

    /**
     * Cancel an authorization
     *
     * @param friendUID The UID to cancel
     * @return a Upload response represents the request result
     */
    public static DataUploader.UploadResponse deleteAuth(String friendUID) {
        JSONObject content = new JSONObject();
        try {
            content.put("FriendUid", friendUID);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Same pattern as deleteFriend, under a separate request code for authorizations.
        DataUploader.UploadResponse res = DataUploader.sendWithUser(60081, content);
        if (res.success) {
            Log.d("FamilyUtil", " delAuth succ");
        } else {
            Log.d("FamilyUtil", friendUID + "is not registered");
        }
        return res;
    }

    /**
     * Takes the entries FamilyFriendManager returns for filterFriends(2, false) and keeps only
     * those whose flag 2 is set.
     */
    public static ArrayList<FamilyFriendManager.FamilyFriend> getAuthorizedMembers() {
        ArrayList<FamilyFriendManager.FamilyFriend> friends = FamilyFriendManager.getInstance().filterFriends(2, false);
        ArrayList<FamilyFriendManager.FamilyFriend> members = new ArrayList<>();
        for (FamilyFriendManager.FamilyFriend f : friends) {
            if (f.isFlagSet(2)) {
                members.add(f);
            }
        }
        return members;
    }

    public static String findContactName(String trimmedNumber, String countryCode) {
        String name = null;
        // Returns the first match's name, or null when nothing matches, including when
        // queryContacts returns empty for lack of permission.
        ArrayList<ContactNumber> contacts = queryContacts(trimmedNumber, countryCode);
        if (contacts != null && contacts.size() > 0) {
            name = contacts.get(0).name;
        }
        return name;
    }

    /**
     * A given friend overrides the number with its own phone; otherwise the number is used to look
     * the friend up. The friend's params nickname wins, then the address-book name, then a fixed
     * "not a contact" string, so the result is never null.
     */
    public static String resolveDisplayName(@Nullable FamilyFriendManager.FamilyFriend friend, String number) {
        String name = null;
        if (friend != null)
            number = friend.getPhone();
        if (friend == null)
            friend = FamilyFriendManager.getInstance().findByName(number);
        if (friend != null && friend.params != null && !TextUtils.isEmpty(friend.params.nickName)) {
            name = friend.params.nickName;
        }
        if (name == null) {
            // With no known friend the country code is "", which makes queryContacts normalize
            // contact numbers against every known dial code.
            String countryCode = friend == null ? "" : friend.getCountryCodeOf();
            name = findContactName(number, countryCode);
            if (name == null)
                name = LightApplication.getInstance().getString(R.string.family_not_contact);
        }
        return name;
    }

    public static JSONObject fetchAppData(String friendUID, String appid, String date, int size) {
        JSONObject content = new JSONObject();
        try {
            content.put("FriendUid", friendUID);
            content.put("AppId", appid);
            content.put("Date", date);
            content.put("Size", size);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        DataUploader.UploadResponse res = DataUploader.sendWithUser(60031, content);
        // The payload is handed back as is; syncMemberData treats null as a failed page and stops
        // paging.
        return res.payload;
    }

    /**
     * Upload the current local user info
     *
     * @param u The user model should be uploaded to the service.
     * @return a Upload response represents the request result
     */
    public static DataUploader.UploadResponse uploadAppInfo(UserModel u) {
        DataUploader.UploadResponse res;
        // Skips the request once an upload has succeeded, or when there is no user or sid,
        // returning a synthetic success so callers need no special case.
        if (LightProvider.getScspBoolean("appinfo_upload_done") || u == null || u.getSid() == null) {
            res = new DataUploader.UploadResponse();
            res.success = true;
            return res;
        }
        AppInfo info = new AppInfo();
        info.fillFrom(u);
        // Sent with the user's sid directly rather than through sendWithUser.
        res = DataUploader.sendWithSid(60121, u.getSid(), info.toJson());
        // The done flag is set only on success, so a failed upload is retried on the next call.
        if (res.success)
            LightProvider.putScspBoolean("appinfo_upload_done", true);
        return res;
    }

    public static JSONObject fetchModifiedAppData(String friendUID, String appid, String date, int size) {
        JSONObject content = new JSONObject();
        try {
            content.put("FriendUid", friendUID);
            content.put("AppId", appid);
            content.put("Date", date);
            content.put("Size", size);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        DataUploader.UploadResponse res = DataUploader.sendWithUser(60141, content);
        // Same body as fetchAppData; syncMemberData uses this endpoint once the friend has a
        // last-modified date and reads its "Modified" array.
        return res.payload;
    }

    private static boolean hasAppInfo(@Nullable FamilyFriendManager.FamilyFriend friend) {
        // Guards syncMemberData against a null friend or one without any selectable app info.
        return (friend != null && friend.getSelectedAppInfo() != null);
    }

    public static boolean syncMember(FamilyFriendManager.FamilyFriend friend) {
        // Runs a sync without backing up and clearing the friend's local family data.
        return syncMemberData(friend, false);
    }

    /**
     * synchronize the data from server for given friend
     *
     * @param friend               the friend to synchronize
     * @param compatibleForBLESync whether the friend's local family data is backed up and cleared
     *                             on each server response
     * @return true if the server answered at least once
     */
    public static boolean syncMemberData(FamilyFriendManager.FamilyFriend friend, boolean compatibleForBLESync) {
        if (!hasAppInfo(friend))
            return false;
        // The selected app, or the most recently updated one, decides whose records are fetched.
        String appId = friend.getSelectedAppInfo().appId;
        String date = null;
        int size = 200;
        // First sync: no date is stored yet, so the request starts from a day in year 2050, beyond
        // any stored record, and is limited to 100 records.
        if (TextUtils.isEmpty(friend.getLastModifiedDate())) {
            Calendar now = Calendar.getInstance();
            now.set(Calendar.YEAR, 2050);
            date = DataUtils.formatDayOf(now);
            size = 100;
        } else {
            date = friend.getLastModifiedDate();
        }
        // date keeps the server's "Now", requestDate is the paging position
        String requestDate = date;
        boolean succ = false;
        boolean hasUpdated = false;
        boolean complete = true;
        try {
            // Paging continues while the server reports truncation, budget remains and the network
            // is up; a failed page also ends the loop.
            while (complete && size > 0 && DataUtils.isNetworkAvailable(false)) {
                JSONObject ob = null;
                // The friend's date is changed only after the loop, so every page of one run uses
                // the same endpoint and array key.
                if (TextUtils.isEmpty(friend.getLastModifiedDate()))
                    ob = fetchAppData(friend.uid, appId, requestDate, size);
                else
                    ob = fetchModifiedAppData(friend.uid, appId, requestDate, size);
                if (ob != null) {
                    succ = true;
                    if (compatibleForBLESync) {
                        // In BLE-compatible mode the friend's data is backed up and cleared each
                        // time a response arrives, before its records are applied.
                        LightProvider.backupFamily(friend.uid);
                        LightProvider.clearFamily(friend.uid);
                    }
                    // The server's "Now" of the last page becomes the stored resume point, while
                    // requestDate tracks paging.
                    date = ob.getString("Now");
                    String key = TextUtils.isEmpty(friend.getLastModifiedDate()) ? "Data" : "Modified";
                    JSONArray array = ob.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        DataRecord item = DataRecord.fromJson(array.getJSONObject(i));
                        // Deleted records are removed by id; other records are saved only when
                        // source equals target, and type 14 records also go to GuestInfoStore
                        // first.
                        if (item.deleted) {
                            HomeTableDao.getInstance().deleteById(item.getId(), friend.uid);
                        } else if (item.getSource().equals(item.getTarget())) {
                            if (item.getType() == 14) {
                                GuestInfoStore.processGuestInfoRequest(item);
                            }
                            HomeTableDao.getInstance().save(item, friend.uid);
                        }
                    }
                    // The assignment sets complete from IsTruncated, so a non-truncated page ends
                    // the loop after it is processed.
                    if (complete = ob.getBoolean("IsTruncated")) {
                        requestDate = ob.getString("NextDate");
                        if (TextUtils.isEmpty(friend.getLastModifiedDate())) {
                            // On a first sync the budget is refilled to 100 minus the rows already
                            // stored for this friend (at most 100), so paging stops once 100 local
                            // rows exist.
                            Cursor cursor = HomeTableDao.getInstance().queryBeforeDate("99999999", 100, friend.uid);
                            if (cursor != null)
                                size = 100 - cursor.getCount();
                            BaseDao.closeCursor(cursor);
                        } else {
                            // Incremental budget shrinks by records received, e.g. 200, then a
                            // page of 150 leaves 50 for the next request.
                            size -= array.length();
                        }
                    }
                    if (array.length() > 0) {
                        hasUpdated = true;
                        // Any page carrying records marks the friend as new and later triggers the
                        // change broadcast.
                        friend.newFlag = true;
                    }
                } else {
                    complete = false;
                }
            }
            if (succ) {
                // The date is saved only when at least one page answered, so a run with no
                // response keeps the old resume point.
                friend.setLastModifiedDate(date);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (succ) {
            // Persists the resume point through FamilyFriendManager so it survives beyond this
            // friend object.
            FamilyFriendManager.getInstance().setLastModified(friend.uid, friend.getLastModifiedDate());
            if (hasUpdated)
                broadcastDataChanged(friend.uid);
        }
        return succ;
    }

    private static void broadcastDataChanged(String uid) {
        // The broadcast is limited to the app's own package and carries the friend's uid as its
        // extra.
        Intent i = new Intent("com.evdenor.light.action.BROADCAST_FAMILY_DATA_CHANGED");
        i.setPackage("com.evdenor.light");
        i.putExtra("extra.uid", uid);
        LightApplication.getInstance().sendBroadcast(i);
    }

    public static Intent createMemberIntent(Context c, String uid) {
        // Creates the local family store for the uid as a side effect, even if the returned intent
        // is never started.
        LightProvider.createFamily(uid);
        Intent i = new Intent(c, FamilyMemberFragmentActivity.class);
        i.putExtra("extra.uid", uid);
        return i;
    }

    /**
     * Unknown uids do nothing; otherwise flag 1 is cleared and saved before the member screen
     * opens.
     */
    public static void openMemberDetail(BaseActivity c, String uid) {
        FamilyFriendManager.FamilyFriend friend = FamilyFriendManager.getInstance().getFriend(uid);
        if (friend != null) {
            if (friend.isFlagSet(1)) {
                friend.setGrant(1, false);
                FamilyFriendManager.getInstance().updateFriend(friend);
            }
            c.openIntent(createMemberIntent(c, uid));
        }
    }

    /**
     * Five-digit prefixes that normalizePhone removes from the front of a cleaned number.
     */
    private static final Set<String> ipPrefixes = new HashSet<String>() {{
        add("17951");
        add("12593");
        add("17911");
        add("17901");
        add("11801");
        add("12520");
    }};
    /**
     * Longer prefixes that normalizePhoneNumber removes only when no country dial prefix was
     * stripped.
     */
    private static final String[] extraPrefixes = new String[]{"12520026", "125200820"};
    /**
     * Keeps digits and '+', e.g. "+44 (20) 1-2" becomes "+442012".
     */
    private static final Pattern phoneCleanPattern = Pattern.compile("[^+\\d]");
    private static final Pattern nonDigitPattern = Pattern.compile("[^\\d]");

    /**
     * Null or empty input is returned unchanged; a listed prefix is removed only when the number
     * is longer than five characters, so a number that is exactly a prefix is kept.
     */
    public static String normalizePhone(String number) {
        if (!TextUtils.isEmpty(number)) {
            number = phoneCleanPattern.matcher(number).replaceAll("");
            if (number.length() > 5) {
                String prefix = number.substring(0, 5);
                if (ipPrefixes.contains(prefix)) {
                    number = number.substring(5);
                }
            }
        }
        return number;
    }

    /**
     * With a country code only that code is tried; without one, every loaded dial code is tried
     * and the first match is stripped. A number without a "+", "00" or "#" dial prefix comes back
     * unchanged.
     */
    public static String stripDialPrefix(String number, String country) {
        if (TextUtils.isEmpty(country)) {
            ArrayList<Country> codes = DataUtils.loadCountryCodes(LightApplication.getInstance());
            // List order decides the winner, so a shorter code listed earlier beats a longer one
            // sharing its leading digits.
            for (int i = 0; i < codes.size(); i++) {
                String dial = codes.get(i).dialCode;
                if (hasDialPrefix(number, dial)) {
                    // hasDialPrefix already confirmed the code follows the marker, e.g. "0044123"
                    // with "44" gives position 2 and leaves "123".
                    int pos = number.indexOf(dial);
                    number = number.substring(pos + dial.length());
                    break;
                }
            }
        } else {
            if (hasDialPrefix(number, country)) {
                int pos = number.indexOf(country);
                number = number.substring(pos + country.length());
            }
        }
        return number;
    }

    private static boolean hasDialPrefix(String number, String dial) {
        // Accepts "+", "00" or "#" directly in front of the dial code.
        return number.startsWith("+" + dial) || number.startsWith("00" + dial) || number.startsWith("#" + dial);
    }

    /**
     * Cleans the number, strips a country dial prefix or else the extra prefixes, then the
     * five-digit prefixes; without a country, the '+' is removed as well. E.g. "+44 123456" with
     * "44" cleans to "+44123456", strips to "123456", and no listed prefix applies.
     */
    public static String normalizePhoneNumber(String number, String country) {
        if (!TextUtils.isEmpty(number)) {
            number = phoneCleanPattern.matcher(number).replaceAll("");
            String sdot = stripDialPrefix(number, country);
            // An unchanged result means no dial prefix was found, which is the only case where the
            // extra prefixes are tried.
            if (sdot.equals(number)) {
                // The loop keeps going after a strip, so the second prefix is tested against the
                // already shortened number.
                for (String ep : extraPrefixes) {
                    if (number.startsWith(ep)) {
                        number = number.substring(ep.length());
                    }
                }
            } else {
                number = sdot;
            }
            number = normalizePhone(number);
            if (TextUtils.isEmpty(country)) {
                // Without a country, any leftover '+' is dropped, leaving digits only.
                number = nonDigitPattern.matcher(number).replaceAll("");
            }
        }
        return number;
    }

    /**
     * Column order here and in contactFromUri must stay id, name, number, since fromCursor reads
     * by index.
     */
    private static final String[] contactProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};

    public static ArrayList<ContactNumber> queryContacts(String number, String country) {
        Cursor c = null;
        ArrayList<ContactNumber> contacts = new ArrayList<>();
        // Without READ_CONTACTS the lookup is skipped and an empty list is returned.
        if (DataUtils.hasPermissions(new String[]{"android.permission.READ_CONTACTS"}))
            try {
                // PhoneLookup's filter URI matches by phone number; the number is encoded to be
                // safe inside a URI path.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));
                c = LightApplication.getInstance().getContentResolver().query(uri, contactProjection, null, null, null);
                while (c != null && c.moveToNext()) {
                    // Each match's number is normalized against the given country before it is
                    // stored.
                    contacts.add(ContactNumber.fromCursor(c, country));
                }
            } catch (Exception e) {
            } finally {
                if (c != null)
                    try {
                        c.close();
                    } catch (Exception e2) {
                    }
            }
        return contacts;
    }

    public static @Nullable
    ContactNumber contactFromUri(Uri contactUri, String country) {
        ContactNumber number = null;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        try {
            cursor = LightApplication.getInstance().getContentResolver().query(contactUri, projection, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                number = ContactNumber.fromCursor(cursor, country);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
        }
        return number;
    }

    public static class ContactNumber {
        public long id;
        public String name;
        public String number;

        public static ContactNumber fromCursor(Cursor c, String country) {
            ContactNumber n = new ContactNumber();
            // Reads columns by position: 0 is the id, 1 the display name, 2 the number.
            n.id = c.getInt(0);
            n.number = normalizePhoneNumber(c.getString(2), country);
            n.name = c.getString(1);
            return n;
        }

        @Override
        public String toString() {
            return "ContactNumber [id=" + id + ", name=" + name + ", number="
                    + number + "]";
        }
    }

    public static void syncFriendList() {
        ArrayList<Friend> friends = null, auths = null;
        // Fetches both lists in one request; on failure nothing local is replaced.
        DataUploader.UploadResponse res = DataUploader.sendEmpty(60151, "rq_get_friend_and_auth_list");
        if (res.success) {
            JSONObject payload = res.payload;
            Gson converter = new Gson();
            ArrayList<Friend> fl = new ArrayList<>();
            try {
                JSONArray array = payload.getJSONArray("FriendList");
                friends = converter.fromJson(array.toString(),
                        new TypeToken<ArrayList<Friend>>() {
                        }.getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (friends == null) {
                Log.d("FamilyUtil", "frientlist is null");
            } else {
                for (Friend fi : friends) {
                    // Type 1 marks plain friends; isAuthType treats only type 2 as an
                    // authorization.
                    fi.type = 1;
                }
                fl.addAll(friends);
            }
            try {
                JSONArray authlistarray = payload.getJSONArray("AuthList");
                auths = converter.fromJson(authlistarray.toString(),
                        new TypeToken<ArrayList<Friend>>() {
                        }.getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (auths == null) {
                Log.d("FamilyUtil", "authlist is null");
            } else {
                for (Friend fa : auths) {
                    fa.type = 2;
                    // Logs each authorization entry in full through Friend.toString.
                    Log.d("FamilyUtil", "auth:" + fa.toString());
                }
                fl.addAll(auths);
            }
            // The merged list replaces the manager's entries; if both arrays failed to parse, it
            // is replaced with an empty list.
            FamilyFriendManager.getInstance().replaceAll(fl);
        }
    }

    /**
     * Uploads the params of the given friend or authorization.
     *
     * @param f the entry to update
     * @return whether the request succeeded
     */
    public static boolean updateFriend(Friend f) {
        // UID is always sent, Params only when present; the request code depends on whether the
        // entry is an authorization.
        JSONObject json = new JSONObject();
        try {
            json.put("UID", f.uid);
            if (f.params != null)
                json.put("Params", f.params.toJson());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        DataUploader.UploadResponse res = DataUploader.sendWithUser(f.isAuthType() ? 60111 : 60101, json);
        return res.success;
    }

    /**
     * Asks the user to accept an authorization request. Accept approves it in the background and
     * shows a confirmation, decline or cancel sends declineMsg, and the notification and grant
     * flag 2 are cleared as soon as the dialog is shown, whatever the choice.
     */
    public static void showAuthRequest(final Activity activity, final Message acceptMsg, final Message declineMsg, final FamilyFriendManager.FamilyFriend friend) {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (declineMsg != null)
                    declineMsg.sendToTarget();
            }
        };
        ConfirmDialog d = new ConfirmDialog(activity);
        d.setTitle(activity.getString(R.string.family_msg_auth_request, friend.getDisplayName()));
        d.setConfirmButton(R.string.family_dialog_accpet, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, DataUploader.UploadResponse>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected DataUploader.UploadResponse doInBackground(Void... params) {
                        // Runs on the AsyncTask worker thread, so the network request stays off
                        // the UI thread.
                        return runRequest(params);
                    }

                    @Override
                    protected void onPostExecute(DataUploader.UploadResponse uploadResponse) {
                        handleResult(uploadResponse);
                    }

                    protected DataUploader.UploadResponse runRequest(Void... params) {
                        return approveFriend(friend.uid, new FriendParams());
                    }

                    protected void handleResult(DataUploader.UploadResponse result) {
                        super.onPostExecute(result);
                        // Skips the follow-up dialog when the activity has gone away while the
                        // request ran.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        if (result.success) {
                            // Asks the upload service to refresh the family list after a
                            // successful approval.
                            UploadService.requestFamilyList();
                            ConfirmDialog d = new ConfirmDialog(activity);
                            d.setTitle(activity.getString(R.string.family_msg_approve_succ, friend.getDisplayName()));
                            d.setConfirmButton(R.string.dialog_got_it, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (acceptMsg != null)
                                        acceptMsg.sendToTarget();
                                }
                            });
                            // Cancelling the success dialog goes through the shared listener and
                            // so sends declineMsg, not acceptMsg.
                            d.setOnCancelListener(cancelListener);
                            d.show();
                        } else
                            ToastUtils.showToast(activity, activity.getString(R.string.family_sending_fail));
                    }
                }.execute();
            }
        });
        d.setCancelButton(R.string.family_dialog_decline, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (declineMsg != null)
                    declineMsg.sendToTarget();
            }
        });
        d.setOnCancelListener(cancelListener);
        // Done before showing, so the notification disappears even if the dialog is cancelled.
        NotificationHelper.cancelNotification(activity, friend, 2);
        d.show();
        // Cleared immediately, so the request is not offered again regardless of the answer.
        FamilyFriendManager.getInstance().setFriendGrant(friend.uid, 2, false);
    }

    public static void showAuthRequestDialog(final Activity activity, final Message acceptMsg, final FamilyFriendManager.FamilyFriend friend) {
        // The same message serves as both accept and decline, so callers learn only that the
        // dialog finished.
        showAuthRequest(activity, acceptMsg, acceptMsg, friend);
    }

    /**
     * Announces an approved friendship: "got it" sends msg, "go to" opens the member info screen
     * with the friend as payload.
     */
    public static void showApprovedDialog(final BaseActivity activity, final Message msg, final FamilyFriendManager.FamilyFriend friend) {
        ConfirmDialog cd = new ConfirmDialog(activity);
        cd.setTitle(activity.getString(R.string.family_msg_approved_friend, friend.getDisplayName()));

        cd.setCancelButton(R.string.dialog_got_it, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msg != null)
                    msg.sendToTarget();
            }
        });
        cd.setConfirmButton(R.string.family_dialog_goto, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openWithPayload(FamilyMemberInfoActivity.class, friend);
            }
        });
        NotificationHelper.cancelNotification(activity, friend, 1);
        // When no app is selected yet, the most recently updated app is remembered through the
        // manager so later lookups use the same one.
        if (TextUtils.isEmpty(friend.selectAppId)) {
            FamilyUtil.AppInfo ai = friend.getSelectedAppInfo();
            if (ai != null) {
                FamilyFriendManager.getInstance().setSelectedAppId(friend.uid, ai.appId);
            }
        }
        cd.show();
    }

    /**
     * Builds the "+code-local" form read back by getCountryCode and getNumberWithoutPrefix, e.g.
     * "0123" with "44" gives "+44-123"; every leading zero is dropped, so "00123" gives the same.
     */
    public static String buildPhoneNumber(String localNumber, String countryCode) {
        String number = "+" + countryCode + "-";
        // leading zeros of the local number are dropped
        boolean needToTrimZero = !TextUtils.isEmpty(localNumber) && localNumber.startsWith("0");
        number = number + (needToTrimZero ? localNumber.replaceFirst("0+", "") : localNumber);
        return number;
    }

    public static String getNumberWithoutPrefix(String phoneNumber) {
        String result;
        if (TextUtils.isEmpty(phoneNumber)) {
            result = "";
        } else {
            // Only numbers starting with "+" and containing '-' are treated as prefixed; the part
            // after the first '-' is kept.
            if (phoneNumber.startsWith("+") && phoneNumber.contains("-")) {
                result = phoneNumber.substring(phoneNumber.indexOf("-") + 1);
            } else {
                result = phoneNumber;
            }
        }
        return result;
    }

    public static String getCountryCode(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // Returns the text between "+" and the first '-', e.g. "+44-123" gives "44"; any other
        // form gives "".
        if (number.startsWith("+") && number.contains("-")) {
            return number.substring(1, number.indexOf("-"));
        }
        return "";
    }

    public static ConfirmDialog createConfirmDialog(final Activity activity, String title, String content, @Nullable final FamilyFriendManager.FamilyFriend friend, final MessageTask task) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(title);
        // Html.fromHtml then String.valueOf turns the HTML content into plain text, so only its
        // wording survives.
        dialog.setContent(String.valueOf(Html.fromHtml(content)));
        dialog.setConfirmButton(R.string.ui_regist_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the send task starts; friend may be null and is
                // passed through as is.
                new SendFamilyInfoTask(friend, activity, task).execute();
            }
        });
        // No listener is set for the cancel button.
        dialog.setCancelButton(R.string.ui_regist_no, null);
        return dialog;
    }
}
