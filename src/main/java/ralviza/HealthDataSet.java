/*
 * Gson-mapped health entry that bundles optional fatigue, mood and blood pressure records with a
 * time slot that also carries flag bits. Its getters turn each optional record into a plain number
 * and return -1 when the record is absent. Its has-methods return false in that case, so callers
 * can read values without null checks.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 健康数据信息
 * 
 */
public class HealthDataSet implements Serializable {

	/**
	 * 时间及标记位<br>
	 * [bit4]：提醒标记<br>
	 * [bit3]：详情标记<br>
	 * [bit5]及以上：扩展标记<br>
	 */
	@Expose
	@SerializedName(value = "t")
	public int timeSlot;

	/**
	 * 疲劳度<br>
	 */
	@Expose
	@SerializedName(value = "fatigue")
	public FatigueRecord fatigue;

	@Expose
	@SerializedName(value = "mood")
	public MoodModel mood;

	/**
	 * 血压<br>
	 */
	@Expose
	@SerializedName(value = "bp")
	public BloodPressureRecord bloodPressure;

	@Expose
	@SerializedName(value = "des")
	private String description;

	/**
	 * The mask ~0x1f clears bits 0 to 4, so any set bit from bit5 up counts. For example 0x30
	 * gives true here and in hasAlertFlag, while 0x1f gives false here.
	 */
	public boolean hasExtendedFlags() {
		return ((timeSlot & ~0x1f) != 0);
	}

	public boolean hasAlertFlag() {
		return ((timeSlot & 0x10) != 0);
	}

	public boolean hasDetailFlag() {
		return ((timeSlot & 8) != 0);
	}

	public int getBloodPressureSystolic() {
		return (bloodPressure == null) ? -1 : bloodPressure.bpHigh;
	}

	public boolean hasBloodPressureValid() {
		return (bloodPressure != null && bloodPressure.isBpHigh());
	}

	public int getBloodPressureDiastolic() {
		return (bloodPressure == null) ? -1 : bloodPressure.bpLow;
	}

	public int getBloodPressurePulse() {
		return (bloodPressure == null) ? -1 : bloodPressure.heartRate;
	}

	public boolean hasBloodPressureFlag() {
		return (bloodPressure != null && bloodPressure.isHeartHigh());
	}

	public int getFatigueLevel() {
		return (fatigue == null) ? -1 : fatigue.getLevel();
	}

	public boolean hasFatigueValid() {
		return (fatigue != null && fatigue.isValid());
	}

	public int getMoodLevel() {
		return (mood == null) ? -1 : mood.moodValue;
	}

	public boolean hasMoodValid() {
		return (mood != null && mood.isValidMood());
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String des) {
		this.description = des;
	}

	/**
	 * Reads breathRate from the blood pressure record, and hasBloodPressureAlert below tests
	 * isBreathHigh on that same record.
	 */
	public int getBloodPressureMean() {
		return (bloodPressure == null) ? -1 : bloodPressure.breathRate;
	}

	public boolean hasBloodPressureAlert() {
		return (bloodPressure != null && bloodPressure.isBreathHigh());
	}
}
