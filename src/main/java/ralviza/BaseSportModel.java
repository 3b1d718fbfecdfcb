/*
 * Abstract serializable base for sport and sleep records, holding id, parent id, time, time zone,
 * type and state. Only time ("t") and state ("st") carry Gson @Expose names. Static helpers test
 * single bits, a mask, or a nibble of an int, and isBit2Set applies the 0x02 test to type.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class BaseSportModel implements Serializable{


    public long id;

    public long parentId;

    @Expose
    @SerializedName("t")
    public long time;

    public int timeZone;

    /**
     * 这个字段在0x81中将做为高4位的子状态
     */
    public int type;

    /**
     * 这部分数据将存放在低四位,若深睡则表示子状态
     */
    @Expose
    @SerializedName("st")
    public int state;

    public boolean isBit2Set() {
        return hasBit2(type);
    }

    /**
     * Each matchesBit helper treats 0 as a wildcard and returns true for it; otherwise it returns
     * true only when its mask bit is set. For example, matchesBit10(0x12) is true and
     * matchesBit10(0x02) is false.
     */
    public static boolean matchesBit10(int bits) {
        return (bits == 0 || (bits & 0x10) != 0);
    }

    public static boolean matchesBit8(int bits) {
        return (bits == 0 || (bits & 0x8) != 0);
    }

    public static boolean matchesBit4(int bits) {
        return (bits == 0 || (bits & 0x4) != 0);
    }

    public static boolean matchesBit40(int bits) {
        return (bits == 0 ||(bits & 0x40) != 0);
    }

    public static boolean matchesBit20(int bits) {
        return (bits == 0 ||(bits & 0x20) != 0);
    }

    /**
     * True for 0 or for any bit above the low seven. For example, 0x80 is true and 0x7F is false.
     */
    public static boolean matchesOutsideMask7F(int bits) {
        return (bits == 0 ||(bits & ~0x7F) != 0);
    }

    public static boolean hasBit2(int bits) {
        return  (bits &0x02)!=0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStartTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getType2() {
        return type;
    }

    public int getState() {
        return state;
    }

    /**
     * A low nibble of 0 becomes 3; any other value is clamped into 1..3. For example, 0x25 gives
     * 5, which becomes 3, and 0x12 gives 2.
     */
    public static int clampedLowNibble(int bits) {
        int x = (bits & 0xF);
        x = (x > 0 ? Math.max(Math.min(x, 3), 1) : 3);
        return x;
    }

    /**
     * True only when bits 4–7 equal 2 or 3. For example, 0x3A is true and 0x4A is false.
     */
    public static boolean matchesTypeNibble(int type) {
        return (type & 0xf0) == 0x30 || (type & 0xf0)==0x20;
    }

}
