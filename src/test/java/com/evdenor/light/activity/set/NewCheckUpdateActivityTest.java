package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.StartedServices;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewCheckUpdateActivityTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    @After
    public void withdrawVersion() {
        // Puts the cloud back to version 1 with an empty package, so the version 2 offer does not
        // remain for later tests.
        cloud.setAppVersion(1, "1.0", new byte[0]);
    }

    /** The store offers version 2: the screen offers it, the package downloads and its installer opens. */
    @Test
    public void newAppVersionIsDownloadedAndInstalled() throws Exception {
        // Version code 2 must exceed the installed version for the upgrade button to appear, which
        // is what the await below waits for.
        cloud.setAppVersion(2, "2.0", "new package".getBytes("UTF-8"));
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo downloads = new PackageInfo(); // the phone's download manager
        downloads.packageName = "com.android.providers.downloads";
        // Makes the package manager report the downloads provider as installed before the upgrade
        // is confirmed.
        shadowOf(app.getPackageManager()).installPackage(downloads);
        NewCheckUpdateActivity screen = Robolectric.buildActivity(NewCheckUpdateActivity.class).setup().get();
        View upgrade = screen.findViewById(R.id.upgrade_app_btn);
        assertTrue(Host.await(() -> upgrade.getVisibility() == View.VISIBLE));
        upgrade.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        StartedServices.run(); // the update service enqueues the download

        // the download manager fetches the package and reports it complete
        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        // Request 0 is the first one enqueued; the shadow download manager only records it and
        // fetches nothing.
        DownloadManager.Request request = manager.getRequest(0);
        File to = new File(shadowOf(request).getDestination().getPath());
        // Files.copy fails if the parent directory is missing, so it is created first.
        to.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, to.toPath());
        }
        // The id 0L matches the request read above, so the app's completion receiver treats this
        // as its own download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        // The installer intent is recognised by its MIME type, not by component.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }
}
