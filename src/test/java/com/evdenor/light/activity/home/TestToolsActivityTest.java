package com.evdenor.light.activity.home;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TestToolsActivityTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** The test tools log the saved user in again and write the result. */
    @Test
    public void testLoginReportsItsResult() throws Exception {
        SignedIn.login(cloud, "13900050001", "Tester");
        // Window focus is given so the screen is fully resumed before its buttons are clicked.
        TestToolsActivity tools = Robolectric.buildActivity(TestToolsActivity.class).setup().windowFocusChanged(true).get();
        TextView result = tools.findViewById(R.id.test_result);
        tools.findViewById(R.id.test_login).performClick();
        // The login answer arrives asynchronously, so the text is polled through Host.await rather
        // than read once.
        assertTrue(Host.await(() -> result.getText().toString().contains("login result:true")));
    }
}
