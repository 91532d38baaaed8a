/*
 * Creates a PendingIntent that sends the notify action to this receiver. When that broadcast
 * arrives, the receiver passes it on inside the process as a local alarm broadcast.
 */
package com.rennovan.phonecleaner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AlarmReceiver extends BroadcastReceiver {
	public static PendingIntent createAlarmIntent(final Context context) {
	    Intent intent = new Intent(PhoneCleanerApplication.NOTIFY_ACTION);
		intent.setClass(context.getApplicationContext(), AlarmReceiver.class);
		// Repeated calls use the same intent and request code 0, so they return matching
		// PendingIntents.
		return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// Broadcasts with any other action are ignored.
		if (PhoneCleanerApplication.NOTIFY_ACTION.equals(action)) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PhoneCleanerApplication.ALARM_ACTION));
		}
	}
}
