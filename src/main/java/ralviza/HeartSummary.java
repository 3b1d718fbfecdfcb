/*
 * Gson-mapped daily summary of sleep, activity and paired value-and-time readings, plus a lazily
 * built display string for its timestamp. getDateText needs the running LightApplication instance
 * for its resources and locale.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.res.Resources;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HeartSummary implements Serializable {

	@Expose
	@SerializedName(value = "t")
	public long timestamp;

	@Expose
	@SerializedName(value = "ds")
	public int deepSleep;

	@Expose
	@SerializedName(value = "ls")
	public int lightSleep;

	@Expose
	@SerializedName(value = "sli")
	public int sleepIndex;

	@Expose
	@SerializedName(value = "mds")
	public int[] minuteDetails;

	@Expose
	@SerializedName(value = "sps")
	public int[] sleepPhases;

	@Expose
	@SerializedName(value = "stp")
	public int steps;

	@Expose
	@SerializedName(value = "cal")
	public int calories;

	@Expose
	@SerializedName(value = "len")
	public int length;

	@Expose
	@SerializedName(value = "spi")
	public int sportIndex;

	@Expose
	@SerializedName(value = "rbph")
	public int rbpHigh;

	@Expose
	@SerializedName(value = "rbpl")
	public int rbpLow;

	/**
	 * Each reading in this group is paired with a long field holding the moment it was taken, such
	 * as rbpHigh and rbpLow with rbpTime.
	 */
	@Expose
	@SerializedName(value = "rbpt")
	public long rbpTime;

	@Expose
	@SerializedName(value = "sbph")
	public int sbpHigh;

	@Expose
	@SerializedName(value = "sbpl")
	public int sbpLow;

	@Expose
	@SerializedName(value = "sbpt")
	public long sbpTime;

	@Expose
	@SerializedName(value = "rhr")
	public int rhr;

	@Expose
	@SerializedName(value = "rhrt")
	public long rhrTime;

	@Expose
	@SerializedName(value = "shr")
	public int shr;

	@Expose
	@SerializedName(value = "shrt")
	public long shrTime;

	@Expose
	@SerializedName(value = "rbr")
	public int rbr;

	@Expose
	@SerializedName(value = "rbrt")
	public long rbrTime;

	@Expose
	@SerializedName(value = "sbr")
	public int sbr;

	@Expose
	@SerializedName(value = "sbrt")
	public long sbrTime;
	
	// UI界面显示使用时间文本
	private String dateText;
	
	/**
	 * Builds the text once and caches it, so later changes to timestamp are not reflected. A
	 * timestamp of zero or below is first replaced in the object itself by the current time, so
	 * the call can change a serialized field. The pattern comes from the dateformat_kkmm_mm string
	 * and the locale of the current configuration.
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
	
}
