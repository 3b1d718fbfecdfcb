/*
 * Checks that a user with a bound bracelet and a signed-in account is sent by the splash to
 * NewHomeActivity, and that the home screen then stays open. The account is made with the app's
 * own requests. An SMS code request yields a captcha token, and the register request takes that
 * token with the code the cloud last sent to the number. The password from the register reply then
 * signs the user in with this device's key.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.activity.set.NewFirstActivity;
import com.evdenor.light.model.UserModel;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ralviza.CaptchaToken;
import ralviza.DataUploader;
import ralviza.DataUtils;
import ralviza.DeviceInfo2;
import ralviza.RegisterTask;
import ralviza.SendSmsCode;
import ralviza.UserLoginTask;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoadingActivityWithAccountTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /**
     * Same as HulkMember.run: the task runs on the app's primary scheduler and the call blocks on
     * its result.
     */
    private static DataUploader.UploadResponse run(Callable<?> task) throws Exception {
        return (DataUploader.UploadResponse) DataUploader.getPrimaryScheduler().submit(task).get();
    }

    @Test
    public void signedInUserIsTakenFromTheSplashToHome() throws Exception {
        LightApplication light = (LightApplication) RuntimeEnvironment.getApplication();
        // the bracelet bound on the guide screen, then signed up and in with the app's own requests
        Bracelet.start(light);
        Activity guide = Robolectric.buildActivity(NewFirstActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        guide.findViewById(R.id.first_binding_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Host.await(LightApplication::isDeviceBound));
        // Drops the intents of the pairing so the splash's intent is the next one taken.
        shadowOf(light).clearNextStartedActivities();
        // The "+86-" form is the user name and phone for registration, while SendSmsCode takes the
        // bare number and the country code apart.
        String phone = "+86-13900000301";
        CaptchaToken token = DataUtils.fromJson(
                run(new SendSmsCode("13900000301", "86", false)).payload.toString(), CaptchaToken.class);
        // lastCode is read after the SMS request, so it holds the code that request made the cloud
        // send.
        DataUploader.UploadResponse account = run(new RegisterTask(token.getToken(), cloud.lastCode(phone), phone,
                "Ann", "1980-01-01", 1, 170, 65, phone, null));
        UserModel user = new UserModel();
        user.setUserName(phone);
        // The register reply carries the account's password under "PL"; the login uses it
        // unchanged.
        user.setPassword(new JSONObject(account.rawResponse).getJSONObject("PL").getString("Password"));
        assertTrue(run(new UserLoginTask(user, DeviceInfo2.getInstance().buildDeviceKey(), false)).success);

        Intent next = LoadingActivityTest.splashLeadsTo();
        // With a bound device and a signed-in user, the splash goes to home instead of the guide.
        assertEquals(NewHomeActivity.class.getName(), next.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(NewHomeActivity.class, next).setup().windowFocusChanged(true).get();
        Host.draw(home);
        // Home built from the splash's own intent must not close itself right away.
        assertFalse(home.isFinishing());
    }
}
