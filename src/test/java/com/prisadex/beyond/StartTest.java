/*
 * Checks the app's start: the splash opens MainActivity no sooner than 1.5 seconds and finishes
 * itself, a splash left before then opens nothing, and application start leaves a "logs" directory
 * in the files dir.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensSignInAfterOneAndAHalfSeconds() throws Exception {
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls until the splash has started something, then checks that at least 1500 ms of
        // wall-clock time have passed.
        Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - start >= 1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashLeftDuringItsWaitOpensNothing() throws Exception {
        org.robolectric.android.controller.ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Sleeps 100 ms past the 1500 ms wait, then idles the looper so a delayed start would have
        // run by then.
        Thread.sleep(1600);
        Host.idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void applicationStartConfiguresLogging() {
        assertTrue(new File(Host.app().getFilesDir(), "logs").isDirectory());
    }
}
