/*
 * Exercises NewHomeActivity and the screens it opens, with a fresh cloud server and a Bracelet
 * started before each test. The tests cover readings picked on the measure panel, continuous heart
 * rate and its detail, measuring guests, the family pop-up, and the week-report, failure-tip and
 * charging cases. Records come either from the bracelet after SignedIn.bindFromSettings or are
 * written through CursorReader before home opens. openHome enters through LoadingActivity, follow
 * and openGuestMode build the activity last started, and text, readings and toggle read and drive
 * views. Timed work is advanced with the main looper's idleFor and awaited through Host.await.
 */
package com.evdenor.light.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.StartedServices;
import com.evdenor.light.activity.FamilyMemberFragmentActivity;
import com.evdenor.light.activity.LoadingActivity;
import com.evdenor.light.activity.set.BraceletSettingActivity;
import com.evdenor.light.model.UserModel;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.DeviceInfo2;
import ralviza.SportHourModel;
import ralviza.UserLoginTask;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewHomeActivityTest {

    private CloudServer cloud;
    private Application app;
    /**
     * Kept so a test can push messages or state, such as charging, from the bracelet side.
     */
    private Bracelet bracelet;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
        bracelet = Bracelet.start(app);
    }



    /** The app started again: the splash leads home. */
    private NewHomeActivity openHome() throws Exception {
        // Cleared first, so the start awaited below is the one LoadingActivity makes and not one
        // left over from an earlier screen.
        shadowOf(app).clearNextStartedActivities();
        Host.draw(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        // The splash may start home only after a delay, so this polls until some activity start is
        // recorded.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        Host.draw(home);
        return home;
    }

    /**
     * Pops the next started intent, asserts its target is type and builds that activity from it,
     * so each call consumes exactly one start, in order.
     */
    private <T extends Activity> T follow(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the window's decor view lets the id sit anywhere in the screen's layout.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The texts of a card's readings, as "title value". */
    private static ArrayList<String> readings(View card) {
        ArrayList<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.mm_first_row_first_column, R.id.mm_first_row_second_column,
                R.id.mm_second_row_first_column, R.id.mm_second_row_second_column, R.id.mm_third_row_first_column}) {
            // Only shown cells are counted, so the list's size tells how many readings a card
            // displays.
            if (card.findViewById(id).isShown()) {
                // Each cell is read as its title and value joined by one space, the form the tests
                // match against.
                out.add(text(card.findViewById(id), R.id.tv_title) + " " + text(card.findViewById(id), R.id.tv_value));
            }
        }
        return out;
    }

    /** Home's measure panel, then its guest mode, shown. */
    private ActivityController<GuestActivity> openGuestMode(NewHomeActivity home) {
        // Opens the measure panel, then picks measuring another person, which starts
        // GuestActivity.
        home.findViewById(R.id.iv_measuring).performClick();
        home.findViewById(R.id.ll_measuring_other).performClick();
        // The controller is returned rather than the activity, so a test can destroy the guest
        // screen after it finishes.
        ActivityController<GuestActivity> shown = Robolectric.buildActivity(GuestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().windowFocusChanged(true);
        Host.draw(shown.get());
        return shown;
    }

    private static void toggle(Activity screen, int... boxes) {
        for (int box : boxes) {
            // Each id is a row holding a cb_item checkbox; a click flips it, so naming the same
            // row twice leaves it as it was.
            screen.findViewById(box).findViewById(R.id.cb_item).performClick();
        }
    }

    @Test
    public void homeShowsTheDayAndMeasuresWhatTheWearerPicks() throws Exception {
        SignedIn.wearer(cloud, "13800000611");
        SignedIn.bindFromSettings();
        NewHomeActivity home = openHome();
        // The condition never holds, so the call just spends Host.await's full wait and lets the
        // bracelet sync settle; its result is ignored.
        Host.await(() -> false);
        assertEquals("Wearer", text(home, R.id.tv_name));
        View heart = home.findViewById(R.id.mt_heart);
        assertTrue(text(heart, R.id.tv_value_c1).matches("\\d+")); // synced from the bracelet

        home.findViewById(R.id.iv_measuring).performClick();
        // Unticking mood and fatigue leaves three readings, and the tip is expected to be
        // formatted with 3 and 30.
        toggle(home, R.id.cb_measuring_mood, R.id.cb_measuring_fatigue);
        assertEquals(app.getString(R.string.main_measuring_tip, 3, 30), text(home, R.id.tv_spend_time));
        home.findViewById(R.id.tv_measuring).performClick();
        assertEquals(app.getString(R.string.ui_home_start_check), ShadowToast.getTextOfLatestToast());
        ViewGroup cards = home.findViewById(R.id.ll_manual_view);
        // Looper time is moved past the measurement before its card is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        // The newest card is first in ll_manual_view, and it counts as ready once it holds an
        // mst_quick_title.
        assertTrue(Host.await(() -> cards.getChildAt(0).findViewById(R.id.mst_quick_title) != null));
        ArrayList<String> shown = readings(cards.getChildAt(0));
        assertEquals(shown.toString(), 3, shown.size());
        // The second reading must be the ui_home_sub_xueya title followed by two numbers joined by
        // a slash.
        assertTrue(shown.toString(), shown.get(1).matches(app.getString(R.string.ui_home_sub_xueya) + " \\d+/\\d+"));

        home.findViewById(R.id.iv_measuring).performClick();
        // Flipping all five from the last choice (heart, ambulatory, breath on; mood, fatigue off)
        // leaves only mood and fatigue ticked.
        toggle(home, R.id.cb_measuring_heart, R.id.cb_measuring_ambulatory, R.id.cb_measuring_breath,
                R.id.cb_measuring_mood, R.id.cb_measuring_fatigue); // the last choice is kept
        home.findViewById(R.id.tv_measuring).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(122));
        Host.await(() -> false);
        shown = readings(cards.getChildAt(0));
        assertEquals(shown.toString(), 2, shown.size());
        // The card lists fatigue before mood, the reverse of the order in which they were ticked.
        assertTrue(shown.toString(), shown.get(0).startsWith(app.getString(R.string.ui_home_fatigue)));
        assertTrue(shown.toString(), shown.get(1).startsWith(app.getString(R.string.ui_home_mood)));
    }

    @Test
    public void continuousHeartRateIsTakenAndItsDetailOpens() throws Exception {
        SignedIn.wearer(cloud, "13800000612");
        SignedIn.bindFromSettings();
        NewHomeActivity home = openHome();
        Host.await(() -> false);
        home.findViewById(R.id.iv_measuring).performClick();
        home.findViewById(R.id.ll_measuring_chr).performClick();
        ContinuesHRActivity chr = follow(ContinuesHRActivity.class);
        View start = chr.findViewById(R.id.tv_start);
        // Press and release are sent as separate DOWN and UP events, so the button is held until
        // its label reads chr_stop.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.await(() -> text(chr, R.id.tv_start).equals(app.getString(R.string.chr_stop))); // the ring fills
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // 65 seconds of looper time let heart-rate samples arrive before hr_value is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        Host.await(() -> false);
        assertTrue(text(chr, R.id.hr_value).matches("\\d+"));

        // A second press and release on the same button, now labelled chr_stop, ends the session;
        // the screen then finishes and starts the detail screen.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.await(chr::isFinishing);
        ContinuesHRDetailActivity detail = follow(ContinuesHRDetailActivity.class);
        Host.draw(detail);
        assertEquals(app.getString(R.string.ui_chr_style_sport), text(detail, R.id.tv_style));
    }

    @Test
    public void continuousHeartRateWithNoSamplesIsLeftWithBack() throws Exception {
        SignedIn.wearer(cloud, "13800000617");
        // A record with an empty hearts array, stamped one minute back in the current zone offset,
        // saved locally with no bracelet bound.
        DataRecord empty = new DataRecord(); // left by an earlier session that got no samples
        empty.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis() - 60000);
        empty.setType(19);
        empty.setValue("{\"hearts\":[]}");
        CursorReader.getInstance().save(empty);
        NewHomeActivity home = openHome();
        ViewGroup cards = home.findViewById(R.id.ll_manual_view);
        assertTrue(Host.await(() -> cards.getChildCount() == 2)); // its card above the welcome
        cards.getChildAt(0).performClick();
        // Built from the intent the card click started; the controller is kept so destroy can run
        // at the end.
        ActivityController<ContinuesHRDetailActivity> shown = Robolectric.buildActivity(ContinuesHRDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().windowFocusChanged(true);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The detail screen shows a notice at once, and its title must be
        // ui_chr_invalid_check_tip.
        assertEquals(app.getString(R.string.ui_chr_invalid_check_tip), text(notice.getWindow().getDecorView(), R.id.dlg_title));
        notice.onBackPressed(); // the notice dismissed, then back
        shown.get().onBackPressed();
        // The failure message is the latest dialog's title, so a failure shows which dialog was up
        // instead of the screen finishing.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dlg_title), shown.get().isFinishing());
        shown.destroy();
    }

    @Test
    public void guestIsMeasuredFromTheHomeAndKept() throws Exception {
        SignedIn.wearer(cloud, "13800000613");
        SignedIn.bindFromSettings();
        NewHomeActivity home = openHome();
        Host.await(() -> false);
        ActivityController<GuestActivity> screen = openGuestMode(home);
        GuestActivity guest = screen.get();
        ((TextView) guest.findViewById(R.id.user_name)).setText("Guest Bo");
        ((TextView) guest.findViewById(R.id.user_height)).setText("160");
        // Name, height and female are set, then measuring starts from the panel with its choice
        // left unchanged.
        guest.findViewById(R.id.ll_female).performClick();
        guest.findViewById(R.id.iv_measuring).performClick();
        guest.findViewById(R.id.tv_measuring).performClick();
        // Starting a guest measurement closes the guest screen at once; the readings appear on the
        // home.
        assertTrue(guest.isFinishing());
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(152));
        Host.await(() -> false);
        ViewGroup cards = home.findViewById(R.id.ll_manual_view);
        // With nothing unticked, all five cells of the guest's card are shown.
        assertEquals(5, readings(cards.getChildAt(0)).size());

        // a second, new guest measured for heart rate only
        screen = openGuestMode(home);
        guest = screen.get();
        ExpandableListView newGuest = guest.findViewById(R.id.elv_new_guest);
        // Clicking the first row of elv_new_guest at position 0 opens the form for a new guest.
        newGuest.performItemClick(newGuest.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle(); // the form opens
        ((TextView) guest.findViewById(R.id.user_name)).setText("Wu Gang");
        ((TextView) guest.findViewById(R.id.user_weight)).setText("70");
        guest.findViewById(R.id.iv_measuring).performClick();
        // Unticking four of the five leaves heart rate only, hence the single reading expected
        // below.
        toggle(guest, R.id.cb_measuring_ambulatory, R.id.cb_measuring_breath, R.id.cb_measuring_mood, R.id.cb_measuring_fatigue);
        guest.findViewById(R.id.tv_measuring).performClick();
        assertTrue(guest.isFinishing());
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(122));
        Host.await(() -> false);
        assertEquals(1, readings(cards.getChildAt(0)).size());
        // The newer guest's card sits first and the earlier guest's second.
        assertEquals("Wu Gang", text(cards.getChildAt(0).findViewById(R.id.mst_quick_title), R.id.tv_title));
        assertEquals("Guest Bo", text(cards.getChildAt(1).findViewById(R.id.mst_quick_title), R.id.tv_title));

        // Opened without extras, GuestActivity lists saved guests in elv_guest; each name must
        // appear exactly once, so a measured guest is kept and not duplicated.
        guest = Robolectric.buildActivity(GuestActivity.class).setup().windowFocusChanged(true).get();
        Host.draw(guest);
        for (String name : new String[]{"Guest Bo", "Wu Gang"}) {
            ArrayList<View> found = new ArrayList<>();
            guest.findViewById(R.id.elv_guest).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(name, 1, found.size());
        }
    }

    @Test
    public void familyPopUpListsTheMembersAndOpensOne() throws Exception {
        SignedIn.follow(cloud, "13800000614", "13800000615");
        NewHomeActivity home = openHome();
        home.findViewById(R.id.family_layout).performClick();
        // One second of looper time lets the pop-up show before its items are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = home.findViewById(R.id.family_item1);
        assertEquals("Member 13800000615", text(item, R.id.family_name));
        // Only one member is followed, so the second item slot stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.family_item2).getVisibility());
        item.performClick();
        // The chosen member's uid must reach the data screen as extra.uid.
        assertEquals(SignedIn.uid("13800000615"), follow(FamilyMemberFragmentActivity.class).getIntent().getStringExtra("extra.uid"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Choosing a member also closes the pop-up.
        assertEquals(View.GONE, home.findViewById(R.id.family_popup_layout).getVisibility());
    }

    @Test
    public void weekReportTipAndChargingShowOnTheHome() throws Exception {
        SignedIn.wearer(cloud, "13800000616");
        Calendar day = DataUtils.getWeekStart(Calendar.getInstance());
        // With this week's start as day 0, the records land on days -13, -12 and -11, all in the
        // week two before the current one, each at noon.
        day.add(Calendar.DAY_OF_MONTH, -13);
        day.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < 3; i++, day.add(Calendar.DAY_OF_MONTH, 1)) { // synced from the bracelet weeks ago
            SportHourModel sport = new SportHourModel();
            // Steps of 4000, 5000 and 6000 for the three days.
            sport.walkSteps = 4000 + 1000 * i;
            DataRecord steps = new DataRecord();
            steps.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), day.getTimeInMillis());
            steps.setType(7);
            steps.setValue(DataUtils.toJson(sport, SportHourModel.class));
            CursorReader.getInstance().save(steps);
            DataRecord sleep = new DataRecord();
            sleep.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), day.getTimeInMillis());
            sleep.setType(8);
            sleep.setValue("{\"ds\":120,\"ls\":300}");
            CursorReader.getInstance().save(sleep);
        }
        SignedIn.bindFromSettings();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // today's records synced, the reports due
        // run() is called on every poll and the false keeps polling for the whole wait, so
        // services started along the way keep being run.
        Host.await(() -> StartedServices.run() && false);
        NewHomeActivity home = openHome();
        ViewGroup cards = home.findViewById(R.id.ll_manual_view);
        assertTrue(Host.await(() -> cards.getChildCount() == 2));
        // The week-report card must be first, titled ui_home_sub_zhoubao.
        assertEquals(app.getString(R.string.ui_home_sub_zhoubao), text(cards.getChildAt(0), R.id.tv_title));
        cards.getChildAt(0).performClick();
        // Clicking the card must start WeekReportActivityV2.
        follow(WeekReportActivityV2.class);

        // the bracelet reports a failed measurement (its stand-in sends that status for an empty request)
        Method send = Bracelet.class.getDeclaredMethod("send", byte[][].class);
        send.setAccessible(true);
        // The byte array is cast to Object so invoke passes it as the single argument instead of
        // spreading it as the varargs array.
        send.invoke(bracelet, (Object) new byte[][]{{0x15, 5}});
        // The failure tip is added on top as a third card.
        Host.await(() -> cards.getChildCount() == 3);
        View tip = cards.getChildAt(0);
        assertEquals(app.getString(R.string.main_measuring_fail_first_tip) + app.getString(R.string.main_measuring_fail_second_tip),
                text(tip, R.id.tv_tip_info));
        tip.findViewById(R.id.iv_tip_close).performClick();
        // Closing the tip removes its card at once, without an await.
        assertEquals(2, cards.getChildCount());

        bracelet.setCharging(true);
        Host.await(() -> false);
        // With the bracelet charging, tapping the measure button must give the
        // ui_chr_charge_can_not_start toast.
        home.findViewById(R.id.iv_measuring).performClick();
        assertEquals(app.getString(R.string.ui_chr_charge_can_not_start), ShadowToast.getTextOfLatestToast());
    }
}
