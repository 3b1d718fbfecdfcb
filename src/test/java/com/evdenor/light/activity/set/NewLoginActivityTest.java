/*
 * Drives the login screen under Robolectric, with Host.start run before each test to give the
 * cloud the tests query. Each test clicks real views and lets the main looper or Host.await carry
 * the asynchronous work. It then reads back the code the cloud last issued for a number, the user
 * model held by LightApplication, the latest dialog or toast, and the next started activity. One
 * test reaches login from the first screen through the register screen's login link; the other two
 * open the login screen directly.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.home.NewHomeActivity;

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

import ralviza.ConfirmDialog;
import ralviza.DataUtils;

import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewLoginActivityTest {

    /**
     * Set by startHost; tests look up issued codes on it with the number written as +86- followed
     * by the eleven digits.
     */
    private CloudServer cloud;
    private Application app;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
    }


    @Test
    public void knownUserLogsInWithSmsCodeFromTheRegisterScreen() throws Exception {
        // register returns an array whose first element is kept as the uid, which the last
        // assertion compares with the logged-in user model.
        String uid = SignedIn.register(cloud, "13800000511", "Bo")[0];
        // The flow starts on the first screen, built through setup with window focus, and
        // Host.draw is then applied to it.
        Activity guide = Robolectric.buildActivity(NewFirstActivity.class).setup().windowFocusChanged(true).get();
        Host.draw(guide);
        // The bracelet is started before the binding click so there is a device to find during the
        // scan.
        Bracelet.start(app);
        // One second passes before the click, then ten seconds of looper time let the scan run out
        // and the flow move on to the register screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        guide.findViewById(R.id.first_binding_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Host.follow returns the started activity of the given class; the phone typed here must
        // carry over to the login screen, as the assertion below checks.
        Activity register = Host.follow(NewRegisterActivty.class);
        ((EditText) register.findViewById(R.id.register_phone_number)).setText("13800000511");
        register.findViewById(R.id.register_go_login).performClick();

        Activity login = Host.follow(NewLoginActivity.class);
        TextView send = login.findViewById(R.id.login_verify_send);
        assertEquals("13800000511", ((EditText) login.findViewById(R.id.login_phone_number)).getText().toString());
        send.performClick();
        Host.await(() -> send.getText().toString().matches(".*\\d.*")); // the countdown runs once the code is sent
        ((EditText) login.findViewById(R.id.login_verify_code)).setText(cloud.lastCode("+86-13800000511"));
        // The code typed is the one the cloud last issued for this number, so login can succeed
        // only if the send step reached the cloud.
        login.findViewById(R.id.login_login_btn).performClick();
        Host.follow(NewHomeActivity.class);
        // The user model must now hold the uid and nickname registered at the start, so the login
        // picked up the existing account.
        assertEquals(uid, LightApplication.getInstance().getUserModel().getUID());
        assertEquals("Bo", LightApplication.getInstance().getUserModel().getNickName());
    }

    @Test
    public void unknownNumberIsOfferedRegistration() throws Exception {
        // Opened directly, without binding first, for a number that has no account.
        Activity login = Robolectric.buildActivity(NewLoginActivity.class).setup().windowFocusChanged(true).get();
        ((EditText) login.findViewById(R.id.login_phone_number)).setText("13800000512");
        login.findViewById(R.id.login_verify_send).performClick();
        // For an unknown number the send click answers with a ConfirmDialog instead of a
        // countdown; waiting on its type keeps an older dialog from being read.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.err_user_not_exist),
                ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        // Confirming starts the register screen, and the test checks both its target and the exact
        // string the screen puts in its extra.
        dialog.findViewById(R.id.dlg_confirm).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewRegisterActivty.class.getName(), next.getComponent().getClassName());
        assertEquals("0+86-13800000512", next.getStringExtra("extra.data"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        SignedIn.register(cloud, "13800000513", "Cat");
        LightApplication.resetDevice(); // the bracelet bound, as binding leaves it
        DataUtils.writeDeviceInfo(Bracelet.ADDRESS);
        Activity login = Robolectric.buildActivity(NewLoginActivity.class).setup().windowFocusChanged(true).get();
        TextView send = login.findViewById(R.id.login_verify_send);
        ((EditText) login.findViewById(R.id.login_phone_number)).setText("13800000513");
        send.performClick();
        Host.await(() -> send.getText().toString().matches(".*\\d.*"));
        // Picks a six-digit code sure to differ from the issued one: if the cloud sent 000000 the
        // test types 111111, otherwise it types 000000.
        String wrong = cloud.lastCode("+86-13800000513").equals("000000") ? "111111" : "000000";
        ((EditText) login.findViewById(R.id.login_verify_code)).setText(wrong);
        login.findViewById(R.id.login_login_btn).performClick();
        // The refusal appears as a toast, and waiting on its exact text keeps an older toast from
        // passing the test.
        Host.await(() -> app.getString(R.string.err_captcha_illegal).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.err_captcha_illegal), ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the user stays on the login screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
