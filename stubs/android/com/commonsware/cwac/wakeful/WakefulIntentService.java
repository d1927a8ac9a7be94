// Stand-in for cwac-wakeful (not served by any registry): an IntentService whose work runs under a partial wake lock taken by sendWakefulWork.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * The class name is the meta-data value here, while cwac-wakeful reads it from an XML resource.
 */
public abstract class WakefulIntentService extends IntentService {
    private static final String LOCK_NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";

    private static PowerManager.WakeLock sLock;

    /** An app's alarm schedule and work, named to AlarmReceiver in the manifest. */
    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

        void sendWakefulWork(Context ctxt);

        long getMaxAge();
    }

    public WakefulIntentService(String name) {
        // Intent redelivery is left off here, unlike cwac-wakeful, so an intent lost when the
        // process dies stays lost.
        super(name);
    }

    /** The work for one intent; the wake lock is held until it returns. */
    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    /** Takes the wake lock (once per call) and starts the service; onHandleIntent lets it go. */
    public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
        getLock(ctxt).acquire();
        ctxt.startService(new Intent(ctxt, clsService));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            // A start that did not come through sendWakefulWork took no lock.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
