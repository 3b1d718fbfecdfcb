/*
 * Drives a Journey bracelet's measure modes through the real chain of screens, from loading and
 * home to profile and bracelet settings. It then visits the heart and body mode screens, and from
 * the body screen the hour picker. open() builds whichever screen the app started last and checks
 * its class. leave() finishes a screen and hands its result back to the caller, as the real stack
 * would. After confirming, the bracelet's received plan is compared, and settings is reopened to
 * check that the choices were kept.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.LoadingActivity;
import com.evdenor.light.activity.home.NewHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.Bracelet;
import standin.CloudServer;

/** The measure modes of a Journey, set from bracelet settings as its wearer would. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MeasureModeSettingActivityTest {

    private CloudServer cloud;
    /**
     * Application whose recorded activity starts open() reads.
     */
    private Application app;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The screen the app opened next, shown; it is left with {@link #leave}. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // Waits for a start to be recorded, since some screens start the next one asynchronously;
        // if none comes, getNextStartedActivity returns null and the next line fails.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().windowFocusChanged(true);
    }

    /** Leaves the screen (back, unless it finished itself), destroyed as Android would; the caller gets its result. */
    private static void leave(ActivityController<? extends Activity> shown, Activity caller) {
        Activity screen = shown.get();
        // Screens that finish themselves after a choice must not get a second back press.
        if (!screen.isFinishing()) {
            screen.onBackPressed();
        }
        // The controller is taken through pause, stop and destroy so the screen's teardown runs
        // before its result is delivered.
        shown.pause().stop().destroy();
        // The screen's own intent is passed as the request, so the caller's onActivityResult
        // receives the result code and data the screen set.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void wearerSetsTheMeasureModesOfAJourneyFromSettings() throws Exception {
        Bracelet bracelet = Bracelet.start(app, "Journey");
        SignedIn.wearer(cloud, "13800000181");
        SignedIn.bindFromSettings();
        // Drops any starts recorded while signing in and binding, so the first open() reads the
        // start LoadingActivity triggers.
        shadowOf(app).clearNextStartedActivities();
        Host.draw(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        Activity home = open(NewHomeActivity.class).get();
        home.findViewById(R.id.ll_profile).performClick();
        Activity profile = open(ProfileActivity.class).get();
        profile.findViewById(R.id.profile_bracelet_setting).performClick();
        ActivityController<BraceletSettingActivity> shown = open(BraceletSettingActivity.class);
        Activity settings = shown.get();
        assertTrue(settings.findViewById(R.id.rl_measure_mode).isShown());
        assertTrue(settings.findViewById(R.id.rl_body_measure_mode).isShown());

        // heart rate every 4 hours
        settings.findViewById(R.id.rl_measure_mode).performClick();
        ActivityController<MeasureModeSettingActivity> modes = open(MeasureModeSettingActivity.class);
        ViewGroup rows = modes.get().findViewById(R.id.ll_mode_items);
        // Rows are matched by their title text rather than by position, so the mode order can
        // change without breaking the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Every 4 hours".equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        // The selected mode's title is shown back in tv_item_title.
        assertEquals("Every 4 hours", text(modes.get(), R.id.tv_item_title));
        leave(modes, settings);

        // body state at custom hours: 08:00 added, 11:00 taken off the 10:00, 11:00, 12:00 offered
        settings.findViewById(R.id.rl_body_measure_mode).performClick();
        ActivityController<MeasureBodyModeSettingActivity> body = open(MeasureBodyModeSettingActivity.class);
        ((ViewGroup) body.get().findViewById(R.id.ll_mode_items)).getChildAt(0).performClick();
        ActivityController<TimeSelectActivity> hours = open(TimeSelectActivity.class);
        // The hour picker's layout is reached by child positions: the content root, its second
        // child holding the hour grid, and its third child, the confirm button clicked below.
        ViewGroup screen = (ViewGroup) ((ViewGroup) hours.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
        ((ViewGroup) grid.getChildAt(2)).getChildAt(0).performClick();
        ((ViewGroup) grid.getChildAt(2)).getChildAt(3).performClick();
        screen.getChildAt(2).performClick();
        leave(hours, body.get());
        // The body screen lists the chosen hours in order, separated by spaces.
        assertEquals("08:00 10:00 12:00", text(body.get(), R.id.tv_item_desc));
        leave(body, settings);

        settings.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        // Confirming sends the plan to the bracelet asynchronously; the prefix is awaited before
        // the whole plan string is compared.
        assertTrue(Host.await(() -> bracelet.getPlan().startsWith("heart [0, 8, 16,")));
        // The heart entries come from the every-4-hours choice, and both vitals and mood follow
        // the custom hours 8, 10 and 12.
        assertEquals("heart [0, 8, 16, 24, 32, 40], vitals [8, 10, 12], mood [8, 10, 12]", bracelet.getPlan());
        // The first settings screen is destroyed, so the reopened one must read the saved modes
        // rather than reuse the old views.
        shown.pause().stop().destroy();

        profile.findViewById(R.id.profile_bracelet_setting).performClick();
        settings = open(BraceletSettingActivity.class).get();
        assertEquals("Every 4 hours", text(settings, R.id.tv_mode_desc));
        assertEquals(app.getString(R.string.bracelet_body_custom_mode_desc), text(settings, R.id.tv_body_mode_desc));
        // tv_set_time is expected to be visible while a custom body mode is in effect.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_set_time).getVisibility());
        settings.findViewById(R.id.rl_body_measure_mode).performClick();
        Activity again = open(MeasureBodyModeSettingActivity.class).get();
        assertEquals(app.getString(R.string.bracelet_body_custom_mode_desc), text(again, R.id.tv_item_title));
        assertEquals("08:00 10:00 12:00", text(again, R.id.tv_item_desc));
    }
}
