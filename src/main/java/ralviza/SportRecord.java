/*
 * Holds one activity summary: heart-rate average, high, low and latest, length, speed, calories,
 * steps, duration and begin time, plus its sport and heart lists, under Gson keys kept as they
 * stand, misspellings included. create and reset put a record into a starting state, styleNameOf
 * turns a style code into a localized label, and formatSpendTime and toString render it as text.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * bengin time : The start time of the measurement
 * spendTime : long time
 * step : sport step
 * averageHeart : avg heart
 * highHeart : highest heart
 * lowHeart : lowest heart
 * averageSpeed : avg speed
 * calories : calories
 * style : sport style
 * 
 * */
public class SportRecord implements Serializable {
	public SportRecord() {}

	/**
	 * Copies every field except extra; hearts and sports are shared references, so changes to one
	 * record's lists show in the other.
	 */
	public SportRecord(SportRecord other) {
		this.averageHeart = other.averageHeart;
		this.highHeart = other.highHeart;
		this.lowHeart = other.lowHeart;
		this.length = other.length;
		this.averageSpeed = other.averageSpeed;
		this.calories = other.calories;
		this.spendTime = other.spendTime;
		this.beginTime = other.beginTime;
		this.step = other.step;
		this.syncTime = other.syncTime;
		this.latestHeart = other.latestHeart;
		this.style = other.style;

		this.hearts = other.hearts;
		this.sports = other.sports;
	}

	@Expose
    @SerializedName(value = "averaHeart")
	public int averageHeart;
	
	@Expose
    @SerializedName(value = "highHeart")
	public int highHeart;
	
	@Expose
    @SerializedName(value = "lowHeart")
	public int lowHeart;
	
	@Expose
    @SerializedName(value = "length")
	public int length;
	
	@Expose
    @SerializedName(value = "averaSpeed")
	public int averageSpeed;
	
	@Expose
    @SerializedName(value = "calories")
	public int calories;
	
	@Expose
    @SerializedName(value = "spendTime")
	public long spendTime;
	
	@Expose
    @SerializedName(value = "step")
	public int step;
	
	public long syncTime;
	
	@Expose
    @SerializedName(value = "begintTime")
	public long beginTime;
	
	@Expose
    @SerializedName(value = "latesHeart")
	public int latestHeart;
	
	@Expose
    @SerializedName(value = "sports")
	public ArrayList<SportSleepModel> sports;

	@Expose
    @SerializedName(value = "hearts")
	public ArrayList<ChartRecord> hearts;
	
	@Expose
    @SerializedName(value = "style")
	public int style = 1;

	public int extra;

	/**
	 * Starts high heart at 0 and low heart at 999 with empty lists; style keeps its default of 1.
	 */
	public static SportRecord create() {
		SportRecord record = new SportRecord();
		record.highHeart = 0;
		record.lowHeart = 999;
		record.hearts = new ArrayList<ChartRecord>(0);
		record.sports = new ArrayList<SportSleepModel>(0);
		return record;
	}

	/**
	 * Returns to the create values except that style becomes 3. The lists must be non-null, so a
	 * record from the no-argument constructor, whose lists are null, throws NullPointerException
	 * here.
	 */
	public void reset() {
		this.averageHeart = 0;
		this.highHeart = 0;
		this.lowHeart = 999;
		this.length = 0;
		this.averageSpeed = 0;
		this.calories = 0;
		this.spendTime = 0;
		this.beginTime = 0;
		this.step = 0;
		this.syncTime = 0;
		this.latestHeart = 0;
		this.style = 3;
		this.hearts.clear();
		this.sports.clear();
		this.extra = 0;
	}
	
	public String getStyleName() {
		return styleNameOf(style);
	}
	
	/**
	 * Codes 1 to 8 map to labels; any other code throws IllegalArgumentException.
	 */
	public String styleNameOf(int style) {
		switch(style) {
		case 1:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_sport);
		case 2:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_sleep);
		case 3:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_walk);
		case 4:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_date);
		case 5:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_drive);
		case 6:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_movie);
		case 8:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_shopping);
		case 7:
			return LightApplication.getInstance().getString(R.string.ui_chr_style_other);
		default :
			throw new IllegalArgumentException("fill with style " + style);
		}
	}
	
	/**
	 * The three parts from splitHms are printed as two-digit groups joined by colons, e.g. 1, 5
	 * and 9 give 01:05:09.
	 */
	public String formatSpendTime() {
		int[] hms = DataUtils.splitHms(spendTime);
		return String.format("%1$02d:%2$02d:%3$02d", hms[0], hms[1], hms[2]);
	}	
	
	@Override
	public String toString() {
		return "beginTIme:" + DataUtils.formatShortDateTime(beginTime) + 
				" spendTime:" + formatSpendTime() + " latesHeart:" + latestHeart+" step : "+ step+
				" style :"+ style+
				" averaHeart:" + averageHeart + " lowHeart:" + lowHeart + " highHeart:" + highHeart +
		        " averaSpeed:" + averageSpeed + " calories:" + calories + " length:" + length +
				" hearts:" + hearts + " sports:" + sports;
	}
}
