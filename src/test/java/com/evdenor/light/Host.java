package com.evdenor.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import standin.CloudServer;

/**
 * The host's part that Robolectric leaves out: Android hands a bound service's binder to the caller, where
 * Robolectric hands null unless told. Call it before the application starts (tests run with
 * {@code @LazyApplication(LazyLoad.ON)}); each service of the manifest is created when it is first bound.
 */
public final class Host {

    private static CloudServer cloud;
    private static final List<ActivityController<? extends Activity>> SHOWN = new ArrayList<>();
    private static final Map<String, Service> BOUND = new HashMap<>();

    private Host() {
    }

    /**
     * The host's part before the application starts: the cloud stand-in up (once: the app reads its address
     * when it first loads its constants) and the bound services served.
     */
    public static CloudServer start() throws Exception {
        if (cloud == null) {
            cloud = CloudServer.start();
        }
        SHOWN.clear();
        BOUND.clear();
        forgetDatabaseHandles();
        serveBoundServices();
        return cloud;
    }

    /**
     * A new process for each test, as Android gives each run: Robolectric keeps static fields between tests,
     * so the app's singletons that hold a database or preferences handle are dropped and this test's application
     * opens its own (else one part writes to the last test's database while another reads this one's).
     */
    static void forgetDatabaseHandles() throws Exception {
        ClassLoader loader = Host.class.getClassLoader();
        for (java.net.URL url : java.util.Collections.list(loader.getResources("ralviza"))) {
            String[] files = "file".equals(url.getProtocol()) ? new java.io.File(url.toURI()).list() : null;
            for (String file : files == null ? new String[0] : files) {
                try {
                    Class<?> type = Class.forName("ralviza." + file.replace(".class", ""), false, loader);
                    boolean holdsDatabase = false;
                    for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                        holdsDatabase |= isDatabase(field.getType());
                    }
                    for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                                && (isDatabase(field.getType()) || holdsDatabase && field.getType() == type)) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // not a class of the app's own
                }
            }
        }
        // and no application yet, so what waits for it (PreferenceStore) waits for this test's
        java.lang.reflect.Field application = LightApplication.class.getDeclaredField("instance");
        application.setAccessible(true);
        application.set(null, null);
    }

    private static boolean isDatabase(Class<?> type) {
        return android.database.sqlite.SQLiteDatabase.class.isAssignableFrom(type)
                || android.database.sqlite.SQLiteOpenHelper.class.isAssignableFrom(type)
                || android.content.SharedPreferences.class.isAssignableFrom(type);
    }

    /** Draws the activity's window once, as the screen would while it shows. */
    public static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /**
     * Waits for the screen the app opens next, checks its type, and shows and draws it as the host would;
     * the screens it showed before that have finished are destroyed.
     */
    public static Activity follow(Class<? extends Activity> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + ", opened: " + next);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup().windowFocusChanged(true);
        // Android destroys the screens that finished once the next one shows; Robolectric leaves that to the host
        for (Iterator<ActivityController<? extends Activity>> it = SHOWN.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> before = it.next();
            if (before.get().isFinishing()) {
                before.pause().stop().destroy();
                it.remove();
            }
        }
        SHOWN.add(controller);
        draw(controller.get());
        return controller.get();
    }

    /** Types into the field as a user does: the field has the focus first. */
    public static void type(android.widget.EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    /** Lets the main looper and the app's background work run until the condition holds, ten seconds at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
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

    /** The instance of a service that is bound, which Android keeps and hands later starts to; else null. */
    static Service bound(Intent intent) {
        return BOUND.get(intent.getComponent().getClassName());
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
                    Service service = Robolectric.buildService(type, intent).create().get();
                    BOUND.put(type.getName(), service);
                    binder = service.onBind(intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return binder.queryLocalInterface(descriptor);
        }
    }
}
