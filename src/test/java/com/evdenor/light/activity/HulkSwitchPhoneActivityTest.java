/*
 * Puts a joined member's policy on the account's other app by sending the bind request straight
 * through DataUploader. It then syncs so the current policy reports isOtherApp, walks from
 * NewHomeActivity's programme entrance to the switch screen and confirms the move. Success means
 * HulkHomeActivity is started and the current policy no longer reports isOtherApp.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.NewHomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ralviza.DataUploader;
import ralviza.HulkSyncPolicies;
import ralviza.HulkUtils;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HulkSwitchPhoneActivityTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** The programme runs on the user's other phone: home leads to the switch screen, which moves it here. */
    @Test
    public void programmeIsMovedFromTheOtherPhone() throws Exception {
        HulkMember.join(cloud, "13900090601");
        // the same account binds the policy from its other phone
        assertTrue(DataUploader.sendWithUser(45111, new JSONObject().put("FactoryId", "ltMbiPqV")
                .put("PolicyId", "P13900090601").put("AppId", "20160101")).success);
        // Its result is not asserted; the isOtherApp check below stands for it.
        HulkMember.run(new HulkSyncPolicies()); // as at the next sign-in
        assertTrue(HulkUtils.getCurrentPolicy().isOtherApp());
        Application app = RuntimeEnvironment.getApplication();

        NewHomeActivity home = HulkMember.show(NewHomeActivity.class, null);
        // With the policy on the other app, the entrance's intent is expected to lead to the
        // switch screen, which the next line builds.
        home.findViewById(R.id.hulk_entrance).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        HulkSwitchPhoneActivity switching = HulkMember.show(HulkSwitchPhoneActivity.class, next);
        switching.findViewById(R.id.hulk_switch).performClick();
        // The switch asks for confirmation first; only the confirm button moves the programme.
        HulkMember.dialogWith(R.id.dlg_confirm).findViewById(R.id.dlg_confirm).performClick();

        // The move runs in the background, so the test waits for the started activity before
        // reading it.
        assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(HulkHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(HulkUtils.getCurrentPolicy().isOtherApp());
    }
}
