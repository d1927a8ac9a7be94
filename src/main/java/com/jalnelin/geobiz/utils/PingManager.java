/*
 * Keeps one PingManager per XMPPTCPConnection and sends XEP-0199 pings to the connection's service
 * domain on a schedule. pingMyServer (re)schedules pingServer on a single shared daemon thread
 * every mPingInterval seconds, with the first run one interval after scheduling. setPingIntervall
 * reschedules only when a schedule already exists. On each run, no response or a lost connection
 * notifies every registered PingFailedListener, while an error reply counts as an answer. Runs are
 * skipped while unauthenticated, and the task cancels itself once the connection has been garbage
 * collected.
 */
package com.jalnelin.geobiz.utils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.packet.Ping;

/**
 * Keep-alive: pings the XMPP server (XEP-0199) every few seconds while the connection is logged in,
 * and tells the listeners when the server does not answer in time.
 */
public class PingManager {

    /**
     * Weak keys let an entry disappear once its connection is unreachable. All access goes through
     * the synchronized getInstanceFor.
     */
    private static final Map<XMPPTCPConnection, PingManager> INSTANCES = new WeakHashMap<>();

    /**
     * One thread serves every manager, so a ping waiting for its reply timeout delays the others.
     * It is a daemon thread so it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "XMPP server ping");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final WeakReference<XMPPTCPConnection> mConnection;
    private final Set<PingFailedListener> mPingFailedListeners = new CopyOnWriteArraySet<>();
    /**
     * In seconds; 30 until setPingIntervall changes it.
     */
    private int mPingInterval = 30;
    /**
     * Guarded by this; null until pingMyServer first runs.
     */
    private ScheduledFuture<?> mPingTask;

    private PingManager(XMPPTCPConnection connection) {
        mConnection = new WeakReference<>(connection);
    }

    /**
     * Class-level lock, needed because WeakHashMap is not thread-safe.
     */
    public static synchronized PingManager getInstanceFor(XMPPTCPConnection connection) {
        PingManager pingManager = INSTANCES.get(connection);
        if (pingManager == null) {
            pingManager = new PingManager(connection);
            INSTANCES.put(connection, pingManager);
        }
        return pingManager;
    }

    // Seconds between two pings; a running schedule takes the new interval
    public synchronized void setPingIntervall(int seconds) {
        mPingInterval = seconds;
        if (mPingTask != null) {
            // Example: with a running 30-second schedule, setting 10 cancels the old task, and the
            // next ping comes 10 seconds later. Before any schedule exists, only the value is
            // stored.
            pingMyServer();
        }
    }

    // Starts (or restarts) the periodic ping. Before login and after a shutdown the pings are skipped.
    public synchronized void pingMyServer() {
        if (mPingTask != null) {
            // false lets a ping already in progress finish rather than interrupting it.
            mPingTask.cancel(false);
        }
        // Fixed delay: each wait starts after the previous run ends, so a ping blocked on its
        // timeout pushes later ones back.
        mPingTask = EXECUTOR.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                pingServer();
            }
        }, mPingInterval, mPingInterval, TimeUnit.SECONDS);
    }

    public void registerPingFailedListener(PingFailedListener listener) {
        mPingFailedListeners.add(listener);
    }

    private void pingServer() {
        XMPPTCPConnection connection = mConnection.get();
        if (connection == null) {
            // Locked because pingMyServer may be replacing mPingTask at the same time.
            synchronized (this) {
                mPingTask.cancel(false);
            }
            return;
        }
        // No ping is sent and no failure is reported.
        if (!connection.isAuthenticated()) {
            return;
        }
        try {
            // Blocks this thread until a reply arrives or the connection's reply timeout expires.
            connection.createStanzaCollectorAndSend(new Ping(connection.getXMPPServiceDomain())).nextResultOrThrow();
        } catch (XMPPException.XMPPErrorException e) {
            // An error reply is still an answer from the server
        } catch (SmackException.NoResponseException | SmackException.NotConnectedException e) {
            // Iterates a snapshot of the copy-on-write set, so listeners registered meanwhile do
            // not disturb the loop. A listener added twice is held once.
            for (PingFailedListener listener : mPingFailedListeners) {
                listener.pingFailed();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
