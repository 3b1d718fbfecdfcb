/*
 * One raw activity or sleep record (time, zone, duration, state, value) that can be sorted by time
 * and passed to UploadRawDataModel as a RawDataSource. The state's high nibble decides how it is
 * reported: type 8 with value under "Sls", or type 7 with value under "Val".
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SportSleepModel implements UploadRawDataModel.RawDataSource,Serializable,Comparable{

    private long id;
    private long parentId;
    @Expose
    @SerializedName("t")
    private long time;
    private int timeZone;
    @Expose
    @SerializedName("d")
    private int duration;
    @Expose
    @SerializedName("s")
    private int state; //活动或睡眠状态
    private int value;

    @Override
    public int compareTo(@Nullable Object o) {
        // Casting throws ClassCastException for any other type; ordering uses time only.
        SportSleepModel model=(SportSleepModel)o;
        return compareTime(model);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    @Override
    public int getTimeZone() {
        return timeZone;
    }

    @Override
    public int getType() {
        // UploadRawDataModel.toJson wraps type 8 under "Sls" and type 7 under "Sc".
        return hasSubState() ? 8 : 7;
    }

    /**
     * 有子状态时上报"Sls"，否则上报"Val"，另带"Bts"和"Lot"
     */
    @Override
    public String getJson() {
        // On JSONException the error is printed and the keys put so far are returned.
        JSONObject object=new JSONObject();
        try{
            if(hasSubState()){
                object.put("Sls",value);
            } else {
                object.put("Val",value);
            }
            // Uses the same HexUtil.formatTime(time, zone) formatting that UploadRawDataModel
            // stores as timeStr.
            object.put("Bts",HexUtil.formatTime(time,timeZone));
            object.put("Lot",duration);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public long getStartTime() {
        return time;
    }

    /**
     * The zone comes first and the time second, which is the reverse of the field order.
     */
    public void setTimeAndZone(int zone,long time){
        this.time=time;
        this.timeZone=zone;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * 运动/睡眠持续时间
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 高四位提供值 睡眠细节值映射到0x81上报
     */
    @Override
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    /**
     * 如果state 高4位有值 则返回true
     */
    public boolean hasSubState(){
        // Only bits 4–7 count. For example, 0x21 is true, and 0x05 and 0x100 are false.
        return (state&0xf0)!=0;
    }

    public int compareTime(@Nullable SportSleepModel model){
        // A null argument sorts this record first (-1); equal times give 0. For example, times 100
        // and 200 give -1.
        return model ==null||time <model.time?-1:(time== model.time?0:1);
    }


    @Override
    public String toString() {
        return "SportSleepModel{" +
                "id=" + id +
                ", parent_id=" + parentId +
                ", time=" + new Date(time) +
                ", timeZone=" + timeZone +
                ", duration=" + duration +
                ", state=" + state +
                ", value=" + value +
                '}';
    }


}
