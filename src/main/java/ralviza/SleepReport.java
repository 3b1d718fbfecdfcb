/*
 * Gson-mapped sleep report that turns per-stage arrays, segment scores and vital sign series into
 * totals, averages and display text. Aggregate methods loop over their arrays without null checks,
 * so a missing array throws NullPointerException; the has-methods only test for null and cover
 * some of these arrays. With isExample set, the statistics text and the score average return fixed
 * sample values instead of reading data.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.res.Resources;
import android.text.Html;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SleepReport implements Serializable {

	/**
	 * 起始时间戳
	 */
	@Expose
	@SerializedName(value = "t")
	public long timestamp;
	
	/**
	 * 睡眠阶段长度
	 */
	@Expose
	@SerializedName(value = "spl")
	public int[] sleepPhaseLengths;
	
	/**
	 * 血压记录
	 */
	@Expose
	@SerializedName(value = "bps")
	public WeekReportBP[] bloodPressures;
	
	/**
	 * 分钟详情记录
	 */
	@Expose
	@SerializedName(value = "mds")
	public ArrayList<WeekReportDetail>[] minuteDetails;
	
	/**
	 * 疲劳度记录
	 * 
	 */
	@Expose
	@SerializedName(value = "fgs")
	public ArrayList<WeekReportDetail>[] fatigueSamples;

	/**
	 * 睡眠质量
	 */
	@Expose
	@SerializedName(value = "sps")
	public int[] sleepPhaseSeconds;
	
	/**
	 * 睡眠质量阶段次数
	 */
	@Expose
	@SerializedName(value = "spc")
	public int[] sleepPhaseCounts;
	
	/**
	 * 心率统计数据
	 */
	@Expose
	@SerializedName(value = "hr")
	public int[] heartRates;
	
	/**
	 * 呼吸率
	 */
	@Expose
	@SerializedName(value = "rr")
	public int[] respiratoryRates;
	
	
	/**
	 * 睡眠质量阶段卡路里
	 */
	@Expose
	@SerializedName(value = "spca")
	public int[] sleepPhaseCalories;
	
	@Expose
	@SerializedName(value = "sls")
	public SleepSegment[] sleepSegments;
	
	
	// UI界面显示使用时间文本
	private String dateText;
	
	/**
	 * Built once from the dateformat_kkmm_mm pattern and then cached; a timestamp at or below zero
	 * is first overwritten in the object with the current time.
	 */
	public String getDateText() {
		if (dateText == null) {
			if (timestamp <= 0l) {
				timestamp = System.currentTimeMillis();
			}
			final Resources rs = LightApplication.getInstance()
					.getResources();
			SimpleDateFormat dateformat = new SimpleDateFormat(
					rs.getString(R.string.dateformat_kkmm_mm),
					rs.getConfiguration().locale);
			dateText = dateformat.format(new Date(timestamp));
		}
		return dateText;
	}
	
	public boolean hasSegments() {
		return sleepSegments != null;
	}
	
	public int[] getSegmentScores() {
		int[] scores = new int[sleepSegments.length];
		for (int i = 0; i < scores.length; ++i) {
			// Null segments count as 0, so positions stay aligned with sleepSegments.
			scores[i] = sleepSegments[i] == null ? 0 : sleepSegments[i].score;
		}
		return scores;
	}
	
	public CharSequence getSleepStatisticsText(boolean isExample) {
		int excellent = 0;
		int good = 0;
		int fair = 0;
		int bad = 0;
		if (isExample) {
			// 优秀：4   良好：3   一般：2  差：1
			excellent = 4;
			good = 3;
			fair = 2;
			bad = 1;
		} else {
			for (SleepSegment s : sleepSegments) {
				if (s == null) {
					continue;
				}
				// Thresholds: 85 and up is excellent, 75 to 84 good, 60 to 74 fair, and below 60
				// bad. Scores 90, 80 and 50 give counts 1, 1, 0, 1.
				if (s.score >= 85) {
					excellent += 1;
				} else if (s.score >= 75) {
					good += 1;
				} else if (s.score >= 60) {
					fair += 1;
				} else {
					bad += 1;
				}
			}
		}
		String text = LightApplication.getInstance().getResources()
				.getString(R.string.month_report_sleep_statics, excellent, good, fair, bad);
		return Html.fromHtml(text);
	}
	
	public boolean hasSleepPhases() {
		return sleepPhaseSeconds != null;
	}
	
	public int getSleepScoreAverage(boolean isExample) {
		int average = 80;
		if (!isExample) {
			// 取平均值, 除去质量为0的数据
			int total = 0;
			int count = 0;
			for (int s : sleepPhaseSeconds) {
				if (s <= 0) {
					continue;
				}
				total += s;
				count += 1;
			}
			// Only positive entries count, so {0, 70, 90} averages to 80. With no positive entry
			// the float division is 0/0, giving NaN, which Math.round turns into 0.
			average = Math.round(total / 1.0f / count);
		}
		return average;
	}
	
	public boolean hasBloodPressures() {
		return bloodPressures != null;
	}
	
	public boolean hasHeartRates() {
		return heartRates != null;
	}
	
	public boolean hasRespiratoryRates() {
		return respiratoryRates != null;
	}
	
	public boolean hasMinuteDetails() {
		return minuteDetails != null;
	}
	
	public boolean hasFatigueSamples() {
		return fatigueSamples != null;
	}

	public int getSleepCalories() {
		int reValue = 0;
		for (int cl:sleepPhaseCalories) {
			reValue += cl;
		}
		// Integer division truncates, so a sum of 2500 returns 2.
		reValue = reValue / 1000;
		return reValue;
	}
	
	public int getSleepPhaseTotal() {
		int total = 0;
		for (int count : sleepPhaseCounts) {
			total += count;
		}
		return total;
	}
	
	public float getSleepPhaseLengthTotal() {
		float total = 0f;
		for (float length : sleepPhaseLengths) {
			total += length;
		}
		// Summed as floats and divided by 1000, so a total of 2500 returns 2.5.
		return total / 1000.0f;
	}
}
