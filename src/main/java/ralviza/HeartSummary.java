package ralviza;

import android.content.res.Resources;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HeartSummary implements Serializable {

	@Exported
	@JsonField(value = "t")
	public long timestamp;

	@Exported
	@JsonField(value = "ds")
	public int deepSleep;

	@Exported
	@JsonField(value = "ls")
	public int lightSleep;

	@Exported
	@JsonField(value = "sli")
	public int sleepIndex;

	@Exported
	@JsonField(value = "mds")
	public int[] minuteDetails;

	@Exported
	@JsonField(value = "sps")
	public int[] sleepPhases;

	@Exported
	@JsonField(value = "stp")
	public int steps;

	@Exported
	@JsonField(value = "cal")
	public int calories;

	@Exported
	@JsonField(value = "len")
	public int length;

	@Exported
	@JsonField(value = "spi")
	public int sportIndex;

	@Exported
	@JsonField(value = "rbph")
	public int rbpHigh;

	@Exported
	@JsonField(value = "rbpl")
	public int rbpLow;

	@Exported
	@JsonField(value = "rbpt")
	public long rbpTime;

	@Exported
	@JsonField(value = "sbph")
	public int sbpHigh;

	@Exported
	@JsonField(value = "sbpl")
	public int sbpLow;

	@Exported
	@JsonField(value = "sbpt")
	public long sbpTime;

	@Exported
	@JsonField(value = "rhr")
	public int rhr;

	@Exported
	@JsonField(value = "rhrt")
	public long rhrTime;

	@Exported
	@JsonField(value = "shr")
	public int shr;

	@Exported
	@JsonField(value = "shrt")
	public long shrTime;

	@Exported
	@JsonField(value = "rbr")
	public int rbr;

	@Exported
	@JsonField(value = "rbrt")
	public long rbrTime;

	@Exported
	@JsonField(value = "sbr")
	public int sbr;

	@Exported
	@JsonField(value = "sbrt")
	public long sbrTime;
	
	// UI界面显示使用时间文本
	private String dateText;
	
	/**
	 * Built once and cached; later changes to timestamp or locale do not refresh it.
	 */
	public String getDateText() {
		if (dateText == null) {
			// A non-positive timestamp is replaced by the current time and written back to the
			// field, so the object itself changes.
			if (timestamp <= 0l) {
				timestamp = System.currentTimeMillis();
			}
			final Resources rs = LightApplication.getInstance()
					.getResources();
			// Pattern and locale are read from app resources on the first call only.
			SimpleDateFormat dateformat = new SimpleDateFormat(
					rs.getString(R.string.dateformat_kkmm_mm),
					rs.getConfiguration().locale);
			dateText = dateformat.format(new Date(timestamp));
		}
		return dateText;
	}
	
}
