/*
 * Each started screen is followed by hand in one loop: the main looper is idled in short steps,
 * and whenever the application has started another activity, that activity is built from the
 * started intent and the 5 s quiet window begins again. After the window passes with no new
 * screen, the last screen's decor view is drawn with native graphics into a bitmap and written out
 * as a PNG.
 */
package com.alralia.activity;

import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.StubServer;

/**
 * Not a test (the normal run skips it): the README's start command. Starts the stub server,
 * launches UnificadaActivity, opens each screen the app starts until it stays on one for 5 s and
 * saves that screen as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity screen = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        // The deadline moves back each time a screen opens, so the loop ends only after 5 s of
        // wall-clock time with no newly started intent. The 50 ms sleep gives background threads
        // real time to reply before 100 ms of looper time runs their posted results.
        for (long settled = System.currentTimeMillis() + 5000; System.currentTimeMillis() < settled; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // getNextStartedActivity also removes the intent, so each started screen is built
                // once. forName or asSubclass throws if the component's class is missing from the
                // classpath or is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                settled = System.currentTimeMillis() + 5000;
            }
        }

        View root = screen.getWindow().getDecorView();
        // Exact 480×800 specs give the view the bitmap's size, whatever size the window has here.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // FileOutputStream does not create folders, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app reached " + screen.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }
}
