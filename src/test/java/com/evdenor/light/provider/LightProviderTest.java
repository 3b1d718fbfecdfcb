/*
 * Checks the settings calls on LightProvider from the main process. The Scsp and Fcsp stores are
 * kept apart, so a key written in one reads as its default in the other. Values of different types
 * under different keys do not mix, unset keys read as an empty string or 0, and objects can be
 * stored and then cleared with null. An insert on a path the provider does not match is refused.
 */
package com.evdenor.light.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LightProviderTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
        // Only makes sure the application exists; the result is unused.
        RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsGoThroughTheProviderKeptApartByStoreAndType() {
        assertTrue(LightApplication.isMainProcess());
        assertEquals("", LightProvider.getScspString("test.sn"));
        assertEquals(0L, LightProvider.getFcspLong("test.sn"));
        LightProvider.putScspString("test.sn", "E4:37");
        LightProvider.putFcspLong("test.sn", 42L);
        LightProvider.putScspBoolean("test.flag", true);
        LightProvider.putFcspInt("test.count", 3);
        assertEquals("E4:37", LightProvider.getScspString("test.sn"));
        assertEquals(42L, LightProvider.getFcspLong("test.sn"));
        assertTrue(LightProvider.getScspBoolean("test.flag"));
        // The boolean was written only to the Scsp store, so the Fcsp read gives false.
        assertFalse(LightProvider.getFcspBoolean("test.flag"));
        assertEquals(3, LightProvider.getFcspInt("test.count"));
        // Likewise the count lives only in Fcsp, so the Scsp read gives 0.
        assertEquals(0, LightProvider.getScspInt("test.count"));

        LightProvider.putObject("test.user", "Ann");
        assertEquals("Ann", LightProvider.getObject("test.user"));
        // Storing null clears the entry, so the next read returns null.
        LightProvider.putObject("test.user", null);
        assertNull(LightProvider.getObject("test.user"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownAddressIsRefused() {
        ContentValues values = new ContentValues();
        values.put("key", "x");
        // The path sport/1 under baseUri must make insert throw IllegalArgumentException for the
        // test to pass.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.withAppendedPath(LightProvider.baseUri, "sport/1"), values);
    }
}
