/*
 * Checks that a followed member's row on FamilyListActivity opens FamilyMemberInfoActivity, which
 * shows the member's name and approved status. Its check_data button then opens
 * FamilyMemberFragmentActivity, which must stay open. Robolectric only records activity starts, so
 * each started intent is taken from the application's queue and the activity is built by hand from
 * it.
 */
package com.evdenor.light.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.FamilyMemberFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FamilyMemberInfoActivityTest {

    /**
     * Recreated before each test; SignedIn.follow uses it to set up the following relation.
     */
    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** A followed member's row opens their information, and "check data" opens their data screens. */
    @Test
    public void memberInformationLeadsToTheirData() throws Exception {
        // Sets up the first number as following the second; the info screen later names the second
        // number.
        SignedIn.follow(cloud, "13900030001", "13900030002");
        Application app = RuntimeEnvironment.getApplication();
        FamilyListActivity list = Robolectric.buildActivity(FamilyListActivity.class).setup().windowFocusChanged(true).get();
        RecyclerView rows = list.findViewById(R.id.recycle_view);
        assertTrue(Host.await(() -> rows.getChildCount() == 1));
        rows.getChildAt(0).performClick();
        // The row click only records a start intent, which the test reads off the application.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FamilyMemberInfoActivity.class.getName(), opened.getComponent().getClassName());

        FamilyMemberInfoActivity info = Robolectric.buildActivity(FamilyMemberInfoActivity.class, opened)
                .setup().windowFocusChanged(true).get();
        assertEquals("Member 13900030002", ((TextView) info.findViewById(R.id.family_name)).getText().toString());
        assertEquals(app.getString(R.string.family_info_friend_approved),
                ((TextView) info.findViewById(R.id.family_status)).getText().toString());
        // The check_data button must start the member's data screens rather than stay on the info
        // screen.
        info.findViewById(R.id.check_data).performClick();
        Intent data = shadowOf(app).getNextStartedActivity();
        assertEquals(FamilyMemberFragmentActivity.class.getName(), data.getComponent().getClassName());

        FamilyMemberFragmentActivity member = Robolectric.buildActivity(FamilyMemberFragmentActivity.class, data)
                .setup().windowFocusChanged(true).get();
        // Not finishing means the data screen accepted the intent the info screen built for it.
        assertFalse(member.isFinishing());
    }
}
