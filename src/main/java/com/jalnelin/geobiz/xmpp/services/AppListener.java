/*
 * Tells the wakeful service library when to wake the device and what to run: the alarm first fires
 * five seconds after scheduling, then about every fifteen minutes, and each wake sends wakeful
 * work to XmppService.
 */
package com.jalnelin.geobiz.xmpp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class AppListener implements WakefulIntentService.AlarmListener {
    @Override
    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi,
                               Context ctxt) {
        // Inexact repeating lets the system batch this alarm with others, and
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+5000,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pi);
    }

    @Override
    public void sendWakefulWork(Context ctxt) {
        WakefulIntentService.sendWakefulWork(ctxt, XmppService.class);
    }

    @Override
    public long getMaxAge() {
        // Set how old the alarm needs to be to restart it while starting the service
        return AlarmManager.INTERVAL_HOUR / 2;
    }

}
