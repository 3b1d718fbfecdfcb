package ralviza;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A heart-rate reading as the older heart-rate screens show it (time, rate, flags and measuring
 * state); as a day record, the day's readings in items; for an exercise session, the rates at its
 * start, middle and end.
 */
public class HeartRateRecord implements Serializable {

    public long time;

    public int value;

    /**
     * The rate as a heart-rate row's JSON holds it (BloodPressureRecord's "hr"), or a continuous
     * heart-rate session's average (SportRecord's "averaHeart").
     */
    @SerializedName(value = "hr", alternate = {"averaHeart"})
    public int heartRate;

    public int type;

    public int state;

    public ArrayList<HeartRateData.HeartRateEntry> items;

    /**
     * An exercise session: the rate at its start, middle and end.
     */
    private long startTime;
    private long middleTime;
    private long endTime;
    private int startRate;
    private int middleRate;
    private int endRate;

    public static HeartRateRecord fromSample(SampleRecord sample) {
        HeartRateRecord record = new HeartRateRecord();
        record.time = sample.timestamp;
        record.value = sample.heartRate;
        record.type = sample.type;
        record.state = sample.state;
        return record;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getMiddleTime() {
        return middleTime;
    }

    public void setMiddleTime(long middleTime) {
        this.middleTime = middleTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartRate(int startRate) {
        this.startRate = startRate;
    }

    public void setMiddleRate(int middleRate) {
        this.middleRate = middleRate;
    }

    public void setEndRate(int endRate) {
        this.endRate = endRate;
    }

    /**
     * The rate at the start of the session.
     */
    public int getFirstValue() {
        return startRate;
    }

    /**
     * The rate in the middle of the session.
     */
    public int getSecondValue() {
        return middleRate;
    }

    /**
     * The rate at the end of the session.
     */
    public int getThirdValue() {
        return endRate;
    }
}
