package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fatigue reading of the bracelet (record type 10). The value is the fatigue level, 1 (mild)
 * to 4 (severe), as listed in dt_fatigue_type.
 */
public class FatigueRecord extends BaseSportModel implements ScoreHolder,
        UploadRawDataModel.RawDataSource {

    @Expose
    @SerializedName(value = "v")
    public int value;

    public float scoreValue;
    public long endTime;

    private String[] fatigueNames;

    /**
     * Needs a level from 1 to 4 and a positive time.
     */
    public boolean isValid() {
        return value >= 1 && value <= 4 && time > 0;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int getType() {
        return 10;
    }

    public String getFatigueName() {
        // Level 1 maps to index 0; values outside the array fall back to the number as text.
        if (fatigueNames == null) {
            fatigueNames = LightApplication.getInstance().getResources()
                    .getStringArray(R.array.dt_fatigue_type);
        }
        return (value <= 0 || value - 1 >= fatigueNames.length) ? "" + value : fatigueNames[value - 1];
    }

    @Override
    public String getJson() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("R", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public float getScore() {
        return scoreValue;
    }

    @Override
    public void setScore(float score) {
        scoreValue = score;
    }

    @Override
    public int getLevel() {
        // The level is the raw fatigue value.
        return value;
    }

    @Override
    public String toString() {
        return "FatigueRecord{" + "id=" + id + ", parentId=" + parentId + ", time=" + time
                + ", timeZone=" + timeZone + ", type=" + type + ", state=" + state
                + ", value=" + value + '}';
    }
}
