/*
 * Sets a repeating alarm that broadcasts to OnAlarmReceiver, which then sends work to XmppService.
 * If the incoming intent has a START_SERVICE extra, it first starts XmppService directly and then
 * sets the alarm. Otherwise it only sets the alarm.
 */
package com.jalnelin.geobiz.xmpp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

    /**
     * The interval is in milliseconds, so after the first 5000 ms delay the alarm repeats every 10
     * seconds.
     */
    public static final int PERIOD = 10000;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager mgr= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, OnAlarmReceiver.class);
        // The same target, request code and flags give a matching PendingIntent, so each later
        // setRepeating replaces the alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        // If startService throws, the failure is logged and the repeating alarm is still set, so
        // the alarm asks for the service again.
        if(intent != null && intent.hasExtra("START_SERVICE")) {
            try {
                Intent eventServiceIntent = new Intent(context, XmppService.class);
                eventServiceIntent.putExtra("START_SERVICE", true);
                context.startService(eventServiceIntent);
            } catch(Exception ex){
                Log.e("OnBootReceiver", "Unable to start the chat service: " + ex);
            }
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 5000, PERIOD, pi);
        } else {
            //At boot set the standard repeating
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 5000, PERIOD, pi);
        }
    }
}
