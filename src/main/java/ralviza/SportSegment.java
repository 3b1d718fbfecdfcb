/*
 * Turns one SportSleepModel into an activity segment with start time, duration and an integer step
 * rate per duration unit. toString renders it as JSON through DataUtils.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public  class SportSegment implements Serializable,Cloneable{

    public long id=0;
    public long parentId=0;
    public long time=0;
    public int timeZone=0;

    @Expose
    @SerializedName("startT")
    public long startTime;
    @Expose
    @SerializedName("duration")
    public long duration;
    @Expose
    @SerializedName("stepF")
    public long stepFactor;
    public SportSegment(SportSleepModel sportSleepModel){
            time=sportSleepModel.getStartTime();
            timeZone=sportSleepModel.getTimeZone();
            startTime=sportSleepModel.getStartTime();
            duration=sportSleepModel.getDuration();
            // Integer division drops the remainder, so value 125 over duration 60 gives 2. A
            // duration of 0 throws ArithmeticException.
            stepFactor=sportSleepModel.getValue()/sportSleepModel.getDuration();
    }

    public SportSegment(){
    }
    @Override
    public Object clone() {
        return copy();
    }
    /**
     * All fields are primitives, so the shallow clone is fully independent of the original.
     */
    public SportSegment copy(){
        SportSegment object=null;
        try{
            object=(SportSegment) super.clone();
        }catch (CloneNotSupportedException e){
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return DataUtils.toJsonPlain(this,SportSegment.class);
    }
}
