/*
 * Receives a broadcast and turns it into a status-bar notification whose text is the broadcast's
 * NOTIFICATION_MESSAGE extra. Tapping it opens SplashActivity. Because every post uses the same
 * notification id, a new message replaces the one already shown instead of stacking.
 */
package com.raldenex.randomchatvideo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.SplashActivity;

public class AppNotification extends BroadcastReceiver {
	private final int notificationId = 3002;

	public void showNotification(Context context, String message) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		//define intent when notification is clicked
		Intent intent = new Intent(context, SplashActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing SplashActivity and drops activities
		// above it, rather than starting another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		// Blue light blinks 1000 ms on and 5000 ms off; auto-cancel removes the notification once
		// it is tapped.
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setLights(Color.BLUE, 1000, 5000)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).build();

		//send the notification
		notificationManager.notify(notificationId, notification);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing NOTIFICATION_MESSAGE key gives null, which is posted as empty content text.
		String message = intent.getExtras().getString("NOTIFICATION_MESSAGE");
		showNotification(context, message);
	}
}
