/*
 * Covers the join screen in two paths. The first pairs a bracelet from the guide screen, registers
 * a policy carrying that bracelet's serial and signs in. It then runs the MAC check and joins from
 * NewHomeActivity's entrance with the policy number and ID card, expecting HulkHomeActivity with
 * that policy current. The second opens the join screen directly and checks the toast for empty
 * and malformed input and the dialog for a policy the cloud does not hold.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.activity.set.NewFirstActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ralviza.HulkMacCheck;
import ralviza.HulkUtils;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JoinHulkActivityTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** The bracelet belongs to a policy: home offers the programme; its number and ID card join it. */
    @Test
    public void policyOfTheBraceletIsJoinedFromHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LightApplication.resetDevice(); // a new phone: no bracelet left from an earlier test
        Bracelet.start(app);
        NewFirstActivity guide = Robolectric.buildActivity(NewFirstActivity.class).setup().windowFocusChanged(true).get();
        // Lets the guide screen settle for a second of looper time before its bind button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        guide.findViewById(R.id.first_binding_btn).performClick();
        // Ten seconds of main-looper time let the pairing run; the await then checks that the
        // device counts as bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Host.await(LightApplication::isDeviceBound));
        // Unlike HulkMember.join, which passes null, this policy carries the bound bracelet's
        // serial, so the cloud can tie it to this device.
        cloud.addPolicy("PJ9001", "11010119800101123X", "Ann Lee", "M", "1980-01-01", LightApplication.getDeviceSn());
        SignedIn.login(cloud, "13900090001", "Ann");
        HulkMember.run(new HulkMacCheck()); // as NewLoginActivity does
        // Clears the intents started so far, so the next one taken is the entrance's.
        shadowOf(app).clearNextStartedActivities();

        NewHomeActivity home = HulkMember.show(NewHomeActivity.class, null);
        home.findViewById(R.id.hulk_entrance).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        JoinHulkActivity join = HulkMember.show(JoinHulkActivity.class, next);
        ((EditText) join.findViewById(R.id.hulk_receipt)).setText("PJ9001");
        ((EditText) join.findViewById(R.id.hulk_id_card)).setText("11010119800101123X");
        join.findViewById(R.id.hulk_join).performClick();
        Dialog confirm = HulkMember.dialogWith(R.id.dlg_confirm);
        // The confirm dialog names the policy holder before the join is sent.
        assertTrue(((TextView) confirm.findViewById(R.id.dlg_content)).getText().toString().contains("Ann Lee"));
        confirm.findViewById(R.id.dlg_confirm).performClick();

        assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(HulkHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(HulkUtils.isHulkUser());
        // The joined policy becomes the current one.
        assertEquals("PJ9001", HulkUtils.getCurrentPolicy().policyId);
    }

    /** Empty fields and an X inside the ID are refused on the spot; a policy the cloud does not know says so. */
    @Test
    public void wrongNumbersAreRefused() throws Exception {
        SignedIn.login(cloud, "13900090002", "Bob");
        // The "extra.from" value marks the screen as opened from home, as the entrance would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinHulkActivity.class).putExtra("extra.from", "from.home");
        JoinHulkActivity join = HulkMember.show(JoinHulkActivity.class, intent);
        EditText receipt = join.findViewById(R.id.hulk_receipt);
        EditText idCard = join.findViewById(R.id.hulk_id_card);
        View button = join.findViewById(R.id.hulk_join);
        // Both fields are still empty here.
        button.performClick();
        assertEquals(join.getString(R.string.join_hulk_input_wrong), ShadowToast.getTextOfLatestToast());
        // Clears the last toast so the next assertion cannot pass on this one.
        ShadowToast.reset();
        receipt.setText("PJ9002");
        // The X sits in the middle of the ID rather than at its end, which the screen refuses
        // before sending anything.
        idCard.setText("1101X0198001011234");
        button.performClick();
        assertEquals(join.getString(R.string.join_hulk_input_wrong), ShadowToast.getTextOfLatestToast());

        // The same 18 characters ending in X are accepted, so the request goes to the cloud.
        idCard.setText("11010119800101123X");
        button.performClick();
        Dialog refused = HulkMember.dialogWith(R.id.dlg_confirm);
        // PJ9002 was never added to the cloud, so the answer is the not-match text in a dialog,
        // not a toast.
        assertEquals(join.getString(R.string.join_hulk_not_match), ((TextView) refused.findViewById(R.id.dlg_content)).getText().toString());
        assertTrue(!HulkUtils.isHulkUser());
    }
}
