/*
 * High and low blood pressure with their differences, serialized as "bph", "dfh", "bpl" and "dfl";
 * WeekReport keeps these in bpList.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class WeekReportBPStats implements Serializable{
    @Expose
    @SerializedName("bph")
    public int bpHigh;
    @Expose
    @SerializedName("dfh")
    public int highDifference;
    @Expose
    @SerializedName("bpl")
    public int bpLow;
    @Expose
    @SerializedName("dfl")
    public int lowDifference;
    public ArrayList<Integer> dataHigh=new ArrayList<>(7);
    public ArrayList<Integer> dataLow=new ArrayList<>(7);
    public WeekReportBPStats(){

    }

    @Override
    public String toString() {
        return "WeekReportBPModel{" +
                "bpHigh=" + bpHigh +
                ", highDifference=" + highDifference +
                ", bpLow=" + bpLow +
                ", lowDifference=" + lowDifference +
                ", dataHigh=" + dataHigh +
                ", dataLow=" + dataLow +
                '}';
    }



}
