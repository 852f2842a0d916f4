/*
 * Checks that alarms come back after a reboot. reboot() cancels every scheduled alarm to imitate
 * their loss, broadcasts ACTION_BOOT_COMPLETED and idles the main looper so the receivers run. It
 * then returns what is scheduled again. One case covers the plug-in's alarms stored as param_
 * entries, the other the Pref slots kept as tim and txt values. In both, only future times come
 * back, and the fired intent is fed to Adzan to check the notification title.
 */
package com.jalvelin.shalat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final long now = System.currentTimeMillis();

    /** The alarms are lost, then the system says it has booted. */
    private List<ShadowAlarmManager.ScheduledAlarm> reboot(App app) {
        AlarmManager am = app.alarmManager();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) am.cancel(alarm.operation);
        app.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(am).getScheduledAlarms();
    }

    private Notification adzan(App app, Intent intent) {
        Robolectric.buildService(Adzan.class, intent).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Adzan.NOTIF_ID);
    }

    @Test
    public void bootReceiverSetsTheFuturePluginAlarmsAgain() {
        App app = new App();
        String adzan = Adzan.class.getName();
        // This alarm is a minute in the past, so the boot must not set it again.
        app.exec("alarm", now - 60000, "shubuh", "Shubuh", "", 2001, false, false, 60, "", adzan);
        app.exec("alarm", now + 3600000, "zhuhur", "Zhuhur", "Sudah masuk", 2002, false, false, 60, "", adzan);
        // A stored entry that holds only a future time, without the other alarm arguments, must
        // not be set again either: the count below stays one.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putString("param_1005", "[" + (now + 60000) + "]").commit();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = reboot(app);
        assertEquals(1, alarms.size());
        assertEquals(now + 3600000, alarms.get(0).triggerAtTime);
        Intent intent = app.fireAlarm();
        // The restored intent keeps the action the plug-in was given, not the title.
        assertEquals("zhuhur", intent.getAction());
        assertEquals("Zhuhur", adzan(app, intent).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void abisbootSetsTheFutureSlotsAgainWithTheTextsSetInPref() {
        App app = new App();
        Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
        assertEquals(10, pref.getListView().getAdapter().getCount());
        ((EditTextPreference) pref.findPreference("txt3")).setText("Ashar");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app.activity);
        // Slot 3 lies an hour ahead and slot 4 a minute behind, so only slot 3 comes back.
        sp.edit().putLong("tim3", now + 3600000).putLong("tim4", now - 60000).putString("txt4", "Shubuh").commit();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = reboot(app);
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(now + 3600000, alarms.get(0).triggerAtTime);
        // The slot number is the request code, as mulai.getpi passes it.
        assertEquals(3, shadowOf(alarms.get(0).operation).getRequestCode());
        Intent intent = app.fireAlarm();
        // getpi uses the slot's text as the action, so the text stored through Pref reaches Adzan
        // as both action and notification title.
        assertEquals("Ashar", intent.getAction());
        assertEquals("Ashar", adzan(app, intent).extras.getString(Notification.EXTRA_TITLE));
    }
}
