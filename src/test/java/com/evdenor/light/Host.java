package com.evdenor.light;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part that Robolectric leaves out: Android hands a bound service's binder to the caller, where
 * Robolectric hands null unless told. Call it before the application starts (tests run with
 * {@code @LazyApplication(LazyLoad.ON)}); each service of the manifest is created when it is first bound.
 */
final class Host {

    private Host() {
    }

    static void serveBoundServices() throws Exception {
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Method register = instrumentation.getClass().getDeclaredMethod(
                "setComponentNameAndServiceForBindServiceForIntent", Intent.class, ComponentName.class, IBinder.class);
        register.setAccessible(true);
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        Matcher services = Pattern.compile("<service android:name=\"([^\"]+)\"").matcher(manifest);
        while (services.find()) {
            String name = services.group(1).startsWith(".") ? "com.evdenor.light" + services.group(1) : services.group(1);
            ComponentName component = new ComponentName("com.evdenor.light", name);
            Intent intent = new Intent().setComponent(component);
            register.invoke(instrumentation, intent, component, new ServiceBinding(intent));
        }
    }

    /** Creates the service on the first bind, as Android would, and hands out its own binder. */
    private static final class ServiceBinding extends Binder {
        private final Intent intent;
        private IBinder binder;

        ServiceBinding(Intent intent) {
            this.intent = intent;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (binder == null) {
                try {
                    Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return binder.queryLocalInterface(descriptor);
        }
    }
}
