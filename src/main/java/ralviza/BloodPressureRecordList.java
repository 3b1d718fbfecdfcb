package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The blood-pressure readings of one day, as the blood-pressure day record (type 17) keeps them.
 */
public class BloodPressureRecordList implements Serializable {

    @Expose
    @SerializedName("items")
    public ArrayList<DailyRecord> records = new ArrayList<DailyRecord>();
}
