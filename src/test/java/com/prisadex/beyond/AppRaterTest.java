/*
 * Checks the state AppRater keeps for a Robolectric activity. Showing the rate dialog starts a
 * store intent and stores "YES" under Rated in shared preferences. The first-time flag turns false
 * after setFirstFlag. The diagnostic flag starts true and can be switched off.
 */
package com.prisadex.beyond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenrelia.util.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void rateFirstTimeLaunchCounterAndDiagnosticFlags() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        AppRater.showRateDialog(context);
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals("market://details?id=com.ss.myutilitygenuis", store.getDataString());
        assertEquals("YES", context.getSharedPreferences("MyPreferences", 0).getString("Rated", ""));

        assertTrue(AppRater.isFirsttime(context));
        AppRater.setFirstFlag(context);
        assertFalse(AppRater.isFirsttime(context));

        // Reading the launch count also raises it: the first call gives 1 and the second gives 2.
        assertEquals(1, AppRater.getLaunchTime(context));
        assertEquals(2, AppRater.getLaunchTime(context));

        assertTrue(AppRater.isDiagnostic(context));
        AppRater.setDiagnostic(context, false);
        assertFalse(AppRater.isDiagnostic(context));
    }
}
