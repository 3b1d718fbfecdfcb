package ralviza;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the hourly step rows stored under a day's step record.
 */
public class RecordQuery {

    /**
     * One HourData for each stored hour of the record. Walk and run times are kept in minutes
     * in the rows and given in milliseconds here.
     */
    public static List<HourData> queryHours(Context context, long recordId) {
        ArrayList<HourData> hours = new ArrayList<HourData>();
        for (SportHourModel row : SportHourDao.listByParentViaProvider(context, recordId)) {
            HourData hour = new HourData();
            hour.time = row.time;
            hour.runSteps = row.runSteps;
            hour.walkSteps = row.walkSteps;
            hour.duration = (row.runTime + row.walkTime) * 60000;
            hour.calories = row.calories;
            hours.add(hour);
        }
        return hours;
    }
}
