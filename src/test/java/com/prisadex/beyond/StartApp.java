package com.prisadex.beyond;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: the phone has Bluetooth and location on and the
 * controller stand-in is powered on; the launcher opens the splash, and every screen the app then
 * shows is printed as a user sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.readyWithController();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("== Splash\n" + Host.screen(splash));
        MainActivity signIn = Host.afterSplash(splash);
        System.out.println("== Sign-in\n" + Host.screen(signIn));
    }
}
