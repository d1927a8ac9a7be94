/*
 * A long-running Android service that keeps one Smack XMPP TCP connection open for the signed-in
 * user, rereading that user's host, name and password from Paper storage whenever it needs them.
 * Each start command queues connectXmpp on a serial background task. connectXmpp builds the
 * configuration, connects, attaches stanza, receipt and roster listeners, logs in and announces
 * presence. Incoming chat and normal messages lead to delivery receipts, read-status updates in
 * the local database, app broadcasts, notifications and a badge count. The shared responseTime
 * field is refreshed by every incoming stanza and checked before each outgoing IQ get; together
 * with two ping managers, it decides when shutIt cuts the connection. Network observers started in
 * onCreate keep Constants.isInternetAvailable current.
 */
package com.jalnelin.geobiz.xmpp.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.jalnelin.geobiz.config.Async_functions;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.DBHelper;
import com.jalnelin.geobiz.config.DebugLog;
import com.jalnelin.geobiz.config.NotificationsListenerService;
import com.jalnelin.geobiz.fragments.FragmentChat;
import com.jalnelin.geobiz.model.GetChatMessages;
import com.jalnelin.geobiz.model.GetLoginDetails;
import com.jalnelin.geobiz.xmpp.extentions.ReadExtention;
import com.jalnelin.geobiz.xmpp.extentions.UnixDateExtention;
import com.jalnelin.geobiz.xmpp.providers.ServiceProviders;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.SocketInternetObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.LollipopNetworkObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.MarshmallowNetworkObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.PreLollipopNetworkObservingStrategy;

import io.paperdb.Paper;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.IDN;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.debugger.JulDebugger;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.StringTransformer;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.iqversion.VersionManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Extends WakefulIntentService but overrides onStartCommand without calling super, so start
 * intents never reach doWakefulWork. Instead, each start runs its own connection task and holds
 * its own partial wake lock.
 */
public class XmppService extends WakefulIntentService {

    /**
     * Resource part used in the configuration, in the login, and when a full JID is built from a
     * bare user name.
     */
    private static final String DEFAULT_RESOURCE = "smack";

    /**
     * Host, port, interval and timeout for the socket reachability probe whose results are written
     * to Constants.isInternetAvailable.
     */
    public static final String DEFAULT_PING_HOST = "www.google.com";
    public static final int DEFAULT_PING_PORT = 80;
    public static final int DEFAULT_PING_INTERVAL_IN_MS = 2000;
    public static final int DEFAULT_PING_TIMEOUT_IN_MS = 2000;
    /**
     * Set to the live instance in onCreate; getInstance returns null until a service has been
     * created.
     */
    private static XmppService xmppService;
    /**
     * Cached login details, overwritten by every getUserDetails call and null when nothing is
     * stored under user_details.
     */
    private static GetLoginDetails mUserDataVo;
    /**
     * Latest receipt-request extension seen. Both message handlers overwrite this shared static.
     */
    private static ExtensionElement receipt;
    private String XMPP_TAG = "XMPP_SERVICE";
    /**
     * The one connection in use; connectXmpp replaces it with a new object when it decides to
     * rebuild.
     */
    private XMPPTCPConnection connection = null;
    /**
     * Last configuration built. It is returned unchanged when no host is stored, so it may be
     * stale, or null before the first successful build.
     */
    private XMPPTCPConnectionConfiguration mXmpptcpConnectionConfiguration;
    /**
     * Standard XMPP client-to-server port.
     */
    private final int DEFAULT_XMPP_PORT = 5222;
    /**
     * True after the listener reports connected, authenticated or reconnected; false after a
     * close, a failed reconnect, a pending reconnect or disconnectCall. connectXmpp builds a new
     * connection only while it is false.
     */
    private boolean connectionCreated;
    private DBHelper mDbHelper;
    private Handler mHandler;
    Context mContext;
    private CommonClass mCommonClass;
    Async_functions mAsync_functions;
    private PingManager mClientPing;
    private Roster roster;
    /**
     * Stops a second connectXmpp pass from starting while one is running. It is cleared at the end
     * of that pass, in shutIt and in the task's catch block.
     */
    private boolean isConnectionInProgress;

    /**
     * The app's own ping manager, separate from Smack's PingManager held in mClientPing; both cut
     * the connection on failure.
     */
    private com.jalnelin.geobiz.utils.PingManager mPingManager;

    /**
     * Server privacy list named "Blocked contacts", loaded on first use by setPrivacyManager; null
     * means not loaded or not found.
     */
    private PrivacyList mPrivacyList;
    /**
     * Partial wake lock taken in onStartCommand and released in onDestroy.
     */
    private PowerManager.WakeLock wl;
    // The connectivity observers started in onCreate, disposed in onDestroy
    private final CompositeDisposable mNetworkSubscriptions = new CompositeDisposable();

    private boolean isStartSevice;
    /**
     * Chat messages go to processChatStanza, subscribe presences to the auto-accept listener, and
     * normal messages to processBodyStanzas.
     */
    private StanzaFilter mChatStanzaFilter = MessageTypeFilter.CHAT;
    private StanzaFilter mSubscribePresenceFilter = PresenceTypeFilter.SUBSCRIBE;
    private StanzaFilter mNormalStanzaFilter = MessageTypeFilter.NORMAL;
    /**
     * Milliseconds of the last stanza received or the last connect. The IQ-get sending listener
     * compares it against the clock to detect a silent server.
     */
    private long responseTime = 0;
    /**
     * Approves every incoming subscription request: it replies "subscribed" to the sender and adds
     * the sender's bare JID to the roster, named with the signed-in user's xmpp username.
     */
    private StanzaListener mSubscribePresenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {

            responseTime = System.currentTimeMillis();
            // The subscribe filter lets only presences through, so this cast holds.
            Presence p = (Presence) stanza;
            if (p.getType() == Presence.Type.subscribe) {

                // Addressed back to the requester, so that requester's subscription to this user
                // is granted.
                final Presence packet = new Presence(Presence.Type.subscribed);
                packet.setTo(p.getFrom());
                try {
                    // When the connection is not up and authenticated, the reply is dropped
                    // without error.
                    if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                        connection.sendStanza(packet);
                    }

                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    // Rereads stored details so the roster entry uses the currently signed-in
                    // name.
                    getUserDetails();
                    if (mUserDataVo != null && roster != null && mUserDataVo.getXmpp_username() != null) {
                        // asBareJid drops the resource so the roster entry is keyed by account,
                        // not by device.
                        roster.createEntry(p.getFrom().asBareJid(), mUserDataVo.getXmpp_username(), null);
                    }
                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (SmackException.NotLoggedInException e) {
                    e.printStackTrace();
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }

            } else if (p.getType() == Presence.Type.available) {
            } else if (p.getType() == Presence.Type.unavailable) {
            } else if (p.getType() == Presence.Type.subscribed) {
            } else if (p.getType() == Presence.Type.unsubscribe) {
            } else if (p.getType() == Presence.Type.unsubscribed) {

            }

        }
    };
    /**
     * Registered as a sync listener, so Smack hands chat stanzas to processChatStanza one at a
     * time, in arrival order.
     */
    private StanzaListener mChatStanzaListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {

            responseTime = System.currentTimeMillis();
            // Guards the cast; any stanza reaching here also counts as a server response via
            // responseTime.
            if (packet instanceof Message) {
                Message message = (Message) packet;
                if (message != null) {
                    processChatStanza(message);
                }
            }
        }
    };
    /**
     * Handles normal-type messages; processBodyStanzas treats them like chats, except that it
     * never stores bodies while the chat screen is showing.
     */
    private StanzaListener mNormalStanzaListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {

            responseTime = System.currentTimeMillis();
            if (packet instanceof Message) {
                Message message = (Message) packet;
                if (message != null) {
                    processBodyStanzas(message);
                }
            }
        }
    };
    /**
     * Keeps connectionCreated in step with the connection's life cycle, which connectXmpp reads
     * before deciding to build a new connection.
     */
    private ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {

            connectionCreated = true;
            // The server has just answered: the login's first IQ get must not count as unanswered
            responseTime = System.currentTimeMillis();
            System.out.println("ConnectionListener Connected");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {

            // Also reported after stream-management resumption, when resumed is true.
            connectionCreated = true;
            System.out.println("ConnectionListener authenticated");

        }

        @Override
        public void connectionClosed() {

            // Clearing the flag lets the next connectXmpp pass build a fresh connection.
            connectionCreated = false;
            shutdown();
            System.out.println("ConnectionListener connectionClosed");
        }

        @Override
        public void connectionClosedOnError(Exception e) {

            connectionCreated = false;
            e.printStackTrace();
            DebugLog.logV("Connection Closed");
            shutdown();
            System.out.println("ConnectionListener connectionClosedOnError");
        }

        @Override
        public void reconnectingIn(int seconds) {

            // Called by the reconnection manager, configured with a fixed 5-second delay, before
            // each retry; clearing the flag lets a start command rebuild in the meantime.
            DebugLog.logV("Reconnect in " + seconds);
            connectionCreated = false;

        }

        @Override
        public void reconnectionSuccessful() {

            connectionCreated = true;
            System.out.println("ConnectionListener reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            // After automatic reconnection gives up, the flag is cleared so the next start command
            // builds anew.
            e.printStackTrace();
            connectionCreated = false;
            shutdown();
            System.out.println("ConnectionListener reconnectionFailed");
        }

    };

    /**
     * Returns the most recently created instance, or null if the service has not been created in
     * this process.
     */
    public static XmppService getInstance() {
        return xmppService;
    }

    public XmppService() {
        // Name given to the IntentService worker thread.
        super("XMPPSERVICE");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first so callers of getInstance can reach the public helpers as soon as the
        // service exists.
        xmppService = this;
        mContext = getApplicationContext();
        mAsync_functions = new Async_functions(mContext);
        mCommonClass = new CommonClass();
        getUserDetails();
        // Extension providers are registered before any connection can parse incoming stanzas.
        ServiceProviders.Register_Providers();
        this.mDbHelper = DBHelper.getInstance(this);

        // First observer: a socket probe every 2000 ms with a 2000 ms timeout. Each result is
        // written to the shared flag on the main thread. delayError true lets queued results
        // arrive before an error.
        mNetworkSubscriptions.add(ReactiveNetwork
                .observeInternetConnectivity(InternetObservingSettings.builder().interval(DEFAULT_PING_INTERVAL_IN_MS).host(DEFAULT_PING_HOST).port(DEFAULT_PING_PORT)
                        .timeout(DEFAULT_PING_TIMEOUT_IN_MS).strategy(new SocketInternetObservingStrategy()).build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), true)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // An error in the probe stream marks the internet as unavailable.
                        Constants.isInternetAvailable = false;

                    }
                })
                .subscribe(new Consumer<Boolean>() {


                               @Override
                               public void accept(@NonNull Boolean isConnectedToInternet) throws Exception {
                                   // A null emission leaves the previous flag value in place.
                                   if (isConnectedToInternet != null) {
                                       Constants.isInternetAvailable = isConnectedToInternet.booleanValue();
                                   }
                               }
                           }

                ));
        // Picks a network-observing strategy by API level: below 21 pre-Lollipop, 21 to 22
        // Lollipop, 23 and up Marshmallow. For example, API 22 fails the first test and passes the
        // second.
        Observable<Connectivity> mObservable = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mObservable = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext(), new PreLollipopNetworkObservingStrategy());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mObservable = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext(), new LollipopNetworkObservingStrategy());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mObservable = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext(), new MarshmallowNetworkObservingStrategy());

        }
        // Both observers write the same Constants.isInternetAvailable flag, so whichever emits
        // last decides its value.
        mNetworkSubscriptions.add(mObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Constants.isInternetAvailable = false;
                    }
                })
                .subscribe(new Consumer<Connectivity>() {


                               @Override
                               public void accept(@NonNull Connectivity connectivity) throws Exception {
                                   if (connectivity != null) {
                                       // Takes the network's availability as reported by
                                       // ReactiveNetwork's Connectivity.
                                       Constants.isInternetAvailable = connectivity.available();
                                   }
                               }
                           }

                ));
    }

    @Override
    protected void doWakefulWork(Intent intent) {

    }

    /**
     * Each start refreshes the stored details, makes sure the handler and wake lock exist, and
     * queues a new connection task. Starts may arrive while a connection is already up;
     * connectXmpp then only confirms it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {


        getUserDetails();
        initHandler();
        initWakeLock();

        if (mDbHelper == null) {
            mDbHelper = DBHelper.getInstance(this);
        }
        mXmppConnectionAsync = new XmppConnectionAsync();
        // The serial executor runs queued connection tasks one after another, never at the same
        // time. It is shared with other AsyncTasks in the process that use it.
        mXmppConnectionAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);


        // If the process is killed, Android restarts the service and redelivers the last intent,
        // which queues another connection attempt.
        return START_REDELIVER_INTENT;
    }

    private void initHandler() {
        if (mHandler == null) {
            // Handler() binds to the looper of the calling thread, which here is the main thread
            // running onStartCommand.
            mHandler = new Handler();
        }
    }

    /**
     * Keeps the CPU awake while the screen is off. A new lock is taken only when none is held, so
     * repeated starts do not stack locks; any failure is ignored.
     */
    private void initWakeLock() {
        try {
            PowerManager pm = (PowerManager) this.getSystemService(this.POWER_SERVICE);
            if (pm != null && (wl == null || !wl.isHeld())) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, XMPP_TAG);
                wl.acquire();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops both connectivity observers and releases the wake lock if one was taken; release
     * errors are swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mNetworkSubscriptions.dispose();
        try {
            if (wl != null) {
                wl.release();
            }
        } catch (Exception e) {
        }


    }

    /**
     * Builds a configuration from the stored host: the host serves as both the XMPP domain and the
     * TCP host, with port 5222, resource smack, presence sent at login and the debugger on. It
     * also sets process-wide Smack statics, which affect every connection created later. With no
     * stored details or host, nothing is built and the previous value is returned.
     */
    private XMPPTCPConnectionConfiguration getXmppTcpConnectionConfig() throws IOException, InterruptedException, XMPPException, SmackException {

        getUserDetails();
        if (mUserDataVo != null && mUserDataVo.getXmpp_host() != null) {
            XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();

            configBuilder.setResource(DEFAULT_RESOURCE);
            configBuilder.setXmppDomain(mUserDataVo.getXmpp_host());
            configBuilder.setHost(mUserDataVo.getXmpp_host());
            configBuilder.setPort(DEFAULT_XMPP_PORT);
            configBuilder.setSendPresence(true);
            configBuilder.setDebuggerEnabled(true);
            configBuilder.setSocketFactory(SocketFactory.getDefault());
            // Required security mode: connecting fails if the server will not negotiate TLS.
            configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            mXmpptcpConnectionConfiguration = configBuilder.build();

            // Static default identity that service discovery announces for connections created
            // after this call.
            ServiceDiscoveryManager.setDefaultIdentity(new DiscoverInfo.Identity("client", DEFAULT_RESOURCE, "bot"));

            // IDN.toASCII turns a Unicode domain into its ASCII form for DNS lookups; null becomes
            // an empty string.
            DNSUtil.setIdnaTransformer(new StringTransformer() {
                @Override
                public String transform(String string) {
                    return string != null ? IDN.toASCII(string) : "";
                }
            });
            // Credentials are normalised with Unicode NFKC before SASL authentication.
            SASLMechanism.setSaslPrepTransformer(new StringTransformer() {

                @Override
                public String transform(String string) {
                    return Normalizer.normalize(string, Normalizer.Form.NFKC);
                }

            });
            // Because the debugger is enabled, stanza traffic is logged through java.util.logging.
            SmackConfiguration.setDebuggerFactory(new SmackDebuggerFactory() {
                @Override
                public SmackDebugger create(XMPPConnection connection, Writer writer, Reader reader) throws IllegalArgumentException {
                    return new JulDebugger(connection, writer, reader);
                }
            });

        }

        return mXmpptcpConnectionConfiguration;
    }

    /**
     * Runs on the connection task thread. It cuts a connection logged in as another user and
     * returns early when already connected and authenticated. Otherwise, under the in-progress
     * guard, it may build a new connection, then attaches listeners, connects if needed, logs in
     * and announces presence. All exceptions are logged and swallowed, so a failed pass simply
     * leaves the next start command to retry.
     */
    private void connectXmpp() {

        // Someone else signed in since this connection logged in: it logs in again below as them
        if (connection != null && connection.isAuthenticated() && mUserDataVo != null
                && !String.valueOf(connection.getUser().getLocalpart()).equalsIgnoreCase(mUserDataVo.getXmpp_username())) {
            shutIt();
        }
        if (connection != null && connection.isAuthenticated() && connection.isConnected()) {
            System.out.println("XMPP CONNECTION connected in function : : " + connection.isConnected());
            connectionCreated = true;
        } else {
            // A pass still running, or one ended by shutIt, makes this call return without doing
            // anything.
            if (!isConnectionInProgress) {
                isConnectionInProgress = true;
                // Static stream-management defaults are set before a new connection object is
                // created.
                initStreamManagement();
                try {

                    // && binds tighter than ||, so this reads (no connection, or network up and
                    // disconnected) and not already created. Example: an existing disconnected
                    // connection, network up, flag false builds anew; the same with the flag true
                    // keeps the old object.
                    if ((connection == null || mCommonClass.CheckNetwork(this) && !connection.isConnected()) && !connectionCreated) {
                        disconnectCall();
                        connection = new XMPPTCPConnection(getXmppTcpConnectionConfig());

                        connection.setUseStreamManagement(true);
                        connection.setUseStreamManagementResumption(connection.isSmResumptionPossible());
                        // Asks the server to keep the session resumable for 8 seconds after a
                        // drop.
                        connection.setPreferredResumptionTime(8);
                        // Automatic reconnection is set up before connect, and only when a
                        // non-blank username is stored.
                        initReconnectionManager();
                        // Added before connect so the connected callback sets connectionCreated
                        // and refreshes responseTime for this connection.
                        connection.addConnectionListener(mConnectionListener);
                        // Blocks until the stream and TLS are established; login comes later in
                        // this method.
                        connection.connect();
                        // Asks for an acknowledgement only if stream management is already enabled
                        // at this point.
                        if (connection.isSmEnabled()) {
                            connection.requestSmAcknowledgement();
                        }

                        // The version handler for this connection will append the Smack version to
                        // its replies.
                        VersionManager.setAutoAppendSmackVersion(true);
                        VersionManager.getInstanceFor(connection);
                        try {

                            // Smack's keep-alive ping runs every 5 seconds; a failed ping cuts the
                            // connection through shutIt. Setup errors are ignored.
                            mClientPing = PingManager.getInstanceFor(connection);
                            mClientPing.setPingInterval(5);
                            mClientPing.registerPingFailedListener(new PingFailedListener() {
                                @Override
                                public void pingFailed() {
                                    System.out.println("Ping Failed");

                                    shutIt();

                                }
                            });
                        } catch (Exception e) {
                        }
                        // Adds the app's own ping manager on top of Smack's.
                        setPingManager();

                    }
                    DebugLog.logV("Connection Created " + connectionCreated + " ");
                    System.out.println("XMPP CONNECTION from function : " + connection.isConnected());

                    // Stops here when no connection object exists to attach listeners to.
                    if (connection == null) {
                        isConnectionInProgress = false;
                        return;
                    }
                    // Subscribe presences are handled asynchronously; normal and chat messages use
                    // sync listeners, which Smack runs in order.
                    connection.addAsyncStanzaListener(mSubscribePresenceListener, mSubscribePresenceFilter);
                    connection.addSyncStanzaListener(mNormalStanzaListener, mNormalStanzaFilter);
                    connection.addSyncStanzaListener(mChatStanzaListener, mChatStanzaFilter);

                    // These three listeners refresh responseTime for every inbound IQ, message and
                    // presence, so any traffic counts as a server answer.
                    connection.addAsyncStanzaListener(new StanzaListener() {
                        @Override
                        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                            responseTime = System.currentTimeMillis();

                        }
                    }, StanzaTypeFilter.IQ);
                    connection.addAsyncStanzaListener(new StanzaListener() {
                        @Override
                        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                            responseTime = System.currentTimeMillis();

                        }
                    }, StanzaTypeFilter.MESSAGE);
                    connection.addAsyncStanzaListener(new StanzaListener() {
                        @Override
                        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                            responseTime = System.currentTimeMillis();

                        }
                    }, StanzaTypeFilter.PRESENCE);
                    // Drop the connection when nothing has been received for over 10 seconds while sending IQ gets
                    connection.addPacketSendingListener(new StanzaListener() {
                        @Override
                        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                            // Example: the last stanza arrived at 1,000,000 ms and an IQ get goes
                            // out at 1,012,000 ms. The gap of 12,000 exceeds 10,000, so the
                            // connection is cut.
                            long current = System.currentTimeMillis();
                            if (current - responseTime > 10000 && (connection == null || connection.isConnected())) {
                                shutIt();
                            }
                        }
                    }, IQTypeFilter.GET);

                    // Outgoing messages automatically carry receipt requests, and with mode always
                    // Smack answers incoming requests by itself.
                    DeliveryReceiptManager.getInstanceFor(connection).autoAddDeliveryReceiptRequests();

                    DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
                    // A delivery receipt marks the message with that receipt id as delivered in
                    // the database. It then broadcasts refresh_tick for that id, whatever the
                    // update returned.
                    DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(new ReceiptReceivedListener() {
                        @Override
                        public void onReceiptReceived(Jid fromJid, Jid toJid, final String receiptId, Stanza receipt) {

                            if (receiptId != null) {
                                // Opens its own DBHelper for each receipt instead of using the
                                // shared mDbHelper.
                                DBHelper mDbHandler = new DBHelper(mContext);
                                int result = mDbHandler.setMessageDeliveredStatus(receiptId);

                                if (result > -1) {
                                }
                                refreshTick(mContext, receiptId);
                            }


                        }
                    });
                    // Both the default and this roster's mode are accept_all, so Smack approves
                    // subscription requests automatically.
                    roster = Roster.getInstanceFor(connection);

                    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
                    // The roster callbacks only print to the console.
                    roster.addRosterListener(new RosterListener() {
                        @Override
                        public void entriesAdded(Collection<Jid> addresses) {
                            System.out.println("entriesAdded entriesAdded");
                        }

                        @Override
                        public void entriesUpdated(Collection<Jid> addresses) {

                            System.out.println("entriesUpdated entriesUpdated");
                        }

                        @Override
                        public void entriesDeleted(Collection<Jid> addresses) {

                            System.out.println("entriesDeleted entriesDeleted");
                        }

                        @Override
                        public void presenceChanged(Presence presence) {
                            System.out.println("presenceChanged presenceChanged" + presence.toXML());
                            if (presence != null
                                    && presence.isAvailable()) {

                            }
                        }
                    });
                    roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

                    // Reached also when an existing connection object was kept, which may have
                    // dropped since.
                    if (!connection.isConnected())
                        connection.connect();

                    // Logs in only when a username is stored; password and resource are passed as
                    // they stand.
                    if (mUserDataVo.getXmpp_username() != null)
                        connection.login(mUserDataVo.getXmpp_username(), mUserDataVo.getXmpp_password(), Resourcepart.from(DEFAULT_RESOURCE));

                    if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                        // Sends a subscribe presence with no recipient set, followed by an
                        // available presence.
                        connection.sendStanza(new Presence(Presence.Type.subscribe));
                    }

                    if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                        sendPresence(true);
                    }
                    if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                        if (connection.isSmEnabled()) {
                            // Acknowledges stanzas received so far, letting the server drop them
                            // from its resend queue.
                            connection.sendSmAcknowledgement();
                        }
                    }
                } catch (IllegalStateException e) {
                    DebugLog.logV("Illegal State Caught");
                    e.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    DebugLog.logV("SMACKIllegalState Detected " + e.getMessage());
                }

                // Cleared whatever the outcome, so the next pass is not blocked.
                isConnectionInProgress = false;
            }
        }
    }

    /**
     * Public cut-off used by both ping managers, the idle check and the user-switch check.
     * instantShutdown closes the socket without a closing stream element, and clearing the guard
     * lets connectXmpp run again.
     */
    public void shutIt() {

        if (connection != null) {
            connection.instantShutdown();
            isConnectionInProgress = false;
        }

    }

    /**
     * Static defaults that apply to XMPPTCPConnection objects created after this call.
     */
    private void initStreamManagement() {
        XMPPTCPConnection.setUseStreamManagementDefault(true);


        try {
            XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
        } catch (Exception e) {
        }
    }

    /**
     * Requires mUserDataVo and connection to be set. It turns on automatic reconnection, retrying
     * every 5 seconds, only for a non-blank username.
     */
    private void initReconnectionManager() {


        if (mUserDataVo.getXmpp_username() != null &&
                !mUserDataVo.getXmpp_username().trim().equalsIgnoreCase("")) {
            connection.setUseStreamManagement(true);
            // Resumption is enabled only when the server side allows it for this connection.
            connection.setUseStreamManagementResumption(connection.isSmResumptionPossible());
            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
            reconnectionManager.enableAutomaticReconnection();
            reconnectionManager.setFixedDelay(5);
        }
    }

    /**
     * Sets the app's ping interval, pings once right away and registers shutIt for failures; any
     * exception is only logged.
     */
    private void setPingManager() {
        try {
            mPingManager = com.jalnelin.geobiz.utils.PingManager.getInstanceFor(connection);
            mPingManager.setPingIntervall(3);
            mPingManager.pingMyServer();
            mPingManager.registerPingFailedListener(new PingFailedListener() {
                @Override
                public void pingFailed() {
                    DebugLog.logV("Ping pingFailed");
                    shutIt();
                }
            });
        } catch (Exception e) {
            DebugLog.logE("Ping Error " + e);
        }
    }

    /**
     * Called from each closing path of the connection listener.
     */
    private void shutdown() {
    }

    /**
     * Only clears connectionCreated so the next connectXmpp pass may build a new connection; the
     * current connection object is left untouched.
     */
    public void disconnectCall() {

        connectionCreated = false;
    }

    public Chat getChat(String toUser) {

        Chat chat = null;

        try {
            EntityBareJid jid = JidCreate.entityBareFrom(!String.valueOf(toUser).contains("@" + mUserDataVo.getXmpp_host()) ? toUser + "@" + mUserDataVo.getXmpp_host() + "/" + DEFAULT_RESOURCE : toUser);
            chat = ChatManager.getInstanceFor(connection).chatWith(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return chat;
    }

    /**
     * Marks the message read in the database through a short-lived helper it closes afterwards.
     * Returns the database result, or -1 when the id or context is missing.
     */
    private int setMessageRead(String packetId) {
        int exists = -1;
        if (packetId != null && mContext != null) {
            DBHelper mDbHelper = new DBHelper(mContext);
            exists = mDbHelper.setMessageReadStatus(packetId);
            try {
                mDbHelper.close();
            } catch (Exception e) {
            }
        }
        return exists;
    }


    /**
     * Sends a chat message with the given id, carrying a read extension and a date extension, to
     * tell toUser that message_id was read. It runs only with a non-empty recipient and id, a live
     * connection and the network up. Returns true only when the send does not throw.
     */
    public boolean sendReadReceipt(String fromUser, String toUser, String message_id) {

        if (toUser != null && message_id != null && message_id.length() > 0 && toUser.length() > 0 && connection != null && connection.isConnected() && mCommonClass.CheckNetwork(this)) {
            EntityBareJid from = null;
            // Bare names gain "@host" so they parse as JIDs on this server.
            if (!String.valueOf(toUser).contains("@" + mUserDataVo.getXmpp_host())) {
                toUser = toUser + "@" + mUserDataVo.getXmpp_host();
            }
            if (!String.valueOf(fromUser).contains("@" + mUserDataVo.getXmpp_host())) {
                fromUser = fromUser + "@" + mUserDataVo.getXmpp_host();
            }
            if (fromUser != null) {
                if (!fromUser.contains("@" + mUserDataVo.getXmpp_host())) {

                    try {
                        from = JidCreate.entityBareFrom(fromUser + "@" + mUserDataVo.getXmpp_host() + "/" + DEFAULT_RESOURCE);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        from = JidCreate.entityBareFrom(fromUser);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    from = connection.getUser().asEntityBareJid();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            Chat chatt = null;

            try {
                // getChat returns null on a bad JID; the send below then fails and the method
                // returns false.
                chatt = getChat(toUser);
            } catch (Exception e) {
                e.printStackTrace();
            }


            EntityBareJid jidTo = null;


            try {
                jidTo = JidCreate.entityBareFrom(toUser);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }


            final Message messageObj = new Message();

            messageObj.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            messageObj.setTo(jidTo);
            messageObj.setFrom(from);
            // The stanza id is set to the message id being acknowledged, so the receiver can match
            // the read event to that message.
            messageObj.setStanzaId(message_id);

            ReadExtention messageEvent = new ReadExtention();
            long unixTime = 0;
            try {
                // Numeric ids are used as the date: "12345" gives date "12345", while a
                // non-numeric id such as "abc" falls back to the current time.
                unixTime = Long.parseLong(message_id);

            } catch (Exception e) {
                unixTime = System.currentTimeMillis();
            }
            UnixDateExtention unixDateExtention = new UnixDateExtention();
            unixDateExtention.setDate("" + unixTime);
            messageObj.addExtension(unixDateExtention);
            messageObj.addExtension(messageEvent);

            try {
                // Any failure here, including a null chat, ends with false.
                chatt.send(messageObj);
                return true;
            } catch (Exception e) {
                e.getMessage();
            }

        }
        return false;

    }

    private boolean subscribeUser(String loggedinUser, String friendId) {
        boolean sent = false;
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            Presence packet = new Presence(Presence.Type.subscribe);

            // Gives the presence an id from the current milliseconds when it has none.
            if (packet.getStanzaId() == null || packet.getStanzaId().trim().length() <= 0) {
                packet.setStanzaId("" + System.currentTimeMillis());
            }
            if (!loggedinUser.contains("@" + mUserDataVo.getXmpp_host())) {
                loggedinUser = loggedinUser + "@" + mUserDataVo.getXmpp_host();
            }
            if (!friendId.contains("@" + mUserDataVo.getXmpp_host())) {
                friendId = friendId + "@" + mUserDataVo.getXmpp_host();
            }
            try {
                packet.setFrom(JidCreate.from(loggedinUser));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
                return sent;
            }

            try {
                packet.setTo(JidCreate.from(friendId));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
                return sent;
            }

            if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                try {
                    connection.sendStanza(packet);
                    return true;
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return sent;
    }

    /**
     * Returns true when setPrivacyManager returns without throwing; on an exception it shows a
     * toast and returns false.
     */
    public boolean blockUser(String userName) {
        boolean sent = false;
        try {
            setPrivacyManager(userName);
            sent = true;
        } catch (Exception e) {
            e.printStackTrace();
            showShortToast("Failed to block user.");
            return sent;
        }
        return sent;
    }

    /**
     * Skips null or empty text; the toast uses the application context.
     */
    private void showShortToast(String mString) {

        if (mString != null && mString.length() > 0) {

            Toast.makeText(getApplicationContext(), mString, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Loads the "Blocked contacts" list from the server when authenticated. Any error, such as the
     * list not existing yet, leaves mPrivacyList null, which setPrivacyManager treats as a new
     * list.
     */
    private void initPrivacyList() {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            PrivacyListManager privacyListManager = PrivacyListManager.getInstanceFor(connection);

            try {
                this.mPrivacyList = privacyListManager.getPrivacyList("Blocked contacts");
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Makes "Blocked contacts" both the active and the default list unless it is already active.
     * If the lookup fails, alreadyActive stays false and setting is tried anyway.
     */
    private void setActiveList(PrivacyListManager privacyListManager) {
        String activeList = null;
        boolean alreadyActive = false;
        try {
            activeList = privacyListManager.getActiveListName();
            if (activeList != null && activeList.equalsIgnoreCase("Blocked contacts")) {
                alreadyActive = true;
            }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!alreadyActive) {
            try {
                privacyListManager.setActiveListName("Blocked contacts");
                privacyListManager.setDefaultListName("Blocked contacts");
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks one user with a deny rule in the "Blocked contacts" privacy list. The rule targets
     * name@host/smack and covers messages, IQs and presence in both directions. It throws
     * NotConnectedException when there is no live connection. An unparsable name shows a toast and
     * returns without throwing.
     */
    private void setPrivacyManager(String mUserName) throws XMPPException, SmackException.NotConnectedException, InterruptedException, SmackException.NoResponseException {
        if (mUserName != null && !mUserName.contains("@" + mUserDataVo.getXmpp_host())) {
            // Trims and appends "@host" only when the host is not already in the name.
            mUserName = mUserName.trim() + "@" + mUserDataVo.getXmpp_host();
        }
        if (connection == null || !connection.isConnected()) {
            throw new SmackException.NotConnectedException();
        }
        if (connection != null) {
            boolean connected = connection.isConnected();
            try {
                if (connected) {
                    final FullJid full;
                    try {
                        full = JidCreate.fullFrom(mUserName + "/" + DEFAULT_RESOURCE);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                        showShortToast("Failed to block user.");
                        return;
                    }
                    boolean newList = false;
                    List<PrivacyItem> mPrivacyItems;

                    if (mPrivacyList == null) {
                        initPrivacyList();
                    }

                    if (mPrivacyList != null) {
                        mPrivacyItems = mPrivacyList.getItems();
                    } else {
                        newList = true;
                        mPrivacyItems = new ArrayList<PrivacyItem>();
                    }

                    // Message Blocking, ordered after the list's items since each order must be unique
                    long order = 0;
                    // Example: existing orders 1, 4 and 2 give a new order of 5; an empty list
                    // gives 1.
                    for (PrivacyItem pr : mPrivacyItems) {
                        order = Math.max(order, pr.getOrder());
                    }
                    // The third argument false makes this a deny rule for items matching the full
                    // JID.
                    PrivacyItem privacyItem = new PrivacyItem(PrivacyItem.Type.jid, full + "", false, order + 1);
                    privacyItem.setFilterMessage(true);

                    // IQ Blocking
                    privacyItem.setFilterIQ(true);

                    // Presence-in Blocking
                    privacyItem.setFilterPresenceIn(true);

                    // Presence out Blocking
                    privacyItem.setFilterPresenceOut(true);

                    // Removes the first item with the same JID value, so blocking a user again
                    // replaces that user's rule rather than adding a second one.
                    for (Iterator<PrivacyItem> iterator = mPrivacyItems.iterator(); iterator.hasNext(); ) {
                        PrivacyItem pr = iterator.next();
                        if (String.valueOf(pr.getValue()).equalsIgnoreCase(full + "")) {
                            iterator.remove();
                            break;
                        }
                    }
                    mPrivacyItems.add(privacyItem);
                    PrivacyListManager privacyListManager = PrivacyListManager.getInstanceFor(connection);

                    // A list not found on the server is created; otherwise the whole item list is
                    // sent as an update. mPrivacyList stays null after a create, so the next block
                    // reloads it.
                    if (newList) {
                        privacyListManager.createPrivacyList("Blocked contacts", mPrivacyItems);
                        setActiveList(privacyListManager);
                        return;
                    }
                    privacyListManager.updatePrivacyList("Blocked contacts", mPrivacyItems);
                    setActiveList(privacyListManager);

                }
            } catch (Exception e) {
                // blockUser reports the failure
                throw e;
            }
        }
    }

    /**
     * Handles a chat message in three steps. It answers any receipt request from someone else,
     * then treats a jabber:x:event "read" as a read confirmation. Otherwise a non-blank body is
     * broadcast, then either notified and counted or stored directly. Both paths store the message
     * in the database.
     */
    private void processChatStanza(final Message message) {
        try {
            System.out.println("Stanza processChatStanza " + message.toXML().toString());
        } catch (Exception e) {
        }
        receipt = message.getExtension("request", "urn:xmpp:receipts");

        // Messages from the user's own name get no receipt. String.valueOf turns a null localpart
        // or username into "null" so the comparison cannot throw.
        if (receipt != null && !String.valueOf(message.getFrom().getLocalpartOrNull()).equalsIgnoreCase(String.valueOf(mUserDataVo.getXmpp_username()))) {
            // The receipt goes out as a normal-type message carrying the original stanza id.
            final Message ack = new Message(message.getFrom(), Message.Type.normal);
            ack.addExtension(new DeliveryReceipt(message.getStanzaId()));
            try {
                if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                    connection.sendStanza(ack);
                }

            } catch (Exception e) {
            }
        }
        // The first extension in the jabber:x:event namespace is fetched; its element name tells
        // which event it is.
        ExtensionElement event = message.getExtension("jabber:x:event");
        if (event != null && !String.valueOf(event.getElementName()).equalsIgnoreCase("null")) {

            String elementName = event.getElementName();
            // Only "read" is acted on; any other element name does nothing, and the body branch is
            // skipped.
            switch (elementName) {
                case "read":
                    final int updateStatus = setMessageRead(message.getStanzaId());


                    // A result above -1 means the local update ran, so the server is told too,
                    // with status "3", on the thread pool.
                    if (updateStatus > -1) {
                        new UpdateReadAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message.getStanzaId(), "3");
                    }
                    // The read tick is refreshed whatever the database returned.
                    refreshReadTick(mContext, message.getStanzaId());
                    break;

            }
        } else if (message != null && (message.getBody() != null && !message.getBody().trim().equalsIgnoreCase(""))) {
            final GetChatMessages mChatMessage = new GetChatMessages();
            if (mUserDataVo.getXmpp_username() != null) {
                mChatMessage.addMessage(mUserDataVo.getXmpp_username(), message);

                Intent intent = new Intent("MESSAGE_BROADCAST");
                intent.putExtra("MESSAGE", mChatMessage);
                sendBroadcast(intent);
                // FRAGMENT_NAME in UI_BOOK records the visible screen; a missing value reads as
                // "", which takes the notification path.
                if (!Paper.book("UI_BOOK").read("FRAGMENT_NAME", "").equalsIgnoreCase(FragmentChat.class.getSimpleName())) {

                    NotificationsListenerService.createNotification(getApplicationContext(), mChatMessage);
                    updateCounter(mChatMessage);
                } else {
                    GetLoginDetails mGetLoginDetails = getUserDetails();

                    // While the chat screen is visible, the message is stored with the same
                    // arguments updateCounter uses, but without the counter broadcast or badge.
                    mDbHelper.insertChatData(mChatMessage.getChat_id(), mChatMessage.getContent(), mChatMessage.getChat_id(), mChatMessage.getSender().
                            getSenderid(), mChatMessage.getSender().getSenderid(), mChatMessage.getSender().getProfile_image(), mGetLoginDetails.getXmpp_username(), mGetLoginDetails.getFirstname() + " " + mGetLoginDetails.getLastname(), "", "0", "1");

                }
            }

        }

    }

    /**
     * Stores the incoming message. On success it broadcasts com.counter.update with the sender id
     * and sets the launcher badge to the database's total unread count. Nothing happens when no
     * login details are stored.
     */
    private void updateCounter(GetChatMessages mChatMessage) {
        GetLoginDetails mGetLoginDetails = getUserDetails();
        if (mGetLoginDetails != null) {
            boolean isSuccess = mDbHelper.insertChatData(mChatMessage.getChat_id(), mChatMessage.getContent(), mChatMessage.getChat_id(), mChatMessage.getSender().
                    getSenderid(), mChatMessage.getSender().getSenderid(), mChatMessage.getSender().getProfile_image(), mGetLoginDetails.getXmpp_username(), mGetLoginDetails.getFirstname() + " " + mGetLoginDetails.getLastname(), "", "0", "1");

            if (isSuccess) {
                Intent mIntent = new Intent();
                mIntent.setAction("com.counter.update");
                mIntent.putExtra("COUNTER_UPDATE_FILTER_UID", mChatMessage.getSender().
                        getSenderid());
                sendBroadcast(mIntent);

                int unreadCount = mDbHelper.getAllUnreadCount();
                ShortcutBadger.applyCount(getApplicationContext(), unreadCount);
            }

        }
    }


    /**
     * Same receipt and read handling as processChatStanza for normal-type messages. A body,
     * however, is only broadcast and stored when the chat screen is not visible.
     */
    private void processBodyStanzas(final Message message) {
        try {
            System.out.println("Stanza processBodyStanzas " + message.toXML().toString());
        } catch (Exception e) {
        }
        receipt = message.getExtension("request", "urn:xmpp:receipts");

        if (receipt != null && !String.valueOf(message.getFrom().getLocalpartOrNull()).equalsIgnoreCase(String.valueOf(mUserDataVo.getXmpp_username()))) {
            final Message ack = new Message(message.getFrom(), Message.Type.normal);
            ack.addExtension(new DeliveryReceipt(message.getStanzaId()));
            try {
                if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                    connection.sendStanza(ack);
                }

            } catch (Exception e) {
            }
        }
        ExtensionElement event = message.getExtension("jabber:x:event");
        if (event != null && !String.valueOf(event.getElementName()).equalsIgnoreCase("null")) {

            String elementName = event.getElementName();
            switch (elementName) {
                case "read":
                    final int updateStatus = setMessageRead(message.getStanzaId());


                    if (updateStatus > -1) {
                        new UpdateReadAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message.getStanzaId(), "3");
                    }
                    refreshReadTick(mContext, message.getStanzaId());
                    break;

            }
        } else if (message != null && (message.getBody() != null && !message.getBody().trim().equalsIgnoreCase(""))) {
            final GetChatMessages mChatMessage = new GetChatMessages();
            if (mUserDataVo.getXmpp_username() != null) {
                mChatMessage.addMessage(mUserDataVo.getXmpp_username(), message);

                Intent intent = new Intent("MESSAGE_BROADCAST");
                intent.putExtra("MESSAGE", mChatMessage);
                sendBroadcast(intent);
                // Unlike processChatStanza, there is no else branch, so while the chat screen is
                // visible the body is broadcast but not saved here.
                if (!Paper.book("UI_BOOK").read("FRAGMENT_NAME", "").equalsIgnoreCase(FragmentChat.class.getSimpleName())) {
                    NotificationsListenerService.createNotification(getApplicationContext(), mChatMessage);

                    updateCounter(mChatMessage);

                }
            }

        }

    }


    // Read again on every call: another sign-in may have written new details
    private static GetLoginDetails getUserDetails() {
        // Returns null when no details are stored; callers that use mUserDataVo directly rely on a
        // prior sign-in.
        mUserDataVo = Paper.book("user_details").read("user_details", null);
        return mUserDataVo != null ? mUserDataVo : null;
    }

    /**
     * Same name-to-JID rule as getChat, after rereading stored details. Returns null when the
     * string cannot be parsed.
     */
    public static EntityBareJid createJid(String userId) {
        getUserDetails();

        EntityBareJid jid = null;
        try {
            jid = JidCreate.entityBareFrom(!String.valueOf(userId).contains("@" + mUserDataVo.getXmpp_host()) ? userId + "@" + mUserDataVo.getXmpp_host() + "/" + DEFAULT_RESOURCE : userId);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return jid;
    }

    /**
     * Online sends available presence with status "Online", priority 0 and mode available. Offline
     * sends unavailable with status "Offline" and mode away. Nothing is sent unless connected and
     * authenticated.
     */
    public void sendPresence(boolean isOnline) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            if (isOnline) {
                try {
                    connection.sendStanza(new Presence(Presence.Type.available, "Online", 0, Presence.Mode.available));
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    connection.sendStanza(new Presence(Presence.Type.unavailable, "Offline", 0, Presence.Mode.away));
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Stores the flag under ONLINE_STATUS in the XMPPDATA book.
     */
    public static void setOnlineStatus(boolean online) {
        Paper.book("XMPPDATA").write("ONLINE_STATUS", online);
    }


    /**
     * Broadcast after a delivery receipt so listeners can redraw the delivered mark for
     * message_id.
     */
    private static void refreshTick(Context mContext, String message_id) {
        final Intent refreshIntent = new Intent("refresh_tick");
        refreshIntent.putExtra("message_id", message_id);
        mContext.sendBroadcast(refreshIntent);
    }

    /**
     * Broadcast after a read event so listeners can redraw the read mark for message_id.
     */
    private static void refreshReadTick(Context mContext, String message_id) {
        final Intent refreshIntent = new Intent("refresh_read_tick");
        refreshIntent.putExtra("message_id", message_id);
        mContext.sendBroadcast(refreshIntent);
    }


    /**
     * Posts a read-status update to the server off the main thread: params[0] is the message id,
     * params[1] the status. The JSON reply's success value is parsed, and parse errors, including
     * a null reply, are only logged.
     */
    class UpdateReadAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            return mAsync_functions.UpdateRead(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            JSONObject json;
            try {
                json = new JSONObject(result);
                String success = json.getString("success");
                if (success.equalsIgnoreCase("1")) {


                } else {


                }
            } catch (Exception ex) {
                Log.e("Error:", ex + "");

            }
        }
    }

    /**
     * The most recent connection task; each start command replaces this reference with a new task.
     */
    XmppConnectionAsync mXmppConnectionAsync;

    /**
     * Runs connectXmpp on the serial executor. An exception escaping it clears the in-progress
     * guard so a later start can try again, and the result is always an empty string.
     */
    class XmppConnectionAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                connectXmpp();
            } catch (Exception e) {
                isConnectionInProgress = false;
                System.out.println(e.toString());
            }
            return "";
        }
    }
}
