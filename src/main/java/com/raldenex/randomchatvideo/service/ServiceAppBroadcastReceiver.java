/*
 * Schedules a reminder notification through NotificationAlarm whenever the registered broadcast
 * arrives, passing 48 and a fixed invitation text.
 */
package com.raldenex.randomchatvideo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldenex.randomchatvideo.utils.NotificationAlarm;

public class ServiceAppBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {	
		NotificationAlarm.getInstance(context).scheduleNotification(48 , "Someone want to chat with you!");
	}
}
