/*
 * Signs a user in, then types sizes into the user info form and reads the BMI value and band the
 * screen computes. After that it enters out-of-range sizes and presses save, which must only show
 * error toasts and neither finish the screen nor start another.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewCompleteUserInfoActivityTest {

    private CloudServer cloud;
    private Application app;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bmiFollowsTheSizesAndSizesOutOfRangeAreRefused() throws Exception {
        SignedIn.login(cloud, "13800000581", "Io");
        Activity info = Robolectric.buildActivity(NewCompleteUserInfoActivity.class).setup().windowFocusChanged(true).get();
        EditText height = info.findViewById(R.id.complete_height);
        EditText weight = info.findViewById(R.id.complete_weight);
        TextView value = info.findViewById(R.id.complete_bmi_value);
        TextView band = info.findViewById(R.id.complete_bmi_desc);
        Host.type(height, "200");
        // With height 200 cm, BMI is weight / 2.0², so 72 → 18.0, 74 → 18.5, 100 → 25.0 and 120 →
        // 30.0; each weight lands on or just below a band edge and fixes the expected band.
        String[][] bands = {{"72", "18.0", "Underweight"}, {"74", "18.5", "Normal"}, {"100", "25.0", "Overweight"},
                {"120", "30.0", "Obese"}};
        for (String[] b : bands) {
            Host.type(weight, b[0]);
            // Value and band are joined with a space so one comparison checks both views.
            assertEquals(b[1] + " " + b[2], value.getText() + " " + band.getText());
        }

        // 261 cm height and 9 kg weight are meant to fall outside the accepted ranges.
        Host.type(height, "261");
        Host.type(weight, "9");
        info.findViewById(R.id.iv_share).performClick();
        // Toasts posted to the main looper are shown only after it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Two toasts are expected, and the later one must be the wrong-weight message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.err_wrong_weight), ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());
        // A null next start means saving was refused without leaving the form.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
