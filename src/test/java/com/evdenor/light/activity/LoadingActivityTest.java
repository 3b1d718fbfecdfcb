/*
 * Checks where the splash screen sends a user with no account: to NewFirstActivity, with one
 * DataSyncJob request scheduled. It also checks that the splash still goes there when it is paused
 * and resumed after queuing that move.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evdenor.light.Host;
import com.evdenor.light.activity.set.NewFirstActivity;
import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoadingActivityTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    /**
     * Shared with LoadingActivityWithAccountTest. The wait's result is not asserted, so if nothing
     * starts, the queue yields null and the caller fails on reading it.
     */
    static Intent splashLeadsTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Host.draw(splash);
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newUserIsTakenFromTheSplashToTheGuide() throws Exception {
        Intent next = splashLeadsTo();
        assertEquals(NewFirstActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one request under the tag, so a second one scheduled by the splash would fail
        // the test.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("DataSyncJob").size());
    }

    @Test
    public void splashPausedJustBeforeItLeavesStillLeavesOnResume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
        Host.draw(splash.get());
        // another window comes up once the splash has queued the next screen (message 1000), before it opens
        while (!LoadingActivity.getHandler(splash.get()).hasMessages(1000)) {
            // Runs one main-looper task at a time so the pause lands right after the message is
            // queued and before it is handled.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        splash.pause().resume();
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The null check turns "nothing started" into an assertion failure rather than a
        // NullPointerException.
        assertEquals(NewFirstActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }
}
