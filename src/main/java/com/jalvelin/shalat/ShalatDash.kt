/*
 * Publishes a DashClock extension card that names the next prayer and its time. It scans
 * "alarm_<code>" timestamps in default shared preferences in a fixed order and shows the first one
 * still in the future, or the default title if there is none. Tapping the card opens MainActivity.
 */
package com.jalvelin.shalat

import android.content.Intent
import android.preference.PreferenceManager
import com.google.android.apps.dashclock.api.DashClockExtension
import com.google.android.apps.dashclock.api.ExtensionData
import java.text.SimpleDateFormat
import java.util.Date

class ShalatDash: DashClockExtension() {
    override fun onUpdateData(reason: Int) {
        val intent = Intent(this, MainActivity::class.java)

        val data = ExtensionData()
        data
            .visible(true)
            .icon(R.drawable.icondc)
            .status("Waktu Shalat")
            .expandedTitle("Waktu Shalat")
            .clickIntent(intent)

        val now = System.currentTimeMillis()
        var pref = PreferenceManager.getDefaultSharedPreferences(this)
        var result = "Waktu Shalat"

        val requestCodes = intArrayOf(1000, 2000, 3000, 4000, 5000, 6000, 7000)
        // The labelled break stops both loops at the first future entry in scan order, so times
        // are not compared to find the smallest. Missing keys read as 0, which is never after now.
        outer@ for (requestCode in requestCodes) {
            for (i in 1..5) {
                val rc = requestCode + i
                val alarm = pref.getLong("alarm_$rc", 0)
                if (now < alarm) {
                    val sdf = SimpleDateFormat("HH:mm")
                    val sdate = Date(alarm)
                    // Only the offset picks the name, whatever the base, so key alarm_4002 gives
                    // Zhuhur.
                    when (i) {
                        1 -> result = "Shubuh ${sdf.format(sdate)}"
                        2 -> result = "Zhuhur ${sdf.format(sdate)}"
                        3 -> result = "Ashar ${sdf.format(sdate)}"
                        4 -> result = "Maghrib ${sdf.format(sdate)}"
                        5 -> result = "Isya ${sdf.format(sdate)}"
                    }
                    break@outer
                }
            }
        }
        data.status(result)
        data.expandedTitle(result)
        publishUpdate(data)
    }
}
