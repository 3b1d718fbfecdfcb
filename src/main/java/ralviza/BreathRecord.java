package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One breath reading of the day: its time, the breaths per minute, the score and the breath type
 * (see BreathTypeUtil).
 */
public class BreathRecord implements Serializable {

    @Expose
    @SerializedName("time")
    public long time;

    @Expose
    @SerializedName("value")
    public int value;

    @Expose
    @SerializedName("score")
    public int score;

    @Expose
    @SerializedName("type")
    public int typeValue;
}
