/*
 * Sleep record serialized as start time "tm", duration "du" and score "sc"; WeekReportV2 reads
 * score to grade each night.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SleepSegment implements Serializable {

    @Expose
    @SerializedName("tm")
    public long time;//睡眠的开始时间
    @Expose
    @SerializedName("du")
    public int duration;
    @Expose
    @SerializedName("sc")
    public int score;
}
