/*
 * Tests ShalatDash from DashClock's side. The binding step installs a package under DashClock's
 * name and maps the calling uid to it. It binds the service and initializes it with a host that
 * queues every ExtensionData the extension publishes. Each update is then taken from that queue
 * with a timeout. The first update shows the default status; after a future alarm is set through
 * the plug-in, it shows the alarm's title and time.
 */
package com.jalvelin.shalat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShalatDashTest {

    private final BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();

    /** DashClock's part: its package, signed as the extension expects, binds and initializes it. */
    private IExtension bindAsDashClock(App app) throws Exception {
        // The signature the extension checks is a private field, so it is read by reflection; the
        // installed package then carries exactly that value.
        Field signature = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = "net.nurik.roman.dashclock";
        dashClock.signatures = new Signature[]{(Signature) signature.get(null)};
        shadowOf(app.activity.getPackageManager()).installPackage(dashClock);
        shadowOf(app.activity.getPackageManager()).setPackagesForUid(4242, dashClock.packageName);
        // Any uid would do as long as both lines use the same one; it is what ties the incoming
        // binder call to the installed DashClock package.
        ShadowBinder.setCallingUid(4242);
        IExtension extension = IExtension.Stub.asInterface(Robolectric.buildService(ShalatDash.class).create().get()
                .onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
        extension.onInitialize(new IExtensionHost.Stub() {
            public void publishUpdate(ExtensionData data) { published.add(data); }
            public void addWatchContentUris(String[] uris) { }
            public void setUpdateWhenScreenOn(boolean on) { }
            public void removeAllWatchContentUris() { }
        }, false);
        return extension;
    }

    @Test
    public void publishesTheNextPrayerWhenDashClockAsks() throws Exception {
        App app = new App();
        IExtension extension = bindAsDashClock(app);
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        // poll returns null if nothing is published within ten seconds, and the next line then
        // fails the test.
        ExtensionData data = published.poll(10, TimeUnit.SECONDS);
        assertEquals("Waktu Shalat", data.status());
        assertEquals(R.drawable.icondc, data.icon());
        assertEquals(MainActivity.class.getName(), data.clickIntent().getComponent().getClassName());

        long at = System.currentTimeMillis() + 3600000;
        app.exec("alarm", at, "maghrib", "Maghrib", "", 3004, true, false, 60, "", Adzan.class.getName());
        extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
        data = published.poll(10, TimeUnit.SECONDS);
        // The status is the title, a space and the alarm's HH:mm in the default time zone, so an
        // alarm at 14:05 shows "Maghrib 14:05".
        assertEquals("Maghrib " + new SimpleDateFormat("HH:mm").format(new Date(at)), data.status());
        assertEquals(data.status(), data.expandedTitle());
    }
}
