package ralviza;

import java.io.Serializable;

/**
 * One high/low pair, exported under the same keys as WeekReportBPStats.
 */
public class WeekReportBP implements Serializable{
    @Exported
    @JsonKey("bph")
    public int bpHigh;
    @Exported
    @JsonKey("bpl")
    public int bpLow;

    public WeekReportBP(){

    }

    @Override
    public String toString() {
        return "WeekReportBPModel{" +
                "bpHigh=" + bpHigh +
                ", bpLow=" + bpLow +
                '}';
    }



}
