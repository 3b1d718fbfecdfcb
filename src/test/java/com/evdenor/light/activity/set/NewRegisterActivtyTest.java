/*
 * Covers the register screen under Robolectric with the cloud from Host.start. The first test
 * walks a full first run: bracelet binding on the first screen, SMS registration, the
 * profile-completion screen, and home showing bracelet data. The second test checks that a number
 * already registered is refused a code. Timed work advances by idling the main looper, and
 * asynchronous results are awaited with Host.await polling. Results are read from the cloud's
 * issued codes, the app's SQLite tables, the LightApplication user model and the latest toast.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.IconSelectActivity;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.model.UserModel;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ralviza.DatabaseManager;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewRegisterActivtyTest {

    private CloudServer cloud;
    private Application app;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
    }


    @Test
    public void newUserRegistersWithSmsCodeCompletesInfoAndGetsHome() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the phone has been on a while
        // The controller is kept, not just the activity, so the first screen can be taken through
        // pause, stop and destroy once the flow leaves it.
        ActivityController<NewFirstActivity> guide = Robolectric.buildActivity(NewFirstActivity.class).setup().windowFocusChanged(true);
        Host.draw(guide.get());
        Bracelet.start(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        guide.get().findViewById(R.id.first_binding_btn).performClick();
        // the app scans for ten seconds, then links to the bracelet found
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Binding has led on to the register screen, and the first screen must already be
        // finishing; it is then destroyed so its lifecycle ends fully.
        Activity register = Host.follow(NewRegisterActivty.class);
        assertTrue(guide.get().isFinishing());
        guide.pause().stop().destroy();
        ((EditText) register.findViewById(R.id.register_phone_number)).setText("13800000501");
        TextView send = register.findViewById(R.id.register_verify_send);
        send.performClick();
        Host.await(() -> send.getText().toString().matches(".*\\d.*")); // the countdown runs once the code is sent
        ((EditText) register.findViewById(R.id.register_verify_code)).setText(cloud.lastCode("+86-13800000501"));
        // The code typed was read from the cloud's last code for this number, so registering
        // succeeds only if the send step reached the cloud.
        register.findViewById(R.id.register_regist_btn).performClick();

        Activity info = Host.follow(NewCompleteUserInfoActivity.class);
        // Tapping the icon frame starts the icon picker; the test builds that picker from the
        // started intent, picks the third icon and confirms, then hands the picker's result back
        // to the info screen as the system would.
        info.findViewById(R.id.complete_icon_frame).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        Activity icons = Robolectric.buildActivity(IconSelectActivity.class, pick).setup().get();
        icons.findViewById(R.id.icon_select3).performClick();
        icons.findViewById(R.id.iv_share).performClick();
        shadowOf(info).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        ((EditText) info.findViewById(R.id.complete_nickname)).setText("Ann");
        info.findViewById(R.id.complete_male).performClick();
        Host.type(info.findViewById(R.id.complete_height), "172");
        Host.type(info.findViewById(R.id.complete_weight), "66");
        // The birthday field opens a popup whose date picker only exists once shown, hence the
        // wait; updateDate takes a zero-based month, so 4 gives May and the stored birthday reads
        // 19850520.
        info.findViewById(R.id.complete_birthday).performClick();
        Host.await(() -> info.findViewById(R.id.date_picker) != null);
        ((DatePicker) info.findViewById(R.id.date_picker)).updateDate(1985, 4, 20);
        info.findViewById(R.id.popup_ok).performClick();
        // The check button saves the completed profile, which leads on to home.
        info.findViewById(R.id.iv_share).performClick();
        Activity home = Host.follow(NewHomeActivity.class);
        // home asks the bracelet bound on the first screen for what it recorded
        TextView heart = home.findViewById(R.id.mt_heart).findViewById(R.id.tv_value_c1);
        assertTrue(Host.await(() -> heart.getText().toString().matches("\\d+")));
        // Each listed table must gain at least one row from the bracelet; the table name is the
        // assertion message, so a failure names the table that stayed empty.
        for (String table : new String[]{"bphrrr_table", "sport_table", "sport_hour", "sleep_table", "mood_table", "fatigue_table"}) {
            assertTrue(table, Host.await(() -> {
                // Every poll opens its own cursor and closes it through try-with-resources; table
                // names come only from the fixed array above.
                try (Cursor rows = DatabaseManager.getInstance(app).openDatabase().rawQuery("select * from " + table, null)) {
                    return rows.getCount() > 0;
                }
            }));
        }

        UserModel user = LightApplication.getInstance().getUserModel();
        assertEquals("+86-13800000501", user.getCellPhone());
        // Checks all fields in one string: sex 1 after the male click, the birthday from the
        // picker, height and weight as floats, and icon 3 from the picker's third choice.
        assertEquals("Ann 1 19850520 172.0 66.0 3", user.getNickName() + " " + user.getSex() + " "
                + user.getDateOfBirth() + " " + user.getHeight() + " " + user.getWeight() + " " + user.getIcon());
    }

    @Test
    public void aRegisteredNumberGetsNoCode() throws Exception {
        // Registering first makes this number known to the cloud before the screen asks for a
        // code.
        SignedIn.register(cloud, "13800000502", "Al");
        Activity register = Robolectric.buildActivity(NewRegisterActivty.class).setup().windowFocusChanged(true).get();
        ((EditText) register.findViewById(R.id.register_phone_number)).setText("13800000502");
        register.findViewById(R.id.register_verify_send).performClick();
        // The refusal shows as a toast, and waiting on its exact text keeps an older toast from
        // passing the test.
        Host.await(() -> app.getString(R.string.err_phone_already_used).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.err_phone_already_used), ShadowToast.getTextOfLatestToast());
        // The send button stays enabled, so no countdown started for the refused number.
        assertTrue(register.findViewById(R.id.register_verify_send).isEnabled());
    }
}
