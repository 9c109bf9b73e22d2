/*
 * Runs the app from a cold start with the server from Harness.startServer. It follows Harness.next
 * from the launcher to each screen it opens until none opens, then prints the last screen's class
 * and texts and saves its screenshot.
 */
package com.tordatia.fastaxidriver;

import android.app.Activity;

import com.tordatia.fastaxidriver.activity.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the stand-in server, then the launcher activity; prints the screen it lands on and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.startServer();
        Activity screen = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Harness.idle runs after each hop so the screen just reached can start its follower
        // before Harness.next is asked again; the loop ends when Harness.next returns null.
        for (Activity next = screen; next != null; next = Harness.next(screen)) {
            screen = next;
            Harness.idle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + Harness.texts(screen.getWindow().getDecorView()));
        Harness.screenshot(screen, "target/start.png");
    }
}
