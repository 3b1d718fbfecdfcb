/*
 * Switches the emulated device locale and checks which app language the locale-change receiver
 * stores under the "lang" key. Each switch goes through languageAfterSwitchingTo. It changes the
 * resource qualifiers, sends the system broadcast and idles the main looper so the receiver runs,
 * then reads back the stored value.
 */
package com.evdenor.light.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evdenor.light.Host;
import com.evdenor.light.provider.LightProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocaleChangedReceiverTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    private static String languageAfterSwitchingTo(String qualifiers) {
        Application app = RuntimeEnvironment.getApplication();
        // The configuration's locale must change before the broadcast is sent, so the receiver
        // sees the new one when it runs.
        RuntimeEnvironment.setQualifiers(qualifiers);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        return LightProvider.getFcspString("lang");
    }

    @Test
    public void theAppFollowsTheSystemLanguageToTheNearestItSupports() {
        assertEquals("zh_CN", languageAfterSwitchingTo("zh-rCN"));
        // a language it has under two countries: the last listed
        assertEquals("zh_TW", languageAfterSwitchingTo("zh-rHK"));
        // A language with no supported match falls back to English.
        assertEquals("en", languageAfterSwitchingTo("fr-rFR"));
    }
}
