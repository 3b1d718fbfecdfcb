/*
 * Second form of the weekly report, with per-day motion and fatigue detail lists, BP pairs, SpO2
 * counts and samples, and heart and respiratory rates. The window, week number and title logic is
 * the same as in WeekReport. The has* methods only check for null, and the sleep and SpO2 helpers
 * need their arrays present unless isEmpty is true, in which case they return placeholder figures.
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
import java.util.Calendar;
import java.util.Date;

public class WeekReportV2 implements Serializable {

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
    @SerializedName("bps")
    public WeekReportBP[] bpList;
    @Expose
    @SerializedName("mds")
    public ArrayList<WeekReportDetail>[] motionList;
    @Expose
    @SerializedName("spc")
    public int[] spo2Counts;
    @Expose
    @SerializedName("sps")
    public int[] spo2Samples;
    @Expose
    @SerializedName("fgs")
    public ArrayList<WeekReportDetail>[] fatigueList;
    @Expose
    @SerializedName("hr")
    public int[] heartRates;
    @Expose
    @SerializedName("rr")
    public int[] respiratoryRates;

	public WeekReportV2() {

    }
    /**
     * Cached on the first getTitle call and not cleared by setEndTime.
     */
    private String title;

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        // Seven days inclusive, measured in fixed milliseconds.
        this.startTime = this.endTime - 6 * 86400000L;//6天前
        Date date=new Date(endTime);
        Calendar calendar= Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(1);
        calendar.setTime(date);
        this.weekOfMonth=calendar.get(Calendar.WEEK_OF_MONTH);
    }

	public String getTitle() {
        if(title ==null){
            if(this.endTime <=0) setEndTime(System.currentTimeMillis());
            Resources res= LightApplication.getInstance().getResources();
            SimpleDateFormat format=new SimpleDateFormat(res.getString(R.string.dateformat_kkmm_mm),res.getConfiguration().locale);
            title=res.getString(R.string.week_of_month_format,format.format(new Date(endTime)), res.getStringArray(R.array.week_of_month)[weekOfMonth-1]);
        }
        return title;
    }

	public String getDateRange(){
         SimpleDateFormat format=new SimpleDateFormat(LightApplication.getInstance().getString(R.string.dateformat_mmdd_no_week));

         String start=format.format(new Date(startTime));
         String end=format.format(new Date(endTime));
         Resources res= LightApplication.getInstance().getResources();
         return res.getString(R.string.ui_date_to,start,end);
    }

    public CharSequence sleepStatsText( boolean isEmpty) {
        // When isEmpty is true, the placeholder counts 4, 3, 2, 1 are shown unchanged.
        int exCount = 4, goodCount = 3, medCount = 2, badCount = 1;
        if (!isEmpty) {
            exCount = goodCount = medCount = badCount = 0;
            int score;
            // With isEmpty false, sleepSegments must be non-null (see hasSleepData); null entries
            // are skipped.
            for (SleepSegment sleepSegment : sleepSegments) {
                if(sleepSegment==null) continue;
                score=sleepSegment.score;
                // Buckets are 85 and up, 75–84, 60–74 and below 60; for example, 80 counts as
                // good.
                if (score >= 85)
                    ++exCount;
                else if (score >= 75)
                    ++goodCount;
                else if (score >= 60)
                    ++medCount;
                else
                    ++badCount;
            }
        }
        Resources res=LightApplication.getInstance().getResources();
        // Html.fromHtml lets the string resource carry markup around the counts.
        return Html.fromHtml(res.getString(R.string.week_report_sleep_statics,exCount,goodCount,medCount,badCount));
    }

    public boolean hasSpo2Data() {
        return spo2Samples != null;
    }

    public int getAverageSpo2(boolean isEmpty) {
        int value = 0;
        if (isEmpty) {
            return 80;
        }
        int average, counts = 0;
        for (int spo2 : spo2Samples) {
            // Non-positive samples are ignored; for example, {95, 0, 97} averages 192/2 = 96. With
            // no positive sample, 0/0f is NaN, and Math.round(NaN) returns 0.
            if (spo2 > 0) {
                value += spo2;
                counts += 1;
            }
        }
        average = Math.round((1.0f * value / counts));
        return average;
    }

    public boolean hasSleepData() {
        return sleepSegments != null;
    }

    public int[] getSleepScores() {
        // Always returns seven scores. sleepSegments needs at least seven entries or indexing
        // throws, and null days give 0.
        int[] sleepScore = new int[7];
        for (int i = 0; i < sleepScore.length; i++) {
            sleepScore[i] = sleepSegments[i] == null ? 0 : sleepSegments[i].score;
        }
        return sleepScore;
    }

    public boolean hasBpData() {
        return bpList != null;
    }

	public boolean hasHeartRates() {
		return heartRates != null;
	}

	public boolean hasRespiratoryData() {
		return respiratoryRates != null;
	}

	public boolean hasFatigueData() {
		return fatigueList != null;
	}

	public boolean hasMotionData() {
		return motionList != null;
	}

}
