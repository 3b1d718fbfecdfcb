package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView status = settings.findViewById(R.id.profile_binding_status);
        Host.await(() -> status.getText().toString().equals(app.getString(R.string.profile_bracelet_bounded)));
        assertEquals(Bracelet.ADDRESS, LightApplication.getDeviceSn());
        assertEquals("Bracelet binding", ((TextView) settings.findViewById(R.id.bindingLabel)).getText().toString());

        settings.findViewById(R.id.complete_setting_right).performClick();
        settings.findViewById(R.id.user_mode_a).performClick();
        settings.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        assertTrue(settings.isFinishing());
        UserModel user = LightApplication.getInstance().getUserModel();
        assertEquals(1, user.getHandType());
        assertEquals(0, user.getDetectMode());
    }

    // The measure-mode screens, as the settings open them for a bracelet that offers them.
    @Test
    public void pickingAHeartRateModeReturnsIt() throws Exception {
        Activity mode = Robolectric.buildActivity(MeasureModeSettingActivity.class,
                new Intent(app, MeasureModeSettingActivity.class).putExtra("extra.type", 0)).setup().get();
        String[] names = app.getResources().getStringArray(R.array.mode_array);
        ViewGroup rows = mode.findViewById(R.id.ll_mode_items);
        assertEquals(names[0], ((TextView) mode.findViewById(R.id.tv_item_title)).getText().toString());
        rows.getChildAt(1).performClick();
        assertEquals(names[2], ((TextView) mode.findViewById(R.id.tv_item_title)).getText().toString());
        assertEquals(2, shadowOf(mode).getResultIntent().getIntExtra("extra.type", -1));
    }

    @Test
    public void customBodyModeTakesTheHoursPicked() throws Exception {
        Activity body = Robolectric.buildActivity(MeasureBodyModeSettingActivity.class,
                new Intent(app, MeasureBodyModeSettingActivity.class).putExtra("extra.type", 0)).setup().get();
        ((ViewGroup) body.findViewById(R.id.ll_mode_items)).getChildAt(0).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals("10,11,12", pick.getStringExtra("extra.data"));
        Activity hours = Robolectric.buildActivity(TimeSelectActivity.class, pick).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) hours.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
        ((ViewGroup) grid.getChildAt(2)).getChildAt(0).performClick(); // 08:00 on
        ((ViewGroup) grid.getChildAt(2)).getChildAt(3).performClick(); // 11:00 off
        screen.getChildAt(2).performClick();
        shadowOf(body).receiveResult(pick, shadowOf(hours).getResultCode(), shadowOf(hours).getResultIntent());
        assertEquals(1, shadowOf(body).getResultIntent().getIntExtra("extra.type", -1));
        assertEquals("8,10,12", LightProvider.getFcspString("body_measure_mode1_temp_data"));
        assertEquals("08:00 10:00 12:00", ((TextView) body.findViewById(R.id.tv_item_desc)).getText().toString());
    }
}
