/*
 * Exercises the app's chat end to end. The app signs in through its UI and comes online when its
 * keep-alive alarm fires and XmppService is started by hand. Each peer is a separate Smack
 * connection logged in with the XMPP credentials from the login endpoint. Peers send, acknowledge
 * and mark messages read using the app's own extensions, and record every message stanza they
 * receive. The tests then check chat rows, tick states, the local chat_messages table, the
 * server's copy, notifications, badges, wake locks and network callbacks.
 */
package com.jalnelin.geobiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.DBHelper;
import com.jalnelin.geobiz.config.DataHolder;
import com.jalnelin.geobiz.config.FormEncodingBuilder;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.fragments.FragmentChat;
import com.jalnelin.geobiz.fragments.FragmentTabDiscover;
import com.jalnelin.geobiz.model.GetLoginDetails;
import com.jalnelin.geobiz.xmpp.extentions.NameExtention;
import com.jalnelin.geobiz.xmpp.extentions.ReadExtention;
import com.jalnelin.geobiz.xmpp.extentions.UnixDateExtention;
import com.jalnelin.geobiz.xmpp.services.XmppService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.paperdb.Paper;

/** Chat over XMPP: messages both ways, ticks, history, notifications. */
public class ChatTest extends AppTest {

    /** The other person's phone: a plain Smack client using the app's own extensions. */
    static class Peer extends Person {
        /**
         * Both come from the login response; the host serves as both the XMPP domain and the
         * server to connect to.
         */
        String password, host;
        XMPPTCPConnection phone;
        /**
         * Synchronized because Smack's async listener adds from its own threads while the test
         * thread reads. Readers still lock it while iterating or streaming.
         */
        final List<Message> got = Collections.synchronizedList(new ArrayList<Message>());
        /**
         * Lets a test remove the ids this peer sent from its received receipts and check that
         * nothing else is left.
         */
        final List<String> sentIds = Collections.synchronizedList(new ArrayList<String>());

        /** Sends a message as the app does (FragmentChat.sendmessage) and stores it on the server. */
        String say(String to, String text) throws Exception {
            // One millisecond timestamp is the stanza id, date value, timestamp and chat_id, so
            // two calls in the same millisecond would share an id.
            String id = String.valueOf(System.currentTimeMillis());
            Message m = message(to, id);
            m.setBody(text);
            NameExtention name = new NameExtention();
            name.setName(first);
            m.addExtension(name);
            // Asks the app for a delivery receipt, which receipts("received") later finds.
            m.addExtension(new DeliveryReceiptRequest());
            sentIds.add(id);
            phone.sendStanza(m);
            // The stanza goes out before the server copy is stored, so the app may receive it
            // before the server has it.
            post(this, Constants.URL.ADD_MESSAGE, "sender_id", xmpp, "receiver_id", to, "content", text, "timestamp", id, "chat_id", id);
            return id;
        }

        /** Tells the sender that message id was read, as XmppService.sendReadReceipt does. */
        void read(String to, String id) throws Exception {
            Message m = message(to, id);
            m.addExtension(new ReadExtention());
            phone.sendStanza(m);
        }

        /** Confirms that message id was delivered, as Smack's automatic receipts do. */
        void ack(String to, String id) throws Exception {
            // Unlike message(), this sets no stanza id or date extension; the receipt itself names
            // the acknowledged id.
            Message m = new Message(JidCreate.entityBareFrom(to + "@" + host), Message.Type.chat);
            m.addExtension(new DeliveryReceipt(id));
            phone.sendStanza(m);
        }

        private Message message(String to, String id) throws Exception {
            Message m = new Message(JidCreate.entityBareFrom(to + "@" + host), Message.Type.chat);
            // The stanza id equals the app-side message id, so receipts and stored rows match by
            // it.
            m.setStanzaId(id);
            UnixDateExtention date = new UnixDateExtention();
            date.setDate(id);
            m.addExtension(date);
            return m;
        }

        /**
         * Returns the first received message with exactly that body, or null; this caller drives
         * waitFor polling.
         */
        Message got(String body) {
            synchronized (got) {
                return got.stream().filter(m -> body.equals(m.getBody())).findFirst().orElse(null);
            }
        }

        /** Ids of the delivery receipts received ("received"), or of the read receipts ("read"). */
        List<String> receipts(String kind) {
            // Example: got holds a receipt for 100 and a read stanza with id 100;
            // receipts("received") gives [100] and receipts("read") gives [100]. Any other kind
            // gives an empty list.
            List<String> ids = new ArrayList<>();
            synchronized (got) {
                for (Message m : got) {
                    DeliveryReceipt received = DeliveryReceipt.from(m);
                    if (kind.equals("received") && received != null) {
                        ids.add(received.getId());
                    } else if (kind.equals("read") && m.getExtension("read", "jabber:x:event") != null) {
                        ids.add(m.getStanzaId());
                    }
                }
            }
            return ids;
        }
    }

    private final List<Peer> peers = new ArrayList<>();
    private String myXmpp;
    /**
     * Built at the first start and reused, so later start commands reach the same service
     * instance.
     */
    private ServiceController<XmppService> service;
    /**
     * Start ids count up 1, 2, 3 across startService calls.
     */
    private int starts;

    @After
    public void hangUp() throws Exception {
        for (Peer p : peers) {
            p.phone.disconnect();
        }
        if (XmppService.getInstance() != null) {
            XmppService.getInstance().shutIt();
        }
    }

    /** Someone signed in on their own phone, connected on the server with the person signed in here. */
    private Peer connectedPeer(String first, String last) throws Exception {
        Peer p = peer(first, last);
        // One request plus its acceptance makes the two connected, which puts the peer in the
        // connections list.
        post(p, Constants.URL.SEND_REQUEST, "user_id", me().id);
        post(me(), Constants.URL.ACCEPT_REQUEST, "user_id", p.id);
        return p;
    }

    /** Someone signed in on their own phone. */
    private Peer peer(String first, String last) throws Exception {
        FormEncodingBuilder form = new FormEncodingBuilder();
        form.add("social_id", newSocialId());
        form.add("firstname", first);
        form.add("lastname", last);
        form.add("latitude", "1");
        form.add("longitude", "1");
        // Unlike person(), this sends no email, title or services; the response also carries the
        // XMPP password and host used below.
        JSONObject data = new JSONObject(new CommonClass().PostConnectionForLogin(Constants.URL.LOGIN, form)).getJSONObject("data");
        Peer p = new Peer();
        p.id = data.getString("id");
        p.token = data.getString("token");
        p.xmpp = data.getString("xmpp_username");
        p.password = data.getString("xmpp_password");
        p.host = data.getString("xmpp_host");
        p.first = first;
        p.last = last;
        // Requires TLS and uses a fixed resource.
        p.phone = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(p.host).setHost(p.host)
                .setUsernameAndPassword(p.xmpp, p.password).setResource("smack")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // With automatic receipts off, the peer acknowledges only through ack, so the test decides
        // when the Delivered tick may appear.
        DeliveryReceiptManager.getInstanceFor(p.phone).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
        // Every message stanza lands in got, including receipts and read markers.
        p.phone.addAsyncStanzaListener(s -> p.got.add((Message) s), s -> s instanceof Message);
        p.phone.connect().login();
        peers.add(p);
        return p;
    }

    /** Signs in here; the next keep-alive alarm brings the chat online. */
    private void signInAndGoOnline(String first, String last) throws Exception {
        signIn(first, last);
        myXmpp = Paper.book("user_details").<GetLoginDetails>read("user_details").getXmpp_username();
        alarm();
        // The XMPP login runs off the test thread, so the test polls for it.
        waitFor("chat login", () -> appXmpp().isAuthenticated());
    }

    /** The alarm that OnBootReceiver set at the app's start goes off: OnAlarmReceiver asks for the chat service. */
    private void alarm() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Fires whatever alarm is scheduled next, which must exist at this point.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        // Robolectric only records the service start request, so the service is created and
        // started by hand.
        startService();
    }

    /** The system starts the chat service the app asked for (Robolectric only notes the request). */
    private void startService() {
        Intent start;
        // Skips recorded starts of other services until XmppService's; this needs a pending
        // XmppService start to be recorded.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(XmppService.class.getName()));
        if (service == null) {
            service = Robolectric.buildService(XmppService.class, start).create();
        }
        // Each call looks like a fresh system start, as repeated alarms would cause.
        service.startCommand(0, ++starts);
    }

    private void openConnections() {
        click(R.id.home_ll_discover);
        screen(FragmentTabDiscover.class);
        ((ViewGroup) ((TabLayout) view(R.id.tablayout_connection)).getChildAt(0)).getChildAt(1).performClick();
        // The connections list sits on the second tab (index 1) of the Discover screen.
        idle();
        // One row, because each test has connected exactly one peer before calling this.
        waitFor("connection row", () -> ((RecyclerView) view(R.id.connections_recycler_view_list)).getChildCount() == 1);
    }

    private void openChat() {
        ((RecyclerView) view(R.id.connections_recycler_view_list)).getChildAt(0).findViewById(R.id.row_connections_tv_chat).performClick();
        screen(FragmentChat.class);
        // The chat screen loads the signed-in profile in the background, so the test waits for it.
        waitFor("own profile", () -> GeoBizApp.mProfile != null);
    }

    private void type(String text) {
        ((EditText) view(R.id.et_message_input)).setText(text);
        // The text is already in the input field; tapping send is what sends it.
        click(R.id.tv_sendmessage);
    }

    /** The texts of the chat's rows, oldest first. */
    private List<String> rows() {
        RecyclerView list = view(R.id.rcv_chat);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition is null for rows not laid out, so this expects
            // every row on screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView own = row.findViewById(R.id.row_chat_own_tv_message);
            // Own rows show their text as is, partner rows with "> " in front, e.g. "[Hello Bob, >
            // Hi Ann]".
            texts.add(own != null ? own.getText().toString() : "> " + ((TextView) row.findViewById(R.id.row_chat_partner_tv_message)).getText());
        }
        return texts;
    }

    /** The tick shown on the chat's row at that position: Sent, Delivered or Read. */
    private String tick(int position) {
        RecyclerView list = view(R.id.rcv_chat);
        // The tick state is read from the image's content description.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_chat_own_iv_tick).getContentDescription().toString();
    }

    /** A column of this phone's chat_messages row for that message id. */
    private String stored(String id, String column) {
        DataHolder rows = new DBHelper(activity).read("SELECT * FROM chat_messages WHERE message_id = '" + id + "'");
        // Returns the column value when exactly one row matches; otherwise "rows: N", so waitFor
        // keeps polling and assertions show the count.
        return rows.getmRow().size() == 1 ? rows.getmRow().get(0).get(column) : "rows: " + rows.getmRow().size();
    }

    /** The server's copy of the conversation, newest first. */
    private JSONArray server(Peer p) throws Exception {
        // Read as the peer, from the peer to me, from the newest message, at most 10 entries.
        return post(p, Constants.URL.LIST_MESSAGE, "first_user", p.xmpp, "second_user", myXmpp, "last_message_id", "", "limit", "10").getJSONArray("data");
    }

    @Test
    public void messagesGoBothWaysWithTicksAndShowAgainOnReopening() throws Exception {
        signInAndGoOnline("Ann", "Lee");
        Peer bob = connectedPeer("Bob", "Stone");
        openConnections();
        openChat();

        type("Hello Bob");
        waitFor("Bob's phone gets it", () -> bob.got("Hello Bob") != null);
        Message hello = bob.got("Hello Bob");
        String id = hello.getStanzaId();
        assertEquals("Ann", ((NameExtention) hello.getExtension("name:data")).getName());
        assertEquals("", ((EditText) view(R.id.et_message_input)).getText().toString());
        assertEquals("[Hello Bob]", rows().toString());
        assertEquals("Sent", tick(0));
        // read_receipt_flag follows the tick: 1 Sent, then 2 after the ack (Delivered), then 3
        // after the read (Read).
        assertEquals("1", stored(id, "read_receipt_flag"));

        bob.ack(myXmpp, id);
        waitFor("delivered tick", () -> tick(0).equals("Delivered"));
        assertEquals("2", stored(id, "read_receipt_flag"));
        waitFor("stored on the server", () -> server(bob).length() == 1);
        // The server's chat_id equals the stanza id the peer received.
        assertEquals(id, server(bob).getJSONObject(0).getString("chat_id"));

        bob.read(myXmpp, id);
        waitFor("read tick", () -> tick(0).equals("Read"));
        assertEquals("3", stored(id, "read_receipt_flag"));
        // The read also reaches the server, as status 3.
        waitFor("read on the server", () -> server(bob).getJSONObject(0).getInt("status") == 3);

        String reply = bob.say(myXmpp, "Hi Ann");
        waitFor("reply shown", () -> rows().toString().equals("[Hello Bob, > Hi Ann]"));
        waitFor("reply stored", () -> stored(reply, "senderid").equals(bob.xmpp));
        // With the chat open, the app answers the reply with both a delivery receipt and a read
        // receipt.
        waitFor("Bob's ticks: delivered and read", () -> bob.receipts("received").contains(reply) && bob.receipts("read").contains(reply));
        // a receipt is never answered with a receipt: Bob only gets receipts for what he sent
        List<String> unasked = bob.receipts("received");
        unasked.removeAll(bob.sentIds);
        assertEquals(Collections.emptyList(), unasked);

        type("Still there?");
        waitFor("Bob's phone gets it", () -> bob.got("Still there?") != null);

        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        waitFor("connection row", () -> ((RecyclerView) view(R.id.connections_recycler_view_list)).getChildCount() == 1);
        openChat();
        // On reopening, the rows come from the history the app loads, not from the live session.
        waitFor("history", () -> rows().size() >= 3);
        assertEquals("[Hello Bob, > Hi Ann, Still there?]", rows().toString());
        // The first message stays Read; the last stays Sent because it was never acknowledged.
        assertEquals("Read", tick(0));
        assertEquals("Sent", tick(2));
    }

    @Test
    public void withTheChatClosedAMessageNotifiesCountsAndBadgesAndItsNotificationOpensTheChat() throws Exception {
        signInAndGoOnline("Cid", "Moe");
        Peer dee = connectedPeer("Dee", "Ray");
        // a launcher that shows badges
        ComponentName launcher = new ComponentName("org.example.launcher", "org.example.launcher.Badges");
        // Without a receiver for the badge action, the app would find no launcher to send badge
        // counts to.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addReceiverIfNotPresent(launcher);
        packages.addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        openConnections();

        // The chat is closed, since only the connections list is open.
        String id = dee.say(myXmpp, "Are you there?");
        waitFor("unread count on the row", () -> {
            RecyclerView list = view(R.id.connections_recycler_view_list);
            TextView unread = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_connections_tv_unread);
            return unread.getVisibility() == View.VISIBLE && unread.getText().toString().equals("1");
        });
        waitFor("badge", () -> badge() == 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification note = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Are you there?", shadowOf(note).getContentText().toString());
        // 0 while the message is unread; it turns 1 once the chat opens.
        assertEquals("0", stored(id, "read_flag"));
        Peer eli = connectedPeer("Eli", "Sun");
        eli.say(myXmpp, "Me too");
        // A second sender gets a separate notification.
        waitFor("Eli's notification", () -> shadowOf(notifications).size() == 2);

        // The notification's intent reaches the running activity the way a tap would deliver it.
        activity.onNewIntent(shadowOf(note.contentIntent).getSavedIntent());
        screen(FragmentChat.class);
        waitFor("the message", () -> rows().toString().equals("[> Are you there?]"));
        // Opening the chat sends the read receipt and marks the row read.
        waitFor("read receipt to Dee", () -> dee.receipts("read").contains(id));
        assertEquals("1", stored(id, "read_flag"));
        // The first remaining notification is the second sender's.
        assertEquals("Me too", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }

    /** The count the launcher was told last. */
    private int badge() {
        // -1 if no badge broadcast was sent; the last broadcast wins.
        int count = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void sendingWhileTheConnectionIsDownShowsTheFailureAndRestartsTheService() throws Exception {
        signInAndGoOnline("Eve", "Fox");
        Peer gus = connectedPeer("Gus", "Hale");
        openConnections();
        openChat();
        // the server stops answering: the app's ping listener shuts the connection
        XmppService.getInstance().shutIt();
        // Clears earlier start records, so the check below sees only the start asked for by the
        // failed send.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        type("Anyone there?");
        assertEquals("Sent Message Failed", ShadowToast.getTextOfLatestToast());
        // A failed send leaves the text in the input and adds no row.
        assertEquals("Anyone there?", ((EditText) view(R.id.et_message_input)).getText().toString());
        assertEquals(Collections.emptyList(), rows());

        assertTrue("the failed send asks for the chat service again", shadowOf(RuntimeEnvironment.getApplication())
                .getAllStartedServices().stream().anyMatch(s -> s.getComponent().getClassName().equals(XmppService.class.getName())));
        startService();
        waitFor("back online", () -> appXmpp().isAuthenticated());
        // Sends the text still in the input, this time over the restored connection.
        click(R.id.tv_sendmessage);
        waitFor("Gus's phone gets it", () -> gus.got("Anyone there?") != null);
        assertEquals("[Anyone there?]", rows().toString());
    }

    @Test
    public void theConnectionComesBackAfterTheNetworkDropsAndKeepsOneWakeLock() throws Exception {
        signInAndGoOnline("Hal", "Ito");
        // The wake lock taken during the first start; the test checks below that it is released.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        Peer ida = connectedPeer("Ida", "Jo");
        // the network drops under the connection
        Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((java.net.Socket) socket.get(appXmpp())).close();
        waitFor("connection lost", () -> !appXmpp().isAuthenticated());
        waitFor("back by itself", () -> appXmpp().isAuthenticated());
        String id = ida.say(myXmpp, "Back?");
        waitFor("stored", () -> stored(id, "content").equals("Back?"));

        // the keep-alive alarms start the service again and again: it holds one wake lock, let go when it ends
        alarm();
        // A second start in a row.
        alarm();
        // AppListener's alarm, set at boot, asks for the service through sendWakefulWork
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Picks AppListener's alarm by its fifteen-minute interval.
        ShadowAlarmManager.ScheduledAlarm appListener = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == AlarmManager.INTERVAL_FIFTEEN_MINUTES).findFirst().get();
        shadowOf(alarms).fireAlarm(appListener);
        idle();
        startService();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts the network callbacks before destroy, so exactly one fewer is expected
        // afterwards.
        int watching = shadowOf(network).getNetworkCallbacks().size();
        service.destroy();
        assertFalse(first.isHeld());
        assertEquals("the ended service stops watching the network", watching - 1, shadowOf(network).getNetworkCallbacks().size());
    }

    @Test
    public void aPartnerWhoseUsernameHoldsMineHasTheirMessageOnTheirSide() throws Exception {
        signInAndGoOnline("Bob", "");
        // e.g. bob-12 and bob-120-13
        Peer bob = connectedPeer("Bob", me().id + "0");
        openConnections();
        openChat();
        bob.say(myXmpp, "Hi Bob");
        // Exactly one row, and it must be on the partner's side.
        waitFor("the message", () -> rows().size() == 1);
        assertEquals("[> Hi Bob]", rows().toString());
    }

    @Test
    public void withMyUsernameHoldingMyPartnersTheirMessagesStayTheirsAndOthersStayOut() throws Exception {
        // The peer signs in first so that its id can form part of my last name.
        Peer bob = peer("Bob", "");
        // e.g. bob-12 and bob-120-13
        signInAndGoOnline("Bob", bob.id + "0");
        post(bob, Constants.URL.SEND_REQUEST, "user_id", me().id);
        post(me(), Constants.URL.ACCEPT_REQUEST, "user_id", bob.id);
        openConnections();
        openChat();
        bob.say(myXmpp, "Hi Bob");
        waitFor("the message", () -> rows().toString().equals("[> Hi Bob]"));

        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        waitFor("connection row", () -> ((RecyclerView) view(R.id.connections_recycler_view_list)).getChildCount() == 1);
        openChat();
        waitFor("history", () -> rows().size() == 1);
        assertEquals("[> Hi Bob]", rows().toString());

        // bob-121-14 is someone else
        Peer other = connectedPeer("Bob", bob.id + "1");
        // The third person's message is stored on this phone but must not join this chat.
        String id = other.say(myXmpp, "Me too");
        waitFor("stored", () -> stored(id, "content").equals("Me too"));
        // Lets any pending UI update run before the rows are checked.
        idle();
        assertEquals("[> Hi Bob]", rows().toString());
    }

    @Test
    public void afterSigningOutAndInAsSomeoneElseTheChatServiceIsTheNewPerson() throws Exception {
        signInAndGoOnline("Kim", "Lo");
        click(R.id.home_ll_settings);
        click(R.id.settings_ll_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_logout_delete).performClick();
        // A new dialog showing means the logout request finished and asks for confirmation.
        waitFor("logged out", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_textview_positive).performClick();
        signIn("Max", "Ng");
        myXmpp = Paper.book("user_details").<GetLoginDetails>read("user_details").getXmpp_username();
        Peer ned = connectedPeer("Ned", "Oz");

        alarm();
        // The restarted service must log in with the new person's username.
        waitFor("chat login as Max", () -> appXmpp().isAuthenticated() && appXmpp().getUser().getLocalpart().toString().equals(myXmpp));
        String id = ned.say(myXmpp, "Hi Max");
        // The incoming row is stored with the new username as receiver.
        waitFor("stored for Max", () -> stored(id, "receiverid").equals(myXmpp));
    }

    /**
     * Reads the private connection field of the current XmppService instance through reflection.
     */
    static XMPPTCPConnection appXmpp() throws Exception {
        Field f = XmppService.class.getDeclaredField("connection");
        f.setAccessible(true);
        return (XMPPTCPConnection) f.get(XmppService.getInstance());
    }
}
