/*
 * Turns the alarm broadcast into a start of WorkTimeService. The start is a foreground one, and
 * from Android O such a service must call startForeground soon after it is started.
 */
package com.lanrivan.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

/** Fired by the alarm that WorkTimeService.scheduleAlarm sets: starts the service so a check runs. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AlarmReceiver", "Alarm fired, starting WorkTimeService");
        // A foreground start from Android O, as WorkTimePlugin.startService does.
        ContextCompat.startForegroundService(context, new Intent(context, WorkTimeService.class));
    }
}
