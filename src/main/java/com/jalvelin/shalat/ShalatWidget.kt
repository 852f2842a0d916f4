/*
 * Renders a home-screen widget that shows the next prayer as "<name> | HH:mm". Each update reads
 * "alarm_<code>" timestamps from default shared preferences, takes the first one still in the
 * future, writes it into the shalat_widget layout and makes the text open MainActivity on tap. The
 * widget stores nothing itself, so the text stays as set by the last update call until the next
 * one.
 */
package com.jalvelin.shalat

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date

class ShalatWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    companion object {
        /**
         * Because it is internal and in the companion, it can be called without a provider
         * instance.
         */
        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val now = System.currentTimeMillis()
            var pref = PreferenceManager.getDefaultSharedPreferences(context)
            var result = "Waktu Shalat"

            val requestCodes = intArrayOf(1000, 2000, 3000, 4000, 5000, 6000, 7000)
            outer@ for (requestCode in requestCodes) {
                for (i in 1..5) {
                    val rc = requestCode + i
                    // A missing key yields 0, which is never after now, so absent entries are
                    // skipped.
                    val alarm = pref.getLong("alarm_$rc", 0)
                    if (now < alarm) {
                        val sdf = SimpleDateFormat("HH:mm")
                        val sdate = Date(alarm)
                        // Only the offset picks the name. For example, alarm_5004 at 18:10 local
                        // time gives "Maghrib | 18:10".
                        when (i) {
                            1 -> result = "Shubuh | " + sdf.format(sdate)
                            2 -> result = "Zhuhur | " + sdf.format(sdate)
                            3 -> result = "Ashar | " + sdf.format(sdate)
                            4 -> result = "Maghrib | " + sdf.format(sdate)
                            5 -> result = "Isya | " + sdf.format(sdate)
                        }
                        break@outer
                    }
                }
            }

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.shalat_widget)
            views.setTextViewText(R.id.appwidget_text, result)

            // Android 12 and later require a PendingIntent to declare whether it is mutable, and
            // earlier versions get no flags.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            // Request code 0 with the same intent yields the same PendingIntent for every widget
            // id.
            val pendingIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), flags)
            views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent)

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
