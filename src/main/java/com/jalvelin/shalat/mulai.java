package com.jalvelin.shalat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Builds the alarm PendingIntents that Abisboot sets again after boot.
 */
public class mulai {

	/**
	 * Starts Adzan with the slot's text as action and "txt" extra; the slot is the request code.
	 */
	public static PendingIntent getpi(Context context, String txt, int slot) {
		Intent intent = new Intent(context, Adzan.class);
		intent.setAction(txt);
		intent.putExtra("txt", txt);
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
				PendingIntent.getForegroundService(context, slot, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE) :
				PendingIntent.getService(context, slot, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
	}
}
