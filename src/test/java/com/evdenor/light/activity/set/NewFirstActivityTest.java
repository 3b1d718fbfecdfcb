package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.BrowserActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Bracelet;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewFirstActivityTest {

    private Application app;
    private Activity guide;

    @Before
    public void showGuide() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Each test gets a freshly built and drawn guide, so state left by an earlier test is not
        // visible here.
        guide = Robolectric.buildActivity(NewFirstActivity.class).setup().windowFocusChanged(true).get();
        Host.draw(guide);
    }

    /**
     * Waits for a recorded start and then builds that activity by its class name, so the caller
     * can check which screen the guide opened.
     */
    private Activity follow() throws Exception {
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().windowFocusChanged(true).get();
        Host.draw(shown);
        return shown;
    }

    @Test
    public void buyOpensTheHowToBuyPage() throws Exception {
        guide.findViewById(R.id.first_buy).performClick();
        Activity page = follow();
        assertEquals(BrowserActivity.class, page.getClass());
        // The page address travels as the "url" extra of the browser intent.
        assertEquals(app.getString(R.string.how_to_buy_url), page.getIntent().getStringExtra("url"));
    }

    @Test
    public void feedbackOpensTheHelpScreen() throws Exception {
        guide.findViewById(R.id.first_feedback).performClick();
        assertEquals(NewUserHelpActivity.class, follow().getClass());
    }

    @Test
    public void bindingTheBraceletLeadsToRegistration() throws Exception {
        Bracelet.start(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        guide.findViewById(R.id.first_binding_btn).performClick();
        // The binding click is expected to show the connection dialog while scanning runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the app scans for ten seconds, then links to the best bracelet found
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(NewRegisterActivty.class, follow().getClass());
        // The linked bracelet's address is stored as the device serial.
        assertEquals(Bracelet.ADDRESS, LightApplication.getDeviceSn());
    }

    @Test
    public void bindingWithoutBluetoothOrBraceletTellsTheUser() throws Exception {
        guide.findViewById(R.id.first_binding_btn).performClick();
        // Bluetooth is not enabled at this point, so the first click only produces the
        // no-Bluetooth toast.
        assertEquals(app.getString(R.string.err_no_bluetooth), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        guide.findViewById(R.id.first_binding_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No bracelet was started, so after sixty seconds of looper time the dialog must show the
        // connect-failure text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TextView content = dialog.findViewById(R.id.conn_content_msg);
        assertEquals(app.getString(R.string.ui_connect_fail), content.getText().toString());
        dialog.findViewById(R.id.conn_retry).performClick();
        // Retry puts the dialog back into its searching message.
        assertEquals(app.getString(R.string.ui_serch_drive), content.getText().toString());
        // Peek is used so a recorded start would be reported without being consumed; none is
        // expected.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
