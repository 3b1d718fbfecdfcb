/*
 * Checks the QQ settings screen once a QQ session is valid. The login goes through the Tencent
 * SDK, whose listener saves the result with QqAuth, and one step record is stored through
 * CursorReader first so the sync has data. The screen first shows the never-synced text, loads the
 * QQ nickname when the avatar is tapped, and shows a dated last-sync time after a steps sync.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ralviza.CursorReader;
import ralviza.DataRecord;
import ralviza.DataUtils;
import ralviza.QqAuth;
import ralviza.SportHourModel;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class QQSettingsActivityTest {

    @Test
    public void qqProfileIsShownAndStepsAreSynced() throws Exception {
        SignedIn.login(Host.start(), "13800005501", "Stepper");
        Application app = RuntimeEnvironment.getApplication();
        // Only onComplete acts, saving the login into the Tencent object; errors and cancels do
        // nothing, so a failed login shows only through the wait below.
        LightApplication.getTencent().login(null, "all", new IUiListener() {
            public void onComplete(Object json) {
                QqAuth.saveLoginResult(LightApplication.getTencent(), (JSONObject) json);
            }
            public void onError(UiError error) {
            }
            public void onCancel() {
            }
        });
        Host.await(() -> LightApplication.getTencent().isSessionValid());
        SportHourModel steps = new SportHourModel();
        steps.walkSteps = 8100;
        DataRecord record = new DataRecord();
        // The record is stamped with the current time and the device's time-zone offset in
        // quarters, placing it in today.
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        record.setType(7);
        // The value is the hour model with 8100 walking steps, serialised to JSON.
        record.setValue(DataUtils.toJson(steps, SportHourModel.class));
        CursorReader.getInstance().save(record);

        Activity screen = Robolectric.buildActivity(QQSettingsActivity.class,
                new Intent(app, QQSettingsActivity.class)).setup().windowFocusChanged(true).get();
        Host.draw(screen);
        TextView lastSync = screen.findViewById(R.id.qq_last_sync_time);
        assertEquals(screen.getString(R.string.qq_never_synced), lastSync.getText().toString());
        screen.findViewById(R.id.qq_avatar).performClick();
        TextView nickname = screen.findViewById(R.id.qq_nickname);
        // The nickname fills in asynchronously after the tap, hence the poll.
        assertTrue(Host.await(() -> "QQ".equals(nickname.getText().toString())));

        screen.findViewById(R.id.qq_sync_steps).performClick();
        // A finished sync replaces the never-synced text with a time that starts in yyyy-MM-dd
        // form.
        assertTrue(Host.await(() -> lastSync.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*")));
    }
}
