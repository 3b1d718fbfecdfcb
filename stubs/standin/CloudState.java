// Stand-in for the vendor's cloud, its state and its answers: accounts, the SMS/e-mail codes it issued,
// sessions (SID), profiles, bound bracelet modules, uploaded data, family links (friends and
// authorisations), the programme ("Hulk") policies with their health scores and energy, and the
// WeChat partner links, and WeChat's sign-in: the made-up WeChat user of this device, the codes and
// access tokens issued for them. Each CID the app sends is answered from that state. Callers hold the lock.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class CloudState {

    /** The one programme factory the app knows (HulkUtils.findActivePolicy). */
    static final String FACTORY = "ltMbiPqV";

    // Result codes the app tells apart.
    static final int OK = 0, BAD_SESSION = -14, BAD_PARAMS = -11, UNKNOWN_CID = -10, NO_USER = -103,
            WRONG_PASSWORD = -102, ALREADY_REGISTERED = -104, BAD_CAPTCHA = -112, NOT_FRIEND = -16,
            NOT_MATCH = -302, TAKEN = -305, SWITCHED = -306, EXPIRED = -309, BEFORE_BIND = -300,
            SIGNED_TODAY = -401, ENERGY_LOW = -400, WRONG_LEVEL = -402;

    /** The commands that need a session. */
    private static final String SESSION_CIDS = ",10221,10241,10231,20011,20041,20111,20141,20511,20531,20541,45011,"
            + "45021,45111,45121,45131,45031,45811,45821,45841,45851,45041,60031,60141,60041,60081,60051,60071,60101,"
            + "60111,60121,60151,";

    /** Yearly risk rates behind the scores, by the codes HulkUtils lists. */
    private static final String[] RISKS = {"KouQiang", "ShiGuan", "Wei", "JieChang", "ZhiChang", "Gan", "DanNang",
            "YiXian", "Fei", "HeiSeSuLiu", "JueJingQianRuXian", "JueJingHouRuxian", "GongJing", "ZiGong", "LuanChao",
            "QianLieXian", "Shen", "PangGuang", "ZhongShuShenJingXiTong", "JiaZhuangXian", "FeiHuoQiJinLinBaLiu",
            "DuoFaXingGuSuiLiu", "BaiXueBing"};
    private static final double[] RATES = {.004, .008, .02, .015, .012, .018, .004, .006, .03, .002, .02, .03, .008,
            .006, .005, .02, .005, .006, .004, .01, .006, .002, .005};

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String[]> captchas = new HashMap<String, String[]>(); // token -> {target, code}
    private final Map<String, String> lastCodes = new LinkedHashMap<String, String>();
    private final Map<String, Policy> policies = new LinkedHashMap<String, Policy>();
    private final List<Link> links = new ArrayList<Link>();
    private final Map<String, String[]> wechat = new HashMap<String, String[]>(); // UnionId -> {uid, openId}
    private final Map<String, String> weChatCodes = new HashMap<String, String>(); // code -> scope
    private final Map<String, String> weChatTokens = new HashMap<String, String>(); // access token -> openid
    private String[] weChatUser; // {openid, unionid, nickname}, made up on the first authorisation
    private int nextUid = 10000001;
    private int nextModule = 1;
    private long seq;

    static class Account {
        String uid, userName, password, nickName, email, cellPhone, dateOfBirth, clientId, custom = "";
        int sex, wearing;
        double height, weight;
        final Map<String, JsonObject> modules = new LinkedHashMap<String, JsonObject>();
        final Map<String, JsonObject> appInfos = new LinkedHashMap<String, JsonObject>();
        final List<Record> records = new ArrayList<Record>();
        final List<JsonElement> rawData = new ArrayList<JsonElement>();
        final Map<Long, Integer> wxSteps = new TreeMap<Long, Integer>();
    }

    static class Record {
        String appId;
        long time, seq;
        JsonObject json;
    }

    /** A family link: "from" asked to follow "to"'s data; status 1 once "to" approved. */
    static class Link {
        String from, to;
        int status;
        JsonObject fromParams = new JsonObject(), toParams = new JsonObject();
        long updateTime;
    }

    static class Policy {
        String policyId, idCard, name, sex, dateOfBirth, mac, startDate, owner, appId = "", createTime = "";
        String insuranceType = "1", duration = "1", amount = "10000000";
        int status, version = 1;
        JsonObject detail;
        final TreeMap<String, JsonObject> days = new TreeMap<String, JsonObject>(); // date -> Data
        final Map<String, int[]> granted = new HashMap<String, int[]>(); // date -> {walk, intensity, day}
        final Map<String, Boolean> weeks = new HashMap<String, Boolean>();
        int level, energy, signedCount, signedDay, signedExtra, birthday, walk, intensity, dayE, week;
        int walkSum, intensitySum, daySum, weekSum, signedSum;
        String signedDate = "", todayOf = "";
        int todayWalk, todayIntensity, todayDay, todayWeek, todaySigned;
        long collectTime;
    }

    // ---------------------------------------------------------------- dispatch

    JsonObject answer(JsonObject req) {
        int cid = req.has("CID") ? req.get("CID").getAsInt() : 0;
        JsonElement plEl = req.get("PL");
        JsonObject pl = plEl != null && plEl.isJsonObject() ? plEl.getAsJsonObject() : new JsonObject();
        switch (cid) {
            case 10011: return login(pl);
            case 10031: return sendCode(pl);
            case 10311: return checkAccount(pl);
            case 10131:
            case 10321: return verifyCaptcha(pl);
            case 10211: return register(pl);
            default: break;
        }
        String sid = str(req, "SID");
        Account me = sid == null ? null : accounts.get(sessions.get(sid));
        if (!SESSION_CIDS.contains("," + cid + ",")) {
            return rc(UNKNOWN_CID);
        }
        if (me == null) {
            return rc(BAD_SESSION);
        }
        switch (cid) {
            case 10221:
            case 10241: return ok(profile(me));
            case 10231: return setProfile(me, pl);
            case 20011: return bindModule(me, pl);
            case 20041: return me.modules.remove(str(pl, "ModuleId")) != null ? rc(OK) : rc(NOT_MATCH);
            case 20111:
                if (plEl != null && plEl.isJsonArray()) {
                    for (JsonElement e : plEl.getAsJsonArray()) {
                        me.rawData.add(e);
                    }
                }
                return rc(OK);
            case 20141: return uploadHome(me, pl);
            case 20511: return wxSteps(me, pl);
            case 20531: return wxOpenId(pl);
            case 20541: return wxLink(me, pl);
            case 45011: return checkMac(pl);
            case 45021: return verifyPolicy(me, pl);
            case 45111: return bindPolicy(me, pl);
            case 45121: return listPolicies(me);
            case 45131:
            case 45031:
            case 45811:
            case 45821:
            case 45841:
            case 45851: return programme(me, cid, pl);
            case 45041: return queryScores(me, pl);
            case 60031:
            case 60141: return friendData(me, pl, cid == 60141);
            case 60041: return unlink(me.uid, str(pl, "FriendUid"));
            case 60081: return unlink(str(pl, "FriendUid"), me.uid);
            case 60051: return requestFriend(me, pl);
            case 60071: return approve(me, pl);
            case 60101:
            case 60111: return setParams(me, pl, cid == 60111);
            case 60121: return appInfo(me, pl);
            case 60151: return friendLists(me);
            default: return rc(UNKNOWN_CID);
        }
    }

    String lastCode(String target) {
        String code = lastCodes.get(target.toLowerCase(Locale.ROOT));
        for (Map.Entry<String, String> e : lastCodes.entrySet()) {
            if (code == null && localPart(e.getKey()).equals(target)) {
                code = e.getValue();
            }
        }
        return code;
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject sendCode(JsonObject pl) {
        String target = pl.has("Sms") ? str(pl, "Sms") : str(pl, "Email");
        if (empty(target) || empty(str(pl, "Mac"))) {
            return rc(BAD_PARAMS);
        }
        return ok(token(issue(target)));
    }

    /** Known account: a code goes to it (the old screens log in with it); unknown: -103. */
    private JsonObject checkAccount(JsonObject pl) {
        String target = pl.has("CellPhone") ? str(pl, "CellPhone") : str(pl, "Email");
        if (empty(target)) {
            return rc(BAD_PARAMS);
        }
        if (find(target) == null) {
            return rc(NO_USER);
        }
        return ok(token(issue(target)));
    }

    private JsonObject verifyCaptcha(JsonObject pl) {
        String target = takeCaptcha(str(pl, "Captcha"), null);
        if (target == null) {
            return rc(BAD_CAPTCHA);
        }
        Account a = find(target);
        if (a == null) {
            return rc(NO_USER);
        }
        JsonObject user = profile(a);
        user.addProperty("Password", a.password);
        return ok(user);
    }

    private JsonObject register(JsonObject pl) {
        String phone = str(pl, "CellPhone"), email = str(pl, "Email"), name = str(pl, "UserName");
        String contact = !empty(phone) ? phone : email;
        if (empty(contact)) {
            return rc(BAD_PARAMS);
        }
        if (find(contact) != null || (!empty(name) && find(name) != null)) {
            return rc(ALREADY_REGISTERED);
        }
        if (takeCaptcha(str(pl, "Captcha"), contact) == null) {
            return rc(BAD_CAPTCHA);
        }
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.userName = empty(name) ? contact : name;
        a.password = hex(8);
        a.cellPhone = phone;
        a.email = email;
        a.nickName = str(pl, "NickName");
        a.dateOfBirth = str(pl, "DateOfBirth");
        a.sex = (int) num(pl, "Sex");
        a.height = num(pl, "Height");
        a.weight = num(pl, "Weight");
        accounts.put(a.uid, a);
        JsonObject out = new JsonObject();
        out.addProperty("UID", a.uid);
        out.addProperty("Password", a.password);
        return ok(out);
    }

    /** RC 1 (the app needs RC > 0), a new SID, and the account's programme policies. */
    private JsonObject login(JsonObject pl) {
        Account a = pl.has("UID") ? accounts.get(str(pl, "UID")) : find(str(pl, "UserName"));
        if (a == null) {
            return rc(NO_USER);
        }
        if (!a.password.equals(str(pl, "Password"))) {
            return rc(WRONG_PASSWORD);
        }
        a.clientId = str(pl, "ClientId");
        String sid = hex(16);
        sessions.put(sid, a.uid);
        JsonObject out = new JsonObject();
        out.addProperty("UID", a.uid);
        out.addProperty("UserName", a.userName);
        out.addProperty("CellPhone", a.cellPhone);
        out.addProperty("Email", a.email);
        JsonArray insurance = new JsonArray();
        for (Policy p : policies.values()) {
            if (a.uid.equals(p.owner)) {
                JsonObject i = new JsonObject();
                i.addProperty("FactoryId", FACTORY);
                i.addProperty("Version", p.version);
                insurance.add(i);
            }
        }
        out.add("Insurance", insurance);
        JsonObject answer = ok(out);
        answer.addProperty("RC", 1);
        answer.addProperty("SID", sid);
        return answer;
    }

    private JsonObject profile(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("UID", a.uid);
        u.addProperty("UserName", a.userName);
        u.addProperty("NickName", a.nickName);
        u.addProperty("Email", a.email);
        u.addProperty("CellPhone", a.cellPhone);
        u.addProperty("Sex", a.sex);
        u.addProperty("DateOfBirth", a.dateOfBirth);
        u.addProperty("Height", a.height);
        u.addProperty("Weight", a.weight);
        u.addProperty("Wearing", a.wearing);
        u.addProperty("Custom", a.custom);
        return u;
    }

    /** Profile fields present in PL; with a Captcha, binds the phone or e-mail it was sent to. */
    private JsonObject setProfile(Account a, JsonObject pl) {
        if (pl.has("Captcha")) {
            String contact = pl.has("CellPhone") ? str(pl, "CellPhone") : str(pl, "Email");
            Account other = empty(contact) ? null : find(contact);
            if (other != null && other != a) {
                return rc(ALREADY_REGISTERED);
            }
            if (empty(contact) || takeCaptcha(str(pl, "Captcha"), contact) == null) {
                return rc(BAD_CAPTCHA);
            }
        }
        if (pl.has("CellPhone")) a.cellPhone = str(pl, "CellPhone");
        if (pl.has("Email")) a.email = str(pl, "Email");
        if (pl.has("NickName")) a.nickName = str(pl, "NickName");
        if (pl.has("DateOfBirth")) a.dateOfBirth = str(pl, "DateOfBirth");
        if (pl.has("Sex")) a.sex = (int) num(pl, "Sex");
        if (pl.has("Height")) a.height = num(pl, "Height");
        if (pl.has("Weight")) a.weight = num(pl, "Weight");
        if (pl.has("Wearing")) a.wearing = (int) num(pl, "Wearing");
        if (pl.has("Custom")) a.custom = str(pl, "Custom");
        return rc(OK);
    }

    private JsonObject bindModule(Account a, JsonObject pl) {
        String id = null;
        for (Map.Entry<String, JsonObject> m : a.modules.entrySet()) {
            if (String.valueOf(str(pl, "Mac")).equals(str(m.getValue(), "Mac"))) {
                id = m.getKey();
            }
        }
        if (id == null) {
            id = "M" + nextModule++;
        }
        a.modules.put(id, pl);
        if (pl.has("Wearing")) {
            a.wearing = (int) num(pl, "Wearing");
        }
        JsonObject out = new JsonObject();
        out.addProperty("ModuleId", id);
        return ok(out);
    }

    // ---------------------------------------------------------------- uploaded data and family

    private JsonObject uploadHome(Account a, JsonObject pl) {
        JsonElement data = pl.get("Data");
        if (data == null || !data.isJsonArray()) {
            return rc(BAD_PARAMS);
        }
        for (JsonElement e : data.getAsJsonArray()) {
            if (e.isJsonObject()) {
                Record r = new Record();
                r.appId = str(pl, "AppId");
                r.json = e.getAsJsonObject();
                r.time = recordTime(r.json);
                r.seq = ++seq;
                a.records.add(r);
            }
        }
        return rc(OK);
    }

    private JsonObject appInfo(Account a, JsonObject pl) {
        if (empty(str(pl, "AppId"))) {
            return rc(BAD_PARAMS);
        }
        pl.addProperty("UpdateTime", System.currentTimeMillis());
        pl.addProperty("IsDirty", false);
        a.appInfos.put(str(pl, "AppId"), pl);
        return rc(OK);
    }

    private JsonObject requestFriend(Account me, JsonObject pl) {
        Account other = find(str(pl, "FriendUserName"));
        if (other == null) {
            return rc(NO_USER);
        }
        if (other == me) {
            return rc(BAD_PARAMS);
        }
        Link l = link(me.uid, other.uid);
        if (l == null) {
            l = new Link();
            l.from = me.uid;
            l.to = other.uid;
            links.add(l);
        }
        l.fromParams = params(pl);
        l.fromParams.addProperty("FriendUserName", str(pl, "FriendUserName"));
        l.updateTime = System.currentTimeMillis();
        return rc(OK);
    }

    private JsonObject approve(Account me, JsonObject pl) {
        Link l = link(str(pl, "FriendUid"), me.uid);
        if (l == null) {
            return rc(NO_USER);
        }
        l.status = 1;
        if (params(pl).size() > 0) {
            l.toParams = params(pl);
        }
        l.updateTime = System.currentTimeMillis();
        return rc(OK);
    }

    private JsonObject unlink(String from, String to) {
        Link l = link(from, to);
        if (l == null) {
            return rc(NO_USER);
        }
        links.remove(l);
        return rc(OK);
    }

    private JsonObject setParams(Account me, JsonObject pl, boolean auth) {
        Link l = auth ? link(str(pl, "UID"), me.uid) : link(me.uid, str(pl, "UID"));
        if (l == null) {
            return rc(NO_USER);
        }
        if (auth) {
            l.toParams = params(pl);
        } else {
            l.fromParams = params(pl);
        }
        return rc(OK);
    }

    /** FriendList: whom I follow (with their app infos once approved); AuthList: who follows me. */
    private JsonObject friendLists(Account me) {
        JsonArray friends = new JsonArray(), auths = new JsonArray();
        for (Link l : links) {
            if (l.from.equals(me.uid)) {
                JsonObject f = friendEntry(accounts.get(l.to), l, l.fromParams);
                if (l.status == 1) {
                    JsonArray apps = new JsonArray();
                    for (JsonObject ai : accounts.get(l.to).appInfos.values()) {
                        apps.add(ai);
                    }
                    f.add("AppInfoList", apps);
                }
                friends.add(f);
            } else if (l.to.equals(me.uid)) {
                auths.add(friendEntry(accounts.get(l.from), l, l.toParams));
            }
        }
        JsonObject out = new JsonObject();
        out.add("FriendList", friends);
        out.add("AuthList", auths);
        return ok(out);
    }

    private JsonObject friendEntry(Account a, Link l, JsonObject params) {
        JsonObject f = new JsonObject();
        f.addProperty("UID", a.uid);
        f.addProperty("CellPhone", a.cellPhone);
        f.addProperty("Email", a.email);
        f.addProperty("NickName", a.nickName);
        f.addProperty("Custom", a.custom);
        f.addProperty("Status", l.status);
        f.add("Params", params);
        f.addProperty("UpdateTime", l.updateTime);
        Link back = link(l.to, l.from);
        f.addProperty("isMutual", l.status == 1 && back != null && back.status == 1);
        return f;
    }

    /**
     * A followed member's records of one app. First sync: days up to Date, newest first, whole days,
     * about Size records, NextDate the day before the last one. Modified: records received after the
     * position in Date (the "Now" of an earlier answer), oldest first.
     */
    private JsonObject friendData(Account me, JsonObject pl, boolean modified) {
        Link l = link(me.uid, str(pl, "FriendUid"));
        if (l == null || l.status != 1) {
            return rc(NOT_FRIEND);
        }
        Account friend = accounts.get(l.to);
        int size = (int) num(pl, "Size");
        String date = String.valueOf(str(pl, "Date"));
        List<Record> found = new ArrayList<Record>();
        for (Record r : friend.records) {
            boolean after = modified ? r.seq > parseLong(date) : day(r.time).compareTo(date) <= 0;
            if (after && String.valueOf(r.appId).equals(String.valueOf(str(pl, "AppId")))) {
                found.add(r);
            }
        }
        if (!modified) {
            Collections.reverse(found);
            Collections.sort(found, (x, y) -> Long.compare(y.time, x.time));
        }
        JsonArray out = new JsonArray();
        int i = 0;
        String lastDay = null;
        for (; i < found.size(); i++) {
            Record r = found.get(i);
            if (out.size() >= size && (modified || !day(r.time).equals(lastDay))) {
                break;
            }
            out.add(r.json);
            lastDay = day(r.time);
        }
        boolean truncated = i < found.size();
        JsonObject page = new JsonObject();
        page.add(modified ? "Modified" : "Data", out);
        page.addProperty("IsTruncated", truncated);
        String last = i > 0 ? (modified ? String.valueOf(found.get(i - 1).seq) : dayBefore(lastDay)) : date;
        page.addProperty("NextDate", last);
        page.addProperty("Now", modified && truncated ? last : String.valueOf(seq));
        return ok(page);
    }

    // ---------------------------------------------------------------- WeChat partner

    private JsonObject wxLink(Account me, JsonObject pl) {
        String union = str(pl, "UnionId");
        if (empty(union)) {
            return rc(BAD_PARAMS);
        }
        String[] link = wechat.get(union);
        if (num(pl, "OPType") == 0) { // 1 binds, 0 unbinds
            if (link != null && link[0].equals(me.uid)) {
                wechat.remove(union);
            }
        } else if (link == null || !link[0].equals(me.uid)) {
            wechat.put(union, new String[] {me.uid, "o" + hex(12)});
        }
        return rc(OK);
    }

    private JsonObject wxOpenId(JsonObject pl) {
        String[] link = wechat.get(String.valueOf(str(pl, "UnionId")));
        if (link == null) {
            return rc(NO_USER);
        }
        JsonObject out = new JsonObject();
        out.addProperty("OpenId", link[1]);
        return ok(out);
    }

    private JsonObject wxSteps(Account me, JsonObject pl) {
        String[] link = wechat.get(String.valueOf(str(pl, "UnionId")));
        if (link == null || !link[0].equals(me.uid)) {
            return rc(NO_USER);
        }
        me.wxSteps.put(parseLong(str(pl, "TimesTamp")), (int) num(pl, "Step"));
        JsonObject out = new JsonObject();
        out.addProperty("OpenId", link[1]);
        return ok(out);
    }

    // ---------------------------------------------------------------- WeChat sign-in (OAuth host)

    /** The code for the WeChat user's confirmation in the WeChat app. */
    String weChatAuthorize(String scope) {
        if (weChatUser == null) {
            weChatUser = new String[] {"o" + hex(12), "u" + hex(12), "wx" + (100000 + random.nextInt(900000))};
        }
        String code = hex(16);
        weChatCodes.put(code, scope);
        return code;
    }

    /** An access token for a code issued here (each code once), else WeChat's error answer. */
    JsonObject weChatToken(String code) {
        // Each code is taken out of weChatCodes, so a second exchange of the same code gets 40029.
        // Any scope stored by weChatAuthorize is accepted, and a null code never matches.
        String scope = code == null ? null : weChatCodes.remove(code);
        if (scope == null) {
            return weChatError(40029, "invalid code");
        }
        // The token stays in weChatTokens for the life of this object. It never lapses here,
        // although the answer says expires_in 7200, unlike WeChat, where it stops working after
        // that many seconds. This answer also has no refresh_token, which WeChat's access token
        // answer carries.
        String token = hex(24);
        weChatTokens.put(token, weChatUser[0]);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("expires_in", 7200);
        out.addProperty("openid", weChatUser[0]);
        out.addProperty("scope", scope);
        return out;
    }

    /**
     * The only check is that the token was issued here for this openid; the scope the code was
     * issued with is never looked at. WeChat refuses userinfo for a token of the base scope. The
     * answer has only openid, nickname, headimgurl and unionid, where WeChat's also carries sex,
     * province, city, country and privilege.
     */
    JsonObject weChatUserInfo(String token, String openId, String avatars) {
        if (token == null || openId == null || !openId.equals(weChatTokens.get(token))) {
            return weChatError(40001, "invalid credential");
        }
        JsonObject out = new JsonObject();
        out.addProperty("openid", openId);
        out.addProperty("nickname", weChatUser[2]);
        out.addProperty("headimgurl", avatars + openId);
        out.addProperty("unionid", weChatUser[1]);
        return out;
    }

    boolean isWeChatUser(String openId) {
        return weChatUser != null && weChatUser[0].equals(openId);
    }

    private static JsonObject weChatError(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("errcode", code);
        out.addProperty("errmsg", message);
        return out;
    }

    // ---------------------------------------------------------------- programme ("Hulk")

    void addPolicy(String policyId, String idCard, String name, String sex, String dateOfBirth, String mac) {
        Policy p = new Policy();
        p.policyId = policyId;
        p.idCard = idCard;
        p.name = name;
        p.sex = sex;
        p.dateOfBirth = dateOfBirth;
        p.mac = mac;
        p.startDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        policies.put(policyId, p);
    }

    /** FactoryId and StatusCode 1 when the bracelet belongs to a policy already bound. */
    private JsonObject checkMac(JsonObject pl) {
        JsonObject out = new JsonObject();
        out.addProperty("FactoryId", "");
        out.addProperty("StatusCode", 0);
        for (Policy p : policies.values()) {
            if (p.mac != null && p.mac.equalsIgnoreCase(String.valueOf(str(pl, "Mac")))) {
                out.addProperty("FactoryId", FACTORY);
                out.addProperty("StatusCode", p.owner != null ? 1 : 0);
            }
        }
        return ok(out);
    }

    private JsonObject verifyPolicy(Account me, JsonObject pl) {
        Policy p = policies.get(String.valueOf(str(pl, "PolicyId")));
        if (p == null || !p.idCard.equalsIgnoreCase(String.valueOf(str(pl, "Id")))) {
            return rc(NOT_MATCH);
        }
        if ((p.owner != null && !p.owner.equals(me.uid))
                || (p.mac != null && !p.mac.equalsIgnoreCase(String.valueOf(str(pl, "Mac"))))) {
            return rc(TAKEN);
        }
        return expired(p) ? rc(EXPIRED) : ok(policyJson(p));
    }

    /** Binds the policy to this account and app (a new phone takes it over); CreateTime stays the first bind's. */
    private JsonObject bindPolicy(Account me, JsonObject pl) {
        Policy p = policies.get(String.valueOf(str(pl, "PolicyId")));
        if (p == null || !FACTORY.equals(str(pl, "FactoryId"))) {
            return rc(NOT_MATCH);
        }
        if (p.owner != null && !p.owner.equals(me.uid)) {
            return rc(TAKEN);
        }
        if (expired(p)) {
            return rc(EXPIRED);
        }
        p.owner = me.uid;
        p.appId = String.valueOf(str(pl, "AppId"));
        if (pl.has("Mac")) {
            p.mac = str(pl, "Mac");
        }
        if (p.createTime.isEmpty()) {
            p.createTime = String.valueOf(System.currentTimeMillis());
        }
        p.version++;
        JsonObject out = new JsonObject();
        out.addProperty("CreateTime", p.createTime);
        return ok(out);
    }

    private JsonObject listPolicies(Account me) {
        JsonArray set = new JsonArray();
        for (Policy p : policies.values()) {
            if (me.uid.equals(p.owner)) {
                set.add(policyJson(p));
            }
        }
        JsonObject out = new JsonObject();
        out.add("DataSet", set);
        return ok(out);
    }

    private JsonObject policyJson(Policy p) {
        JsonObject o = new JsonObject();
        o.addProperty("AppId", p.appId);
        o.addProperty("FactoryId", FACTORY);
        o.addProperty("InsuranceType", p.insuranceType);
        o.addProperty("InsuranceDuration", p.duration);
        o.addProperty("Validity", p.startDate);
        o.addProperty("startDate", p.startDate);
        o.addProperty("Version", p.version);
        o.addProperty("PolicyStatus", p.status);
        o.addProperty("PolicyId", p.policyId);
        o.addProperty("BasisInsuranceAmount", p.amount);
        o.addProperty("Name", p.name);
        o.addProperty("Sex", p.sex);
        o.addProperty("DateOfBirth", p.dateOfBirth);
        o.addProperty("CreateTime", p.createTime);
        if (p.detail != null) {
            o.add("Detail", p.detail);
        }
        return o;
    }

    /** The commands on a bound policy, named by PolicyId and AppId in PL. */
    private JsonObject programme(Account me, int cid, JsonObject pl) {
        JsonArray upload = null;
        if (cid == 45031) {
            JsonElement set = pl.get("DataSet");
            if (set == null || !set.isJsonArray() || set.getAsJsonArray().size() == 0) {
                return rc(BAD_PARAMS);
            }
            upload = set.getAsJsonArray();
            pl = upload.get(0).getAsJsonObject();
        }
        Policy p = policies.get(String.valueOf(str(pl, "PolicyId")));
        if (p == null || !me.uid.equals(p.owner)) {
            return rc(NOT_MATCH);
        }
        if (!p.appId.equals(str(pl, "AppId"))) {
            return rc(SWITCHED);
        }
        if (expired(p)) {
            return rc(EXPIRED);
        }
        switch (cid) {
            case 45131:
                JsonObject detail = new JsonObject();
                for (Map.Entry<String, JsonElement> e : pl.entrySet()) {
                    if (!e.getKey().matches("FactoryId|InsuranceType|PolicyId|AppId")) {
                        detail.add(e.getKey(), e.getValue());
                    }
                }
                p.detail = detail;
                p.version++;
                return rc(OK);
            case 45031: return uploadScores(p, upload);
            case 45811: return checkIn(p);
            case 45841: return collect(p);
            case 45851:
                if ((int) num(pl, "Level") != p.level) {
                    return rc(WRONG_LEVEL);
                }
                if (need(p) == 0 || p.energy <= need(p)) {
                    return rc(ENERGY_LOW);
                }
                p.level++;
                return ok(energy(p));
            default: return ok(energy(p)); // 45821
        }
    }

    /** Stores each day's data and answers its score; days before the bind are refused (-300, listed). */
    private JsonObject uploadScores(Policy p, JsonArray upload) {
        String bindDay = day(parseLong(p.createTime));
        JsonObject refused = new JsonObject(), scores = new JsonObject();
        List<JsonObject> entries = new ArrayList<JsonObject>();
        for (JsonElement e : upload) {
            entries.add(e.getAsJsonObject());
        }
        for (JsonObject e : entries) {
            if (String.valueOf(str(e, "Date")).compareTo(bindDay) < 0) {
                JsonObject r = new JsonObject();
                r.addProperty("FactoryId", FACTORY);
                refused.add(str(e, "Date"), r);
            }
        }
        if (refused.size() > 0) {
            JsonObject answer = rc(BEFORE_BIND);
            answer.add("PL", refused);
            return answer;
        }
        for (JsonObject e : entries) {
            JsonObject data = e.get("Data").getAsJsonObject().deepCopy();
            JsonObject old = p.days.get(str(e, "Date"));
            if (!data.has("Value") && old != null && old.has("Value")) {
                data.add("Value", old.get("Value"));
            }
            p.days.put(str(e, "Date"), data);
            scores.add(str(e, "Date"), score(p, str(e, "Date"), data));
        }
        return ok(scores);
    }

    /** Days ending at Date, Size of them, each with its data and score. */
    private JsonObject queryScores(Account me, JsonObject pl) {
        Policy p = null;
        for (Policy q : policies.values()) {
            if (me.uid.equals(q.owner)) {
                p = q;
            }
        }
        if (p == null) {
            return rc(NOT_MATCH);
        }
        String end = String.valueOf(str(pl, "Date"));
        String start = end;
        for (int i = 1; i < Math.max(1, (int) num(pl, "Size")); i++) {
            start = dayBefore(start);
        }
        JsonArray set = new JsonArray();
        for (Map.Entry<String, JsonObject> d : p.days.subMap(start, true, end, true).descendingMap().entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("Date", d.getKey());
            day.add("Data", d.getValue());
            day.add("Score", score(p, d.getKey(), d.getValue()));
            set.add(day);
        }
        JsonObject out = new JsonObject();
        out.add("DataSet", set);
        boolean older = p.days.lowerKey(start) != null;
        out.addProperty("IsTruncated", older);
        out.addProperty("NextDate", dayBefore(start));
        return ok(out);
    }

    /** BMI, a combined risk and a health index from the day's body data, steps, intensity and age. */
    private JsonObject score(Policy p, String date, JsonObject data) {
        double h = num(data, "Height") / 100, w = num(data, "Weight");
        double bmi = h > 0 ? w / (h * h) : 22;
        JsonObject v = data.has("Value") && data.get("Value").isJsonObject() ? data.getAsJsonObject("Value") : null;
        double steps = v == null ? 0 : num(v, "s");
        int intense = v != null && v.has("st5") && v.get("st5").isJsonArray() ? v.getAsJsonArray("st5").size() : 0;
        int age = Integer.parseInt(date.substring(0, 4)) - year(p.dateOfBirth);
        double activity = Math.min(1, steps / 10000) * 0.6 + Math.min(1, intense / 6.0) * 0.4;
        double bmiPenalty = Math.min(1, Math.abs(bmi - 22) / 10);
        double factor = (1 + bmiPenalty) * (1 + Math.max(0, age - 40) / 40.0) * (1.2 - 0.4 * activity);
        boolean male = String.valueOf(p.sex).startsWith("M");
        JsonObject s = new JsonObject();
        double total = 0;
        for (int i = 0; i < RISKS.length; i++) {
            String code = RISKS[i];
            boolean applies = male ? !code.matches("JueJing.*|GongJing|ZiGong|LuanChao") : !code.equals("QianLieXian");
            if (code.equals("JueJingQianRuXian")) applies &= age < 50;
            if (code.equals("JueJingHouRuxian")) applies &= age >= 50;
            double risk = applies ? Math.round(RATES[i] * factor * 10000) / 10000.0 : 0;
            total += risk;
            s.addProperty(code, risk);
        }
        s.addProperty("BMI", Math.round(bmi * 10) / 10.0);
        s.addProperty("CR", (int) Math.round(total * 100));
        s.addProperty("HealthIndex", Math.round((50 + 30 * activity + 20 * (1 - bmiPenalty)) * 10) / 10.0);
        return s;
    }

    private JsonObject checkIn(Policy p) {
        String today = day(System.currentTimeMillis());
        if (today.equals(p.signedDate)) {
            return rc(SIGNED_TODAY);
        }
        p.signedCount = dayBefore(today).equals(p.signedDate) ? p.signedCount + 1 : 1;
        p.signedDate = today;
        p.signedDay = 10;
        p.signedExtra = p.signedCount % 5 == 0 ? 50 : 0;
        String dob = String.valueOf(p.dateOfBirth).replaceAll("\\D", "");
        p.birthday = dob.length() >= 8 && dob.substring(4, 8).equals(today.substring(4)) ? 100 : 0;
        int got = p.signedDay + p.signedExtra + p.birthday;
        today(p);
        p.todaySigned += got;
        p.signedSum += got;
        p.energy += got;
        return ok(energy(p));
    }

    /** Grants the energy the stored days earned since the last collection. */
    private JsonObject collect(Policy p) {
        today(p);
        p.walk = p.intensity = p.dayE = p.week = 0;
        for (Map.Entry<String, JsonObject> d : p.days.entrySet()) {
            JsonObject v = d.getValue().has("Value") && d.getValue().get("Value").isJsonObject()
                    ? d.getValue().getAsJsonObject("Value") : null;
            int steps = v == null ? 0 : (int) num(v, "s");
            int intense = v != null && v.has("st5") && v.get("st5").isJsonArray() ? v.getAsJsonArray("st5").size() : 0;
            int[] earned = {Math.min(steps / 100, 200), 20 * Math.min(intense, 6), steps >= 10000 ? 50 : 0};
            int[] had = p.granted.containsKey(d.getKey()) ? p.granted.get(d.getKey()) : new int[3];
            p.walk += Math.max(0, earned[0] - had[0]);
            p.intensity += Math.max(0, earned[1] - had[1]);
            p.dayE += Math.max(0, earned[2] - had[2]);
            p.granted.put(d.getKey(), new int[] {Math.max(earned[0], had[0]), Math.max(earned[1], had[1]),
                    Math.max(earned[2], had[2])});
            String week = weekOf(d.getKey());
            if (!p.weeks.containsKey(week) && activeDays(p, week) >= 5) {
                p.weeks.put(week, true);
                p.week += 200;
            }
        }
        p.walkSum += p.walk;
        p.intensitySum += p.intensity;
        p.daySum += p.dayE;
        p.weekSum += p.week;
        p.todayWalk += p.walk;
        p.todayIntensity += p.intensity;
        p.todayDay += p.dayE;
        p.todayWeek += p.week;
        p.energy += p.walk + p.intensity + p.dayE + p.week;
        p.collectTime = System.currentTimeMillis();
        return ok(energy(p));
    }

    private int activeDays(Policy p, String week) {
        int n = 0;
        for (Map.Entry<String, JsonObject> d : p.days.entrySet()) {
            JsonElement v = d.getValue().get("Value");
            if (weekOf(d.getKey()).equals(week) && v != null && v.isJsonObject() && num(v.getAsJsonObject(), "s") >= 10000) {
                n++;
            }
        }
        return n;
    }

    /** Resets the "today" tallies when the day changed. */
    private void today(Policy p) {
        String today = day(System.currentTimeMillis());
        if (!today.equals(p.todayOf)) {
            p.todayOf = today;
            p.todayWalk = p.todayIntensity = p.todayDay = p.todayWeek = p.todaySigned = 0;
        }
    }

    private static int need(Policy p) {
        return p.level >= 10 ? 0 : 20000 + p.level * 10000;
    }

    private JsonObject energy(Policy p) {
        today(p);
        JsonObject e = new JsonObject();
        e.addProperty("Level", p.level);
        e.addProperty("Energy", p.energy);
        e.addProperty("NextLevelNeedEnergy", need(p));
        e.addProperty("LatestCollectDate", p.collectTime);
        e.addProperty("SignedContCount", p.signedCount);
        e.addProperty("LatestSignedDate", p.signedDate);
        e.addProperty("SignedDayEnergy", p.signedDay);
        e.addProperty("SignedDayExtraEnergy", p.signedExtra);
        e.addProperty("BirthDayEnergy", p.birthday);
        e.addProperty("WalkEnergy", p.walk);
        e.addProperty("IntensityEnergy", p.intensity);
        e.addProperty("DayEnergy", p.dayE);
        e.addProperty("WeekEnergy", p.week);
        e.addProperty("WalkEnergySum", p.walkSum);
        e.addProperty("IntensityEnergySum", p.intensitySum);
        e.addProperty("DayEnergySum", p.daySum);
        e.addProperty("WeekEnergySum", p.weekSum);
        e.addProperty("SignedEnergySum", p.signedSum);
        e.addProperty("TodaySignedEnergy", p.todaySigned);
        e.addProperty("TodayDayEnergy", p.todayDay);
        e.addProperty("TodayWalkEnergy", p.todayWalk);
        e.addProperty("TodayIntensityEnergy", p.todayIntensity);
        e.addProperty("TodayWeekEnergy", p.todayWeek);
        return e;
    }

    /** Past its start plus its duration in years, or suspended/invalid. */
    private boolean expired(Policy p) {
        Calendar end = Calendar.getInstance();
        try {
            end.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(p.startDate));
        } catch (ParseException e) {
            return true;
        }
        end.add(Calendar.YEAR, Integer.parseInt(p.duration));
        return (p.status != 0 && p.status != 1) || System.currentTimeMillis() >= end.getTimeInMillis();
    }

    // ---------------------------------------------------------------- helpers

    private String issue(String target) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        String token = hex(8);
        captchas.put(token, new String[] {target, code});
        lastCodes.put(target.toLowerCase(Locale.ROOT), code);
        return token;
    }

    /** The target of the code in "token + code" (and that target must be the given one, if any); the code is used up. */
    private String takeCaptcha(String captcha, String target) {
        if (captcha == null) {
            return null;
        }
        for (Iterator<Map.Entry<String, String[]>> it = captchas.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String[]> e = it.next();
            String[] c = e.getValue();
            if (captcha.equals(e.getKey() + c[1]) && (target == null || c[0].equalsIgnoreCase(target))) {
                it.remove();
                return c[0];
            }
        }
        return null;
    }

    private static JsonObject token(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("CaptchaTokenA", token);
        return o;
    }

    /** By user name, phone or e-mail; a phone also by its local number ("138..." for "+86-138..."). */
    private Account find(String id) {
        if (empty(id)) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (id.equalsIgnoreCase(a.userName) || id.equals(a.cellPhone) || id.equalsIgnoreCase(a.email)
                    || (a.cellPhone != null && id.equals(localPart(a.cellPhone)))) {
                return a;
            }
        }
        return null;
    }

    private Link link(String from, String to) {
        for (Link l : links) {
            if (l.from.equals(from) && l.to.equals(to)) {
                return l;
            }
        }
        return null;
    }

    private static JsonObject params(JsonObject pl) {
        JsonElement p = pl.get("Params");
        return p != null && p.isJsonObject() ? p.getAsJsonObject().deepCopy() : new JsonObject();
    }

    /** The record's time: a "Time"/"time"/"Ts"/"T" member in ms or s, else when it arrived. */
    private static long recordTime(JsonObject r) {
        for (String k : new String[] {"Time", "time", "Ts", "T"}) {
            JsonElement e = r.get(k);
            if (e != null && e.isJsonPrimitive() && e.getAsString().matches("\\d{9,13}")) {
                long t = Long.parseLong(e.getAsString());
                return t < 100000000000L ? t * 1000 : t;
            }
        }
        return System.currentTimeMillis();
    }

    private static String localPart(String phone) {
        return phone.substring(phone.lastIndexOf('-') + 1);
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(millis));
    }

    private static String dayBefore(String day) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            return f.format(new Date(f.parse(day).getTime() - 12 * 3600000L));
        } catch (ParseException e) {
            return day;
        }
    }

    private static String weekOf(String day) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(day));
        } catch (ParseException e) {
            return day;
        }
        return c.get(Calendar.YEAR) + "w" + c.get(Calendar.WEEK_OF_YEAR);
    }

    private static int year(String date) {
        String d = String.valueOf(date).replaceAll("\\D", "");
        return d.length() >= 4 ? Integer.parseInt(d.substring(0, 4)) : 1980;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static JsonObject rc(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("RC", code);
        return o;
    }

    private static JsonObject ok(JsonObject pl) {
        JsonObject o = rc(OK);
        o.add("PL", withoutNulls(pl));
        return o;
    }

    /** Unset fields are left out, as org.json's optString would read a null as "null". */
    private static <T extends JsonElement> T withoutNulls(T e) {
        if (e.isJsonObject()) {
            for (Iterator<Map.Entry<String, JsonElement>> it = e.getAsJsonObject().entrySet().iterator(); it.hasNext(); ) {
                JsonElement v = it.next().getValue();
                if (v.isJsonNull()) {
                    it.remove();
                } else {
                    withoutNulls(v);
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) {
                withoutNulls(v);
            }
        }
        return e;
    }
}
