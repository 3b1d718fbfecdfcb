/*
 * Turns stored daily records into week and month reports, then checks how the report list and
 * report screens show them. Records are saved straight through CursorReader, the sync markers are
 * set to today, and the report service is started. runStartedReports then drains Robolectric's
 * started-service queue and runs each TimedReportService start on the test thread. The list is
 * built, an item is clicked, and the report screen is built from the intent that click started.
 * One test also runs day formatting on two threads at once.
 */
package com.evdenor.light.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.ReportListActivity;
import com.evdenor.light.activity.home.MonthReportActivityV2;
import com.evdenor.light.activity.home.WeekReportActivityV2;

import com.evdenor.light.Host;
import com.evdenor.light.provider.LightProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.DatabaseManager;
import ralviza.SportHourModel;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TimedReportServiceTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    /**
     * Saves one record at the given day's time, stamped with the current zone offset in quarter
     * hours, so each test controls which week or month the record falls in.
     */
    private static void store(int type, String value, Calendar day) {
        DataRecord record = new DataRecord();
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), day.getTimeInMillis());
        record.setType(type);
        record.setValue(value);
        CursorReader.getInstance().save(record);
    }

    /** The data of the days up to today synced, then the reports due made, as after the bracelet's sync. */
    private static void runReports(Application app) {
        synced();
        TimedReportService.startReports();
        runStartedReports(app);
    }

    /** The bracelet's data synced up to today. */
    public static void synced() {
        // Both markers are set to today, so the service treats every day up to today as synced and
        // can make the reports due.
        String today = DataUtils.formatDayOf(Calendar.getInstance());
        LightProvider.putScspString("latest_data_date", today);
        LightProvider.putScspString("latest_sport_data_date", today);
    }

    /** Runs the report service for each start the app asked for, as Android would. */
    public static void runStartedReports(Application app) {
        // Robolectric records each startService call without running it. This loop pops starts
        // until the queue is empty, builds the report service for each start meant for it and
        // calls onHandleIntent directly. Starts of other services are taken off the queue and
        // dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (TimedReportService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(TimedReportService.class, started).create().get().onHandleIntent(started);
            }
        }
    }

    @Test
    public void weekOfSyncedDataBecomesAWeekReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Thirteen days before this week's start is the second day of the week before last. The
        // three records therefore fall on that week's second to fourth days, a whole week in the
        // past.
        Calendar day = DataUtils.getWeekStart(Calendar.getInstance());
        day.add(Calendar.DAY_OF_MONTH, -13);
        // Noon keeps each record away from the midnight edges of its day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < 3; i++) {
            SportHourModel sport = new SportHourModel();
            // The three days get 4000, 5000 and 6000 steps.
            sport.walkSteps = 4000 + 1000 * i;
            store(7, DataUtils.toJson(sport, SportHourModel.class), day);
            store(8, "{\"ds\":120,\"ls\":300}", day);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        runReports(app);

        Activity list = Robolectric.buildActivity(ReportListActivity.class,
                new Intent(app, ReportListActivity.class).putExtra("tab", "week_report")).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        shadowOf(rows).populateItems();
        // Only one week has data, so exactly one report is listed.
        assertEquals(1, rows.getCount());
        shadowOf(rows).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(WeekReportActivityV2.class, open).setup().get();
        Host.draw(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sport_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sleep_layout).getVisibility());
        // No blood pressure records were stored, so that section stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.bp_layout).getVisibility());
        String sport = ((TextView) screen.findViewById(R.id.sport_statics)).getText().toString();
        assertTrue(sport, sport.contains(app.getString(R.string.wr_sport_d_title)));
    }

    /** In Germany a month's first week needs four days: a week ending on the 1st to 3rd is still listed as week 1. */
    @Test
    public void weekEndingEarlyInAMonthIsListedAsItsFirstWeekInGermany() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so it is switched only for this test and restored in
        // finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            Calendar day = DataUtils.getWeekStart(Calendar.getInstance());
            // Steps back a week at a time until the week starts on the 1st to 3rd, then goes back
            // one more week. For example, a week starting on the 3rd leads to the week seven days
            // earlier, which has only its last two days in the new month.
            while (day.get(Calendar.DAY_OF_MONTH) > 3) {
                day.add(Calendar.DAY_OF_MONTH, -7);
            }
            day.add(Calendar.DAY_OF_MONTH, -7);
            // The week-report marker is set to the chosen week's start, in the same form the last
            // test reads back after a run.
            LightProvider.putScspString("key_week_report", DataUtils.formatDayOf(day));
            day.set(Calendar.HOUR_OF_DAY, 12);
            for (int i = 0; i < 3; i++) {
                // The day moves forward before each store, so the records fall on the week's
                // second to fourth days.
                day.add(Calendar.DAY_OF_MONTH, 1);
                store(8, "{\"ds\":120,\"ls\":300}", day);
            }
            runReports(app);

            Activity list = Robolectric.buildActivity(ReportListActivity.class,
                    new Intent(app, ReportListActivity.class).putExtra("tab", "week_report")).setup().get();
            ListView rows = list.findViewById(R.id.listview);
            shadowOf(rows).populateItems();
            String title = ((TextView) rows.getChildAt(0).findViewById(R.id.tv_report_desc)).getText().toString();
            // Under the German week rules, the title ends with the first label of the
            // week-of-month array.
            assertTrue(title, title.endsWith(app.getResources().getStringArray(R.array.week_of_month)[0]));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** 6000 steps every other day of last month, 42000 in all. */
    public static void walkedLastMonth() {
        // Records go on the 1st, 3rd and so on up to the 13th of last month, each at noon: seven
        // days of 6000 steps, 42000 in all.
        Calendar day = DataUtils.getMonthStart(Calendar.getInstance());
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < 7; i++) {
            SportHourModel sport = new SportHourModel();
            sport.walkSteps = 6000;
            sport.length = 4000;
            store(7, DataUtils.toJson(sport, SportHourModel.class), day);
            day.add(Calendar.DAY_OF_MONTH, 2);
        }
    }

    @Test
    public void monthOfSyncedDataBecomesAMonthReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        walkedLastMonth();
        runReports(app);

        Activity list = Robolectric.buildActivity(ReportListActivity.class,
                new Intent(app, ReportListActivity.class).putExtra("tab", "month_report")).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getCount());
        shadowOf(rows).performItemClick(0);
        Activity screen = Robolectric.buildActivity(MonthReportActivityV2.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Host.draw(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sport_layout).getVisibility());
        // No sleep records were stored, so that section stays hidden, and the step count shown is
        // the month's sum.
        assertEquals(View.GONE, screen.findViewById(R.id.sleep_layout).getVisibility());
        assertEquals("42000", ((TextView) screen.findViewById(R.id.sport_step_count)).getText().toString());
    }

    /**
     * The report service steps its windows by day strings on its own thread while the screens and the bracelet
     * service write and read days on theirs: each day still reads back as itself.
     */
    @Test
    public void daysReadBackAsThemselvesWhileAnotherThreadUsesThem() throws Exception {
        // Each task walks 5000 consecutive days, formatting each day to a string and parsing it
        // back. The millis must match the Calendar's own, which holds only while parsing gives the
        // same time of day that parseCalendar did.
        Callable<Boolean> roundTrips = () -> {
            Calendar day = DataUtils.parseCalendar("20261130");
            for (int i = 0; i < 5000; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                if (DataUtils.parseDayMillis(DataUtils.formatDayOf(day)) != day.getTimeInMillis()) {
                    return false;
                }
            }
            return true;
        };
        // Two tasks run at once on a two-thread pool. get rethrows any exception from a task, and
        // each task must return true.
        for (Future<Boolean> thread : Executors.newFixedThreadPool(2).invokeAll(Arrays.asList(roundTrips, roundTrips))) {
            assertTrue(thread.get());
        }
    }

    @Test
    public void weekWithTwoDaysOfDataIsPassedOverWithoutAReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The two records fall on the second and third days of the week before last, fewer days
        // than a report needs.
        Calendar day = DataUtils.getWeekStart(Calendar.getInstance());
        day.add(Calendar.DAY_OF_MONTH, -13);
        day.set(Calendar.HOUR_OF_DAY, 12);
        store(7, "{\"walk\":5000}", day);
        day.add(Calendar.DAY_OF_MONTH, 1);
        store(7, "{\"walk\":5000}", day);
        runReports(app);

        // No report was made from the stored records.
        assertEquals(0, CursorReader.queryByDateRange(DatabaseManager.getInstance(app).openDatabase(), "0", "0", 20).size());
        Calendar lastWeekEnd = DataUtils.getWeekStart(Calendar.getInstance());
        // The week-report marker still moves on to this week's start, even though no report was
        // made.
        assertEquals(DataUtils.formatDayOf(lastWeekEnd), LightProvider.getScspString("key_week_report"));
    }
}
