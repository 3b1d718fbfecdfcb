/*
 * Drives FamilyListActivity under Robolectric against a cloud server started fresh before each
 * test. One user asks to follow another by phone number, the other accepts from a notification,
 * and the first then sees the member and a notification. Malformed, own and unregistered numbers
 * are refused with toasts, and a stopped list no longer starts the family-list refresh service.
 * Each test signs in through SignedIn, opens the screen with open and clicks through dialogs with
 * confirm, polling with Host.await because the results arrive asynchronously.
 */
package com.evdenor.light.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.StartedServices;
import com.evdenor.light.activity.FamilyMemberFragmentActivity;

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

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FamilyListActivityTest {

    /**
     * Set in startHost before every test and passed to SignedIn, so accounts are created on this
     * server.
     */
    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        // Advances the main looper's clock by 20 seconds, running any delayed tasks that were
        // posted before the test body starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the phone has been up a while
    }

    /** A asks to follow B by phone number; B, notified, accepts; A's list shows B and A is notified. */
    @Test
    public void memberAddedByPhoneShowsOnceApproved() throws Exception {
        SignedIn.register(cloud, "13900010002", "Grandma");
        SignedIn.login(cloud, "13900010001", "Son");
        // With no intent, the screen opens as if launched directly.
        FamilyListActivity screen = open(null);
        ((EditText) screen.findViewById(R.id.phone_number)).setText("13900010002");
        screen.findViewById(R.id.request_share).performClick();
        // The request passes through a confirmation dialog before it is sent.
        confirm();
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        // The requester's adapter counts one item right after asking, before the other side has
        // approved.
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 1));

        // Switches the signed-in account to the invited user without registering again.
        SignedIn.loginExisting(cloud, "13900010002");
        open(null); // the list syncs and the request is notified
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Each poll first runs the started services, and the notification count is checked only
        // when run returns true; exactly one notification must be posted.
        assertTrue(Host.await(() -> StartedServices.run() && shadowOf(notifications).size() == 1));
        // Building the screen from the notification's saved content intent is how the test follows
        // a tap on that notification.
        open(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        confirm(); // accept
        confirm(); // got it

        SignedIn.loginExisting(cloud, "13900010001");
        FamilyListActivity again = open(null);
        again.findViewById(R.id.tv_right).performClick();
        RecyclerView members = again.findViewById(R.id.recycle_view);
        // getChildCount counts laid-out rows, so this waits until exactly one row is drawn and its
        // family_name holds the accepted member's name.
        assertTrue(Host.await(() -> members.getChildCount() == 1
                && "Grandma".equals(((TextView) members.getChildAt(0).findViewById(R.id.family_name)).getText().toString())));
        // The approval notification is found by its content intent targeting
        // FamilyMemberFragmentActivity, not by its position among the posted notifications.
        assertTrue(Host.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> // B approved
                FamilyMemberFragmentActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()))));
    }

    /** Numbers that cannot be asked: not digits, one's own, one nobody registered. */
    @Test
    public void badNumbersAreRefused() throws Exception {
        SignedIn.login(cloud, "13900010011", "Solo");
        FamilyListActivity screen = open(null);
        EditText phone = screen.findViewById(R.id.phone_number);
        // The dash fails the digits check, so the toast comes at once, without a dialog.
        phone.setText("139-0001");
        screen.findViewById(R.id.request_share).performClick();
        assertEquals(screen.getString(R.string.family_not_digit), ShadowToast.getTextOfLatestToast());
        // The signed-in user's own number.
        phone.setText("13900010011");
        screen.findViewById(R.id.request_share).performClick();
        assertEquals(screen.getString(R.string.family_info_cannot_add_myself), ShadowToast.getTextOfLatestToast());
        // Well formed but never registered, so the refusal comes only after the confirmation and
        // the server's reply, which is why this one is awaited.
        phone.setText("13900010019");
        screen.findViewById(R.id.request_share).performClick();
        confirm();
        assertTrue(Host.await(() -> screen.getString(R.string.err_user_not_exist).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Once another screen covers the list, it stops asking the cloud for the family list every minute. */
    @Test
    public void coveredListStopsRefreshing() throws Exception {
        SignedIn.login(cloud, "13900010021", "Away");
        // Setup, focus, then pause and stop leave the list covered before any timed refresh can
        // fire.
        Robolectric.buildActivity(FamilyListActivity.class).setup().windowFocusChanged(true).pause().stop();
        StartedServices.run(); // the refresh asked for on opening
        // Three minutes span several of the once-a-minute refreshes that the stopped list must not
        // schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Drains every service start recorded on the application; none of them may carry the
        // family-list action.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertNotEquals("uploadservice.get.family.list", started.getAction());
        }
    }

    /**
     * Robolectric's setup runs the activity through create, start and resume, and window focus is
     * given as a shown screen would have it.
     */
    private static FamilyListActivity open(Intent intent) {
        return Robolectric.buildActivity(FamilyListActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * Waits for a shown dialog, taps its dlg_confirm button, then waits until that dialog is
     * hidden or replaced by a newer one, so a following confirm cannot click the same dialog
     * twice; the last wait's result is not asserted.
     */
    private static void confirm() throws Exception {
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dlg_confirm).performClick();
        Host.await(() -> !d.isShowing() || ShadowDialog.getLatestDialog() != d);
    }
}
