/*
 * Builds weekly and monthly summary reports from stored health records on an IntentService worker
 * thread and saves each report as a new data record. The static start methods first work out, from
 * the latest sleep and sport data dates and the last report date kept in LightProvider, whether
 * the next report period is complete, and only then start the service with a week or month action.
 * The matching generate method recomputes the same period and queries each record type for it
 * through CursorReader. It averages or collects values per day and drops any section with too
 * little data. When at least one section remains, the report is saved as JSON and its row id is
 * posted on the bus; the stored report date is then advanced and the method calls itself to catch
 * up on later pending periods.
 */
package com.evdenor.light.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ralviza.BloodPressureData;
import ralviza.BloodPressureRecord;
import ralviza.BodyState;
import ralviza.BreathData;
import ralviza.DataRecord;
import ralviza.DatabaseManager;
import ralviza.BusHolder;
import ralviza.HealthDataSet;
import ralviza.HeartRateData;
import ralviza.CursorReader;
import ralviza.LongValue;
import ralviza.DataUtils;
import ralviza.ScoreHolder;
import ralviza.SleepRecord;
import ralviza.SleepReport;
import ralviza.SleepSegment;
import ralviza.SportHourModel;
import ralviza.BaseSportModel;
import ralviza.WeekReportBP;
import ralviza.WeekReportDetail;
import ralviza.WeekReportV2;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Work arrives as intents on the IntentService's single background thread, so within one service
 * instance a week run and a month run are handled one after the other, never at the same time.
 */
public class TimedReportService extends IntentService {

    private SQLiteDatabase database;
    private static boolean isReporting = false;

    /**
     * Runs the due check on the caller's thread and queues the WEEK_REPORT action only when it
     * passes; when nothing is due, no service is started at all. The check reads the same stored
     * dates that generateWeekReport reads again later on the worker thread.
     */
    public static void startWeekReport(Context context) {
        if(isWeekReportDue()) {
            Intent intent = new Intent(context, TimedReportService.class);
            intent.setAction("com.evdenor.light.service.action.WEEK_REPORT");
            context.startService(intent);
        }
    }

    /**
     * Month counterpart of startWeekReport, gated by isMonthReportDue and queuing the MONTH_REPORT
     * action.
     */
    public static void startMonthReport(Context context) {
        if(isMonthReportDue()) {
            Intent intent = new Intent(context, TimedReportService.class);
            intent.setAction("com.evdenor.light.service.action.MONTH_REPORT");
            context.startService(intent);
        }
    }

    /**
     * One database handle is opened per service instance and used for every query and count. The
     * saves go through CursorReader.getInstance() instead.
     */
    public TimedReportService() {
        // The name passed to IntentService labels its worker thread.
        super("TimedReportService");
        database = DatabaseManager.getInstance(LightApplication.getInstance()).openDatabase();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action other than the two report actions, is ignored and the
        // service does no work.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evdenor.light.service.action.WEEK_REPORT".equals(action)) {
                generateWeekReport();
            } else if ("com.evdenor.light.service.action.MONTH_REPORT".equals(action)) {
                generateMonthReport();
            }
        }
    }

    /**
     * Repeats the date arithmetic at the start of generateWeekReport without querying or saving
     * anything, so the two must be changed together. Otherwise a due check could start a service
     * that then does nothing, or skip a week that would have been reported. It returns true when
     * the next seven-day window ends before both clamped data dates and before topLimitDate.
     */
    private static boolean isWeekReportDue() {
        String sleepDataDate = LightProvider.getScspString("latest_data_date");
        String activityDynamicDate = LightProvider.getScspString("latest_sport_data_date");
        // Without both a sleep date and a sport date nothing can be reported, so a missing or
        // empty value ends the check with false.
        if(TextUtils.isEmpty(sleepDataDate) || TextUtils.isEmpty(activityDynamicDate)) {
            return false;
        }
        // 取极限日期与当前日期中较早的一个
        Calendar calendar = Calendar.getInstance();
        // All dates here are strings compared with compareTo, so the ordering is right only as
        // long as formatDayOf produces text that sorts in date order.
        String currentDate = ralviza.DataUtils.formatDayOf(calendar);
        // sleepDataDate becomes the earlier of itself and today, so a stored date in the future
        // cannot make a window look complete.
        if(currentDate.compareTo(sleepDataDate)<0) {
            sleepDataDate = currentDate;
        }
        // currentDate becomes the earlier of today and the latest sport date; when the two are
        // equal it takes the sport date, which changes nothing.
        if(currentDate.compareTo(activityDynamicDate)>=0) {
            currentDate = activityDynamicDate;
        }
        // 取本周起始日加7天作为周报上限
        Calendar topLimit = DataUtils.getWeekStart(calendar);
        // topLimitDate is seven days after the week start that DataUtils.getWeekStart gives for
        // today; a window whose endDate is not before it has not finished yet.
        topLimit.add(Calendar.DAY_OF_MONTH, 7);
        String topLimitDate = ralviza.DataUtils.formatDayOf(topLimit);
        // 取上个周报的最后一天作为起点
        String previousReport = LightProvider.getScspString("key_week_report");
        String endDate;
        if(TextUtils.isEmpty(previousReport)) {
            // With no earlier week report, the first window is placed relative to the week start
            // W: endDate is W minus 7 days and the window starts at W minus 13 days. For W on the
            // 15th, endDate is the 8th and the window covers the 2nd to the 8th.
            topLimit.add(Calendar.DAY_OF_MONTH, -14);
            endDate = ralviza.DataUtils.formatDayOf(topLimit);
            topLimit.add(Calendar.DAY_OF_MONTH, -6);
        } else {
            // key_week_report holds the endDate of the last window written, so the next window is
            // the seven days after it. For a stored 8th, the new endDate is the 15th.
            calendar = ralviza.DataUtils.parseCalendar(previousReport);
            assert calendar != null;
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            endDate = ralviza.DataUtils.formatDayOf(calendar);
            calendar.add(Calendar.DAY_OF_MONTH, -6);
        }
        // 当前日期满足至少有7天的数据
        return (sleepDataDate.compareTo(endDate)>0 && currentDate.compareTo(endDate)>0) && endDate.compareTo(topLimitDate)<0;
    }

    /**
     * Builds one week window the same way isWeekReportDue does and fills a WeekReportV2 day by day
     * from several record types. It saves the report if any section has enough data, stores the
     * window's endDate and recurses. In every per-day array, slot i is the i-th day counted from
     * startDate, so slot 0 is the window's first day.
     */
    private void generateWeekReport() {
        // Same gate and clamping as isWeekReportDue; an empty sleep or sport date ends the run
        // before anything is queried or stored.
        String sleepDataDate = LightProvider.getScspString("latest_data_date");
        String activityDynamicDate = LightProvider.getScspString("latest_sport_data_date");
        if(TextUtils.isEmpty(sleepDataDate) || TextUtils.isEmpty(activityDynamicDate)) {
            return;
        }
        // 取极限日期与当前日期中较早的一个
        Calendar calendar = Calendar.getInstance();
        String currentDate = ralviza.DataUtils.formatDayOf(calendar);
        if(currentDate.compareTo(sleepDataDate)<0) {
            sleepDataDate = currentDate;
        }
        if(currentDate.compareTo(activityDynamicDate)>=0) {
            currentDate = activityDynamicDate;
        }
        // 取本周起始日加7天作为周报上限
        Calendar topLimit = DataUtils.getWeekStart(calendar);
        topLimit.add(Calendar.DAY_OF_MONTH, 7);
        String topLimitDate = ralviza.DataUtils.formatDayOf(topLimit);
        // 取上个周报的最后一天作为起点
        String previousReport = LightProvider.getScspString("key_week_report");
        // startDate and endDate bound the seven days of the window; both branches below leave
        // topLimit on startDate, and the code after them relies on that.
        String startDate, endDate;
        if(TextUtils.isEmpty(previousReport)) {
            topLimit.add(Calendar.DAY_OF_MONTH, -14);
            endDate = ralviza.DataUtils.formatDayOf(topLimit);
            topLimit.add(Calendar.DAY_OF_MONTH, -6);
            startDate = ralviza.DataUtils.formatDayOf(topLimit);
        } else {
            // Here topLimit itself is replaced by the parsed previous report date, so after the
            // two adds it sits on startDate, the day after the stored endDate.
            topLimit = ralviza.DataUtils.parseCalendar(previousReport);
            assert topLimit != null;
            topLimit.add(Calendar.DAY_OF_MONTH, 7);
            endDate = ralviza.DataUtils.formatDayOf(topLimit);
            topLimit.add(Calendar.DAY_OF_MONTH, -6);
            startDate = ralviza.DataUtils.formatDayOf(topLimit);
        }
        // 当前日期满足至少有7天的数据
        if(sleepDataDate.compareTo(endDate)>0&&currentDate.compareTo(endDate)>0) {
            isReporting =false;
            // 起始日的时间
            long weekStartMillis = topLimit.getTimeInMillis();
            // A window that reaches the start of next week or later is not complete yet. In that
            // case nothing is written, the stored date stays as it was and the recursion stops.
            if(endDate.compareTo(topLimitDate)<0) {
                CursorReader.countByDateRange(database, startDate, endDate, true);

                // The seven day strings of the window in order. indexOf on this list maps a
                // record's date to its day slot; a date outside the window gives -1 and the record
                // is skipped.
                ArrayList<String> dateOfWeek = new ArrayList<>();
                for(int i = 0; i<7; ++i) {
                    // Each step moves topLimit one day, leaving it seven days past startDate when
                    // the loop ends.
                    dateOfWeek.add(i, ralviza.DataUtils.formatDayOf(topLimit));
                    topLimit.add(Calendar.DAY_OF_MONTH, 1);
                }

                // hasWeekReport turns true as soon as any one section is kept. If none is kept, no
                // record is saved, but the window is still marked done further down.
                WeekReportV2 weekReportV2 = new WeekReportV2();
                boolean hasWeekReport = false;
                // 睡眠记录
                ArrayList<DataRecord> sleepList = CursorReader.queryByDateRange(database, startDate, endDate, 8);
                // This counts records, not distinct days: three sleep records on one date pass the
                // test but fill only one slot.
                if(sleepList.size()<3) {
                    weekReportV2.sleepSegments = null;
                } else {
                    hasWeekReport = true;
                    // Seven slots, one per day from startDate; days without a sleep record keep a
                    // null entry.
                    weekReportV2.sleepSegments = new SleepSegment[7];
                    topLimit.setTimeInMillis(weekStartMillis);
                    // Keyed by record date. When several records share a date, the one read last
                    // replaces the others.
                    HashMap<String, SleepRecord> sleepMap = new HashMap<>();
                    for(DataRecord record : sleepList) {
                        SleepRecord sleepRecord = ralviza.DataUtils.fromJson(record.getValue(), SleepRecord.class);
                        sleepRecord.timestamp = record.getTime();
                        sleepRecord.sleepTimezone = record.getTimeZone();
                        sleepMap.put(record.getDate(), sleepRecord);
                    }
                    for(int i = 0; i<7; ++i) {
                        // topLimit was reset to startDate just above, so the date looked up here
                        // is the day of slot i.
                        SleepRecord sleepRecord = sleepMap.get(ralviza.DataUtils.formatDayOf(topLimit));
                        if(sleepRecord != null) {
                            SleepSegment sleepSegment = new SleepSegment();
                            sleepSegment.time = sleepRecord.timestamp;
                            // The day's sleep duration is deep sleep time plus light sleep time.
                            sleepSegment.duration = sleepRecord.deepSleepTime + sleepRecord.lightSleepTime;
                            sleepSegment.score = sleepRecord.getScore();
                            weekReportV2.sleepSegments[i] = sleepSegment;
                        }
                        topLimit.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
                // Type 14 records each carry a HealthDataSet whose timeSlot bits say which
                // readings it holds, so one record can feed several of the five per-day buckets
                // below.
                ArrayList<DataRecord> measuredList = CursorReader.queryByDateRange(database, startDate, endDate, 14);
                // One list per day for each measure. These buckets gather values from the type 14
                // records and from the dedicated queries further down before they are averaged or
                // copied.
                ArrayList<ArrayList<WeekReportBP>> bpList0 = new ArrayList<>(7);
                for(int i = 0; i<7; ++i) {
                    bpList0.add(new ArrayList<>());
                }
                ArrayList<ArrayList<WeekReportDetail>> hrList0 = new ArrayList<>(7);
                for(int i = 0; i<7; ++i) {
                    hrList0.add(new ArrayList<>());
                }
                ArrayList<ArrayList<WeekReportDetail>> rrList0 = new ArrayList<>(7);
                for(int i = 0; i<7; ++i) {
                    rrList0.add(new ArrayList<>());
                }
                ArrayList<ArrayList<WeekReportDetail>> motionList0 = new ArrayList<>(7);
                for(int i = 0; i<7; ++i) {
                    motionList0.add(new ArrayList<>());
                }
                ArrayList<ArrayList<WeekReportDetail>> fatigueList0 = new ArrayList<>(7);
                for(int i = 0; i<7; ++i) {
                    fatigueList0.add(new ArrayList<>());
                }
                for(DataRecord record : measuredList) {
                    // A record dated outside the seven days gets -1 and adds nothing, even if the
                    // query returned it.
                    int index = dateOfWeek.indexOf(record.getDate());
                    if(index>=0) {
                        HealthDataSet healthData = ralviza.DataUtils.fromJson(record.getValue(), HealthDataSet.class);
                        // Each branch needs both its own timeSlot bit and its own validity check
                        // before a value is taken.
                        if(ralviza.BaseSportModel.matchesBit40(healthData.timeSlot) && healthData.hasBloodPressureValid()) {
                            WeekReportBP wrb = new WeekReportBP();
                            wrb.bpHigh = healthData.getBloodPressureSystolic();
                            wrb.bpLow = healthData.getBloodPressureDiastolic();
                            bpList0.get(index).add(wrb);
                        }
                        // The pulse value feeds the heart-rate buckets, with the record time
                        // attached.
                        if(ralviza.BaseSportModel.matchesBit10(healthData.timeSlot) && healthData.hasBloodPressureFlag()) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.value = healthData.getBloodPressurePulse();
                            wrd.setTime(record.getTime());
                            hrList0.get(index).add(wrd);
                        }
                        // getBloodPressureMean feeds the respiratory-rate buckets, again with the
                        // record time attached.
                        if(ralviza.BaseSportModel.matchesBit20(healthData.timeSlot) && healthData.hasBloodPressureAlert()) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.value = healthData.getBloodPressureMean();
                            wrd.setTime(record.getTime());
                            rrList0.get(index).add(wrd);
                        }
                        // The bucket names cross over here. Fatigue levels go into motionList0,
                        // which later fills weekReportV2.fatigueList, while mood levels in the
                        // next branch go into fatigueList0, which later fills
                        // weekReportV2.motionList.
                        if(ralviza.BaseSportModel.matchesBit8(healthData.timeSlot) && healthData.hasFatigueValid()) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.value = healthData.getFatigueLevel();
                            wrd.setTime(record.getTime());
                            motionList0.get(index).add(wrd);
                        }
                        if(ralviza.BaseSportModel.matchesBit4(healthData.timeSlot) && healthData.hasMoodValid()) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.value = healthData.getMoodLevel();
                            wrd.setTime(record.getTime());
                            fatigueList0.get(index).add(wrd);
                        }
                    }
                }
                // The query asks for type 5, but each record's type is still checked. Type 5 holds
                // one BloodPressureRecord that becomes a single item stamped with the record time;
                // any other type is read as a BloodPressureData with its own item list.
                ArrayList<DataRecord> bpList = CursorReader.queryByDateRange(database, startDate, endDate, 5);
                weekReportV2.bpList = new WeekReportBP[7];
                topLimit.setTimeInMillis(weekStartMillis);
                int bpCount = 0;
                for(int i = 0; i<bpList.size(); ++i) {
                    DataRecord dataRecord = bpList.get(i);

                    ArrayList<BloodPressureData.BloodPressureItem> itemList;
                    if(dataRecord.getType()==5) {
                        itemList = new ArrayList<>(1);
                        BloodPressureData.BloodPressureItem item
                                = BloodPressureData.BloodPressureItem.fromRecord(ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureRecord.class));
                        item.time = dataRecord.getTime();
                        itemList.add(item);
                    } else {
                        BloodPressureData bloodPressureData = ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureData.class);
                        itemList = bloodPressureData.items;
                    }

                    // The day slot is looked up after parsing, so a record outside the window is
                    // still parsed before it is dropped.
                    int index = dateOfWeek.indexOf(dataRecord.getDate());
                    if(index>=0) {
                        for(BloodPressureData.BloodPressureItem item : itemList) {
                            // Only readings whose values exceed 5 are added; lower values stay out
                            // of the day's average.
                            if(item.sbp>5 && item.dbp>5 && item.sbp>5) {
                                WeekReportBP wrb = new WeekReportBP();
                                wrb.bpHigh = item.sbp;
                                wrb.bpLow = item.dbp;
                                bpList0.get(index).add(wrb);
                            }
                        }
                    }
                }
                // Averages each day's systolic and diastolic values with integer division, using
                // only entries where both values exceed 5, so the type 14 readings are filtered by
                // that bound here as well.
                for(int i = 0; i<7; ++i) {
                    int bpHigh = 0, bpHighCount = 0, bpLow = 0;
                    for(WeekReportBP reportBP : bpList0.get(i)) {
                        if(reportBP.bpHigh>5&&reportBP.bpLow>5) {
                            bpHighCount++;
                            bpHigh += reportBP.bpHigh;
                            bpLow += reportBP.bpLow;
                        }
                    }
                    if(bpHighCount==0) {
                        continue;
                    }
                    WeekReportBP reportBP = new WeekReportBP();
                    // Worked example: readings of 120/80 and 131/85 give 251 / 2 = 125 over 165 /
                    // 2 = 82 for that day.
                    reportBP.bpHigh = bpHigh/bpHighCount;
                    reportBP.bpLow = bpLow/bpHighCount;
                    // The day counts toward bpCount only when its average systolic value exceeds
                    // 5; days skipped above keep a null slot in bpList.
                    if(reportBP.bpHigh>5) {
                        bpCount++;
                        weekReportV2.bpList[i] = reportBP;
                    }
                }
                // Fewer than three days with a stored average drop the whole blood pressure
                // section.
                if(bpCount<3) {
                    weekReportV2.bpList = null;
                } else {
                    hasWeekReport = true;
                }

                // Heart-rate records are queried as type 16. In the loop, type 3 is the
                // single-record format built from a BloodPressureRecord parse, and any other type
                // is read as a HeartRateData item list.
                ArrayList<DataRecord> hrList = CursorReader.queryByDateRange(database, startDate, endDate, 16);
                // A new int[7] starts at zero, so a day without readings stays 0 in the saved
                // report.
                weekReportV2.heartRates = new int[7];
                topLimit.setTimeInMillis(weekStartMillis);
                for(int i = 0; i<hrList.size(); ++i) {
                    DataRecord dataRecord = hrList.get(i);

                    ArrayList<HeartRateData.HeartRateEntry> itemList;
                    if(dataRecord.getType()==3) {
                        itemList = new ArrayList<>(1);
                        HeartRateData.HeartRateEntry entry
                                = HeartRateData.HeartRateEntry.fromRecord(ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureRecord.class));
                        entry.time = dataRecord.getTime();
                        itemList.add(entry);
                    } else {
                        HeartRateData heartRateData = ralviza.DataUtils.fromJson(dataRecord.getValue(), HeartRateData.class);
                        itemList = heartRateData.items;
                    }

                    int index = dateOfWeek.indexOf(dataRecord.getDate());
                    if(index>=0) {
                        for(HeartRateData.HeartRateEntry item : itemList) {
                            // Only values above 5 are added here; the type 14 pulse values already
                            // in the bucket were not checked against this bound.
                            if(item.value>5) {
                                WeekReportDetail wrd = new WeekReportDetail();
                                wrd.value = item.value;
                                hrList0.get(index).add(wrd);
                            }
                        }
                    }
                }
                int hrCount = 0;
                // Each day's value is the integer mean of every entry in its bucket: 60, 70 and 81
                // give 211 / 3 = 70. Only means above 5 are stored and counted, and fewer than
                // three such days drop the section below.
                for(int i = 0; i<7; ++i) {
                    int hrValue = 0, hrCount0 = 0;
                    for(WeekReportDetail reportBP : hrList0.get(i)) {
                        hrCount0++;
                        hrValue += reportBP.value;
                    }
                    if(hrCount0==0) {
                        continue;
                    }
                    hrValue = hrValue/hrCount0;
                    if(hrValue>5) {
                        weekReportV2.heartRates[i] = hrValue;
                        hrCount++;
                    }
                }
                if(hrCount<3) {
                    weekReportV2.heartRates = null;
                } else {
                    hasWeekReport = true;
                }

                // Respiratory rate follows the heart-rate pattern, with type 18 queried and type 6
                // as the single-record format.
                ArrayList<DataRecord> rrList = CursorReader.queryByDateRange(database, startDate, endDate, 18);
                weekReportV2.respiratoryRates = new int[7];
                topLimit.setTimeInMillis(weekStartMillis);
                for(int i = 0; i<rrList.size(); ++i) {
                    DataRecord dataRecord = rrList.get(i);

                    ArrayList<BreathData.BreathEntry> itemList;
                    if(dataRecord.getType()==6) {
                        itemList = new ArrayList<>(1);
                        BreathData.BreathEntry entry
                                = BreathData.BreathEntry.fromRecord(ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureRecord.class));
                        entry.time = dataRecord.getTime();
                        itemList.add(entry);
                    } else {
                        BreathData breathData = ralviza.DataUtils.fromJson(dataRecord.getValue(), BreathData.class);
                        itemList = breathData.items;
                    }

                    int index = dateOfWeek.indexOf(dataRecord.getDate());
                    if(index>=0) {
                        for(BreathData.BreathEntry item : itemList) {
                            if(item.value>5) {
                                WeekReportDetail wrd = new WeekReportDetail();
                                wrd.value = item.value;
                                rrList0.get(index).add(wrd);
                            }
                        }
                    }
                }
                // Same integer averaging as for heart rate: 14, 15 and 17 give 46 / 3 = 15. A day
                // is counted only when its mean exceeds 5, and fewer than three counted days null
                // the array.
                int rrCount = 0;
                for(int i = 0; i<7; ++i) {
                    int rrValue = 0, rrCount0 = 0;
                    for(WeekReportDetail reportBP : rrList0.get(i)) {
                        rrCount0++;
                        rrValue += reportBP.value;
                    }
                    if(rrCount0==0) {
                        continue;
                    }
                    rrValue = rrValue/rrCount0;
                    if(rrValue>5) {
                        weekReportV2.respiratoryRates[i] = rrValue;
                        rrCount++;
                    }
                }
                if(rrCount<3) {
                    weekReportV2.respiratoryRates = null;
                } else {
                    hasWeekReport = true;
                }

                // 以下为身体状态情绪相关的数据记录
                ArrayList<DataRecord> motionList = CursorReader.queryByDateRange(database, startDate, endDate, 22);
                // Type 22 records hold a BodyState. This pass takes each record's mood list and
                // adds every level, with its start time, to fatigueList0, the bucket that already
                // holds the type 14 mood values.
                weekReportV2.motionList = new ArrayList[7];
                for(int i = 0; i<7; ++i) {
                    weekReportV2.motionList[i] = new ArrayList<>();
                }
                topLimit.setTimeInMillis(weekStartMillis);
                for(int i = 0; i<motionList.size(); ++i) {
                    DataRecord dataRecord = motionList.get(i);

                    List<ScoreHolder> itemList;
                    BodyState bodyState = ralviza.DataUtils.fromJson(dataRecord.getValue(), BodyState.class);
                    itemList = bodyState.getMoodList();

                    int index = dateOfWeek.indexOf(dataRecord.getDate());
                    if(index>=0) {
                        for(ScoreHolder item : itemList) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.setTime(item.getStartTime());
                            wrd.value = item.getLevel();
                            fatigueList0.get(index).add(wrd);
                        }
                    }
                }
                int motionCount =0;
                // Entries are copied into motionList without averaging, one list per day. A day
                // counts once it has at least one entry, whatever the values are.
                for(int i = 0; i<7; ++i) {
                    int rrCount0 = 0;
                    for(WeekReportDetail reportBP : fatigueList0.get(i)) {
                        rrCount0++;
                        weekReportV2.motionList[i].add(reportBP);
                    }
                    if(rrCount0!=0) {
                        motionCount++;
                    }
                }
                // Fewer than three non-empty days drop the mood section.
                if(motionCount<3) {
                    weekReportV2.motionList = null;
                } else {
                    hasWeekReport = true;
                }



                // The same type 22 records are queried again, this time for their fatigue lists.
                // Their levels join the type 14 fatigue values in motionList0.
                ArrayList<DataRecord> fatigueList = CursorReader.queryByDateRange(database, startDate, endDate, 22);
                weekReportV2.fatigueList = new ArrayList[7];
                for(int i = 0; i<7; ++i) {
                    weekReportV2.fatigueList[i] = new ArrayList<>();
                }
                for(int i = 0; i<fatigueList.size(); ++i) {
                    DataRecord dataRecord = fatigueList.get(i);

                    List<ScoreHolder> itemList;
                    BodyState bodyState = ralviza.DataUtils.fromJson(dataRecord.getValue(), BodyState.class);
                    itemList = bodyState.getFatigueList();

                    int index = dateOfWeek.indexOf(dataRecord.getDate());
                    if(index>=0) {
                        for(ScoreHolder item : itemList) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.setTime(item.getStartTime());
                            wrd.value = item.getLevel();
                            motionList0.get(index).add(wrd);
                        }
                    }
                }
                int fatigueCount =0;
                // Copied into fatigueList per day like the mood lists; fewer than three non-empty
                // days drop the section.
                for(int i = 0; i<7; ++i) {
                    int rrCount0 = 0;
                    for(WeekReportDetail reportBP : motionList0.get(i)) {
                        weekReportV2.fatigueList[i].add(reportBP);
                        rrCount0++;
                    }
                    if(rrCount0!=0) {
                        fatigueCount++;
                    }
                }
                if(fatigueCount<3) {
                    weekReportV2.fatigueList = null;
                } else {
                    hasWeekReport = true;
                }




                ArrayList<DataRecord> sportList = CursorReader.queryByDateRange(database, startDate, endDate, 7);
                // This also counts records, not days. Per day, spo2Samples receives the activity score
                // (the 0-100 chart) and spo2Counts the total steps. Days without a record stay 0.
                if(sportList.size()<3) {
                    weekReportV2.spo2Samples = null;
                    weekReportV2.spo2Counts = null;
                } else {
                    hasWeekReport = true;
                    weekReportV2.spo2Samples = new int[7];
                    weekReportV2.spo2Counts = new int[7];

                    topLimit.setTimeInMillis(weekStartMillis);
                    // As with sleep, the last record read for a date wins, and each model keeps
                    // its row time.
                    HashMap<String, SportHourModel> sportHourModelMap = new HashMap<>();
                    for(DataRecord record : sportList) {
                        SportHourModel sportHourModel = ralviza.DataUtils.fromJson(record.getValue(), SportHourModel.class);
                        sportHourModel.time = record.getTime();
                        sportHourModelMap.put(record.getDate(), sportHourModel);
                    }
                    for(int i = 0; i<7; ++i) {
                        SportHourModel sportHourModel = sportHourModelMap.get(ralviza.DataUtils.formatDayOf(topLimit));
                        if(sportHourModel != null) {
                            weekReportV2.spo2Samples[i] = sportHourModel.getActivityScore();
                            weekReportV2.spo2Counts[i] = sportHourModel.getTotalSteps();
                        }
                        topLimit.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
                // Saved only when at least one section remained. The report's endTime is endDate
                // parsed back into a calendar.
                if(hasWeekReport) {
                    weekReportV2.setEndTime(ralviza.DataUtils.parseCalendar(endDate).getTimeInMillis());

                    DataRecord dataRecord = new DataRecord();
                    // The new record is stamped with the current time and DataUtils' time zone
                    // offset; the report period itself lives only in endTime.
                    dataRecord.setTimeAndZone(ralviza.DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
                    // Type 20 marks a saved week report; the month code uses 21.
                    dataRecord.setType(20);
                    dataRecord.setValue(ralviza.DataUtils.toJson(weekReportV2, WeekReportV2.class));
                    // save returns the new row id, and only a positive id is announced on the bus
                    // as a LongValue.
                    long id = CursorReader.getInstance().save(dataRecord);
                    if(id>0) {
                        BusHolder.getBus().post(LongValue.of(id));
                    }
                }

                // The window is marked done even when nothing was saved, so a week with too little
                // data is skipped for good. The recursive call then reads the updated key and
                // moves on to the next seven days, stopping once a window is not yet due. Each
                // pending week adds one level of call depth.
                LightProvider.putScspString("key_week_report", endDate);

                // 递归，看还有没有未生成的报告
                generateWeekReport();
            }
        }
    }

    /**
     * Mirrors the date logic of generateMonthReport. It returns true when the next month to report
     * ends before both clamped data dates and starts before topLimitDate, the month start that
     * DataUtils.getMonthStart gives for today.
     */
    private static boolean isMonthReportDue() {
        String sleepDataDate = LightProvider.getScspString("latest_data_date");
        String activityDynamicDate = LightProvider.getScspString("latest_sport_data_date");
        // A missing sleep or sport date means no month can be due.
        if(TextUtils.isEmpty(sleepDataDate) || TextUtils.isEmpty(activityDynamicDate)) {
            return false;
        }
        // 现在开始统计上个月的报表
        Calendar calendar = Calendar.getInstance();
        String currentDate = ralviza.DataUtils.formatDayOf(calendar);
        // Same clamping as in the week check: both the sleep date and currentDate are capped at
        // today, and currentDate is also capped at the latest sport date.
        if(currentDate.compareTo(sleepDataDate)<0) {
            sleepDataDate = currentDate;
        }
        if(currentDate.compareTo(activityDynamicDate)>=0) {
            currentDate = activityDynamicDate;
        }
        // 取本月初作为下一个月报上限
        Calendar topLimit = DataUtils.getMonthStart(calendar);
        String topLimitDate = ralviza.DataUtils.formatDayOf(topLimit);
        // 取上个月报的最后一天作为起点
        String previousReport = LightProvider.getScspString("key_month_report");
        String startDate, endDate;
        if(TextUtils.isEmpty(previousReport)) {
            // With no earlier month report, the code steps back one day from the month start to
            // get the previous month's last day, then sets day 1 to get its first day. For a month
            // start of 1 March in a non-leap year, this gives 1 to 28 February.
            topLimit.add(Calendar.DAY_OF_MONTH, -1); // 上个月终日期
            endDate = ralviza.DataUtils.formatDayOf(topLimit);
            topLimit.set(Calendar.DAY_OF_MONTH, 1);
            startDate = ralviza.DataUtils.formatDayOf(topLimit);
        } else {
            // key_month_report holds the startDate of the last month written. The next month
            // starts one month later and ends the day before the month after that: a stored 1
            // January gives 1 to 28 February in a non-leap year.
            calendar = ralviza.DataUtils.parseCalendar(previousReport);
            calendar.add(Calendar.MONTH, 1);
            startDate = ralviza.DataUtils.formatDayOf(calendar);
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            endDate = ralviza.DataUtils.formatDayOf(calendar);
        }
        // 当前日期满足至少有7天的数据
        return (sleepDataDate.compareTo(endDate)>0 && currentDate.compareTo(endDate)>0) && startDate.compareTo(topLimitDate)<0;
    }

    /**
     * Month version of generateWeekReport with the same overall structure. Slots span the whole
     * report month, and each section needs at least seven records or days rather than three.
     * Bounds use BloodPressureRecord.isAboveThreshold instead of the literal 5, and the result is
     * a SleepReport saved as type 21.
     */
    private void generateMonthReport() {
        String sleepDataDate = LightProvider.getScspString("latest_data_date");
        String activityDynamicDate = LightProvider.getScspString("latest_sport_data_date");
        if(TextUtils.isEmpty(sleepDataDate) || TextUtils.isEmpty(activityDynamicDate)) {
            return;
        }
        // 现在开始统计上个月的报表
        Calendar calendar = Calendar.getInstance();
        String currentDate = ralviza.DataUtils.formatDayOf(calendar);
        if(currentDate.compareTo(sleepDataDate)<0) {
            sleepDataDate = currentDate;
        }
        if(currentDate.compareTo(activityDynamicDate)>=0) {
            currentDate = activityDynamicDate;
        }
        // 取本月初作为下一个月报上限
        Calendar topLimit = DataUtils.getMonthStart(calendar);
        String topLimitDate = ralviza.DataUtils.formatDayOf(topLimit);
        // 取上个月报的最后一天作为起点
        String previousReport = LightProvider.getScspString("key_month_report");
        String startDate, endDate;
        // Holds topLimit's time while it sits on startDate; it seeds every walk over the month and
        // becomes the saved report's timestamp.
        long sleepReportEndTimestamp;
        int maxDayOfMonth = 0;
        if(TextUtils.isEmpty(previousReport)) {
            topLimit.add(Calendar.DAY_OF_MONTH, -1); // 上个月终日期
            endDate = ralviza.DataUtils.formatDayOf(topLimit);
            topLimit.set(Calendar.DAY_OF_MONTH, 1);
            startDate = ralviza.DataUtils.formatDayOf(topLimit);
            sleepReportEndTimestamp = topLimit.getTimeInMillis();
            // Read while topLimit is in the report month, so maxDayOfMonth is that month's length,
            // for example 28 for a non-leap February; it sizes every per-day array and loop.
            maxDayOfMonth = topLimit.getActualMaximum(Calendar.DAY_OF_MONTH);
        } else {
            topLimit = ralviza.DataUtils.parseCalendar(previousReport);
            topLimit.add(Calendar.MONTH, 1);
            startDate = ralviza.DataUtils.formatDayOf(topLimit);
            // Captured after the first add, when topLimit is on the new startDate and before it
            // moves on to endDate.
            sleepReportEndTimestamp = topLimit.getTimeInMillis();
            topLimit.add(Calendar.MONTH, 1);
            topLimit.add(Calendar.DAY_OF_MONTH, -1);
            endDate = ralviza.DataUtils.formatDayOf(topLimit);
            maxDayOfMonth = topLimit.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        // 当前日期满足至少有7天的数据
        if(sleepDataDate.compareTo(endDate)>0
                && currentDate.compareTo(endDate)>0
                && startDate.compareTo(topLimitDate)<0) {

            CursorReader.countByDateRange(database, startDate, endDate, true);

            // One day string per day of the month, starting from startDate. A record's getDate()
            // must equal one of them for the record to get a slot.
            ArrayList<String> dateOfWeek = new ArrayList<>();
            topLimit.setTimeInMillis(sleepReportEndTimestamp);
            for(int i = 0; i<maxDayOfMonth; ++i) {
                dateOfWeek.add(i, ralviza.DataUtils.formatDay(topLimit.getTimeInMillis()));
                topLimit.add(Calendar.DAY_OF_MONTH, 1);
            }

            SleepReport sleepReport = new SleepReport();
            boolean hasWeekReport = false;
            // 睡眠记录
            ArrayList<DataRecord> sleepList = CursorReader.queryByDateRange(database, startDate, endDate, 8);
            // The month needs seven sleep records, counted as records rather than days, before
            // sleep segments are kept.
            if(sleepList.size()<7) {
                sleepReport.sleepSegments = null;
            } else {
                hasWeekReport = true;
                // Sized to the month; days without a sleep record keep a null entry.
                sleepReport.sleepSegments = new SleepSegment[maxDayOfMonth];
                topLimit.setTimeInMillis(sleepReportEndTimestamp);
                HashMap<String, SleepRecord> sleepMap = new HashMap<>();
                for(DataRecord record : sleepList) {
                    SleepRecord sleepRecord = ralviza.DataUtils.fromJson(record.getValue(), SleepRecord.class);
                    sleepRecord.timestamp = record.getTime();
                    sleepRecord.sleepTimezone = record.getTimeZone();
                    sleepMap.put(record.getDate(), sleepRecord);
                }
                for(int i = 0; i<maxDayOfMonth; ++i) {
                    SleepRecord sleepRecord = sleepMap.get(ralviza.DataUtils.formatDayOf(topLimit));
                    if(sleepRecord != null) {
                        SleepSegment sleepSegment = new SleepSegment();
                        sleepSegment.time = sleepRecord.timestamp;
                        sleepSegment.duration = sleepRecord.deepSleepTime + sleepRecord.lightSleepTime;
                        sleepSegment.score = sleepRecord.getScore();
                        sleepReport.sleepSegments[i] = sleepSegment;
                    }
                    topLimit.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            // Type 14 values are sorted into per-day buckets exactly as in the week code,
            // including the crossed mood and fatigue bucket names.
            ArrayList<DataRecord> measuredList = CursorReader.queryByDateRange(database, startDate, endDate, 14);
            ArrayList<ArrayList<WeekReportBP>> bpList0 = new ArrayList<>(maxDayOfMonth);
            for(int i = 0; i<maxDayOfMonth; ++i) {
                bpList0.add(new ArrayList<>());
            }
            ArrayList<ArrayList<WeekReportDetail>> hrList0 = new ArrayList<>(maxDayOfMonth);
            for(int i = 0; i<maxDayOfMonth; ++i) {
                hrList0.add(new ArrayList<>());
            }
            ArrayList<ArrayList<WeekReportDetail>> rrList0 = new ArrayList<>(maxDayOfMonth);
            for(int i = 0; i<maxDayOfMonth; ++i) {
                rrList0.add(new ArrayList<>());
            }
            ArrayList<ArrayList<WeekReportDetail>> motionList0 = new ArrayList<>(maxDayOfMonth);
            for(int i = 0; i<maxDayOfMonth; ++i) {
                motionList0.add(new ArrayList<>());
            }
            ArrayList<ArrayList<WeekReportDetail>> fatigueList0 = new ArrayList<>(maxDayOfMonth);
            for(int i = 0; i<maxDayOfMonth; ++i) {
                fatigueList0.add(new ArrayList<>());
            }
            for(DataRecord record : measuredList) {
                int index = dateOfWeek.indexOf(record.getDate());
                if(index>=0) {
                    HealthDataSet healthData = ralviza.DataUtils.fromJson(record.getValue(), HealthDataSet.class);
                    if(ralviza.BaseSportModel.matchesBit40(healthData.timeSlot) && healthData.hasBloodPressureValid()) {
                        WeekReportBP wrb = new WeekReportBP();
                        wrb.bpHigh = healthData.getBloodPressureSystolic();
                        wrb.bpLow = healthData.getBloodPressureDiastolic();
                        bpList0.get(index).add(wrb);
                    }
                    if(ralviza.BaseSportModel.matchesBit10(healthData.timeSlot) && healthData.hasBloodPressureFlag()) {
                        WeekReportDetail wrd = new WeekReportDetail();
                        wrd.value = healthData.getBloodPressurePulse();
                        wrd.setTime(record.getTime());
                        hrList0.get(index).add(wrd);
                    }
                    if(ralviza.BaseSportModel.matchesBit20(healthData.timeSlot) && healthData.hasBloodPressureAlert()) {
                        WeekReportDetail wrd = new WeekReportDetail();
                        wrd.value = healthData.getBloodPressureMean();
                        wrd.setTime(record.getTime());
                        rrList0.get(index).add(wrd);
                    }
                    if(ralviza.BaseSportModel.matchesBit8(healthData.timeSlot) && healthData.hasFatigueValid()) {
                        WeekReportDetail wrd = new WeekReportDetail();
                        wrd.value = healthData.getFatigueLevel();
                        wrd.setTime(record.getTime());
                        motionList0.get(index).add(wrd);
                    }
                    if(ralviza.BaseSportModel.matchesBit4(healthData.timeSlot) && healthData.hasMoodValid()) {
                        WeekReportDetail wrd = new WeekReportDetail();
                        wrd.value = healthData.getMoodLevel();
                        wrd.setTime(record.getTime());
                        fatigueList0.get(index).add(wrd);
                    }
                }
            }
            // Blood pressure uses type 5 and the same two record formats as the week code.
            // Readings are kept only when BloodPressureRecord.isAboveThreshold accepts their
            // values.
            ArrayList<DataRecord> bpList = CursorReader.queryByDateRange(database, startDate, endDate, 5);
            sleepReport.bloodPressures = new WeekReportBP[maxDayOfMonth];
            int bpCount = 0;
            for(int i = 0; i<bpList.size(); ++i) {
                DataRecord dataRecord = bpList.get(i);

                ArrayList<BloodPressureData.BloodPressureItem> itemList;
                if(dataRecord.getType()==5) {
                    itemList = new ArrayList<>(1);
                    BloodPressureData.BloodPressureItem item
                            = BloodPressureData.BloodPressureItem.fromRecord(ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureRecord.class));
                    item.time = dataRecord.getTime();
                    itemList.add(item);
                } else {
                    BloodPressureData bloodPressureData = ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureData.class);
                    itemList = bloodPressureData.items;
                }

                int index = dateOfWeek.indexOf(dataRecord.getDate());
                if(index>=0) {
                    for(BloodPressureData.BloodPressureItem item : itemList) {
                        if(BloodPressureRecord.isAboveThreshold(item.sbp)
                                && BloodPressureRecord.isAboveThreshold(item.dbp)
                                && BloodPressureRecord.isAboveThreshold(item.sbp)) {
                            WeekReportBP wrb = new WeekReportBP();
                            wrb.bpHigh = item.sbp;
                            wrb.bpLow = item.dbp;
                            bpList0.get(index).add(wrb);
                        }
                    }
                }
            }
            // Per-day integer averages as in the week report, counting only entries whose two
            // values both pass isAboveThreshold; a day with no such entry keeps a null slot.
            for(int i = 0; i<maxDayOfMonth; ++i) {
                int bpHigh = 0, bpHighCount = 0, bpLow = 0;
                for(WeekReportBP reportBP : bpList0.get(i)) {
                    if(BloodPressureRecord.isAboveThreshold(reportBP.bpHigh)
                            && BloodPressureRecord.isAboveThreshold(reportBP.bpLow)) {
                        bpHighCount++;
                        bpHigh += reportBP.bpHigh;
                        bpLow += reportBP.bpLow;
                    }
                }
                if(bpHighCount==0) {
                    continue;
                }
                WeekReportBP reportBP = new WeekReportBP();
                reportBP.bpHigh = bpHigh/bpHighCount;
                reportBP.bpLow = bpLow/bpHighCount;
                if(BloodPressureRecord.isAboveThreshold(reportBP.bpHigh)) {
                    bpCount++;
                    sleepReport.bloodPressures[i] = reportBP;
                }
            }
            // A month needs seven days with an accepted average, otherwise bloodPressures is
            // dropped.
            if(bpCount<7) {
                sleepReport.bloodPressures = null;
            } else {
                hasWeekReport = true;
            }

            // Here heart rate is queried as type 3, the same type the single-record branch below
            // checks, whereas the week code queries type 16.
            ArrayList<DataRecord> hrList = CursorReader.queryByDateRange(database, startDate, endDate, 3);
            sleepReport.heartRates = new int[maxDayOfMonth];
            for(int i = 0; i<hrList.size(); ++i) {
                DataRecord dataRecord = hrList.get(i);

                ArrayList<HeartRateData.HeartRateEntry> itemList;
                if(dataRecord.getType()==3) {
                    itemList = new ArrayList<>(1);
                    HeartRateData.HeartRateEntry entry
                            = HeartRateData.HeartRateEntry.fromRecord(ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureRecord.class));
                    entry.time = dataRecord.getTime();
                    itemList.add(entry);
                } else {
                    HeartRateData heartRateData = ralviza.DataUtils.fromJson(dataRecord.getValue(), HeartRateData.class);
                    itemList = heartRateData.items;
                }

                int index = dateOfWeek.indexOf(dataRecord.getDate());
                if(index>=0) {
                    for(HeartRateData.HeartRateEntry item : itemList) {
                        // Readings must pass isAboveThreshold to be added; the type 14 pulse
                        // values already in the bucket were not checked against it.
                        if(BloodPressureRecord.isAboveThreshold(item.value)) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.value = item.value;
                            hrList0.get(index).add(wrd);
                        }
                    }
                }
            }
            int hrCount = 0;
            // Integer mean per day: 58 and 63 give 121 / 2 = 60. The mean is stored only if
            // isAboveThreshold accepts it.
            for(int i = 0; i<maxDayOfMonth; ++i) {
                int hrValue = 0, hrCount0 = 0;
                for(WeekReportDetail reportBP : hrList0.get(i)) {
                    hrCount0++;
                    hrValue += reportBP.value;
                }
                if(hrCount0==0) {
                    continue;
                }
                hrValue = hrValue/hrCount0;
                if(BloodPressureRecord.isAboveThreshold(hrValue)) {
                    sleepReport.heartRates[i] = hrValue;
                    hrCount++;
                }
            }
            // Fewer than seven days with a stored mean drop the heart-rate section.
            if(hrCount<7) {
                sleepReport.heartRates = null;
            } else {
                hasWeekReport = true;
            }

            // Respiratory rate is queried as type 6, matching the single-record branch, where the
            // week code queries type 18.
            ArrayList<DataRecord> rrList = CursorReader.queryByDateRange(database, startDate, endDate, 6);
            sleepReport.respiratoryRates = new int[maxDayOfMonth];
            for(int i = 0; i<rrList.size(); ++i) {
                DataRecord dataRecord = rrList.get(i);

                ArrayList<BreathData.BreathEntry> itemList;
                if(dataRecord.getType()==6) {
                    itemList = new ArrayList<>(1);
                    BreathData.BreathEntry entry
                            = BreathData.BreathEntry.fromRecord(ralviza.DataUtils.fromJson(dataRecord.getValue(), BloodPressureRecord.class));
                    entry.time = dataRecord.getTime();
                    itemList.add(entry);
                } else {
                    BreathData breathData = ralviza.DataUtils.fromJson(dataRecord.getValue(), BreathData.class);
                    itemList = breathData.items;
                }

                int index = dateOfWeek.indexOf(dataRecord.getDate());
                if(index>=0) {
                    for(BreathData.BreathEntry item : itemList) {
                        if(BloodPressureRecord.isAboveThreshold(item.value)) {
                            WeekReportDetail wrd = new WeekReportDetail();
                            wrd.value = item.value;
                            rrList0.get(index).add(wrd);
                        }
                    }
                }
            }
            int rrCount = 0;
            // Same averaging and threshold as heart rate; a month needs seven counted days to keep
            // respiratoryRates.
            for(int i = 0; i<maxDayOfMonth; ++i) {
                int rrValue = 0, rrCount0 = 0;
                for(WeekReportDetail reportBP : rrList0.get(i)) {
                    rrCount0++;
                    rrValue += reportBP.value;
                }
                if(rrCount0==0) {
                    continue;
                }
                rrValue = rrValue/rrCount0;
                if(BloodPressureRecord.isAboveThreshold(rrValue)) {
                    sleepReport.respiratoryRates[i] = rrValue;
                    rrCount++;
                }
            }
            if(rrCount<7) {
                sleepReport.respiratoryRates = null;
            } else {
                hasWeekReport = true;
            }

            // 以下为身体状态情绪相关的数据记录
            ArrayList<DataRecord> motionList = CursorReader.queryByDateRange(database, startDate, endDate, 22);
            // minuteDetails receives the mood entries: type 22 mood lists join the type 14 mood
            // values in fatigueList0 and are copied per day without averaging.
            sleepReport.minuteDetails = new ArrayList[maxDayOfMonth];
            for(int i = 0; i<maxDayOfMonth; ++i) {
                sleepReport.minuteDetails[i] = new ArrayList<>();
            }
            for(int i = 0; i<motionList.size(); ++i) {
                DataRecord dataRecord = motionList.get(i);

                List<ScoreHolder> itemList;
                BodyState bodyState = ralviza.DataUtils.fromJson(dataRecord.getValue(), BodyState.class);
                itemList = bodyState.getMoodList();

                int index = dateOfWeek.indexOf(dataRecord.getDate());
                if(index>=0) {
                    for(ScoreHolder item : itemList) {
                        WeekReportDetail wrd = new WeekReportDetail();
                        wrd.setTime(item.getStartTime());
                        wrd.value = item.getLevel();
                        fatigueList0.get(index).add(wrd);
                    }
                }
            }
            int motionCount =0;
            for(int i = 0; i<maxDayOfMonth; ++i) {
                int rrCount0 = 0;
                for(WeekReportDetail reportBP : fatigueList0.get(i)) {
                    rrCount0++;
                    sleepReport.minuteDetails[i].add(reportBP);
                }
                if(rrCount0!=0) {
                    motionCount++;
                }
            }
            // Seven non-empty days are needed to keep minuteDetails.
            if(motionCount<7) {
                sleepReport.minuteDetails = null;
            } else {
                hasWeekReport = true;
            }

            // fatigueSamples gets the type 22 fatigue lists plus the type 14 fatigue values
            // gathered in motionList0.
            ArrayList<DataRecord> fatigueList = CursorReader.queryByDateRange(database, startDate, endDate, 22);
            sleepReport.fatigueSamples = new ArrayList[maxDayOfMonth];
            for(int i = 0; i<maxDayOfMonth; ++i) {
                sleepReport.fatigueSamples[i] = new ArrayList<>();
            }
            for(int i = 0; i<fatigueList.size(); ++i) {
                DataRecord dataRecord = fatigueList.get(i);

                List<ScoreHolder> itemList;
                BodyState bodyState = ralviza.DataUtils.fromJson(dataRecord.getValue(), BodyState.class);
                itemList = bodyState.getFatigueList();

                int index = dateOfWeek.indexOf(dataRecord.getDate());
                if(index>=0) {
                    for(ScoreHolder item : itemList) {
                        WeekReportDetail wrd = new WeekReportDetail();
                        wrd.setTime(item.getStartTime());
                        wrd.value = item.getLevel();
                        motionList0.get(index).add(wrd);
                    }
                }
            }
            int fatigueCount =0;
            for(int i = 0; i<maxDayOfMonth; ++i) {
                int rrCount0 = 0;
                for(WeekReportDetail reportBP : motionList0.get(i)) {
                    sleepReport.fatigueSamples[i].add(reportBP);
                    rrCount0++;
                }
                if(rrCount0!=0) {
                    fatigueCount++;
                }
            }
            // Seven non-empty days are needed to keep fatigueSamples.
            if(fatigueCount<7) {
                sleepReport.fatigueSamples = null;
            } else {
                hasWeekReport = true;
            }




            // Type 7 sport records; seven records, not seven days, are needed before any of the
            // four sport arrays is filled.
            ArrayList<DataRecord> sportList = CursorReader.queryByDateRange(database, startDate, endDate, 7);
            // Per day, sleepPhaseSeconds gets the activity score, sleepPhaseCounts total steps,
            // sleepPhaseLengths the distance and sleepPhaseCalories the calories. Days without a record stay 0.
            if(sportList.size()<7) {
                sleepReport.sleepPhaseSeconds = null;
                sleepReport.sleepPhaseCounts = null;
            } else {
                hasWeekReport = true;
                sleepReport.sleepPhaseSeconds = new int[maxDayOfMonth];
                sleepReport.sleepPhaseCounts = new int[maxDayOfMonth];
                sleepReport.sleepPhaseLengths = new int[maxDayOfMonth];
                sleepReport.sleepPhaseCalories = new int[maxDayOfMonth];

                // Walks from startDate; as with the sleep map, the last record read for a date
                // wins.
                topLimit.setTimeInMillis(sleepReportEndTimestamp);
                HashMap<String, SportHourModel> sportHourModelMap = new HashMap<>();
                for(DataRecord record : sportList) {
                    SportHourModel sportHourModel = ralviza.DataUtils.fromJson(record.getValue(), SportHourModel.class);
                    sportHourModel.time = record.getTime();
                    sportHourModelMap.put(record.getDate(), sportHourModel);
                }
                for(int i = 0; i<maxDayOfMonth; ++i) {
                    SportHourModel sportHourModel = sportHourModelMap.get(ralviza.DataUtils.formatDayOf(topLimit));
                    if(sportHourModel != null) {
                        sleepReport.sleepPhaseSeconds[i] = sportHourModel.getActivityScore();
                        sleepReport.sleepPhaseCounts[i] = sportHourModel.getTotalSteps();
                        sleepReport.sleepPhaseLengths[i] = sportHourModel.length;
                        sleepReport.sleepPhaseCalories[i] = sportHourModel.calories;
                    }
                    topLimit.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            if(hasWeekReport) {
                // The month report's timestamp is the start of its period, whereas the week report
                // stores the end of its period.
                sleepReport.timestamp = sleepReportEndTimestamp;

                DataRecord dataRecord = new DataRecord();
                dataRecord.setTimeAndZone(ralviza.DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
                // Type 21 marks a saved month report.
                dataRecord.setType(21);
                dataRecord.setValue(ralviza.DataUtils.toJson(sleepReport, SleepReport.class));
                long id = CursorReader.getInstance().save(dataRecord);
                if(id>0) {
                    BusHolder.getBus().post(LongValue.of(id));
                }
            }

            // Stores startDate rather than endDate as the week code does, since the next run adds
            // one month to it. As with weeks, the month is marked done even when nothing was
            // saved, and the recursion continues until a month is not yet due.
            LightProvider.putScspString("key_month_report", startDate);

            // 递归，看还有没有未生成的报告
            generateMonthReport();
        }

    }

    /**
     * Entry point that uses the application context; each report type is started on its own, and
     * only if its own due check passes.
     */
    public static void startReports() {
        startWeekReport(LightApplication.getInstance());
        startMonthReport(LightApplication.getInstance());
    }
}
