/*
 * Test that starts the app from its manifest launcher intent and follows the chain of started
 * activities. It moves to the next one only while the current one is finishing. It then runs the
 * main looper for two seconds and draws the last activity's window into a bitmap written as a PNG
 * file. Bound services are registered first, as in the other tests, so screens that bind to them
 * can connect.
 */
package com.calrarex.amie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do: the manifest's launcher activity, following every screen it
 * hands over to, then saves what the last one shows as target/screen.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Robolectric binds no services on its own; without this, screens that bind would never
        // get a connection.
        AppTest.bindServices(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = startActivity(launch);
        // Follows a handover only when the current screen finishes. For example, the main screen
        // without an account starts the sign-in screen and finishes, so the loop moves on. The
        // sign-in screen stays open, so the loop stops there.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); activity.isFinishing() && next != null;
             next = shadowOf(activity).getNextStartedActivity()) {
            activity = startActivity(next);
        }
        // Runs two seconds of queued and delayed main-thread work so the screen is drawn in its
        // settled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = activity.getWindow().getDecorView();
        // The window has a size only because visible() attached it; the bitmap takes that size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved as " + png.getAbsolutePath());
    }

    private static Activity startActivity(Intent intent) {
        // The launch intent and started intents name their activity by component, which is loaded
        // here by class name.
        Class<? extends Activity> activityClass = ReflectionHelpers.loadClass(
                AppStart.class.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create and resume, and visible attaches the window so
        // it can be drawn.
        return Robolectric.buildActivity(activityClass, intent).setup().visible().get();
    }
}
