/*
 * Drives the programme's home screen for a member joined through HulkMember. It checks the shown
 * money and cover period, the check-in dialog and the energy it grants, the link to today's
 * improvement, and a check-in that races with a rebinding of the policy. Each test starts the host
 * first and uses its own phone number, so the cloud holds a separate policy per test. Each test
 * reaches the home through HulkMember.homeWithData, which waits until the risk content is visible
 * before anything on the screen is read.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.NewHomeActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ralviza.DataUploader;
import ralviza.HulkBindPolicy;
import ralviza.HulkUtils;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HulkHomeActivityTest {

    /**
     * Set by Host.start before each test; HulkMember.join adds the test's policy and account to
     * it.
     */
    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** The programme's home shows the policy and the day's record; checking in earns the day's energy once. */
    @Test
    public void homeShowsThePolicyAndChecksInOncePerDay() throws Exception {
        HulkMember.join(cloud, "13900090101");
        HulkHomeActivity home = HulkMember.homeWithData();
        assertEquals("100000", ((TextView) home.findViewById(R.id.hulk_money)).getText().toString());
        // The expected end is one year from today less one day: a member joining on the 10th of a
        // month is covered to the 9th of that month next year. It is formatted as yyyy-MM-dd in
        // Locale.ENGLISH so the digits match whatever the screen prints.
        Calendar end = Calendar.getInstance(); // a year's cover from today
        end.add(Calendar.YEAR, 1);
        end.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(home.getString(R.string.hulk_home_period, new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(end.getTime())),
                ((TextView) home.findViewById(R.id.hulk_period)).getText().toString());
        TextView checkIn = home.findViewById(R.id.hulk_check_in);
        // The tap sends the check-in request, and its answer shows the result dialog.
        checkIn.performClick();

        // The wait is for the dialog that holds the level digit rather than for any showing
        // dialog, so a loading dialog up during the request is not taken for the result.
        Dialog result = HulkMember.dialogWith(R.id.hulk_level_digit_one);
        // 10 is the energy one check-in earns here; the success text and the energy label below
        // are both built from it.
        assertNotNull(HulkMember.find(result.getWindow().getDecorView(), home.getString(R.string.hulk_check_in_succ, 10)));
        HulkMember.find(result.getWindow().getDecorView(), R.string.hulk_dialog_close).performClick();
        assertFalse(result.isShowing());
        // After the dialog closes, the button shows the signed text and is disabled; these two
        // checks are the "once per day" half of the test.
        assertEquals(home.getString(R.string.hulk_home_hulk_signed), checkIn.getText().toString());
        assertFalse(checkIn.isEnabled());
        assertEquals(home.getString(R.string.hulk_energy, 10), ((TextView) home.findViewById(R.id.hulk_energy)).getText().toString());

        // Leaving the programme's home starts NewHomeActivity, read from the application shadow's
        // queue of started intents.
        home.onBackPressed();
        assertEquals(NewHomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Today's improvement opens from home and measures the day against the daily targets. */
    @Test
    public void todaysImprovementOpensFromHome() throws Exception {
        HulkMember.join(cloud, "13900090701");
        HulkHomeActivity home = HulkMember.homeWithData();
        home.findViewById(R.id.hulk_today_improve).performClick();
        HulkImproveActivity improve = HulkMember.show(HulkImproveActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(improve.getString(R.string.hulk_improve_desc),
                ((TextView) improve.findViewById(R.id.hulk_improve_desc)).getText().toString());
        // Today's walk value on home and on the improvement screen must be the same figure.
        assertEquals(((TextView) home.findViewById(R.id.hulk_improve_walk_value)).getText().toString(),
                ((TextView) improve.findViewById(R.id.hulk_walk_value)).getText().toString());
        assertTrue(improve.findViewById(R.id.hulk_walk_more).getVisibility() == View.INVISIBLE); // the target is not passed
    }

    /** A check-in that finds the programme moved re-syncs it; a policy still active is not told it expired. */
    @Test
    public void syncOfAnActivePolicyDoesNotTellItExpired() throws Exception {
        HulkMember.join(cloud, "13900090801");
        HulkHomeActivity home = HulkMember.homeWithData();
        // the user's other phone takes the programme, and this one takes it back while the check-in is on its way
        assertTrue(DataUploader.sendWithUser(45111, new JSONObject().put("FactoryId", "ltMbiPqV")
                .put("PolicyId", "P13900090801").put("AppId", "20160101")).success);
        // The tap comes after the other binding has reached the cloud, and the rebinding below
        // runs on the app's scheduler while the check-in is in flight.
        home.findViewById(R.id.hulk_check_in).performClick();
        assertTrue(HulkMember.run(new HulkBindPolicy(HulkUtils.getCurrentPolicy())).success);

        // The re-sync finishes in the background, so the test waits for a started activity before
        // taking it.
        assertTrue(Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals(NewHomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // This passes when no toast was shown at all, as well as when another toast was the
        // latest.
        assertNotEquals(home.getString(R.string.hulk_policy_out_time_tip), ShadowToast.getTextOfLatestToast());
    }
}
