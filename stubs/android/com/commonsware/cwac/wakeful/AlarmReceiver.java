// Stand-in for cwac-wakeful's AlarmReceiver (not served by any registry): at boot it has the AlarmListener named in its manifest meta-data schedule its alarms; when such an alarm fires it calls the listener's sendWakefulWork.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AlarmReceiver extends BroadcastReceiver {
    /** The meta-data entry whose value is the AlarmListener's class name. */
    private static final String LISTENER = "com.commonsware.cwac.wakeful";

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        WakefulIntentService.AlarmListener listener;
        try {
            String name = ctxt.getPackageManager().getReceiverInfo(new ComponentName(ctxt, AlarmReceiver.class),
                    PackageManager.GET_META_DATA).metaData.getString(LISTENER);
            listener = (WakefulIntentService.AlarmListener) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No AlarmListener named in AlarmReceiver's " + LISTENER + " meta-data", e);
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
            listener.scheduleAlarms(mgr, PendingIntent.getBroadcast(ctxt, 0, new Intent(ctxt, AlarmReceiver.class), 0), ctxt);
        } else {
            listener.sendWakefulWork(ctxt);
        }
    }
}
