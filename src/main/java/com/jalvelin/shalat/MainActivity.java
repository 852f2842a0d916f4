/*
 * Hosts the Cordova web app and, at start-up, checks the permissions that alarms and notifications
 * need: on API 33+ it requests permission to post notifications if not granted, and on API 31+ it
 * shows a toast when exact alarms are not allowed, since that grant can only be given in system
 * settings.
 */
package com.jalvelin.shalat;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    private static final int PERMISSION_REQUEST_CODE = 567;
    private static final int PERMISSION_REQUEST_CODE_1 = 568;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();

        // Set when the app is launched only to run in the background; the task is then sent behind
        // other apps instead of being shown.
        if(b != null && b.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);

        // POST_NOTIFICATIONS is a runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                getNotificationPermission();

            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Toast.makeText(this, "Izinkan Alarm di menu Setting", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void getNotificationPermission()
    {
        try
        {
            // Shows the system permission dialog; the request is tagged with
            // PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
        }
        catch(Exception e){}
    }
}
