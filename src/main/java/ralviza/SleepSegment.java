package ralviza;

import java.io.Serializable;

public class SleepSegment implements Serializable {

    @Exported
    @JsonKey("tm")
    public long time;//睡眠的开始时间
    @Exported
    @JsonKey("du")
    public int duration;
    /**
     * Banded by WeekReportV2.sleepStatsText at 85, 75 and 60.
     */
    @Exported
    @JsonKey("sc")
    public int score;
}
