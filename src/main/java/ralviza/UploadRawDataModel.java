/*
 * Wraps a RawDataSource for upload. The constructors copy id, time, formatted time, type, JSON
 * value and state, and set the transfer type to 1 for real-time or 2 for sync. toJson maps the
 * type to a field layout, and for every type it handles, a completed object ends with "Ts" and
 * "St".
 */
package ralviza;

import android.util.Log;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRawDataModel {
    public long id;
    public long time;
    public int timeZone;
    public String timeStr;
    public int type;
    public String value;
    public int state;

    private int transferType;//1 实时, 2 同步
    /**
     * Written as "Cmfm" only when transferType is 1, and only for types 5/17, 3/16 and 6/18.
     */
    private int commitFlag;

    public interface RawDataSource{
        public long getId();
        public long getStartTime();
        public int getTimeZone();
        public int getType();
        public String getJson();
        public int getState();
    }
    public UploadRawDataModel(){

    }

    public UploadRawDataModel(RawDataSource source,boolean isUpload){
        id=source.getId();
        time=source.getStartTime();
        timeZone=source.getTimeZone();
        timeStr= HexUtil.formatTime(time,timeZone);
        type=source.getType();
        value=source.getJson();
        state=source.getState();
        transferType=isUpload? 1:2;
    }

    /**
     * Defaults to real-time transfer (1).
     */
    public UploadRawDataModel(RawDataSource source){
        this(source,true);
    }
    /**
     * commitFlag is set after delegating, so this constructor always yields transfer type 1.
     */
    public UploadRawDataModel(RawDataSource source,int  commitFlag){
        this(source,true);
        this.commitFlag=commitFlag;
    }

    public JSONObject toJson(){
        JSONObject object=new JSONObject();
        try{
            // A null value is logged and replaced by "". The JSON-parsing cases then throw
            // JSONException, which is caught below.
            if(value==null){
                Log.e("UploadRawDataModel","null value in Type:"+type);
                value="";
            }
            // Each listed pair (5/17, 3/16, 6/18) produces the same layout.
            switch (type){
                case 5://血压
                case 17:
                    JSONObject raw=new JSONObject(value);
                    object.put("Tt", transferType);
                    if(transferType==1){
                        object.put("Cmfm", commitFlag);
                    }
                    object.put("Bp", raw);
                    break;
                case 3://心率
                case 16:
                    // HexUtil.parseIntOr is called with 0 as the fallback.
                    int hr=HexUtil.parseIntOr(value,0);
                    object.put("Tt", transferType);
                    if(transferType==1){
                        object.put("Cmfm", commitFlag);
                    }
                    object.put("Hr",hr);
                    break;
                case 6://呼吸率
                case 18:
                    int rir=HexUtil.parseIntOr(value,0);
                    object.put("Tt", transferType);
                    if(transferType==1){
                        object.put("Cmfm", commitFlag);
                    }
                    object.put("Br",rir);
                    break;
                // Types 7 and 8 write no "Tt".
                case 7://活动状态
                    JSONObject sport=new JSONObject(value);
                    object.put("Sc",sport);
                    break;
                case 8://带子状态的睡眠数据
                    JSONObject sleepSub=new JSONObject(value);
                    object.put("Sls", sleepSub);
                    break;
                case 9://情绪
                    JSONObject emotion=new JSONObject(value);
                    object.put("Tt", transferType);
                    object.put("Em",emotion);
                    break;
                case 10://温度
                    int temp=HexUtil.parseIntOr(value,0);
                    object.put("Tt", transferType);
                    object.put("Td",temp);
                    break;
                // Keys are copied to the top level, so a value key named "Ts" or "St" is
                // overwritten by the lines after the switch.
                case 19://激活信息, 各字段直接拷贝到顶层
                    JSONObject activeInfo=new JSONObject(value);
                    Iterator keys = activeInfo.keys();
                    while (keys.hasNext()) {
                        String key = (String)keys.next();
                        object.put(key, activeInfo.get(key));
                    }
                    break;
                default:
                    // This is not a JSONException, so it reaches the caller instead of the catch
                    // below.
                    throw  new IllegalArgumentException("unsupport type :"+type);
            }
            object.put("Ts",timeStr);
            object.put("St",state);
            return object;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return object;
    }
    @Override
    public String toString() {
        // The id is zero-padded to at least four digits; for example, 7 becomes 0007.
        return String.format(Locale.getDefault(),"id:%04d, time:%s, type:%d, value:%s, state:%d",id,timeStr,type,value,state);
    }

}
