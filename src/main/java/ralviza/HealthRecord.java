/*
 * Holds one health record per date. Plain fields come from their own database columns, and the
 * Gson-exposed fields (samples, mood and fatigue score maps, duration, sitting, time zone) live in
 * a JSON column. Static helpers fill the exposed fields from BodyState, sleep models and sleep
 * records, and fromCursor rebuilds a record from one row. The risk list is parsed lazily from the
 * result JSON and ordered by score, and compareTo orders records by date descending.
 */
package ralviza;

import com.google.gson.annotations.Expose;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evdenor.light.activity.HulkRiskActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public class HealthRecord implements Serializable, Comparable {
    public long id;
    public String date;
    public int height;
    public int weight;
    public double score;
    public int insurance;
    public String result;
    public long timestamp; // 时间戳

    @Expose
    @SerializedName(value = "st10")
    public SampleEntry[] samples10; // 时长不少于10分钟且平均值不少于100的记录
    @Expose
    @SerializedName(value = "st5")
    public SampleEntry[] samples5;
    @Expose
    @SerializedName(value = "md")
    public HashMap<String, Float> mdScores;
    @Expose
    @SerializedName(value = "fg")
    public HashMap<String, Float> fgScores;
    @Expose
    @SerializedName(value = "sl")
    public long durationMinutes;
    @Expose
    @SerializedName(value = "s")
    public int sitting;
    @Expose // 和时区相关的
    @SerializedName(value = "tz")
    public int timeZone;

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 7566227341L;

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a HealthRecord throws ClassCastException, and both dates must
        // be non-null.
        return compareDate((HealthRecord) o);
    }

    // 生成默认的健康记录
    public HealthRecord() {

    }

    public HealthRecord(String date) {
        this.date = date;
    }

    public String toString() {
        return DataUtils.toJson(this, HealthRecord.class) + " date :" + date + " height :" + height + " weight :" + weight + " score :" + score +
                " insurance :" + insurance + " result :" + result;
    }

    public int compareDate(HealthRecord another) {
        // The string comparison is negated, so the lexicographically larger date sorts first.
        return -this.date.compareTo(another.date);
    }

    public static void setMediumScores(@NonNull HealthRecord record, BodyState bodyState) {
        int[] scores = bodyState.getMoodPercents();
        record.mdScores = toScoreMap(scores);
    }

    public static void setFatigueScores(@NonNull HealthRecord record, BodyState bodyState) {
        int[] scores = bodyState.getFatiguePercents();
        record.fgScores = toScoreMap(scores);
    }

    /**
     * Each nonzero percent at index i becomes key "t"+i with value percent / 100, e.g. {0, 35, 65}
     * gives {"t1": 0.35, "t2": 0.65}. Zero entries are left out, and getScore1 and getScore5 read
     * a missing key back as 0.
     */
    private static HashMap<String, Float> toScoreMap(int[] scores) {
        HashMap<String, Float> map = new HashMap<>(scores.length);
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] != 0) {
                String key = ("t" + i);
                Float aFloat = map.get(key);

                float value;
                if (aFloat != null) {  // 如果已经存在，那么加上新值
                    value = aFloat + scores[i];
                } else {
                    value = scores[i];
                }

                value = value / 100f;
                map.put(key, value);  // json key 则是"t3",value都是float的浮点数
            }
        }

        return map;
    }

    public static void appendRecord(@NonNull HealthRecord record, SportSleepModel sleepModel) {
        int duration = sleepModel.getDuration();

        SportHourModel model = new SportHourModel(sleepModel); // 构造小时模型
        model.calcMetricsDefault();

        int value = sleepModel.getValue();
        SampleEntry newSample = new SampleEntry(sleepModel.getStartTime(), duration, value, sleepModel.getState());

        // Each array grows by one full copy per append. The same SampleEntry object can end up in
        // both samples5 and samples10.
        if (record.samples5 == null) {
            record.samples5 = new SampleEntry[1];
            record.samples5[0] = newSample;
        } else {
            SampleEntry[] entries = new SampleEntry[record.samples5.length + 1];
            System.arraycopy(record.samples5, 0, entries, 0, record.samples5.length);
            System.arraycopy(new SampleEntry[]{newSample}, 0, entries, entries.length - 1, 1);

            record.samples5 = entries;
        }

        // This is integer division: duration 12 with value 1300 gives 108 and qualifies, while
        // value 1190 gives 99 and does not. A duration under 10 short-circuits before the
        // division, so a zero duration is never used as a divisor.
        if (duration >= 10 && value / duration >= 100) {
            if (record.samples10 == null) {
                record.samples10 = new SampleEntry[1];
                record.samples10[0] = newSample;
            } else {
                SampleEntry[] entries = new SampleEntry[record.samples10.length + 1];
                System.arraycopy(record.samples10, 0, entries, 0, record.samples10.length);
                System.arraycopy(new SampleEntry[]{newSample}, 0, entries, entries.length - 1, 1);

                record.samples10 = entries;
            }
        }
    }

    public static void setDurationMinutes(@Nullable HealthRecord record, SleepRecord sleepProcess) {
        // The result is truncated to whole minutes, e.g. a gap of 5430000 ms gives 90; a wake time
        // before the sleep time gives a negative duration.
        long duration = (sleepProcess.wakeTimestamp - sleepProcess.sleepTimestamp) / 60000L;
        record.durationMinutes = duration;
    }

    public static HealthRecord fromCursor(Cursor cursor) { // 获取健康记录
        // Columns are read by position, so the query must select id, one ignored column, date,
        // JSON, height, weight, score, insurance, result and timestamp in that order, and the
        // cursor must already be on a row.
        int columnIndex = 0;
        int id = cursor.getInt(columnIndex++);
        columnIndex++; // 第1列不读取
        String date = cursor.getString(columnIndex++);
        String json = cursor.getString(columnIndex++);
        int height = cursor.getInt(columnIndex++);
        int weight = cursor.getInt(columnIndex++);
        double score = cursor.getDouble(columnIndex++);
        int insurance = cursor.getInt(columnIndex++);
        String result = cursor.getString(columnIndex++);
        long timestamp = cursor.getLong(columnIndex++);

        HealthRecord model = DataUtils.fromJson(json, HealthRecord.class);
        // The column values are assigned after parsing, so they override any same-named values
        // carried in the JSON.
        model.id = id;
        model.height = height;
        model.weight = weight;
        model.date = date;
        model.score = score;
        model.insurance = insurance;
        model.result = result;
        model.timestamp = timestamp;

        return model;
    }

    /**
     * One sample stored by Gson as t, d, v and st; samples5 and samples10 hold these.
     */
    public static class SampleEntry implements Serializable {
        private static final long serialVersionUID = 66227341L;

        public SampleEntry(long t, int d, int v, int st) {
            this.time = t;
            this.duration = d;
            this.value = v;
            this.status = st;
        }

        @SerializedName(value = "t")
        @Expose
        public long time;

        @SerializedName(value = "d")
        @Expose
        public int duration;

        @SerializedName(value = "v")
        @Expose
        public int value;

        @SerializedName(value = "st")
        @Expose
        public int status;
    }

    /**
     * Turns the stored fraction back into a percent by truncation; a missing map or key gives 0.
     */
    public int getScore5() {
        if (mdScores != null && mdScores.get("t5") != null) {
            float score = mdScores.get("t5");
            return (int) (score * 100);
        }
        return 0;
    }

    public int getScore1() {
        if (fgScores != null && fgScores.get("t1") != null) {
            float score = fgScores.get("t1");
            return (int) (score * 100);
        }
        return 0;
    }

    /**
     * Lazy cache of parseRiskItems(result). Once filled it is never rebuilt, so a later change to
     * result is not reflected.
     */
    private ArrayList<HulkRiskActivity.RiskItem> riskItems;

    public ArrayList<HulkRiskActivity.RiskItem> getRiskItems() {
        if (riskItems == null) {
            riskItems = parseRiskItems(result);
        }
        return riskItems;
    }

    /**
     * Sex comes from the first entry of HulkUtils.getPolicies, so that list must be non-empty.
     * JieChang and ZhiChang must both be present; their scores are averaged with integer division,
     * e.g. 31 and 44 give 37.
     */
    public ArrayList<HulkRiskActivity.RiskItem> buildRiskItems() {
        ArrayList<HulkRiskActivity.RiskItem> items = new ArrayList<>();

        String sex = HulkUtils.getPolicies().get(0).sex;
        if (sex.startsWith("M")) { // 男
            items.add(findRiskItem("Fei"));
            items.add(findRiskItem("QianLieXian")); // 前列腺
        } else {
            items.add(findRiskItem("Ruxian"));
            items.add(findRiskItem("LuanChao"));
        }

        HulkRiskActivity.RiskItem item1 = findRiskItem("JieChang");
        HulkRiskActivity.RiskItem item2 = findRiskItem("ZhiChang");
        int score = (item1.score + item2.score) / 2;
        items.add(new HulkRiskActivity.RiskItem("JieZhiChang", HulkUtils.getRiskName("JieZhiChang"), score, HulkUtils.getRiskUrl("JieZhiChang"))); // 结肠

        return items;
    }

    /**
     * Linear search of the cached list; returns null when no item has the code.
     */
    public HulkRiskActivity.RiskItem findRiskItem(String code) {
        for (HulkRiskActivity.RiskItem riskItem : getRiskItems()) {
            if (code.equals(riskItem.code)) {
                return riskItem;
            }
        }

        return null;
    }

    public static ArrayList<HulkRiskActivity.RiskItem> parseRiskItems(String riskRaw) {
        ArrayList<HulkRiskActivity.RiskItem> items = new ArrayList<>();
        JSONObject object = null;
        try {
            object = new JSONObject(riskRaw);
        } catch (JSONException e) {
        }

        // A sex starting with "M" selects code list 1; anything else selects list 0.
        String sex = HulkUtils.getPolicies().get(0).sex;
        int index;
        if (sex.startsWith("M")) { // 男
            index = 1;
        } else {
            index = 0;
        }

        String[] itemList = HulkUtils.getRiskCodes(index); // 男或女的风险代号
        for (String code : itemList) {
            String name = HulkUtils.getRiskName(code);
            String url = HulkUtils.getRiskUrl(code);
            // optDouble yields NaN for a missing code, and Math.round(NaN) is 0, so an absent code
            // scores 0.
            float prob = (float) object.optDouble(code);

            // Rounds the probability to a percent, e.g. 0.234 gives 23.
            int value = Math.round(prob * 100f);
            String risk = code;
            // Both menopause breast codes are reported under "Ruxian" when nonzero and dropped
            // when zero; the display name and URL still come from the original code.
            if ("JueJingQianRuXian".equals(code) || "JueJingHouRuxian".equals(code)) { // 如果是绝经前乳腺，绝经后乳腺
                if (value != 0) {
                    risk = "Ruxian";
                } else {
                    continue;
                }
            }
            HulkRiskActivity.RiskItem item = new HulkRiskActivity.RiskItem(risk, name, value, url);
            items.add(item);
        }

        // Collections.sort is stable, so items with equal scores keep the order of the code list.
        Collections.sort(items, new Comparator<HulkRiskActivity.RiskItem>() { // 根据风险对象进行比较
            @Override
            public int compare(HulkRiskActivity.RiskItem lhs, HulkRiskActivity.RiskItem rhs) {
                return compareByScore(lhs, rhs);
            }

            public int compareByScore(HulkRiskActivity.RiskItem lhs, HulkRiskActivity.RiskItem rhs) {
                return lhs.score > rhs.score? -1: ((lhs.score < rhs.score)? 1: 0);
            }
        });

        // 按分数从高到低排序
        return items;
    }

}
