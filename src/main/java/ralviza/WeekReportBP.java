/*
 * A high and low blood pressure pair serialized as "bph" and "bpl"; WeekReportV2 keeps one per
 * entry of its bpList.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeekReportBP implements Serializable{
    @Expose
    @SerializedName("bph")
    public int bpHigh;
    @Expose
    @SerializedName("bpl")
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
