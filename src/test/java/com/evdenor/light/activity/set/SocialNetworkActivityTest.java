/*
 * Drives the social-network list screen after openWith marks the QQ or WeChat app as installed,
 * finding each service's row by its label. The QQ test binds QQ Health and syncs a stored step
 * record, waiting for the row's sync info to show. The WeChat test runs a backed-out bind, a
 * completed bind that stores nickname, icon file and open id, and an unbind. Each WeChat answer is
 * replayed by answerFromWeChat, which pauses the screen, creates WXEntryActivity from the started
 * intent, and resumes. Rows are fetched anew after each step.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.SportHourModel;
import ralviza.WeChatHelper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SocialNetworkActivityTest {

    @Test
    public void qqIsBoundAndTodaysStepsGoToQqHealth() throws Exception {
        SignedIn.login(Host.start(), "13800006601", "Walker");
        SportHourModel steps = new SportHourModel();
        steps.walkSteps = 7300;
        DataRecord record = new DataRecord();
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        record.setType(7);
        record.setValue(DataUtils.toJson(steps, SportHourModel.class));
        CursorReader.getInstance().save(record);

        // The screen is opened with QQ's package marked installed.
        Activity screen = openWith("com.tencent.mobileqq").get();
        ListView list = screen.findViewById(R.id.sn_listview);
        View row = row(list, screen.getString(R.string.sn_qq_health));
        row.findViewById(R.id.sn_bind_btn).performClick();
        // After the bind the same button reads the unbind label; the row is looked up again inside
        // the poll so the check uses the list's current views.
        assertTrue(Host.await(() -> screen.getString(R.string.sn_unbind_btn_msg).equals(
                ((TextView) row(list, screen.getString(R.string.sn_qq_health)).findViewById(R.id.sn_bind_btn)).getText().toString())));

        row(list, screen.getString(R.string.sn_qq_health)).findViewById(R.id.sn_sync_btn).performClick();
        // The row's sync info view turning visible marks the sync as done.
        assertTrue(Host.await(() -> row(list, screen.getString(R.string.sn_qq_health))
                .findViewById(R.id.sync_info_tv).getVisibility() == View.VISIBLE));
    }

    @Test
    public void weChatIsBoundWithItsNicknameAndIconThenUnbound() throws Exception {
        SignedIn.login(Host.start(), "13800006602", "Walker");
        ActivityController<SocialNetworkActivity> shown = openWith("com.tencent.mm");
        Activity screen = shown.get();
        ListView list = screen.findViewById(R.id.sn_listview);
        String sport = screen.getString(R.string.sn_wx_sport);

        // The first bind runs with userBacksOut set, and the test expects it to end in the cancel
        // toast.
        WXAPIFactory.userBacksOut = true;
        row(list, sport).findViewById(R.id.sn_bind_btn).performClick();
        answerFromWeChat(shown);
        assertTrue(Host.await(() -> screen.getString(R.string.sn_cancel_binding_msg).equals(ShadowToast.getTextOfLatestToast())));

        WXAPIFactory.userBacksOut = false;
        row(list, sport).findViewById(R.id.sn_bind_btn).performClick();
        answerFromWeChat(shown);
        // Binding is done once WeChatHelper reports it bound and a non-empty icon file exists at
        // the path returned for 20.
        assertTrue(Host.await(() -> WeChatHelper.isBound() && new File(WeChatHelper.getIconPath(20)).length() > 0));
        WeChatHelper.WxUserInfo weChatUser = WeChatHelper.getUserInfo();
        assertTrue(Host.await(() -> weChatUser.nickname.equals(
                ((TextView) row(list, sport).findViewById(R.id.sn_nickname)).getText().toString())));
        ImageView icon = row(list, sport).findViewById(R.id.sn_icon);
        // sameAs compares size and every pixel, so the row must show exactly the bitmap decoded
        // from the saved file.
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeFile(WeChatHelper.getIconPath(20))));
        assertTrue(Host.await(() -> WeChatHelper.hasOpenId(weChatUser.unionId)));

        // the bind's last answers (its upload done, its icon saved) reach the screen before the user unbinds
        assertTrue(Host.await(() -> LightProvider.getScspInt("wx_fail_optype") == 1));
        // The short sleep lets work off the main thread post its last messages, and idling the
        // main looper delivers them before the unbind click.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        row(list, sport).findViewById(R.id.sn_bind_btn).performClick();
        // The test presses the dialog's cancel button and then expects the unbind: the nickname
        // falls back to the default label and the open id is gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_cancel).performClick();
        assertTrue(Host.await(() -> screen.getString(R.string.sn_default_wx_nickname).equals(
                ((TextView) row(list, sport).findViewById(R.id.sn_nickname)).getText().toString())));
        assertFalse(WeChatHelper.hasOpenId(weChatUser.unionId));
    }

    /** Social networks opened with the given app installed on the phone. */
    private static ActivityController<SocialNetworkActivity> openWith(String appPackage) {
        // Adding a package to the shadow package manager makes the screen see that app as
        // installed when it is created.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = appPackage;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ActivityController<SocialNetworkActivity> shown = Robolectric.buildActivity(SocialNetworkActivity.class,
                new Intent(app, SocialNetworkActivity.class)).setup().windowFocusChanged(true);
        Host.draw(shown.get());
        return shown;
    }

    /** WeChat takes the screen, answers through the app's entry screen, and gives the screen back. */
    private static void answerFromWeChat(ActivityController<SocialNetworkActivity> shown) {
        // Pause and stop model the screen going behind WeChat, matching what a real switch of apps
        // would do.
        shown.pause().stop();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The answer must arrive through WXEntryActivity, or the bind never reaches the screen.
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Only create runs, so the assertion proves the entry screen handles the answer and
        // finishes itself within onCreate.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        assertTrue(entry.get().isFinishing());
        entry.destroy();
        // Restart and resume bring the screen back to the front so it can take in the answer.
        shown.restart().resume();
    }

    private static View row(ListView list, String label) {
        // populateItems lays out the adapter's rows as children, so getChildAt can return them;
        // without it the loop could find no rows.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on the text of their sn_rank_btn view.
            if (label.equals(((TextView) row.findViewById(R.id.sn_rank_btn)).getText().toString())) {
                return row;
            }
        }
        // A missing label fails the test with the label in the message.
        throw new AssertionError("no row " + label);
    }
}
