package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The heart-rate readings of one day, as the heart-rate day record (type 16) keeps them.
 */
public class HeartRateRecordList implements Serializable {

    @Expose
    @SerializedName("items")
    public ArrayList<HeartRateRecord> records = new ArrayList<HeartRateRecord>();
}
