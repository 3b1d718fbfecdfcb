/*
 * Weekly health report serialized with Gson. It holds sleep segments, BP stats, motion, SpO2 and
 * fatigue samples with their indices, and heart and breath rates. setEndTime fixes the seven-day
 * window and the week-of-month number, both of which getTitle and getDateRange format through the
 * application's resources.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.res.Resources;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeekReport implements Serializable {

    @Expose
    @SerializedName("st")
    public long startTime;
    @Expose
    @SerializedName("et")
    public long endTime;
    @Expose
    @SerializedName("w")
    public int weekOfMonth;

    @Expose
    @SerializedName("sls")
    public SleepSegment[] sleepSegments;
    @Expose
    @SerializedName("sli")
    public int sleepIndex;
    @Expose
    @SerializedName("bps")
    public WeekReportBPStats[] bpList;
    @Expose
    @SerializedName("bpi")
    public int bpIndex;
    @Expose
    @SerializedName("mds")
    public int[] motionSamples;
    @Expose
    @SerializedName("sps")
    public int[] spo2Samples;
    @Expose
    @SerializedName("spi")
    public int spo2Index;
    @Expose
    @SerializedName("fgs")
    public int[] fatigueSamples;
    @Expose
    @SerializedName("fgi")
    public int fatigueIndex;
    @Expose
    @SerializedName("hr")
    public int[] heartRates;
    @Expose
    @SerializedName("breath")
    public int[] breathRates;

	public WeekReport() {

    }
    /**
     * Built once by getTitle and never reset, so a later setEndTime does not change the cached
     * title.
     */
    private String title;

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        // Fixed milliseconds, so end and start span seven days inclusive; a daylight-saving change
        // in between shifts the start by an hour.
        this.startTime = this.endTime - 6 * 86400000L;//6天前
        Date date=new Date(endTime);
        Calendar calendar= Calendar.getInstance();
        // With weeks starting Monday and one day enough for week 1, any partial week at the start
        // of a month is week 1. For example, in a month beginning on a Sunday, that Sunday is week
        // 1 and the next Monday is week 2.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(1);
        calendar.setTime(date);
        this.weekOfMonth=calendar.get(Calendar.WEEK_OF_MONTH);
    }

	public String getTitle() {
        if(title ==null){
            // A non-positive endTime is replaced by the current time, which also fills
            // weekOfMonth.
            if(this.endTime <=0) setEndTime(System.currentTimeMillis());
            Resources res= LightApplication.getInstance().getResources();
            SimpleDateFormat format=new SimpleDateFormat(res.getString(R.string.dateformat_kkmm_mm), res.getConfiguration().locale);
            // weekOfMonth - 1 indexes the week_of_month array, so the array needs an entry for
            // every possible week, up to 6.
            title=res.getString(R.string.week_of_month_format,format.format(new Date(endTime)), res.getStringArray(R.array.week_of_month)[weekOfMonth-1]);
        }
        return title;
    }

	public String getDateRange(){
         // Uses the default locale, while getTitle uses the resource configuration's locale.
         SimpleDateFormat format=new SimpleDateFormat(LightApplication.getInstance().getString(R.string.dateformat_mmdd_no_week));

         String start=format.format(new Date(startTime));
         String end=format.format(new Date(endTime));
         Resources res= LightApplication.getInstance().getResources();
         return res.getString(R.string.ui_date_to,start,end);
    }

}
