package com.raldenex.randomchatvideo.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.raldenex.randomchatvideo.service.AppNotification;

import java.util.Calendar;

public class NotificationAlarm {

    private static NotificationAlarm instance;
    private Context context;

    public NotificationAlarm(Context context) {
        this.context = context;
    }

    /**
     * The first context passed is kept for the life of the process, and later calls return that
     * same instance.
     */
    public static NotificationAlarm getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationAlarm(context);
        }
        return instance;
    }

    public void scheduleNotification(int hourTime, String message) {
        // Hours to milliseconds in int arithmetic, e.g. 2 hours gives 7,200,000. This stays
        // correct only up to 596 hours (2,145,600,000).
        int time = hourTime * 3600 * 1000;

        // Set the alarm here.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, time);

        Intent reminderIntent = new Intent(context, AppNotification.class); // Build the intent for the broadcast receiver
        reminderIntent.putExtra("NOTIFICATION_MESSAGE", message);
        // Records the simple class name of the context that scheduled the alarm.
        reminderIntent.putExtra("NAME_CLASS", context.getClass().getSimpleName());
        // send the same pendingIntent so that only one alarm is ever scheduled.
        // FLAG_UPDATE_CURRENT keeps the existing one and replaces its extras data
        PendingIntent pendingReminderIntent = PendingIntent.getBroadcast(context, 4001, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one interval from now, then repeats at that same interval.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), time, pendingReminderIntent);
    }
}
