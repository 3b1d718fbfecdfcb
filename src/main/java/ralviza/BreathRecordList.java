package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The breath readings of one day, as the breath day record (type 18) keeps them.
 */
public class BreathRecordList implements Serializable {

    @Expose
    @SerializedName("items")
    public ArrayList<BreathRecord> records = new ArrayList<BreathRecord>();
}
