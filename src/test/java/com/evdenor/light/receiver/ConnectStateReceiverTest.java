/*
 * Checks that a connectivity-change broadcast makes the app fetch the published app version and
 * record today as its last report day. The broadcast goes through the app's real receiver
 * registration. Idling the main looper delivers it before the background results are awaited.
 */
package com.evdenor.light.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evdenor.light.Host;
import com.evdenor.light.provider.LightProvider;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectStateReceiverTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void networkComingUpReportsTheDayAndFetchesThePublishedVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric queues the broadcast on the main looper, and idling runs the receiver now
        // instead of leaving it pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.await(() -> LightProvider.getFcspInt("key_update_version_code") > 0));
        // The stored value is a day of the year from 1 to 366, not a timestamp, so it is compared
        // with today's Calendar.DAY_OF_YEAR.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                LightProvider.getFcspInt("key_last_report_bound_time"));
    }
}
