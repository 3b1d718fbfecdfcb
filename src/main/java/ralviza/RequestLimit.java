/*
 * Holds a request-limit record mapped by Gson; executeRequest stores the raw RN text in info.
 */
package ralviza;

import java.io.Serializable;
import com.google.gson.annotations.SerializedName;

public class RequestLimit implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "info")
    private String info;

    @SerializedName(value = "MaxReqCount")
    public String maxReqCount;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Returns -1 when maxReqCount is null or not an integer: "20" gives 20, and "abc" gives -1.
     */
    public int parseMaxReqCount() {
        int count = -1;

        try {
            count = Integer.parseInt(maxReqCount);
        } catch (NumberFormatException e) {

        }

        return count;
    }

}
