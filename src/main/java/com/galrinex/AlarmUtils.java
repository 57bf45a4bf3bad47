package com.galrinex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Sets and cancels the reminder alarms. An alarm is keyed by its notification id, which is the
 * PendingIntent's request code, so an alarm set with an id is cancelled with the same id.
 */
public class AlarmUtils {

    public static void addAlarm(Context context, Intent intent, int notificationId, Calendar calendar) {
        // The request code and an equal intent identify the PendingIntent. FLAG_UPDATE_CURRENT
        // gives it the new extras, and set() with the same PendingIntent replaces the earlier
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void cancelAlarm(Context context, Intent intent, int notificationId) {
        // cancel only finds the alarm if the intent matches the one given to addAlarm, as
        // Intent.filterEquals compares them.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }
}
