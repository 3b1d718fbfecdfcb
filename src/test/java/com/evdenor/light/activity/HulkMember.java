package com.evdenor.light.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.SignedIn;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ralviza.DataUploader;
import ralviza.DataUtils;
import ralviza.HulkBindPolicy;
import ralviza.HulkSyncPolicies;
import ralviza.InsurancePolicy;
import ralviza.PolicyMacRequestTask;
import standin.CloudServer;

/**
 * A programme member as the join screen leaves the app: a signed-in user whose policy was verified, bound and
 * synced through the app's own tasks (JoinHulkActivity's chain), and the taps a person makes on the screens.
 */
final class HulkMember {

    /** Signs "phone" in and joins with a new policy of that number (ID card "110101198001011234"). */
    static void join(CloudServer cloud, String phone) throws Exception {
        cloud.addPolicy("P" + phone, "110101198001011234", "Ann Lee", "M", "1980-01-01", null);
        SignedIn.login(cloud, phone, "Ann");
        InsurancePolicy policy = DataUtils.fromJson(run(new PolicyMacRequestTask("P" + phone, "110101198001011234"))
                .payload.toString(), InsurancePolicy.class);
        policy.factoryId = "ltMbiPqV";
        assertTrue(run(new HulkBindPolicy(policy)).success);
        assertTrue(run(new HulkSyncPolicies()).success);
    }

    /** Runs one of the app's requests on its own scheduler, as its screens do. */
    static DataUploader.UploadResponse run(Callable<?> task) throws Exception {
        return (DataUploader.UploadResponse) DataUploader.getPrimaryScheduler().submit(task).get();
    }

    static <T extends Activity> T show(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        settle();
        Host.draw(activity);
        return activity;
    }

    /** The programme's home once today's record has loaded (its risks show). */
    static HulkHomeActivity homeWithData() throws Exception {
        HulkHomeActivity home = show(HulkHomeActivity.class, null);
        View risks = home.findViewById(com.evdenor.light.R.id.hulk_risk_content);
        assertTrue(Host.await(() -> risks.getVisibility() == View.VISIBLE));
        return home;
    }

    /** Lets the screen's background requests come back, a second or so. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The shown view whose text or description is the given string resource, as a person finds it. */
    static View find(View root, int textId) {
        String text = root.getContext().getString(textId);
        View found = find(root, text);
        assertTrue("no view shows " + text, found != null);
        return found;
    }

    static View find(View view, String text) {
        View found = view.getVisibility() == View.VISIBLE && (TextUtils.equals(view.getContentDescription(), text)
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) ? view : null;
        for (int i = 0; found == null && view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
                && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    static void tap(Activity activity, int textId) {
        find(activity.getWindow().getDecorView(), textId).performClick();
    }

    /** The dialog showing now that holds the given view (the loading dialog holds none). */
    static Dialog dialogWith(int viewId) throws Exception {
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // drawn once, as a person sees it
        return ShadowDialog.getLatestDialog();
    }
}
