/*
 * Seeds the local database and the journal with one kind of measurement per test. It then opens
 * the matching card of NewHomeActivity and reads the numbers its detail screen shows: heart rate
 * by day, the day's steps, a night's sleep, the body-state measure count and the history's mood
 * and fatigue counts. signIn must run first in each test, since it sets the zone and database
 * fields the seeding helpers use. The screen a tap opens is taken through
 * DataSetActivityTest.next.
 */
package com.evdenor.light.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.DataSetActivityTest;
import com.evdenor.light.activity.home.NewHomeActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ralviza.BodyState;
import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.DatabaseManager;
import ralviza.FatigueDao;
import ralviza.FatigueRecord;
import ralviza.MoodDao;
import ralviza.MoodModel;
import ralviza.SleepDao;
import ralviza.SleepRecord;
import ralviza.SportDayDao;
import ralviza.SportSleepModel;
import standin.CloudServer;

/** The detail screens of each measure, opened from the home screen's cards. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewFragmentActivityTest {

    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000L;

    private CloudServer cloud;
    /**
     * The offset from DataUtils.getTimeZoneOffsetQuarters, stamped on every record the helpers
     * write.
     */
    private int zone;
    private SQLiteDatabase db;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    private void signIn(String phone) throws Exception {
        SignedIn.login(cloud, phone, "Detail");
        // Read after login, and before any helper runs, since moodAndFatigue and the tests use
        // both fields.
        zone = DataUtils.getTimeZoneOffsetQuarters();
        db = DatabaseManager.getInstance(LightApplication.getInstance()).openDatabase();
    }

    /** Taps a card of the home screen and shows the detail screen it opens. */
    private static Activity fromHome(int card) throws Exception {
        // A new home screen is built for each card, so no state from an earlier tap is carried
        // over.
        Activity home = Robolectric.buildActivity(NewHomeActivity.class).setup().windowFocusChanged(true).get();
        home.findViewById(card).performClick();
        return DataSetActivityTest.next();
    }

    /** A time of today, the given number of minutes after midnight. */
    private static long today(int minutes) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        DataUtils.clearTimeOfDay(day);
        // Multiplying by 60000L keeps the sum in long arithmetic; today(60) is one o'clock in the
        // morning.
        return day.getTimeInMillis() + minutes * 60000L;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A mood and a fatigue reading of the bracelet, stored as the link service stores them. */
    private void moodAndFatigue(long time) {
        MoodModel mood = new MoodModel();
        mood.time = time;
        mood.timeZone = zone;
        mood.moodValue = 5;
        mood.positionX = 3;
        mood.type = 0x02;
        // The mood's parentId is the journal entry id that save returns, linking the row to its
        // journal entry; the fatigue reading is linked the same way.
        mood.parentId = CursorReader.getInstance().save(BodyState.toJournal(mood));
        MoodDao.getInstance().insertMood(db, mood);
        FatigueRecord fatigue = new FatigueRecord();
        // The fatigue reading comes one minute after the mood, within the same hour.
        fatigue.time = time + 60000L;
        fatigue.timeZone = zone;
        fatigue.value = 2;
        fatigue.type = 0x02;
        fatigue.parentId = CursorReader.getInstance().save(BodyState.toJournal(fatigue));
        FatigueDao.getInstance().insertRecord(db, fatigue);
    }

    @Test
    public void cardioDetailStepsBackToAnEarlierDay() throws Exception {
        signIn("13700070011");
        // The fourth argument is the value the heart-rate label is checked against: 66 on the
        // reading 50 hours back, 72 on the one an hour back, which the detail shows first.
        DataSetActivityTest.measured(System.currentTimeMillis() - 50 * HOUR, 118, 76, 66, 14);
        DataSetActivityTest.measured(System.currentTimeMillis() - HOUR, 128, 82, 72, 16);
        fromHome(R.id.ll_cardio).findViewById(R.id.heart_rate).performClick();
        Activity detail = DataSetActivityTest.next();
        assertEquals("72", text(detail, R.id.hr_value));
        detail.findViewById(R.id.detail_prev).performClick();
        // Gives the screen 300 ms to load and show the earlier day after the tap.
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("66", text(detail, R.id.hr_value));
    }

    @Test
    public void sportDetailAddsTheDaysSteps() throws Exception {
        signIn("13700070012");
        // Two walks of one minute each at 01:00 and 01:01, worth 300 and 500 steps; the day's
        // total shown must be 800.
        for (int i = 0; i < 2; i++) {
            SportSleepModel walk = new SportSleepModel();
            walk.setTimeAndZone(zone, today(60 + i));
            walk.setState(1);
            walk.setDuration(1);
            walk.setValue(300 + i * 200);
            SportDayDao.getInstance().insert(db, walk);
        }
        Activity detail = fromHome(R.id.ll_sport);
        assertEquals("800", text(detail, R.id.sport_step_value_day));
    }

    @Test
    public void sleepDetailShowsTheNight() throws Exception {
        signIn("13700070013");
        long wake = System.currentTimeMillis() - 600000L;
        long bed = wake - 7 * HOUR;
        // The night runs from bed to wake, seven hours, both in the same zone.
        SleepRecord night = new SleepRecord(zone, wake, zone, bed, 0);
        ArrayList<SportSleepModel> stages = new ArrayList<>();
        int[][] plan = {{32, 120}, {48, 150}, {16, 10}, {32, 140}}; // light, deep, awake, light (minutes)
        // Each stage starts where the last ended: 120 + 150 + 10 + 140 = 420 minutes, exactly the
        // seven hours from bed to wake.
        long at = bed;
        for (int[] stage : plan) {
            SportSleepModel m = new SportSleepModel();
            m.setTimeAndZone(zone, at);
            m.setState(stage[0]);
            m.setDuration(stage[1]);
            m.setValue(1);
            SleepDao.getInstance().insert(db, m);
            stages.add(m);
            at += stage[1] * 60000L;
        }
        // the night's summary, as the link service makes it at wake-up
        night.lightSleepTime = 260;
        night.deepSleepTime = 150;
        night.wakeTimes = 10;
        night.wakeCount = 1;
        night.samples = stages.toArray(new SportSleepModel[0]);
        // The score is recomputed from the summary just set, before the record is serialised into
        // the journal entry.
        night.resetScore();
        night.getScore();
        DataRecord entry = new DataRecord();
        entry.setType(8);
        entry.setTimeAndZone(zone, wake);
        entry.setValue(DataUtils.toJson(night, SleepRecord.class));
        CursorReader.getInstance().save(entry);
        // Ties every stage row between bed and wake to the journal entry just saved.
        SleepDao.getInstance().updateParentForRange(db, entry.getId(), bed, wake);

        Activity detail = fromHome(R.id.ll_sleep);
        TextView deep = detail.findViewById(R.id.sc_sleep_deep).findViewById(R.id.tv_hour);
        // 150 minutes of deep sleep show as 2 in the hour field (2 h 30).
        assertEquals("2", deep.getText().toString());
        TextView woke = detail.findViewById(R.id.sc_wakeup_count).findViewById(R.id.tv_count);
        assertEquals("1", woke.getText().toString());
    }

    @Test
    public void bodyStateDetailCountsTheHoursMeasured() throws Exception {
        signIn("13700070014");
        // Readings at 01:00 and 03:00 fall in two different hours, so the count shown is 2.
        moodAndFatigue(today(60));
        moodAndFatigue(today(180));
        Activity detail = fromHome(R.id.ll_body);
        detail.findViewById(R.id.tv_convert).performClick();
        assertEquals(detail.getString(R.string.body_state_measure_count, "2"), text(detail, R.id.tv_measure_count));
    }

    @Test
    public void historyOfBodyStateCountsTheReadings() throws Exception {
        signIn("13700070015");
        // A single reading, so the history should count one mood and one fatigue.
        moodAndFatigue(today(60));
        Activity data = fromHome(R.id.ll_datas);
        ((TabHost) data.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        data.findViewById(R.id.body_state).performClick();
        Activity history = DataSetActivityTest.next();
        // The history fills its counts in the background, so the mood count is awaited; the
        // fatigue count is read once the mood count has shown.
        assertTrue(Host.await(() -> text(history, R.id.mood_count).contains("1")));
        assertTrue(text(history, R.id.fatigue_count).contains("1"));
    }
}
