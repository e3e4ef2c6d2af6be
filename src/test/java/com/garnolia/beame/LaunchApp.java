/*
 * Runs the app inside a Robolectric test. It starts from the activity named by the launch system
 * property, follows each intent the current screen starts for at most ten screens, prints every
 * visible non-empty text on each screen, and finally draws the last screen into a PNG. Native
 * graphics mode makes the draw produce real pixels.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: launches the launcher, SplashActivity (or -Dlaunch=<activity class>), lets
 * the app's own flow run, prints each screen it reaches with the texts it shows, and saves a PNG
 * of the last screen under target/screens/. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Frames follow the clock, so the start screen's endless bubble animations let it idle.
        ShadowChoreographer.setPaused(true);
        // A leading dot means a name relative to the app package, so the default ".SplashActivity"
        // becomes "com.garnolia.beame.SplashActivity"; any other value is taken as a full class
        // name.
        String named = System.getProperty("launch", ".SplashActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.garnolia.beame",
                named.startsWith(".") ? "com.garnolia.beame" + named : named);

        Activity activity = null;
        // The loop ends when a screen starts nothing or after ten screens, so two screens that
        // open each other cannot loop forever.
        for (int screen = 0; screen < 10 && intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // settle runs before the next intent is read, so a screen that starts its successor
            // after a delay still gets counted.
            settle();
            System.out.println("== Screen: " + type.getName());
            printTexts(activity.getWindow().getDecorView(), "   ");
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects zero sizes, and a decor view that was never laid out has width and
        // height 0, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens if it is missing; otherwise the file stream could not be opened.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== Picture of the last screen: " + out.getPath());
    }

    /** Lets background work finish and the main looper run what it posted. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 100 ms real sleep plus 100 ms of looper time give about two seconds
        // of each. The sleep lets background threads progress in real time, and idleFor advances
        // the main looper's clock and runs what those threads posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper shadow = shadowOf(Looper.getMainLooper());
            shadow.idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the output is one flat list of texts per screen.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
