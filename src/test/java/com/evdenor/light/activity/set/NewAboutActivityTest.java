/*
 * Checks that the about screen shows the version string and that the agreement panel opens
 * BrowserActivity, whose web view loads the agreement address. It also checks that the upgrade
 * panel starts the update check screen.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.activity.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewAboutActivityTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    /** The about screen shows the version, opens the agreement in the browser and leads to the update check. */
    @Test
    public void aboutShowsVersionAgreementAndUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NewAboutActivity about = Robolectric.buildActivity(NewAboutActivity.class).setup().windowFocusChanged(true).get();
        // The displayed text is the about_app_current_version format filled with "2.6.3", so a
        // different app version breaks this equality.
        assertEquals(app.getString(R.string.about_app_current_version, "2.6.3"),
                ((TextView) about.findViewById(R.id.about_app_ver)).getText().toString());

        about.findViewById(R.id.about_agreement_pannel).performClick();
        Intent agreement = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), agreement.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, agreement).setup().get();
        WebView page = browser.findViewById(R.id.web);
        // The shadow web view records the last URL passed to it, which must equal the
        // register_agreement_url resource.
        assertEquals(app.getString(R.string.register_agreement_url), shadowOf(page).getLastLoadedUrl());

        about.findViewById(R.id.about_upgrade_pannel).performClick();
        // Only the start is checked; the update screen itself is not built here.
        assertEquals(NewCheckUpdateActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
