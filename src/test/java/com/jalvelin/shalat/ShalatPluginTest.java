/*
 * Calls each ShalatPlugin action through App.exec and checks both its answer and its effect on the
 * Android services that Robolectric provides. Answers read "S01 id ..." on success and "F09 id
 * ..." when an argument is missing or names an unknown class. An action the plug-in does not
 * handle gets "F07 id ...". The compass case feeds sensor events and follows the listener across
 * start, stop, pause and resume. The alarm cases read the scheduled PendingIntent and the default
 * preferences, where each alarm's time and arguments are kept.
 */
package com.jalvelin.shalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ShalatPluginTest {

    private static final String ADZAN = "com.jalvelin.shalat.Adzan";

    @Test
    public void compassHeadingFollowsTheSensorsWhileListening() {
        App app = new App();
        SensorManager sm = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sm);
        Sensor g = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor m = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(g);
        sensors.addSensor(m);
        assertEquals("S01 id s0.0", app.exec("head"));
        // With both sensors present, start must show no toast.
        int toasts = ShadowToast.shownToastCount();
        app.exec("start");
        assertEquals(toasts, ShadowToast.shownToastCount());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(g).setValues(new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(m).setValues(new float[]{30, 0, -40}).build());
        // The expected heading matches what SensorManager's getRotationMatrix and getOrientation
        // give here. Gravity (0,0,9.81) and field (30,0,-40) yield matrix rows (0,-1,0), (1,0,0)
        // and (0,0,1), and atan2(-1, 0) = -π/2, written as a float.
        assertEquals("S01 id s" + (float) -Math.PI / 2, app.exec("head"));
        // Pausing the activity removes the listener, and resuming registers exactly one again.
        app.controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        app.controller.resume();
        assertEquals(1, sensors.getListeners().size());
        app.exec("stop");
        assertTrue(sensors.getListeners().isEmpty());
        // Two starts followed by one stop still leave no listener.
        app.exec("start");
        app.exec("start");
        app.exec("stop");
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void startWithoutSensorsSaysThereIsNoMagnet() {
        App app = new App();
        // Every listener registration now fails, which start reports with a toast.
        shadowOf((SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
        app.exec("start");
        assertEquals("Tidak ada sensor magnet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastIsLongOrShortAndAMissingArgumentIsAnError() {
        App app = new App();
        assertEquals("S01 id sOK", app.exec("toast", "Halo", true));
        assertEquals("Halo", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        app.exec("toast", "Hai", false);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // Without the boolean argument, the toast action answers with an error.
        assertTrue(app.exec("toast", "Hai").startsWith("F09 id"));
    }

    @Test
    public void vibratesForTheGivenTimeElseOneSecond() {
        App app = new App();
        ShadowVibrator vibrator = shadowOf((Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE));
        app.exec("vib", 300);
        assertEquals(300, vibrator.getMilliseconds());
        // A value that is not a number falls back to one second.
        app.exec("vib", "lama");
        assertEquals(1000, vibrator.getMilliseconds());
    }

    @Test
    public void alarmStartsTheNamedServiceAtItsTimeAndIsStored() {
        App app = new App();
        long at = System.currentTimeMillis() + 3600000;
        assertEquals("S01 id sOK", app.exec("alarm", at, "shubuh", "Shubuh", "Waktunya shalat", 1001, true, false, 60, "", ADZAN));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.alarmManager()).peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // On the SDK this test runs on, the alarm's PendingIntent starts a foreground service.
        assertTrue(shadowOf(alarm.operation).isForegroundService());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ADZAN, intent.getComponent().getClassName());
        assertEquals("shubuh", intent.getAction());
        assertEquals("Shubuh", intent.getStringExtra("txt"));
        assertEquals("Waktunya shalat", intent.getStringExtra("desc"));
        assertEquals(60, intent.getIntExtra("vol", 0));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app.activity);
        // alarm_<id> keeps the time and param_<id> the whole argument list as JSON; the boot
        // handling in BootTest sets alarms again from these param_ entries.
        assertEquals(at, pref.getLong("alarm_1001", 0));
        assertEquals("[" + at + ",\"shubuh\",\"Shubuh\",\"Waktunya shalat\",1001,true,false,60,\"\",\"" + ADZAN + "\"]",
                pref.getString("param_1001", null));

        // An unknown service class is an error, and nothing is stored for its id.
        assertTrue(app.exec("alarm", at, "ashar", "Ashar", "", 1003, true, false, 60, "", "com.jalvelin.shalat.Tiada")
                .startsWith("F09 id"));
        assertFalse(pref.contains("param_1003"));
    }

    @Test
    public void cancelRemovesTheAlarmAndItsArguments() {
        App app = new App();
        app.exec("alarm", System.currentTimeMillis() + 3600000, "ashar", "Ashar", "", 1003, true, false, 60, "", ADZAN);
        assertEquals("S01 id sOK", app.exec("cancel", "ashar", 1003, ADZAN));
        assertTrue(shadowOf(app.alarmManager()).getScheduledAlarms().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.activity).contains("param_1003"));
        // A second alarm under id 7 gives the lookup below a request code that no other alarm in
        // this test uses.
        app.exec("alarm", System.currentTimeMillis() + 3600000, "ashar", "Ashar", "", 7, true, false, 60, "", ADZAN);
        app.exec("cancel", "ashar", 7, ADZAN);
        // The shadow's cancel ignores the kind of PendingIntent, so check that cancel asked for the alarm's kind.
        assertNull(PendingIntent.getService(app.activity, 7, new Intent(app.activity, Adzan.class).setAction("ashar"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
    }

    @Test
    public void muteSendsMuteToTheNamedService() {
        App app = new App();
        assertEquals("S01 id sOK", app.exec("mute", ADZAN));
        // mute starts the named service with action "mute", and the application records the
        // started intent.
        Intent intent = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals(ADZAN, intent.getComponent().getClassName());
        assertEquals("mute", intent.getAction());
    }

    @Test
    public void izinalarmOpensTheSettingsOnlyWhenExactAlarmsAreNotAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        App app = new App();
        shadowOf(app.activity).getNextStartedActivity(); // the start's permission request
        // With exact alarms not allowed, izinalarm opens the system's exact-alarm settings.
        app.exec("izinalarm");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(app.activity).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Once exact alarms are allowed, izinalarm only shows a toast and opens nothing.
        app.exec("izinalarm");
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void anOtherActionIsNotHandled() {
        // An action the plug-in does not handle gets an F07 answer rather than the F09 error.
        assertTrue(new App().exec("kiblat").startsWith("F07 id"));
    }
}
