/*
 * Opens HomeActivity with an extra.quickScanTime of 30 and checks each entry of its side menu. For
 * every entry the view is found by its title text and clicked, the class of the started activity
 * is checked, and that activity is built from the recorded intent and must stay open. The targets
 * and titles arrays are paired by index.
 */
package com.evdenor.light.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.set.AboutActivity;
import com.evdenor.light.activity.set.CheckUpdataActivity;
import com.evdenor.light.activity.set.SysSetActivity;
import com.evdenor.light.activity.set.UserInfoActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.CloudServer;

/** The older home screen, as the guest quick scan opens it, and the screens of its side menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeActivityTest {

    private CloudServer cloud;
    /**
     * The Robolectric application, used for strings and for its queue of started activities.
     */
    private Application app;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sideMenuOpensItsScreens() throws Exception {
        SignedIn.login(cloud, "13800000571", "Ha");
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("extra.quickScanTime", 30)).setup().windowFocusChanged(true).get();
        Host.draw(home);
        ViewGroup panel = home.findViewById(R.id.home_drawer_layout2);
        // targets[i] is the screen expected from the entry titled titles[i], so both arrays must
        // keep the same order and length.
        Class<?>[] targets = {UserInfoActivity.class, SysSetActivity.class, CheckUpdataActivity.class, AboutActivity.class};
        int[] titles = {R.string.set_user_info, R.string.title_setting, R.string.title_checkupdate, R.string.title_about};
        for (int i = 0; i < targets.length; i++) {
            ArrayList<View> found = new ArrayList<>();
            // Collects views whose text contains the title, ignoring case; only the first match is
            // clicked, and get(0) throws if nothing matched.
            panel.findViewsWithText(found, app.getString(titles[i]), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            // Taking the intent off the queue means the next iteration reads the start caused by
            // its own click.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            // asSubclass lets the Class<?> entry be passed where buildActivity needs an Activity
            // subtype.
            Activity screen = Robolectric.buildActivity(targets[i].asSubclass(Activity.class), next).setup().windowFocusChanged(true).get();
            Host.draw(screen);
            assertFalse(screen.isFinishing());
        }
    }
}
