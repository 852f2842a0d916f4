/*
 * Re-arms stored alarms after the device boots. It reads JSON arrays saved in default shared
 * preferences under "param_<code>" keys, and for each one whose first element is a time still in
 * the future it passes the array's fields to ShalatPlugin.setAlarm. Entries with past times or
 * unreadable JSON are skipped, so nothing is rescheduled for them.
 */
package com.jalvelin.shalat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log
import com.jalvelin.ShalatPlugin
import org.json.JSONArray
import org.json.JSONException

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // Any other broadcast action reaches this receiver and has no effect.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d("shalat", "Restoring alarm")
            val requestCodes = intArrayOf(1000, 2000, 3000, 4000, 5000, 6000, 7000)
            for (requestCode in requestCodes) {
                for (i in 0..5) {
                    // Codes run from base plus 0 to base plus 5, so base 3000 checks keys
                    // param_3000 through param_3005.
                    val rc = requestCode + i
                    if (pref.contains("param_$rc")) {
                        val stringParam = pref.getString("param_$rc", "")

                        try {
                            val array = JSONArray(stringParam)

                            // Element 0 is epoch milliseconds, and a value at or before now means
                            // the alarm has already passed.
                            if (array.getLong(0) > 0 && array.getLong(0) > System.currentTimeMillis()) {
                                ShalatPlugin.setAlarm(
                                    context,
                                    array.getLong(0),
                                    array.getString(1),
                                    array.getString(2),
                                    array.getString(3),
                                    array.getInt(4),
                                    array.getBoolean(5),
                                    array.getBoolean(6),
                                    array.getInt(7),
                                    array.getString(8),
                                    array.getString(9)
                                )
                            }
                        } catch (e: JSONException) {
                            // A malformed entry is only logged, and the loop goes on with the next
                            // code.
                            Log.d("shalat", e.message.toString())
                        }
                    }
                }
            }
        }
    }
}
