/*
 * Hands each alarm broadcast to XmppService through the wakeful service library, which keeps the
 * device awake while that work is handed over.
 */
package com.jalnelin.geobiz.xmpp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.sendWakefulWork(context, XmppService.class);
    }
}
