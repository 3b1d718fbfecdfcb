package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.model.UserModel;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BraceletSettingActivityTest {

    private CloudServer cloud;
    private Application app;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void userBindsTheBraceletAndSavesHandAndDetectMode() throws Exception {
        SignedIn.login(cloud, "13800000541", "Ed");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().windowFocusChanged(true).get();
        profile.findViewById(R.id.profile_bracelet_setting).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(BraceletSettingActivity.class, next).setup().windowFocusChanged(true).get();
        Host.draw(settings);
        Bracelet.start(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings.findViewById(R.id.profile_binding_pannel).performClick();
        // Ten seconds of looper time cover the app's scan period, after which it links to the
        // bracelet it found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView status = settings.findViewById(R.id.profile_binding_status);
        Host.await(() -> status.getText().toString().equals(app.getString(R.string.profile_bracelet_bounded)));
        // The bound bracelet's address is what the app stores as the device serial.
        assertEquals(Bracelet.ADDRESS, LightApplication.getDeviceSn());
        assertEquals("Bracelet binding", ((TextView) settings.findViewById(R.id.bindingLabel)).getText().toString());

        settings.findViewById(R.id.complete_setting_right).performClick();
        settings.findViewById(R.id.user_mode_a).performClick();
        // Back does not close the screen directly; it raises a confirm dialog, and only its
        // confirm button finishes the screen and saves the choices.
        settings.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        assertTrue(settings.isFinishing());
        UserModel user = LightApplication.getInstance().getUserModel();
        // Picking user_mode_a is expected to store hand type 1 and detect mode 0 in the user
        // model.
        assertEquals(1, user.getHandType());
        assertEquals(0, user.getDetectMode());
    }
}
