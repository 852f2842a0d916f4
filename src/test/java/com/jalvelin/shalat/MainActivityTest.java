/*
 * Launches MainActivity twice. In the first launch, exact alarms and notifications are not
 * allowed, so it loads the web layer's index page, serves the plug-in, asks for POST_NOTIFICATIONS
 * and shows a toast about alarms. In the second, both are allowed and cdvStartInBackground is set,
 * so it moves its task to the back and asks for and shows nothing.
 */
package com.jalvelin.shalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnItsLaunchPageWithThePluginAndAsksForWhatIsNotAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        App app = new App();
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
        // After App.exec trims the answer, "S01 id s0.0" is a success carrying a heading of 0.0,
        // since no sensor event has arrived.
        assertEquals("S01 id s0.0", app.exec("head"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Izinkan Alarm di menu Setting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsInTheBackgroundWithItsExtraAndAsksNothingAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The permission is granted on the application, so the launch finds notifications already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra("cdvStartInBackground", true)).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowToast.getLatestToast());
    }
}
