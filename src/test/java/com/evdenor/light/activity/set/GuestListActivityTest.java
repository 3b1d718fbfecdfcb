package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ralviza.GuestInfoStore;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GuestListActivityTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** A guest typed into the form is kept and taken to the quick scan, which the bound bracelet starts. */
    @Test
    public void newGuestIsKeptAndTakenToQuickScan() throws Exception {
        SignedIn.login(cloud, "13900040001", "Host");
        Application app = RuntimeEnvironment.getApplication();
        // Bracelet settings is built directly, without going through the profile screen, only to
        // perform the binding.
        BraceletSettingActivity settings = Robolectric.buildActivity(BraceletSettingActivity.class).setup().get();
        Host.draw(settings);
        Bracelet.start(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings.findViewById(R.id.profile_binding_pannel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the bracelet is found and bound
        // The guest screens need a connected and ready device, so the test waits for both flags
        // before opening them.
        assertTrue(Host.await(() -> LightApplication.isDeviceConnected() && LightApplication.getInstance().isDeviceReady()));
        GuestListActivity list = Robolectric.buildActivity(GuestListActivity.class).setup().windowFocusChanged(true).get();
        ((EditText) list.findViewById(R.id.guest_name)).setText("Visitor");
        list.findViewById(R.id.txt_save).performClick();
        // The store started empty for this test, so a size of one shows that exactly the typed
        // guest was saved.
        assertEquals(1, GuestInfoStore.getAll().size());
        assertEquals("Visitor", GuestInfoStore.getAll().get(0).getUserName());
        // Saving the guest is expected to start the quick scan screen right away.
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(GuestQuickScanActivity.class.getName(), scan.getComponent().getClassName());
        GuestQuickScanActivity quick = Robolectric.buildActivity(GuestQuickScanActivity.class, scan)
                .setup().windowFocusChanged(true).get();
        // flag16 is selected before start, and the started intent must carry a scan time of 120.
        quick.findViewById(R.id.flag16).performClick();
        quick.findViewById(R.id.txt_start).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(120, started.getIntExtra("extra.quickScanTime", 0)); // a heart measurement takes two minutes
    }
}
