package ralviza;

import com.evdenor.light.model.UserModel;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Steps of one hour, or of a day with its 24 hours in hours, as the older step screens show
 * them: run and walk steps, the distances walked and run (metres), the active time
 * (milliseconds) and the calories.
 */
public class HourData implements Serializable {

    public long time;

    public int runSteps;

    public int walkSteps;

    public int runDistance;

    public int walkDistance;

    public int duration;

    public int calories;

    public HourData[] hours;

    public int getSteps() {
        return runSteps + walkSteps;
    }

    /**
     * The step count as text.
     */
    public String getTitle() {
        return String.valueOf(getSteps());
    }

    /**
     * Adds one hour: it is kept at its hour of the day and its counts join the totals.
     */
    public void merge(HourData hour) {
        if (hours == null) {
            hours = new HourData[24];
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(hour.time);
        hours[calendar.get(Calendar.HOUR_OF_DAY)] = hour;
        if (time == 0 || hour.time < time) {
            time = hour.time;
        }
        runSteps += hour.runSteps;
        walkSteps += hour.walkSteps;
        duration += hour.duration;
    }

    /**
     * Distances and calories from the steps and the user's height, weight and sex, with the
     * stride factors SportHourModel uses.
     */
    public void calculate(UserModel user) {
        if (user == null) {
            user = DataUtils.getCurrentUser();
        }
        float height = user.getHeight() / 100f;
        float weight = user.getWeight();
        float runFactor = user.getSex() == 1 ? 0.6666667f : 0.5555556f;
        runDistance = (int) (runSteps * height * runFactor);
        walkDistance = (int) (walkSteps * height * .4f);
        calories = (int) ((runDistance + walkDistance) * 1.25f * weight);
    }
}
