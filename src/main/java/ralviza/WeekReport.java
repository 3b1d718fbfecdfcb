package ralviza;

import android.content.res.Resources;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeekReport implements Serializable {

    @Exported
    @JsonKey("st")
    public long startTime;
    @Exported
    @JsonKey("et")
    public long endTime;
    @Exported
    @JsonKey("w")
    public int weekOfMonth;

    @Exported
    @JsonKey("sls")
    public SleepSegment[] sleepSegments;
    @Exported
    @JsonKey("sli")
    public int sleepIndex;
    @Exported
    @JsonKey("bps")
    public WeekReportBPStats[] bpList;
    @Exported
    @JsonKey("bpi")
    public int bpIndex;
    @Exported
    @JsonKey("mds")
    public int[] motionSamples;
    @Exported
    @JsonKey("sps")
    public int[] spo2Samples;
    @Exported
    @JsonKey("spi")
    public int spo2Index;
    @Exported
    @JsonKey("fgs")
    public int[] fatigueSamples;
    @Exported
    @JsonKey("fgi")
    public int fatigueIndex;
    @Exported
    @JsonKey("hr")
    public int[] heartRates;
    @Exported
    @JsonKey("breath")
    public int[] breathRates;

	public WeekReport() {

    }
    private String title;

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        // Seven days counting both ends, at the same clock time: an endTime on day 7 gives a
        // startTime on day 1.
        this.startTime = this.endTime - 6 * 86400000L;//6天前
        Date date=new Date(endTime);
        Calendar calendar= Calendar.getInstance();
        // Week of month counts Monday as the first day and uses the default time zone.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        this.weekOfMonth=calendar.get(Calendar.WEEK_OF_MONTH);
    }

	public String getTitle() {
        // Built once and cached. A later setEndTime does not refresh it.
        if(title ==null){
            if(this.endTime <=0) setEndTime(System.currentTimeMillis());
            Resources res= LightApplication.getInstance().getResources();
            SimpleDateFormat format=new SimpleDateFormat(res.getString(R.string.dateformat_kkmm_mm), res.getConfiguration().locale);
            // weekOfMonth is 1-based, hence the -1 when indexing week_of_month.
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
