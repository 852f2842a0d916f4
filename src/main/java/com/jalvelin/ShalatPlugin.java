/*
 * Bridges JavaScript calls into Android services for a prayer-time app: execute dispatches on the
 * action name to compass reading, toasts, vibration, widget refresh, exact-alarm permission checks
 * and scheduling or cancelling per-prayer alarms. Compass data flows from the accelerometer and
 * magnetometer into the inner listener, which stores the latest azimuth in a field that the "head"
 * action reads back. Sensor registration follows the plugin's lifecycle: "start" creates the
 * listener, pause and resume unregister and re-register it, and "stop" drops it. Alarms are
 * service PendingIntents keyed by prayer id, so scheduling and cancelling must use the same
 * action, class and id.
 */
package com.jalvelin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ShalatPlugin extends CordovaPlugin {

    private SensorManager mSensorManager;
    /**
     * Null until "start" and again after "stop"; listen and unlisten do nothing while it is null,
     * which is how pause and resume know whether the compass is wanted.
     */
    private OrienListen morienlst;
    /**
     * Latest azimuth in radians from SensorManager.getOrientation, in the range -π to π; it stays
     * 0 until both sensors have reported, and keeps its last value after "stop".
     */
    private float lastHead;
    /**
     * Request code of the launch PendingIntent shown with alarm clocks; all alarms share it, so
     * FLAG_UPDATE_CURRENT makes each new alarm reuse the same PendingIntent.
     */
    private static final int ACTIVITY_ID = 687;

    /**
     * Returns true for every known action, even when it reports an error through the callback, and
     * false only for unknown actions, which Cordova treats as an invalid action.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("head"))
        {
            // Sent as a string, for example "1.5707964" when the top of the screen points east.
            callbackContext.success(""+lastHead);
        }
        else
        if (action.equals("start")) {
            unlisten(); // a repeated start replaces the listener rather than leaving the old one registered
            morienlst = new OrienListen();
            listen();
            callbackContext.success();
        } else if (action.equals("stop")) {
            unlisten();
            morienlst = null;
            callbackContext.success();
        } else if (action.equals("toast")) {
            String txt;
            int dur;
            try {
                txt = args.getString(0);
                // The second argument picks the length: true gives LENGTH_LONG and false gives
                // LENGTH_SHORT; a missing or non-boolean value ends in the error callback.
                dur = args.getBoolean(1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return true;
            }
            Toast.makeText(webView.getContext(), txt, dur).show();
            callbackContext.success();
        } else if (action.equals("mute")) {
            // FLAG_MUTABLE is only defined from API 31, so older versions pass no flags.
            int flg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;

            try {
                // Starts the named service at once with action "mute" by sending a PendingIntent;
                // args[0] must be a fully qualified class name, or the error callback gets the
                // ClassNotFoundException message.
                PendingIntent.getService(cordova.getActivity(), 0,
                        new Intent(cordova.getActivity(), Class.forName(args.getString(0)))
                                .setAction("mute"), flg)
                                .send();
            } catch (ClassNotFoundException e) {
                callbackContext.error(e.getMessage());
                return true;
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return true;
            } catch (PendingIntent.CanceledException e) {
                callbackContext.error(e.getMessage());
                return true;
            }

            callbackContext.success();
        } else if (action.equals("vib")) {

            long tm;
            try {
                // A missing or non-numeric duration falls back to 1000 ms instead of failing.
                tm = args.getLong(0);
            } catch (JSONException e) {
                tm = 1000;
            }
            Vibrator v = (Vibrator) cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(tm, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(tm);

            callbackContext.success();
        } else if (action.equals("alarm")) {
            try {
                // Argument order: time in epoch ms, action, title, text, prayer id, play, short,
                // volume percent, custom sound URI, service class name.
                setAlarm(cordova.getActivity(), args.getLong(0), args.getString(1), args.getString(2),
                        args.getString(3), args.getInt(4), args.getBoolean(5), args.getBoolean(6), args.getInt(7),
                        args.getString(8), args.getString(9));

                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                        cordova.getActivity()).edit();
                // Keeps the whole argument array as JSON under "param_<id>", so each reschedule of
                // a prayer id overwrites that id's single stored entry.
                prefs.putString("param_"+args.getInt(4), args.toString());
                prefs.apply();
            } catch (ClassNotFoundException e) {
                callbackContext.error(e.getMessage());
                return true;
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return true;
            }
            callbackContext.success();
        } else if (action.equals("cancel")) {
            try {
                // Arguments are action, prayer id and class name; these must match what setAlarm
                // used, or nothing is cancelled.
                cancelAlarm(args.getString(0), args.getInt(1), args.getString(2));

                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                        cordova.getActivity()).edit();
                prefs.remove("param_"+args.getInt(1)); // remove alarm argument saved in shared pref
                prefs.apply();
            } catch (ClassNotFoundException e) {
                callbackContext.error(e.getMessage());
                return true;
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return true;
            }
            callbackContext.success();
        }
        else if (action.equals("widget")) {
            try {
                updateWidget(args.getString(0));
                Log.d("shalat", "widget updated");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return true;
            }
            callbackContext.success();
        }
        else
        if (action.equals("izinalarm")) {

            // The exact-alarm grant only exists from API 31; below that, alarms need no grant and
            // the code reports it as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Context context = webView.getContext();
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms()) {
                    // Opens the system settings page where the user can allow exact alarms; the
                    // result is not awaited, so success here only means the page was opened.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(webView.getContext(), "Permission granted", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(webView.getContext(), "Permission granted", Toast.LENGTH_SHORT).show();
            }
            callbackContext.success();
        }
        else
        {
            return false;
        }

        return true;
    }
    /**
     * Only caches the SensorManager; sensors are not registered until "start".
     */
    protected void pluginInitialize() {
        super.pluginInitialize();
        mSensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);


    }

    /**
     * Unregisters so the sensors stop reporting while the app is in the background.
     */
    public void onPause(boolean multitasking) {
        unlisten();
        super.onPause(multitasking);
    }

    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Re-registers only if "start" was called and "stop" was not, since listen checks the
        // listener field.
        listen();
    }

    private void listen() {
        if (morienlst != null) {
            Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Both sensors are needed for a rotation matrix; if either is missing or fails to
            // register, a toast is shown, the other may stay registered, and no heading is
            // produced.
            boolean gsuccess = mSensorManager.registerListener(
                    morienlst, gsensor,
                    SensorManager.SENSOR_DELAY_UI);
            boolean msuccess = mSensorManager.registerListener(
                    morienlst, msensor,
                    SensorManager.SENSOR_DELAY_UI);
            if (!gsuccess || !msuccess) {
                Toast.makeText(webView.getContext(), "Tidak ada sensor magnet", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void unlisten() {
        if (morienlst != null) {
            mSensorManager.unregisterListener(morienlst);
        }
    }
    /**
     * Combines the newest accelerometer and magnetometer readings into a device heading and writes
     * it to lastHead.
     */
    private final class OrienListen implements SensorEventListener {

        private float[] mGravity;
        private float[] mGeomagnetic;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Copies the values because the framework may reuse the event's array for later
                // events.
                mGravity = event.values.clone();
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values.clone();
            }
            // Nothing is computed until each sensor has reported at least once.
            if (mGravity != null && mGeomagnetic != null) {
                float[] R = new float[9];
                float[] I = new float[9];
                // Returns false when the readings cannot form a matrix, for example near free
                // fall; lastHead then keeps its old value.
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {

                    float orientation[] = new float[3];

                    int rotation = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        rotation = cordova.getActivity().getWindowManager().getDefaultDisplay().getRotation();

                    // remap axes to the current screen rotation
                    float[] mOR = new float[9];
                    // Remaps so that azimuth follows the screen's top edge rather than the
                    // device's natural top; for ROTATION_90, device Y becomes screen X and device
                    // -X becomes screen Y.
                    if (rotation == Surface.ROTATION_0) {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, mOR);
                    } else if (rotation == Surface.ROTATION_90) {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mOR);
                    } else if (rotation == Surface.ROTATION_180) {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mOR);
                    } else if (rotation == Surface.ROTATION_270) {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mOR);
                    }

                    SensorManager.getOrientation(mOR, orientation);
                    // orientation[0] is the azimuth about the vertical axis: 0 is magnetic north
                    // and positive values turn towards east.
                    lastHead = orientation[0];
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }
    /**
     * Sends the widget provider named by classname an update broadcast listing all its placed
     * widget ids, so each one redraws; an empty id array is sent if none are placed.
     */
    private void updateWidget(String classname) throws ClassNotFoundException {
        Context context = webView.getContext();

        Class<?> cls = Class.forName(classname);
        Intent intent = new Intent(context, cls);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context.getApplicationContext())
                .getAppWidgetIds(new ComponentName(context.getApplicationContext(), cls));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);

    }
    /**
     * Rebuilds an Intent equal to the scheduled one; PendingIntent lookup ignores extras and
     * flags, so action, component and prayerId alone find the alarm.
     */
    private void cancelAlarm(String action, int prayerId, String classPath) throws ClassNotFoundException {
        Intent intent = new Intent(cordova.getActivity(), Class.forName(classPath));
        intent.setAction(action);

        int flg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
        // On API 26+ alarms are looked up as foreground-service intents, as setAlarm makes them.
        PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                PendingIntent.getForegroundService(cordova.getActivity(), prayerId, intent, flg) :
                PendingIntent.getService(cordova.getActivity(), prayerId, intent, flg);

        AlarmManager alarmManager = (AlarmManager) cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    /**
     * Static so it can be called with any Context. The prayer id is the PendingIntent request
     * code, so each id has one alarm, and rescheduling an id replaces it and its extras through
     * FLAG_UPDATE_CURRENT.
     */
    @SuppressLint("WrongConstant")
    public static void setAlarm(Context context, long timeInMillis, String action, String txt, String desc,
                                int prayerId, boolean isPlay, boolean isShort,
                                int adzanVolPercent, String customSound, String classPath) throws ClassNotFoundException {

        // The target service reads these extras when the alarm fires: "play" decides whether sound
        // plays, "short" picks a short clip, "vol" is a 0–100 percent and "ringtone" is an
        // optional URI.
        Intent intent = new Intent(context, Class.forName(classPath));
        intent.setAction(action);
        intent.putExtra("txt", txt);
        intent.putExtra("desc", desc);
        intent.putExtra("play", isPlay);
        intent.putExtra("short", isShort);
        intent.putExtra("vol", adzanVolPercent);
        intent.putExtra("ringtone", customSound);

        // From API 26 background services must be started as foreground services, so there the
        // alarm uses getForegroundService.
        PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                PendingIntent.getForegroundService(context, prayerId, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE) :
                PendingIntent.getService(context, prayerId, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Records the trigger time per prayer id, alongside the "param_" entry that execute
        // writes.
        prefs.putLong("alarm_"+prayerId, timeInMillis);
        prefs.apply();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // No Doze Mode

            String pkg = context.getPackageName();

            // Tapping the alarm-clock entry in the system UI opens the app's launch activity
            // through this PendingIntent.
            PendingIntent pendingLaunch = PendingIntent.getActivity(context, ACTIVITY_ID,
                    context.getPackageManager().getLaunchIntentForPackage(pkg),
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

            // An alarm clock fires at the exact time even in Doze and is shown to the user as the
            // next alarm.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeInMillis, pendingLaunch), pendingIntent);
            Log.d("shalat", "alarm set:"+action+" id:"+prayerId);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19 plain set may be deferred and batched, so setExact is used to keep an
            // exact time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            Log.d("shalat", "alarm set:" + action + " id:" + prayerId);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            Log.d("shalat", "alarm set:" + action + " id:" + prayerId);
        }
    }
}
