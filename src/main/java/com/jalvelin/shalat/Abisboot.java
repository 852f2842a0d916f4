/*
 * Restores alarms after a reboot, since AlarmManager drops them then: on the boot broadcast it
 * reads ten numbered preference slots, each a trigger time and a text, and re-registers the future
 * ones.
 */
package com.jalvelin.shalat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Abisboot extends BroadcastReceiver {

	public Abisboot() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// re-schedule the stored alarms that are still in the future
			for(int i=0;i<10;i++) {
				long lt=sp.getLong("tim"+i, 0);
				// A missing slot reads as 0 and is skipped, as is any time already past.
				if(lt>0 && lt>System.currentTimeMillis()) {
					String s=sp.getString("txt"+i, "unset");
					PendingIntent pi=mulai.getpi(context, s, i);
					am.set(AlarmManager.RTC_WAKEUP, lt, pi);
					Log.d("shalat", "alarm set "+lt+" "+s+" "+i);
				}
			}
		}
	}
	
}
