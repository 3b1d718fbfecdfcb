/*
 * Exercises screens reached from the profile, each test first signing a user in through
 * SignedIn.login with the cloud from Host.start. The open helper checks that a started intent
 * targets the expected class before building that activity. The save helper commits edits and
 * waits until the edited screen finishes. Tests cover editing name, height and weight, an edit
 * made with a replaced session id, a phone change confirmed by SMS code, and data sync. They also
 * cover a warning dialog shown before a web page, and the test tools' month report.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.StartedServices;
import com.evdenor.light.activity.home.MonthReportActivityV2;
import com.evdenor.light.activity.home.TestToolsActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.service.TimedReportServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralviza.DataUtils;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileActivityTest {

    private CloudServer cloud;
    private Application app;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Failing here when the intent names another class points at the click that started the wrong
     * screen, rather than at a later view lookup.
     */
    private Activity open(Class<? extends Activity> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        Host.draw(shown);
        return shown;
    }

    /** Saves the screen's edits with its check button and waits for the cloud to take them. */
    private void save(Activity info) throws Exception {
        info.findViewById(R.id.iv_share).performClick();
        // The assert repeats the check because the boolean Host.await returns is not otherwise
        // used.
        Host.await(info::isFinishing);
        assertTrue(info.isFinishing());
    }

    @Test
    public void userEditsTheirInformationFromTheProfile() throws Exception {
        SignedIn.login(cloud, "13800000521", "Cy");
        // Kept as a controller so the profile can be paused and resumed after the edit.
        ActivityController<ProfileActivity> shown = Robolectric.buildActivity(ProfileActivity.class).setup();
        Activity profile = shown.get();
        // The cell shows the number without the +86- prefix that the user model stores.
        assertEquals("13800000521", ((TextView) profile.findViewById(R.id.profile_user_cell)).getText().toString());
        profile.findViewById(R.id.profile_user_pannel).performClick();
        Activity info = open(NewUserInfoActivity.class, shadowOf(app).getNextStartedActivity());

        ((EditText) info.findViewById(R.id.user_nickname)).setText("Cyd");
        Host.type(info.findViewById(R.id.user_height), "180");
        Host.type(info.findViewById(R.id.user_weight), "81");
        save(info);

        UserModel user = LightApplication.getInstance().getUserModel();
        assertEquals("Cyd 180.0 81.0", user.getNickName() + " " + user.getHeight() + " " + user.getWeight());
        // Pausing and resuming the profile must bring the new nickname onto it.
        shown.pause().resume();
        assertEquals("Cyd", ((TextView) profile.findViewById(R.id.profile_user_nickname)).getText().toString());
    }

    @Test
    public void anExpiredSessionIsRenewedByLoggingInAgain() throws Exception {
        UserModel user = SignedIn.login(cloud, "13800000551", "Fa");
        String stale = "00000000000000000000000000000000";
        // The stored session id is swapped for one the cloud did not hand out, so the edit below
        // goes up with an id other than the one login received.
        user.setSid(stale);
        LightApplication.getInstance().saveUser(user);
        Activity info = open(NewUserInfoActivity.class, new Intent(app, NewUserInfoActivity.class));
        Host.type(info.findViewById(R.id.user_height), "165");
        Host.type(info.findViewById(R.id.user_weight), "55");
        save(info); // the screen closes only once the cloud took the edit, after the app logged in again
        // Height must read back exactly 165, with zero tolerance.
        assertEquals(165f, LightApplication.getInstance().getUserModel().getHeight(), 0f);
    }

    @Test
    public void userChangesTheirPhoneNumber() throws Exception {
        LightApplication.resetDevice(); // the bracelet bound, as binding leaves it
        DataUtils.writeDeviceInfo(Bracelet.ADDRESS);
        SignedIn.login(cloud, "13800000531", "Di");
        Activity info = open(NewUserInfoActivity.class, new Intent(app, NewUserInfoActivity.class));
        // Tapping the cell starts the phone-change screen; its intent is kept so the result can be
        // delivered back to the info screen later.
        info.findViewById(R.id.user_cell).performClick();
        Intent change = shadowOf(app).getNextStartedActivity();
        Activity phone = open(NewChangePhoneActivity.class, change);
        TextView send = phone.findViewById(R.id.change_verify_send);
        ((EditText) phone.findViewById(R.id.change_phone_number)).setText("13800000532");
        send.performClick();
        Host.await(() -> send.getText().toString().matches(".*\\d.*")); // the countdown runs once the code is sent
        ((EditText) phone.findViewById(R.id.change_verify_code)).setText(cloud.lastCode("+86-13800000532"));
        // The confirm uses the code the cloud issued to the new number.
        phone.findViewById(R.id.change_confirm_btn).performClick();
        Host.await(phone::isFinishing);
        // Passes the change screen's result code and intent to the info screen, as the system
        // would on return.
        shadowOf(info).receiveResult(change, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        // The info screen shows the bare number, while the user model holds it with the +86-
        // prefix.
        assertEquals("13800000532", ((TextView) info.findViewById(R.id.user_cell)).getText().toString());
        assertEquals("+86-13800000532", LightApplication.getInstance().getUserModel().getCellPhone());
    }

    @Test
    public void syncLogsInUploadsAndShowsTheTime() throws Exception {
        SignedIn.login(cloud, "13800000591", "Ko");
        Activity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        View progress = profile.findViewById(R.id.pb_sync_loading);
        profile.findViewById(R.id.profile_sync_setting).performClick();
        // The progress bar is shown at once on the click, before the sync has finished.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The wait ends only when StartedServices.run returns true and the bar is gone at the same
        // poll.
        Host.await(() -> StartedServices.run() && progress.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.profile_data_sync_finish), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_sync_time).getVisibility());
    }

    @Test
    public void yuanMengOpensOnlyAfterItsWarningIsAccepted() throws Exception {
        SignedIn.login(cloud, "13800000561", "Gu");
        Activity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        profile.findViewById(R.id.profile_yubao_pannel).performClick();
        // Nothing starts before the dialog is confirmed; peek leaves the queue as it is, so the
        // later get still finds the page's intent.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        Activity page = open(YuanMengActivity.class, shadowOf(app).getNextStartedActivity());
        // The page must be opened with the class's own URL in its url extra.
        assertEquals(YuanMengActivity.YUAN_MENG_URL, page.getIntent().getStringExtra("url"));
    }

    /** The test tools open from the profile; "Open month report" shows the latest one, once there is one. */
    @Test
    public void testToolsOpenTheLatestMonthReport() throws Exception {
        SignedIn.login(cloud, "13800000621", "Jo");
        Activity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        // The tools entry must be visible on the profile for this signed-in user.
        assertTrue(profile.findViewById(R.id.test_tools).isShown());
        profile.findViewById(R.id.test_tools).performClick();
        Activity tools = open(TestToolsActivity.class, shadowOf(app).getNextStartedActivity());
        tools.findViewById(R.id.start_month_activity).performClick();
        // With no month report yet, the button starts nothing and writes a message into the result
        // view instead.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        assertEquals("no month report", ((TextView) tools.findViewById(R.id.test_result)).getText().toString());

        // Last month's steps and a sync are set up through the report service test's helpers, then
        // the month trigger is clicked and the started report services run, so a report exists.
        TimedReportServiceTest.walkedLastMonth();
        TimedReportServiceTest.synced();
        tools.findViewById(R.id.test_trigger_month).performClick();
        TimedReportServiceTest.runStartedReports(app);
        tools.findViewById(R.id.start_month_activity).performClick();
        Activity report = open(MonthReportActivityV2.class, shadowOf(app).getNextStartedActivity());
        // The report must show the step total built from the walkedLastMonth data.
        assertEquals("42000", ((TextView) report.findViewById(R.id.sport_step_count)).getText().toString());
    }
}
