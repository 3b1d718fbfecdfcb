package com.evdenor.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.Bracelet;

/**
 * Starts the app as its host would: the launcher from the manifest, then each screen the app opens, with
 * the stand-ins of the cloud and the bracelet up. For each screen it prints the class and the visible
 * text and saves a PNG under target/screens/. It creates none of the app's classes itself.
 * Run: mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppRun {

    @Test
    public void run() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        Bracelet.start(app);
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; next != null && i < 12; i++) {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
            View root = activity.getWindow().getDecorView();
            // a screen is drawn while it shows, and its timers run
            for (int t = 0; t < 10 && shadowOf(app).peekNextStartedActivity() == null; t++) {
                Host.draw(activity);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("SCREEN " + (i + 1) + ": " + type.getName() + "\n  text:" + text);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, String.format("%02d-%s.png", i + 1, type.getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + png);
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void collectText(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
