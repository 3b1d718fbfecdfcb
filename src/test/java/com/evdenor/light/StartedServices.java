package com.evdenor.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for started services, which Robolectric only records: each one is created and handed its intent,
 * or, while it is bound, its running instance is.
 */
public final class StartedServices {

    private StartedServices() {
    }

    /** Delivers the intents of the services started so far; true, so it can be polled in Host.await. */
    public static boolean run() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Service bound = Host.bound(intent);
            if (bound != null) {
                bound.onStartCommand(intent, 0, 1);
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }
}
