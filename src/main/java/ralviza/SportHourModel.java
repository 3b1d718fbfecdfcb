/*
 * Builds activity totals per hour and per day. The one-argument constructor turns a single
 * SportSleepModel into hour counters, chosen by its state. addHour places an hour in a 24-slot
 * array keyed by its local hour of day and adds its counters to this object's totals. calcMetrics
 * then derives length and calories from those totals and the user's height, weight and sex.
 * addHour does not sum length or calories, so calcMetrics must run again after hours are added.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.evdenor.light.model.UserModel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class SportHourModel implements Serializable,Cloneable{
    public long id=0;
    public long parentId=0;
    public long time=0;//当前小时起始时间
    public int timeZone=0;

    @Expose
    @SerializedName("data")
    public  SportHourModel[] hours;//按小时(0-23)存放

    /**
     * 当前小时
     */
    @Expose
    @SerializedName("run")
    public int runSteps=0;
    @Expose
    @SerializedName("runT")
    public int runTime=0;
    @Expose
    @SerializedName("walk")
    public int walkSteps=0;
    @Expose
    @SerializedName("walkT")
    public int walkTime=0;
    @Expose
    @SerializedName("still")
    public int stillSteps=0;
    @Expose
    @SerializedName("extra")
    public int extraSteps=0;
    @Expose
    @SerializedName("extraT")
    public int extraTime=0;
    @Expose
    @SerializedName("len")
    public int length=0;
    @Expose
    @SerializedName("cal")
    public int calories=0;



    public SportHourModel(SportSleepModel sportSleepModel){
        // State 1 is walk, 2 is run, 3 is still (steps only, no time), and 5 or 6 is extra; any
        // other state leaves every counter at 0.
        if(sportSleepModel.getState()==1){//walk
            walkSteps+=sportSleepModel.getValue();
            walkTime+=sportSleepModel.getDuration();
        }else if(sportSleepModel.getState()==2){//run
            runSteps+=sportSleepModel.getValue();
            runTime+=sportSleepModel.getDuration();
        }else if(sportSleepModel.getState()==3){//still
            stillSteps+=sportSleepModel.getValue();
        }else if(sportSleepModel.getState()==5||sportSleepModel.getState()==6){//extra
            extraSteps+=sportSleepModel.getValue();
            extraTime+=sportSleepModel.getDuration();
        }
    }

    public SportHourModel(){

    }

    public void initTime(long time){
        // Only the first positive time is kept, because later calls see this.time > 0. Truncation
        // works on epoch millis, not the local zone; for example, 5,400,000 becomes 3,600,000.
        if(this.time<=0) this.time=time/3600000L*3600000L;//截到整点
    }

    public void addHour(SportHourModel hourModel){
        // The slot index comes from the hour of day in the device's default time zone.
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(hourModel.time);
        // The array is created on the first add. A second hour with the same hour of day replaces
        // the stored slot, but its counters are still added to the totals.
        if(hours ==null) hours =new SportHourModel[24];
        hours[calendar.get(Calendar.HOUR_OF_DAY)]=hourModel;

        this.runSteps+=hourModel.runSteps;
        this.runTime+=hourModel.runTime;

        this.walkSteps+=hourModel.walkSteps;
        this.walkTime+=hourModel.walkTime;

        this.stillSteps+=hourModel.stillSteps;

        this.extraSteps+=hourModel.extraSteps;
        this.extraTime+=hourModel.extraTime;
    }
    /**
     * A null user falls back to DataUtils.getCurrentUser().
     */
    public void calcMetrics(UserModel user){
        if(user ==null) user= DataUtils.getCurrentUser();

        float height=user.getHeight()/100f;
		float weight=user.getWeight();
		int sex=user.getSex();
		// Run stride is 2/3 of height for sex 1 and 5/9 otherwise; walk uses 0.4, still 0.25 and
		// extra 2/3 for everyone. For example, height 170 and sex 1 with 1000 run steps gives
		// length (int)(1000*1.7*0.6667) = 1133, and weight 60 gives calories (int)(1133*1.25*60) =
		// 84975.
		float lengthFactor = sex == 1 ? 0.6666667f : 0.5555556f;
		length=(int)(runSteps*height*lengthFactor+walkSteps*height*.4f+stillSteps*height*.25f+extraSteps*height*0.6666667f);
		calories=(int)(length*1.25f*weight);
    }

    public void calcMetricsDefault(){
    	 calcMetrics((UserModel)null);
    }

    public  int getTotalSteps(){
        return runSteps+walkSteps+stillSteps+extraSteps;
    }

    public  int getTotalTime(){
        // Still time is not tracked, so only run, walk and extra time count.
        return runTime+walkTime+extraTime;
    }

    public int getActivityScore(){
        // The score is out of 100. Half comes from active time capped at 30, the other half from
        // steps capped at 10000, with run weighted 1.2 in both. For example, walkTime 20 and
        // runTime 10 give 32, capped to 30, for 50 points; 4000 walk and 1000 run steps give
        // 5200/10000*50 = 26; the total is 76.
        return (int)(Math.min(30,walkTime+1.2*runTime)/30*50+Math.min(10000,walkSteps+1.2*runSteps)/10000*50);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * super.clone is shallow, so the copy shares the same hours array and hour objects with the
     * original.
     */
    public SportHourModel copy(){
        SportHourModel object=null;
        try{
            object=(SportHourModel)super.clone();
        }catch (CloneNotSupportedException e){
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return "SportHourModel{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", time=" + new Date(time) +
                ", timeZone=" + timeZone +
                ", runSteps=" + runSteps +
                ", walkSteps=" + walkSteps +
                ", stillSteps=" + stillSteps +
                ", extraSteps=" + extraSteps +
                ", walkTime=" + walkTime +
                ", runTime=" + runTime +
                ", extraTime=" + extraTime +
                ", length=" + length +
                ", calories=" + calories +
                '}';
    }
}
