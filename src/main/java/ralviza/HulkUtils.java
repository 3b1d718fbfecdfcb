/*
 * Client-side helpers for an insurance health program: they build JSON request bodies from the
 * current policy and local health records, send them through DataUploader with fixed request
 * codes, and write results back to HulkDataTable, UploadHulkTable and LightProvider settings. The
 * current policy comes from a per-process cached policy list that refreshPolicies reloads, and the
 * upload and check-in request builders read its fields, so a matching policy must exist before
 * they run. The last upload time, download ranges, the switch flag and check-in results are kept
 * as settings keys, and clearHulkData resets all but the upload time together with both tables.
 * Risk names, risk URLs and level ranks come from Android resources or a level config file and are
 * cached in static fields.
 */
package ralviza;

import com.google.gson.reflect.TypeToken;

import com.google.gson.annotations.Expose;

import android.content.res.Resources;
import android.text.TextUtils;

import ralviza.DataUploader.UploadResponse;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public class HulkUtils {

    /**
     * Codes returned for any non-zero mode of getRiskCodes; it lacks the five entries from
     * JueJingQianRuXian through LuanChao that allRiskCodes has, and adds QianLieXian, which
     * allRiskCodes does not list.
     */
    private static String[] riskCodes = { "KouQiang", // 口腔
            "ShiGuan", // 食管
            "Wei", // 胃
            "JieChang", // 结肠
            "ZhiChang", // 直肠
            "Gan", // 肝
            "DanNang", // 胆囊
            "YiXian", // 胰腺
            "Fei", // 肺
            "HeiSeSuLiu", // 黑色素瘤
            "QianLieXian", // 前列腺
            "Shen", // 肾
            "PangGuang", // 膀胱
            "ZhongShuShenJingXiTong", // 中枢神经系统
            "JiaZhuangXian", // 甲状腺
            "FeiHuoQiJinLinBaLiu", // 非霍奇金淋巴瘤
            "DuoFaXingGuSuiLiu", // 多发性骨髓瘤
            "BaiXueBing" // 白血病
    };
    /**
     * Codes returned when getRiskCodes is called with mode 0; every entry here has both a name in
     * getRiskName and a URL in getRiskUrl.
     */
    private static String[] allRiskCodes = { "KouQiang", // 口腔
            "ShiGuan", // 食管
            "Wei", // 胃
            "JieChang", // 结肠
            "ZhiChang", // 直肠
            "Gan", // 肝
            "DanNang", // 胆囊
            "YiXian", // 胰腺
            "Fei", // 肺
            "HeiSeSuLiu", // 黑色素瘤
            "JueJingQianRuXian", // 绝经前乳腺
            "JueJingHouRuxian", // 绝经后乳腺
            "GongJing", // 宫颈
            "ZiGong", // 子宫
            "LuanChao", // 卵巢
            "Shen", // 肾
            "PangGuang", // 膀胱
            "ZhongShuShenJingXiTong", // 中枢神经系统
            "JiaZhuangXian", // 甲状腺
            "FeiHuoQiJinLinBaLiu", // 非霍奇金淋巴瘤
            "DuoFaXingGuSuiLiu", // 多发性骨髓瘤
            "BaiXueBing" // 白血病
    };

    /**
     * Parallel to rankNames: index i becomes the LevelRank with rank i - 1 in the loadLevels
     * fallback, so index 0 is the rank -1 default entry and index 11 is rank 10. Both arrays must
     * keep the same length because that loop indexes rankNames within levelNames' bounds.
     */
    private static final int[] levelNames = { R.string.hulk_level_rule_level_default,
                                             R.string.hulk_level_rule_level_0,
                                             R.string.hulk_level_rule_level_1,
                                             R.string.hulk_level_rule_level_2,
                                             R.string.hulk_level_rule_level_3,
                                             R.string.hulk_level_rule_level_4,
                                             R.string.hulk_level_rule_level_5,
                                             R.string.hulk_level_rule_level_6,
                                             R.string.hulk_level_rule_level_7,
                                             R.string.hulk_level_rule_level_8,
                                             R.string.hulk_level_rule_level_9,
                                             R.string.hulk_level_rule_level_10 };
    /**
     * Title strings for the same ranks as levelNames, read at the same index.
     */
    private static final int[] rankNames = { R.string.hulk_level_rule_rank_default,
                                            R.string.hulk_level_rule_rank_0,
                                            R.string.hulk_level_rule_rank_1,
                                            R.string.hulk_level_rule_rank_2,
                                            R.string.hulk_level_rule_rank_3,
                                            R.string.hulk_level_rule_rank_4,
                                            R.string.hulk_level_rule_rank_5,
                                            R.string.hulk_level_rule_rank_6,
                                            R.string.hulk_level_rule_rank_7,
                                            R.string.hulk_level_rule_rank_8,
                                            R.string.hulk_level_rule_rank_9,
                                            R.string.hulk_level_rule_rank_10 };

    /**
     * Maps a health index to a rank: 0 gives -1, meaning no score, and any other value is divided
     * by ten with truncation, so 57 gives 5 and 100 gives 10; getLevelRank looks this value up in
     * loadLevels.
     */
    public static int levelOf(int healthIndex) {
        return healthIndex == 0 ? -1 : healthIndex / 10;
    }

    /**
     * Sends Date and Size with request code 45041 through DataUploader.sendWithUser and returns
     * the response unchanged; a JSONException while building is ignored, leaving the body partial.
     */
    public static UploadResponse queryByDateSize(String date, int size) {
        JSONObject body = new JSONObject();
        try {
            body.put("Date", date);
            body.put("Size", size);
        } catch (JSONException e) {
        }
        return DataUploader.sendWithUser(45041, body);
    }

    /**
     * Upload the record, and remove from local database while upload success.
     *
     * @param list
     *            the record list of user's health data to be uploaded
     * @return true if all data are successfully uploaded, else false
     */
    public static boolean uploadRecords(List<HealthRecord> list) {
        // Delegates with addExisting true, so a body that has no record dated today also gets a
        // profile height and weight entry for today.
        return uploadRecords(list, true);
    }

    /**
     * Upload the data with <code>list</code>.
     *
     * @param list
     *          the data to be uploaded
     * @param addExisting
     *          if true then will add the record with date of today.
     * @return true if success, else false;
     */
    public static boolean uploadRecords(List<HealthRecord> list, boolean addExisting) {
        boolean ret = true;
        // The body is built from the records and the current policy before sending; the same list
        // is later used to pick the ids to delete, so it must describe exactly what was sent.
        UploadResponse resp = DataUploader.sendWithUser(45031, buildUploadBody(list, addExisting));
        if (resp.success) {
            JSONObject payload = resp.payload;
            // Each payload key's object has its HealthIndex and full JSON stored as the score for
            // that key. A JSONException on any key stops the loop, so later keys go unstored, yet
            // the pending records below are still deleted.
            Iterator<String> iter = payload.keys();
            try {
                while (iter.hasNext()) {
                    String k = iter.next();
                    JSONObject json = payload.getJSONObject(k);
                    HulkDataTable.upsertScore(k, json.getDouble("HealthIndex"), json.toString());
                }
            } catch (JSONException e) {
            }
            // Once the server accepts the upload, every sent record is removed from the pending
            // table by id, so a later uploadIfDue does not send it again.
            ArrayList<Long> ids = new ArrayList<Long>();
            for (HealthRecord e : list) {
                ids.add(e.id);
            }
            UploadHulkTable.getInstance().deleteByIds(ids);
        } else {
            // Result code -306 returns true without storing scores or deleting pending records, so
            // those records stay queued in UploadHulkTable.
            if (-306 == resp.resultCode) {
                return ret;
            } else if (-300 == resp.resultCode) { // drop the dates reported in "PL" and retry the rest
                boolean containsToday = false;
                try {
                    // The PL object of the raw response is keyed by date; for each key the first
                    // record with that date is removed from the caller's list in place, and the
                    // stored pending and score rows for that date and the key's FactoryId are
                    // deleted. Breaking right after remove keeps the for-each iterator from
                    // advancing over the modified list.
                    JSONObject json = new JSONObject(resp.rawResponse);
                    JSONObject pl = json.getJSONObject("PL");
                    Iterator<String> iter = pl.keys();
                    String today = DataUtils.formatDay(System.currentTimeMillis());
                    while (iter.hasNext()) {
                        String k = iter.next();
                        for (HealthRecord e : list) {
                            if (e.date.equals(k)) {
                                list.remove(e);
                                if (k.equals(today)) {
                                    containsToday = true;
                                }
                                break;
                            }
                        }
                        if (k.equals(today)) {
                            containsToday = true;
                        }
                        JSONObject detail = pl.getJSONObject(k);
                        String factoryId = detail.getString("FactoryId");
                        UploadHulkTable.getInstance().deleteByDateAndFactory(k, factoryId);
                        HulkDataTable.getInstance().deleteByDateAndFactory(k, factoryId);
                    }
                } catch (JSONException e) {
                }
                // Retries with the remaining records, passing addExisting false when today was
                // among the reported dates so no profile entry for today is re-added; the retry's
                // result is returned directly. For example, three records with one reported date
                // are retried as two. When nothing remains, control falls through and false is
                // returned.
                if (!list.isEmpty()) {
                    return uploadRecords(list, !containsToday);
                }
            } else if (-309 == resp.resultCode) {
                // Result code -309 schedules GetInsuranceJob; the method still returns false.
                GetInsuranceJob.schedule();
            }
        }
        ret = resp.success;
        return ret;
    }

    /**
     * Builds {"DataSet": [...]} where each entry carries AppId, the current policy's PolicyId,
     * InsuranceType and FactoryId, the Date, and a Data object with Height, Weight and the whole
     * record as Value. A current policy must exist, since its fields are read without a null check
     * and a null would throw outside the JSONException handlers.
     */
    private static JSONObject buildUploadBody(List<HealthRecord> list, boolean addExisting) {
        JSONArray jsonArray = new JSONArray();
        String today = DataUtils.formatDay(System.currentTimeMillis());
        boolean containsToday = false;
        InsurancePolicy current = getCurrentPolicy();
        String appId = String.valueOf(LightApplication.getAppId());
        JSONObject body = new JSONObject();
        for (int i = 0; i < list.size(); ++i) {
            try {
                JSONObject one = new JSONObject();
                HealthRecord record = list.get(i);
                JSONObject data = new JSONObject();
                one.put("AppId", appId);
                one.put("PolicyId", current.policyId);
                one.put("InsuranceType", current.insuranceType);
                one.put("FactoryId", current.factoryId);
                one.put("Date", record.date);
                data.put("Height", record.height);
                data.put("Weight", record.weight);
                // Value nests the record's DataUtils.toJson text, parsed again as a JSONObject.
                data.put("Value", new JSONObject(DataUtils.toJson(record, HealthRecord.class)));
                one.put("Data", data);
                jsonArray.put(one);
                // DataSet is put again after each entry, so with an empty list and no extra entry
                // below, the body stays an empty object.
                body.put("DataSet", jsonArray);
                // Tracks whether any record already covers today, which decides whether the
                // profile entry below is added.
                if (!containsToday && today.equals(record.date)) {
                    containsToday = true;
                }
            } catch (JSONException e) {
            }
        }
        UserModel user = DataUtils.getCurrentUser();
        // When no record is dated today and addExisting is set, an entry for today is appended
        // holding only the user profile's height and weight, without Value. An empty list with
        // addExisting true therefore yields a DataSet holding just this one entry, which is what
        // uploadIfDue sends when no score exists for today.
        if (!containsToday && addExisting) {
            JSONObject one = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                one.put("AppId", appId);
                one.put("PolicyId", current.policyId);
                one.put("InsuranceType", current.insuranceType);
                one.put("FactoryId", current.factoryId);
                one.put("Date", today);
                data.put("Height", user.getHeight());
                data.put("Weight", user.getWeight());
                one.put("Data", data);
                jsonArray.put(one);
                body.put("DataSet", jsonArray);
            } catch (JSONException e) {
            }
        }
        return body;
    }

    /**
     * Sends the current policy's identifiers and the app id with request code 45811; on success
     * the payload, parsed as EnergyInfo, is cached in its toString form under hulk_check_in_data,
     * the same key checkOut and queryCheckInData overwrite.
     */
    public static UploadResponse checkIn() {
        JSONObject obj = new JSONObject();
        try {
            InsurancePolicy policy = getCurrentPolicy();
            obj.put("FactoryId", policy.factoryId);
            obj.put("InsuranceType", policy.insuranceType);
            obj.put("PolicyId", policy.policyId);
            obj.put("AppId", String.valueOf(LightApplication.getAppId()));
        } catch (JSONException e) {
        }
        UploadResponse resp = DataUploader.sendWithUser(45811, obj);
        if (resp.success) {
            LightProvider.putFcspString("hulk_check_in_data", DataUtils.fromJson(resp.payload.toString(), EnergyInfo.class).toString());
        } else if (resp.resultCode == -401) {
        }
        return resp;
    }

    /**
     * Same body and caching as checkIn, with request code 45821.
     */
    public static UploadResponse checkOut() {
        JSONObject obj = new JSONObject();
        try {
            InsurancePolicy policy = getCurrentPolicy();
            obj.put("FactoryId", policy.factoryId);
            obj.put("InsuranceType", policy.insuranceType);
            obj.put("PolicyId", policy.policyId);
            obj.put("AppId", String.valueOf(LightApplication.getAppId()));
        } catch (JSONException e) {
        }
        UploadResponse resp = DataUploader.sendWithUser(45821, obj);
        if (resp.success) {
            LightProvider.putFcspString("hulk_check_in_data", DataUtils.fromJson(resp.payload.toString(), EnergyInfo.class).toString());
        }
        return resp;
    }

    /**
     * Same body and caching as checkIn, with request code 45841.
     */
    public static UploadResponse queryCheckInData() {
        JSONObject obj = new JSONObject();
        try {
            InsurancePolicy policy = getCurrentPolicy();
            obj.put("FactoryId", policy.factoryId);
            obj.put("InsuranceType", policy.insuranceType);
            obj.put("PolicyId", policy.policyId);
            obj.put("AppId", String.valueOf(LightApplication.getAppId()));
        } catch (JSONException e) {
        }
        UploadResponse resp = DataUploader.sendWithUser(45841, obj);
        if (resp.success) {
            LightProvider.putFcspString("hulk_check_in_data", DataUtils.fromJson(resp.payload.toString(), EnergyInfo.class).toString());
        }
        return resp;
    }

    /**
     * Returns false without sending while the interval has not elapsed, and stores the upload time
     * only when an upload succeeds, so a failed attempt is retried on the next call regardless of
     * the interval.
     */
    public static boolean uploadIfDue(boolean force) {
        long last = LightProvider.getFcspLong("hulk_last_upload_time");
        long now = System.currentTimeMillis();
        // A stored time later than now, for example after the device clock was set back, is
        // treated as never uploaded so the interval check cannot block uploads for a long time.
        if (last > now) {
            last = 0;
        }
        // upload at most every 3 hours unless forced
        boolean result = force || now - last >= 10800000L;
        if (!result) {
            return result;
        }
        result = false;

        // With no score stored for today, an empty list is uploaded so the body carries only the
        // profile entry for today; otherwise only queued records are sent, and an empty queue
        // sends nothing and returns false.
        if (HulkDataTable.getInstance().findByDate(DataUtils.formatDay(now)) == null) {
            result = uploadRecords(new ArrayList<HealthRecord>());
        } else {
            List<HealthRecord> records = UploadHulkTable.getInstance().listAll();
            if (!records.isEmpty()) {
                result = uploadRecords(records);
            }
        }
        if (result) {
            LightProvider.putFcspLong("hulk_last_upload_time", System.currentTimeMillis());
        }
        return result;
    }

    public static boolean isHulkUser() {
        return LightProvider.getScspBoolean("is_hulk_user");
    }

    /**
     * Active only when the switch flag is set and the matching policy exists, does not belong to
     * another app and reports isActive(). The main process uses the static policy cache, while
     * other processes read HulkInfoTable on each call, since static fields are separate in every
     * process.
     */
    public static boolean isHulkActive() {
        boolean active = false;
        if (LightProvider.getScspBoolean("hulk_hulk_switch_success")) {
            InsurancePolicy policy = null;
            if (LightApplication.isMainProcess()) {
                policy = getCurrentPolicy();
            } else {
                policy = findActivePolicy(HulkInfoTable.listInfos());
            }
            active = policy != null && !policy.isOtherApp() && policy.isActive();
        }
        return active;
    }

    /**
     * Per-process cache of the policy list, null until first loaded; every caller of getPolicies
     * receives this same list instance.
     */
    private static ArrayList<InsurancePolicy> policyCache;
    /**
     * Guards the reload in loadPolicies.
     */
    private static Object lock = new Object();

    /**
     * Reloads from HulkInfoTable even when a cache exists, replacing the shared list.
     */
    public static void refreshPolicies() {
        policyCache = loadPolicies(true);
    }

    public static ArrayList<InsurancePolicy> getPolicies() {
        return loadPolicies(false);
    }

    /**
     * Double-checked load: the unlocked test skips the lock once cached, and the second test
     * inside the lock keeps two threads from both loading; with force true every call reads the
     * table again.
     */
    public static ArrayList<InsurancePolicy> loadPolicies(boolean force) {
        if (policyCache == null || force) {
            synchronized (lock) {
                if (policyCache == null || force) {
                    policyCache = HulkInfoTable.listInfos();
                }
            }
        }
        return policyCache;
    }

    public static InsurancePolicy getCurrentPolicy() {
        return findActivePolicy(getPolicies());
    }

    /**
     * Returns the first policy whose factoryId equals the fixed id, or null for a null or empty
     * list or no match. Whether it is active is not checked here, so hasActivePolicy and
     * isHulkActive call isActive() on the result.
     */
    private static InsurancePolicy findActivePolicy(ArrayList<InsurancePolicy> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (InsurancePolicy e : list) {
            if ("ltMbiPqV".equals(e.factoryId)) {
                return e;
            }
        }
        return null;
    }

    private static HashMap<String, String> riskNames;
    private static HashMap<String, String> riskUrls;
    /**
     * Builds the code-to-name map once from resources on first call and returns null for an
     * unknown code. It also holds JieZhiChang and Ruxian, which neither code array lists. Strings
     * are resolved only once, so later resource changes such as a locale switch are not picked up.
     */
    public static String getRiskName(String code) {
        if (riskNames == null) {
            Resources resources = LightApplication.getInstance().getResources();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("KouQiang", resources.getString(R.string.hulk_risk_kou_qiang));
            map.put("ShiGuan", resources.getString(R.string.hulk_risk_shi_guan));
            map.put("Wei", resources.getString(R.string.hulk_risk_wei));
            map.put("JieChang", resources.getString(R.string.hulk_risk_jie_chang));
            map.put("ZhiChang", resources.getString(R.string.hulk_risk_zhi_chang));
            map.put("JieZhiChang", resources.getString(R.string.hulk_risk_jie_zhi_chang));
            map.put("Gan", resources.getString(R.string.hulk_risk_gan));
            map.put("DanNang", resources.getString(R.string.hulk_risk_dan_nang));
            map.put("YiXian", resources.getString(R.string.hulk_risk_yi_xian));
            map.put("Fei", resources.getString(R.string.hulk_risk_fei));
            map.put("HeiSeSuLiu", resources.getString(R.string.hulk_risk_hei_se_su_liu));
            map.put("JueJingQianRuXian", resources.getString(R.string.hulk_risk_jue_jing_qian_ru_xian));
            map.put("JueJingHouRuxian", resources.getString(R.string.hulk_risk_jue_jing_hou_ru_xian));
            map.put("Ruxian", resources.getString(R.string.hulk_risk_ru_xian));
            map.put("GongJing", resources.getString(R.string.hulk_risk_gong_jing));
            map.put("ZiGong", resources.getString(R.string.hulk_risk_zi_gong));
            map.put("LuanChao", resources.getString(R.string.hulk_risk_luan_chao));
            map.put("QianLieXian", resources.getString(R.string.hulk_risk_qian_lie_xian));
            map.put("Shen", resources.getString(R.string.hulk_risk_shen));
            map.put("PangGuang", resources.getString(R.string.hulk_risk_pang_guang));
            map.put("ZhongShuShenJingXiTong", resources.getString(R.string.hulk_risk_zhong_shu_shen_jing_xi_tong));
            map.put("JiaZhuangXian", resources.getString(R.string.hulk_risk_jia_zhuan_gxian));
            map.put("FeiHuoQiJinLinBaLiu", resources.getString(R.string.hulk_risk_fei_huo_qi_jin_lin_ba_liu));
            map.put("DuoFaXingGuSuiLiu", resources.getString(R.string.hulk_risk_duo_fa_xing_gu_sui_liu));
            map.put("BaiXueBing", resources.getString(R.string.hulk_risk_bai_xue_bing));
            riskNames = map;
        }
        return riskNames.get(code);
    }

    public static String getRiskUrl(String code) {
        // Each value is HAOKE_URL followed by the resource path. It has the same key set as
        // riskNames, and an unknown code gives null.
        if (riskUrls == null) {
            // Built once like riskNames, so the URL prefix and resource paths are captured at the
            // first call.
            Resources resources = LightApplication.getInstance().getResources();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("KouQiang", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_kou_qiang));
            map.put("ShiGuan", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_shi_guan));
            map.put("Wei", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_wei));
            map.put("JieChang", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_jie_chang));
            map.put("ZhiChang", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_zhi_chang));
            map.put("JieZhiChang", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_jie_zhi_chang));
            map.put("Gan", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_gan));
            map.put("DanNang", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_dan_nang));
            map.put("YiXian", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_yi_xian));
            map.put("Fei", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_fei));
            map.put("HeiSeSuLiu", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_hei_se_su_liu));
            map.put("JueJingQianRuXian", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_jue_jing_qian_ru_xian));
            map.put("JueJingHouRuxian", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_jue_jing_hou_ru_xian));
            map.put("Ruxian", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_ru_xian));
            map.put("GongJing", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_gong_jing));
            map.put("ZiGong", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_zi_gong));
            map.put("LuanChao", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_luan_chao));
            map.put("QianLieXian", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_qian_lie_xian));
            map.put("Shen", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_shen));
            map.put("PangGuang", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_pang_guang));
            map.put("ZhongShuShenJingXiTong", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_zhong_shu_shen_jing_xi_tong));
            map.put("JiaZhuangXian", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_jia_zhuan_gxian));
            map.put("FeiHuoQiJinLinBaLiu", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_fei_huo_qi_jin_lin_ba_liu));
            map.put("DuoFaXingGuSuiLiu", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_duo_fa_xing_gu_sui_liu));
            map.put("BaiXueBing", AppConstants.HAOKE_URL + resources.getString(R.string.hulk_url_bai_xue_bing));
            riskUrls = map;
        }
        return riskUrls.get(code);
    }

    /**
     * Get all the hulk risk codes of the range specified with <code>mode</code>,
     * if mode == 0 then will return all of risk codes, or will return a subset
     * of the codes.
     */
    public static String[] getRiskCodes(int mode) {
        // Any non-zero mode, negatives included, selects the shorter riskCodes; the static arrays
        // themselves are returned, so a caller writing into one changes later results.
        return mode == 0 ? allRiskCodes : riskCodes;
    }

    /**
     * Created lazily by whichever of calcExpiryDate and getPeriodText runs first, with the same
     * resource pattern in both.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Get the expire date of the insurance.
     * @param activeDate the start active date, dashes are ignored.
     * @param validYears the valid years of the insurance.
     * @return the day before the end of the valid years, formatted with hulk_dateformat_yyyymmdd.
     */
    public static String calcExpiryDate(String activeDate, String validYears) {
        // Dashes are stripped before parsing, so dashed and undashed forms of one date give the
        // same Calendar.
        Calendar cl = DataUtils.parseCalendar(activeDate.replace("-", ""));
        // validYears must be a decimal integer string, otherwise Integer.valueOf throws
        // NumberFormatException.
        int years = Integer.valueOf(validYears);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(cl.getTimeInMillis());
        begin.add(Calendar.YEAR, years);
        // Adding the years and then stepping back one day makes the expiry the last covered day:
        // with validYears "1", a start date D gives the day before D's first anniversary.
        begin.add(Calendar.DAY_OF_YEAR, -1);
        Resources resources = LightApplication.getInstance().getResources();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(resources.getString(R.string.hulk_dateformat_yyyymmdd));
        }
        return dateFormat.format(begin.getTime());
    }

    /**
     * Get the period message displayed on the home page.
     *
     * @param begin
     *            the start date of the insurance
     * @param end
     *            the end date of the insurance
     * @return the final message
     */
    public static String getPeriodText(String begin, String end) {
        Resources resources = LightApplication.getInstance().getResources();
        // Reads the first cached policy, not the one getCurrentPolicy matches; the list must be
        // non-empty or get(0) throws.
        InsurancePolicy info = HulkUtils.getPolicies().get(0);
        String ret = null;
        if (!info.isActive()) { // not active
            // policyStatus must parse as an integer; statuses 2 and 3 have their own text and any
            // other value gets the used text.
            int status = Integer.valueOf(info.policyStatus);
            if (2 == status) { // suspended
                ret = resources.getString(R.string.hulk_home_period_suspend);
            } else if (3 == status) { // invalid
                ret = resources.getString(R.string.hulk_home_period_invalid);
            } else { // used
                ret = resources.getString(R.string.hulk_home_period_used);
            }
        } else {
            DataUtils.clearTimeOfDay(DataUtils.parseCalendar(begin));
            Calendar endCl = DataUtils.parseCalendar(end);
            // before 30 days
            Calendar cl30 = Calendar.getInstance();
            cl30.setTimeInMillis(endCl.getTimeInMillis());
            cl30.add(Calendar.DAY_OF_YEAR, -30);
            // After 60 days
            Calendar cl60 = Calendar.getInstance();
            cl60.setTimeInMillis(endCl.getTimeInMillis());
            cl60.add(Calendar.DAY_OF_YEAR, 60);

            Calendar now = Calendar.getInstance();
            DataUtils.clearTimeOfDay(now);
            // Compared at today's midnight: before end minus 30 days the formatted end date is
            // shown, from then until end the days left, and from end onward the expired text.
            if (now.before(cl30)) {
                if (dateFormat == null) {
                    dateFormat = new SimpleDateFormat(resources
                            .getString(R.string.hulk_dateformat_yyyymmdd));
                }
                ret = resources.getString(R.string.hulk_home_period, dateFormat.format(endCl.getTime()));
            } else if (now.before(endCl)) { // expires within 30 days
                // Days left is the millisecond difference divided by one day and truncated; end
                // keeps its parsed time of day while now is at midnight, so an end at midnight ten
                // days ahead gives 10 and any partial day is dropped.
                int days = (int) ((endCl.getTimeInMillis() - now
                        .getTimeInMillis()) / (86400000L));
                ret = resources.getString(R.string.hulk_home_period_before_30, days);
            } else { // expired
                ret = resources.getString(R.string.hulk_home_period_expired);
            }

        }
        return ret;
    }

    /**
     * Determine if current has active policy.
     *
     * @return true if has, else false
     */
    public static boolean hasActivePolicy() {
        InsurancePolicy info = getCurrentPolicy();
        // A null current policy, meaning none has the fixed factoryId, counts as no active policy.
        return info == null ? false : info.isActive();
    }

    /**
     * True only when the stored hulk_download_date JSON is non-empty and
     * TimeRangeList.isInAnyRange accepts date; the empty value that clearHulkData writes gives
     * false.
     */
    public static boolean isDownloadAllowed(long date) {
        boolean can = false;
        String json = LightProvider.getScspString("hulk_download_date");
        if (!TextUtils.isEmpty(json)) {
            TimeRangeList list = DataUtils.fromJson(json, TimeRangeList.class);
            can = list.isInAnyRange(date);
        }
        return can;
    }

    /**
     * Record the date of the data of <b>hulk</b> download to the
     * "hulk_download_date" setting.
     *
     * @param downloadFrom
     *            the start date of the download range
     * @param downloadTo
     *            the end date of the download range
     */
    public static void recordDownload(long downloadFrom, long downloadTo) {
        String json = LightProvider.getScspString("hulk_download_date");
        TimeRangeList list = null;
        if (!TextUtils.isEmpty(json)) {
            list = DataUtils.fromJson(json, TimeRangeList.class);
        } else {
            list = new TimeRangeList();
        }
        // The range is added through TimeRangeList.addRange to the stored list, or to a new one
        // when the setting is empty, and the whole list is written back as JSON.
        list.addRange(downloadFrom, downloadTo);
        LightProvider.putScspString("hulk_download_date", DataUtils.toJson(list, TimeRangeList.class));
    }

    /**
     * Empties both local tables and resets the switch flag, download ranges and cached check-in
     * data, so isHulkActive and isDownloadAllowed return false until these are set again. The last
     * upload time and the policy cache are left as they are.
     */
    public static void clearHulkData() {
        UploadHulkTable.getInstance().clear();
        HulkDataTable.getInstance().clear();
        LightProvider.putScspBoolean("hulk_hulk_switch_success", false);
        LightProvider.putScspString("hulk_download_date", "");
        LightProvider.putFcspString("hulk_check_in_data", "");
    }

    /**
     * Falls back to the user name when the nickname is null or empty.
     */
    public static String getDisplayName() {
        String nick = DataUtils.getCurrentUser().getNickName();
        return TextUtils.isEmpty(nick) ? DataUtils.getCurrentUser().getUserName() : nick;
    }

    /**
     * Returns the LevelRank whose rank equals levelOf(healthIndex), or null if none matches; the
     * fallback levels only hold ranks -1 to 10, so an index of 110 or more, giving 11, returns
     * null.
     */
    public static LevelRank getLevelRank(int healthIndex) {
        int rankId = levelOf(healthIndex);
        LevelRank rank = null;
        for (LevelRank one : loadLevels()) {
            if (one.rank == rankId) {
                rank = one;
                break;
            }
        }
        return rank;
    }

    /**
     * One level entry, read from the level config JSON under the serialized names rank, rankDesc
     * and rankTitle, or built from resources in loadLevels.
     */
    public static class LevelRank {
        @Expose
        @SerializedName(value = "rank")
        public int rank;
        @Expose
        @SerializedName(value = "rankDesc")
        public String description;
        @Expose
        @SerializedName(value = "rankTitle")
        public String title;

        @Override
        public String toString() {
            return DataUtils.toJson(this, LevelRank.class);
        }

        /**
         * A negative rank, the no-score level, uses the default text alone; rank 10 adds its own
         * suffix to the title; each other rank adds the common suffix.
         */
        public String getPrivilegeText() {
            Resources resources = LightApplication.getInstance().getResources();
            return rank < 0 ? resources.getString(R.string.hulk_level_privilege_default)
                    : rank == 10 ? (title + resources.getString(R.string.hulk_level_privilege_rank_10_suffix))
                    : (title + resources.getString(R.string.hulk_level_privilege_suffix));
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Prefers the level config file from AppUpdater, parsed as a list of LevelRank; a missing
     * file, a null parse or an empty list falls back to twelve entries built from levelNames and
     * rankNames. The list is rebuilt on every call, including each getLevelRank call.
     */
    public static ArrayList<LevelRank> loadLevels() {
        ArrayList<LevelRank> ret = null;
        File file = AppUpdater.getHulkLevelConfigFile();
        if (file.exists()) {
            ret = (ArrayList<LevelRank>) DataUtils.fromJsonType(ConfigWriter.readFile(file), new TypeToken<ArrayList<LevelRank>>(){}.getType());
        }
        if (ret == null || ret.isEmpty()) {
            ret = new ArrayList<LevelRank>();
            Resources resources = LightApplication.getInstance().getResources();
            for (int i = 0; i < levelNames.length; ++i) {
                LevelRank one = new LevelRank();
                // Subtracting one makes index 0 rank -1, the value levelOf returns for a zero
                // health index.
                one.rank = i - 1;
                one.description = resources.getString(levelNames[i]);
                one.title = resources.getString(rankNames[i]);
                ret.add(one);
            }
        }
        return ret;
    }
}
