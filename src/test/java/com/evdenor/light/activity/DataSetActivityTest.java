package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.home.NewHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralviza.BloodPressureDao;
import ralviza.BloodPressureRecord;
import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.DatabaseManager;
import ralviza.FatigueRecord;
import ralviza.HomeSubDataModel;
import ralviza.HeartRateData;
import ralviza.SportRecord;
import standin.CloudServer;

/** My records: the data history screen the home screen opens, by date, by category and as a journal. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DataSetActivityTest {

    /**
     * Set anew before each test by Host.start and read only by the sign-in helpers, which register
     * the test's user.
     */
    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** A reading of the bracelet's automatic measurement, stored the way the link service stores it. */
    public static void measured(long time, int sbp, int dbp, int hr, int rr) {
        // Builds the record field by field and inserts it through the DAO into the app's own
        // database, so the screens find it like any stored reading; time is in epoch milliseconds.
        BloodPressureRecord r = new BloodPressureRecord();
        r.timeZone = DataUtils.getTimeZoneOffsetQuarters();
        r.time = time;
        r.bpHigh = sbp;
        r.bpLow = dbp;
        r.heartRate = hr;
        r.breathRate = rr;
        r.type = 0x02;
        SQLiteDatabase db = DatabaseManager.getInstance(LightApplication.getInstance()).openDatabase();
        BloodPressureDao.getInstance().insertRecord(db, r);
    }

    /** Shows the screen the app asked for last, as Android would. */
    public static Activity next() throws Exception {
        // Each call consumes one recorded start; when none is left, intent is null and the next
        // line fails, so a screen must have been started since the last call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs create, start and resume, and windowFocusChanged(true) gives the window focus
        // as a shown screen would have.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().windowFocusChanged(true).get();
        Host.draw(screen);
        return screen;
    }

    /**
     * Signs in, opens the home screen and taps its data button; before that, a continuous heart-rate
     * session is stored, as the link service stores one, for each given average.
     */
    private ActivityController<DataSetActivity> openDataHistory(String phone, int... sessions) throws Exception {
        SignedIn.login(cloud, phone, "Records");
        java.util.Calendar day = java.util.Calendar.getInstance();
        DataUtils.clearTimeOfDay(day);
        // Halfway between local midnight and now, so the reading is earlier than now but still
        // today: at 14:00 this gives 07:00.
        long earlier = (day.getTimeInMillis() + System.currentTimeMillis()) / 2;
        measured(earlier, 128, 82, 72, 16); // earlier today
        for (int average : sessions) {
            SportRecord session = new SportRecord();
            session.averageHeart = average;
            DataRecord entry = new DataRecord();
            // Each session is stamped halfway between midnight and the reading, 03:30 in the 14:00
            // example, so it is older than the reading; several sessions share that one time.
            entry.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), (day.getTimeInMillis() + earlier) / 2);
            entry.setType(19);
            entry.setValue(DataUtils.toJson(session, SportRecord.class));
            CursorReader.getInstance().save(entry);
        }
        // The screen is reached through the home screen's button rather than built directly, so
        // the intent is the one the app really sends; the assertion checks the button opened this
        // screen.
        Activity home = Robolectric.buildActivity(NewHomeActivity.class).setup().windowFocusChanged(true).get();
        home.findViewById(R.id.ll_datas).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DataSetActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned, not only the activity, so tests can pause and resume the
        // screen around the ones it opens.
        ActivityController<DataSetActivity> data =
                Robolectric.buildActivity(DataSetActivity.class, intent).setup().windowFocusChanged(true);
        Host.draw(data.get());
        return data;
    }

    /**
     * Switches tabs through TabHost directly, with no touch.
     */
    private static void showTab(Activity data, int tab) {
        ((TabHost) data.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        Host.draw(data);
    }

    /** Today's group, open: the welcome entry, the three values of the reading and the sessions. */
    private static boolean todayIsListed(ExpandableListView days, int sessions) {
        // With one session the open group must have 5 children; a second day group, a collapsed
        // group or a missing row makes it false.
        return days.getExpandableListAdapter().getGroupCount() == 1
                && days.getExpandableListAdapter().getChildrenCount(0) == 4 + sessions && days.isGroupExpanded(0);
    }

    /**
     * Searches from the window's decor view, so any view in the activity's window is found.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * A missing id fails with a NullPointerException and a view that is not a TextView with a
     * ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsByDateListTodayAndOpenTheMeasure() throws Exception {
        Activity data = openDataHistory("13700070001", 94).get();
        ExpandableListView days = data.findViewById(R.id.listview);
        // The list is polled until today's group is complete, rather than checked once right after
        // setup.
        assertTrue(Host.await(() -> todayIsListed(days, 1)));
        Host.draw(data);
        List<String> heartRates = new ArrayList<>();
        ExpandableListAdapter today = days.getExpandableListAdapter();
        int rows = today.getChildrenCount(0);
        // getChildView is asked with no recycled view, so every child row is bound fresh,
        // including rows not laid out on screen; only rows titled with the heart-rate label count.
        for (int i = 0; i < rows; i++) { // the rows as the list binds them, shown or below
            View row = today.getChildView(0, i, i == rows - 1, null, days);
            TextView title = row.findViewById(R.id.title);
            if (title != null && data.getString(R.string.ui_home_sub_xinlv).contentEquals(title.getText())) {
                heartRates.add(text(row, R.id.value));
            }
        }
        String unit = " " + data.getString(R.string.ui_home_sub_xinlv_unit);
        // The reading at 07:00 in the example is newer than the session at 03:30, so its 72 comes
        // before the session's average of 94.
        assertEquals(Arrays.asList("72" + unit, "94" + unit), heartRates); // the reading, the session
        // performItemClick takes a flat position over group and child rows, so position 2 is the
        // first value row; getChildAt uses the same index while the list is at its top.
        int bp = 1 + 1; // group row, welcome entry, then the newest value: blood pressure
        days.performItemClick(days.getChildAt(bp), bp, days.getItemIdAtPosition(bp));
        Activity detail = next();
        assertEquals("128/82", text(detail, R.id.bp_value));
    }

    /** Each tab shows its label in the strip, and a tap on the label turns the pager to its page. */
    @Test
    public void eachTabShowsItsLabelAndATapOnItTurnsThePager() throws Exception {
        Activity data = openDataHistory("13700070004").get();
        View screen = data.getWindow().getDecorView();
        ViewPager pager = data.findViewById(R.id.view_pager);
        int[] labels = {R.string.data_history_journal, R.string.data_history_by_category, R.string.data_history_by_date};
        for (int i = 0; i < labels.length; i++) {
            View label = HulkMember.find(data.findViewById(android.R.id.tabs), labels[i]);
            int[] at = new int[2];
            label.getLocationInWindow(at);
            float x = at[0] + label.getWidth() / 2f, y = at[1] + label.getHeight() / 2f;
            // A real down and up at the label's centre, in window coordinates, goes through the
            // tab strip's own touch handling.
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            // Runs what the click posted to the main looper before the pager is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The labels run journal, by category, by date and the pages the other way round, so
            // label i must show page 2 - i: the journal, at index 0, turns to page 2.
            assertEquals(labels.length - 1 - i, pager.getCurrentItem());
        }
    }

    @Test
    public void byCategoryListsTheHistoryOfOneMeasure() throws Exception {
        Activity data = openDataHistory("13700070002").get();
        // Tab 1 is the by-category page, between the journal on page 2 and by date on page 0.
        showTab(data, 1);
        data.findViewById(R.id.heart_rate).performClick();
        Activity history = next();
        ListView rows = history.findViewById(R.id.listview);
        // No sessions are stored here, only the one reading from openDataHistory, so the
        // heart-rate history has a single row.
        assertEquals(1, rows.getCount());
        // The shadow list must create its item views before position 0 can be clicked.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        // The detail shows the heart rate 72 that openDataHistory stored through measured.
        assertEquals("72", text(next(), R.id.hr_value));
    }

    @Test
    public void journalKeepsAFavouriteWithItsNoteUntilRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<DataSetActivity> screen = openDataHistory("13700070003");
        Activity data = screen.get();
        ExpandableListView days = data.findViewById(R.id.listview);
        assertTrue(Host.await(() -> todayIsListed(days, 0)));
        Host.draw(data);
        // Position 2 is again the first value row of today, past the group row and the welcome
        // entry.
        days.performItemClick(days.getChildAt(2), 2, days.getItemIdAtPosition(2));
        // The data screen is paused before the detail opens and resumed after the dialog is
        // confirmed, the order Android uses when a screen is covered and then comes back.
        screen.pause();
        next().findViewById(R.id.ll_favorite_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.journal_record_btn).performClick();
        screen.resume();

        showTab(data, 2);
        RecyclerView entries = data.findViewById(R.id.recycler_view);
        // Both counts are awaited: the adapter must hold the one favourite, and the RecyclerView
        // must have laid out its row before getChildAt(0) can be tapped.
        assertTrue(Host.await(() -> entries.getAdapter().getItemCount() == 1 && entries.getChildCount() == 1));
        entries.getChildAt(0).performClick();
        screen.pause();
        Activity entry = next();
        // The edit button is tapped once before the note is typed and once after; the note is then
        // read back from the database, not from the screen.
        entry.findViewById(R.id.iv_edit).performClick();
        ((EditText) entry.findViewById(R.id.memo_edit)).setText("after lunch");
        entry.findViewById(R.id.iv_edit).performClick();
        DataRecord stored = CursorReader.readList(CursorReader.queryAll(app)).get(0);
        // The stored JSON value is the failure message, so a mismatch shows what was saved.
        assertTrue(stored.getValue(), stored.getValue().contains("after lunch"));

        entry.findViewById(R.id.iv_share).performClick(); // the title bar's right button deletes
        // Confirming removes the entry; after resume both the journal list and the table must be
        // empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        screen.resume();
        assertTrue(Host.await(() -> entries.getAdapter().getItemCount() == 0));
        assertEquals(0, CursorReader.readList(CursorReader.queryAll(app)).size());
    }

    /** A single blood-pressure reading that an earlier version kept as a favourite opens from the journal. */
    @Test
    public void journalOpensAFavouriteSingleBloodPressureReading() throws Exception {
        SignedIn.login(cloud, "13700070005", "Records");
        HeartRateData reading = new HeartRateData();
        reading.bpHigh = 135;
        reading.bpLow = 85;
        // Type 5 with a HeartRateData body that carries only the two pressures, saved already
        // marked as a favourite.
        DataRecord entry = new DataRecord();
        entry.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        entry.setType(5);
        entry.setValue(DataUtils.toJson(reading, HeartRateData.class));
        entry.favorite = true;
        CursorReader.getInstance().save(entry);
        // This test stores its own entry instead of calling openDataHistory, so it opens the data
        // screen from the home button and shows it with next().
        Robolectric.buildActivity(NewHomeActivity.class).setup().get().findViewById(R.id.ll_datas).performClick();
        Activity data = next();
        showTab(data, 2);
        RecyclerView entries = data.findViewById(R.id.recycler_view);
        assertTrue(Host.await(() -> entries.getAdapter().getItemCount() == 1 && entries.getChildCount() == 1));
        entries.getChildAt(0).performClick();
        View row = next().findViewById(R.id.item); // the reading's value row
        assertEquals(data.getString(R.string.ui_home_sub_xueya), text(row, R.id.tv_title));
        // The value row must read the blood-pressure title and high over low: 135/85.
        assertEquals("135/85", text(row, R.id.tv_value));
    }

    /**
     * Two fatigue readings of today, as an earlier version kept them, and an earlier blood-pressure reading:
     * the day lists its body state first, a note on it marks the newer reading, and the journal shows the
     * day's fatigue bar.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bodyStateNoteMarksTheNewestReadingAndTheJournalShowsItsFatigue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.login(cloud, "13700070006", "Records");
        long now = System.currentTimeMillis();
        // Two fatigue entries, one and two seconds before now, both with value 2.
        for (long time : new long[]{now - 1000, now - 2000}) { // newer first, as queries return them
            FatigueRecord reading = new FatigueRecord();
            reading.value = 2;
            DataRecord entry = new DataRecord();
            entry.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), time);
            entry.setType(10);
            entry.setValue(DataUtils.toJson(reading, FatigueRecord.class));
            CursorReader.getInstance().save(entry);
        }
        java.util.Calendar day = java.util.Calendar.getInstance();
        DataUtils.clearTimeOfDay(day);
        // Halfway between midnight and now, so this reading is older than both fatigue entries.
        measured((day.getTimeInMillis() + now) / 2, 128, 82, 72, 16); // earlier today
        Robolectric.buildActivity(NewHomeActivity.class).setup().get().findViewById(R.id.ll_datas).performClick();
        ActivityController<DataSetActivity> screen = Robolectric.buildActivity(DataSetActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().windowFocusChanged(true);
        Activity data = screen.get();
        ExpandableListView days = data.findViewById(R.id.listview);
        assertTrue(Host.await(() -> days.getExpandableListAdapter().getGroupCount() == 1));
        Host.draw(data);
        // getChild takes the child index, which is the flat position minus 1 for the group row.
        // The loop moves row past every leading child of type 2, so it ends on the flat position
        // of the first other child, which must be of type 22.
        int row = 1; // past the group row and the welcome entry, newest first: the body state, then the reading
        while (((HomeSubDataModel) days.getExpandableListAdapter().getChild(0, row - 1)).getType() == 2) {
            row++;
        }
        assertEquals(22, ((HomeSubDataModel) days.getExpandableListAdapter().getChild(0, row - 1)).getType());
        days.performItemClick(days.getChildAt(row), row, days.getItemIdAtPosition(row));
        screen.pause();
        next().findViewById(R.id.ll_favorite_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.journal_record_btn).performClick();
        screen.resume();
        List<Long> favourites = new ArrayList<>();
        // Reads the table directly: among type 10 entries only the newer one, at now - 1000, may
        // be marked favourite.
        for (DataRecord stored : CursorReader.readList(DatabaseManager.getInstance(app).openDatabase()
                .rawQuery("select * from home_table where type = 10 and favorite = 1", null))) {
            favourites.add(stored.getTime());
        }
        assertEquals(Arrays.asList(now - 1000), favourites);

        showTab(data, 2);
        RecyclerView entries = data.findViewById(R.id.recycler_view);
        assertTrue(Host.await(() -> entries.getAdapter().getItemCount() == 1 && entries.getChildCount() == 1));
        entries.getChildAt(0).performClick();
        View bar = next().findViewById(R.id.journal_fatigue_view);
        // The bar must have a nonzero size or createBitmap throws; with native graphics mode the
        // drawn pixels are real, and the centre one must be the mild fatigue colour.
        Bitmap shown = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shown));
        assertEquals(app.getColor(R.color.journal_fatigue_mild), shown.getPixel(bar.getWidth() / 2, bar.getHeight() / 2));
    }
}
