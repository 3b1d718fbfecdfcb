/*
 * Stores step samples in sport_table and keeps two summaries current for each one: an hourly row
 * through SportHourDao and a per-day DataRecord saved through CursorReader. insert finds or
 * creates the hour row, adds the sample's steps and time, saves it, rebuilds the day record's
 * value and end time, then stores the sample with its parent set to the hour row. The single
 * instance and its lock serialise these read-modify-write steps.
 */
package ralviza;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class SportDayDao extends SportBaseDao {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile SportDayDao instance;

    /**
     * Held for the whole insert sequence so two samples for the same hour cannot both read the old
     * hour row and overwrite each other's totals; the private constructor leaves one instance, so
     * one lock covers all callers.
     */
    private final Object lock = new Object();

    private SportDayDao() {
    }

    public static SportDayDao getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (SportDayDao.class) {
                if (instance == null) {
                    instance = new SportDayDao();
                }
                return instance;
            }
        }
    }

    @Override
    public String getTableName() {
        return "sport_table";
    }

    /**
     * Adds the sample to its hour bucket, updates the day record built from the hours
     * and stores the sample itself. Returns the id of the day record, or -1.
     */
    @Override
    public long insert(SQLiteDatabase db, SportSleepModel model) {
        if (model == null || model.getValue() <= 0) return -1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(model.getStartTime());
        // start of the hour the sample belongs to
        long hourTime = (model.getStartTime() / 3600000L) * 3600000L;
        long parentId = -1;
        // dayTime is taken from the sample's start, before calendar is moved forward by the
        // duration further down.
        String dayTime = DataUtils.formatDayOf(calendar);
        DataRecord homeRecord = null;
        synchronized (lock) {
            // Hour rows are found by exact time, so the bucket key must be computed the same way
            // on every insert.
            SportHourModel hourModel = SportHourDao.getInstance().findByTime(db, hourTime);
            if (hourModel == null) {
                hourModel = new SportHourModel();
                // A new hour takes its parent from the first record the query returns for the day;
                // with none, parentId is filled in after the day record is saved.
                ArrayList<DataRecord> list = CursorReader.getInstance().queryByDate(dayTime, 7, null);
                if (list != null && list.size() > 0) {
                    homeRecord = list.get(0);
                    hourModel.parentId = homeRecord.getId();
                }
            } else {
                homeRecord = CursorReader.getInstance().findById(hourModel.parentId);
            }
            // Only a model whose time is not positive gets its time set here; an existing row
            // keeps its stored one.
            if (hourModel.time <= 0) {
                hourModel.initTime(hourTime);
            }
            hourModel.timeZone = model.getTimeZone();
            // state: 1 walk, 2 run, 3 still, 5 and 6 extra
            if (model.getState() == 1) {
                hourModel.walkSteps += model.getValue();
                hourModel.walkTime += model.getDuration();
            } else if (model.getState() == 2) {
                hourModel.runSteps += model.getValue();
                hourModel.runTime += model.getDuration();
            } else if (model.getState() == 3) {
                hourModel.stillSteps += model.getValue();
            } else if (model.getState() == 5 || model.getState() == 6) {
                hourModel.extraSteps += model.getValue();
                hourModel.extraTime += model.getDuration();
            }
            hourModel.calcMetricsDefault();
            SportHourModel tmpModel = hourModel;
            long id = SportHourDao.getInstance().save(db, tmpModel);
            // A positive result is the new id on insert or the updated count on update. Otherwise
            // the day record is left alone, the sample is stored with its previous parent id and
            // -1 is returned.
            if (id > 0) {
                // Read before the calendar is advanced, so the index names the starting hour: a
                // sample at 10:50 lasting 20 minutes gives index 10 and t at 11:10.
                int hourIndex = calendar.get(Calendar.HOUR_OF_DAY);
                calendar.add(Calendar.MINUTE, model.getDuration());
                long t = calendar.getTimeInMillis();
                // A new day record gets a copy of this hour with a 24-slot array holding only this
                // hour; an existing one is rebuilt from all hour rows linked to it.
                if (homeRecord == null) {
                    homeRecord = new DataRecord();
                    homeRecord.setType(7);
                    tmpModel = hourModel.copy();
                    tmpModel.hours = new SportHourModel[24];
                    tmpModel.hours[hourIndex] = hourModel;
                    homeRecord.setValue(DataUtils.toJson(tmpModel, SportHourModel.class));
                } else {
                    homeRecord.setValue(DataUtils.toJson(SportHourDao.getInstance().aggregateByParent(db, homeRecord.getId()), SportHourModel.class));
                }

                // The day record's time only moves forward, to the sample's end.
                if (homeRecord.getTime() < t) {
                    // keep the end time within the same day
                    if (!DataUtils.formatDay(t).equals(dayTime)) {
                        DataUtils.clearTimeOfDay(calendar);
                        t = calendar.getTimeInMillis() - 1;
                    }
                    homeRecord.setTimeAndZone(model.getTimeZone(), t);
                }
                long homeOne = CursorReader.getInstance().save(homeRecord);
                if (homeOne > 0) {
                    // A new hour created without a parent is saved again once the day record has
                    // an id, linking the two.
                    if (hourModel.parentId <= 0) {
                        hourModel.parentId = homeRecord.getId();
                        SportHourDao.getInstance().save(db, hourModel);
                    }
                    parentId = homeRecord.getId();
                }
                // The sample's parent is the hour row, while the method returns the day record id.
                model.setParentId(hourModel.id);
            }
            // The sample row is written last, through the transactional base insert, still under
            // the lock.
            super.insert(db, model);
            return parentId;
        }
    }
}
