package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;

/**
 * A fatigue reading as the older fatigue screens keep it: the level from 1 (mild) to 4 (severe),
 * the raw value and the time.
 */
public class PiLaoData implements Serializable {

    public int level;

    public int value;

    public long time;

    /**
     * The name of the level from dt_fatigue_type; a level outside 1..4 gives the number as text.
     */
    public String getTitle() {
        String[] names = LightApplication.getInstance().getResources().getStringArray(R.array.dt_fatigue_type);
        return (level <= 0 || level > names.length) ? String.valueOf(level) : names[level - 1];
    }
}
