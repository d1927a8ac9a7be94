/*
 * Handles incoming GCM push messages for chat. Each message is stored in the local chat database,
 * the app badge and any registered counters are updated, and a notification is posted when no chat
 * is open. onMessageReceived parses the "custom" JSON payload into a connection model, and the
 * notification's PendingIntent hands that model to HomeActivity. createNotification builds the
 * same kind of notification from an already parsed GetChatMessages for callers outside this
 * service. Both paths use getNotificationIcon and record each notification id in a Paper book
 * named after the sender.
 */
package com.jalnelin.geobiz.config;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelin.geobiz.HomeActivity;
import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.model.GetChatMessages;
import com.jalnelin.geobiz.model.GetConnections;
import com.jalnelin.geobiz.model.GetProfile;
import com.google.android.gms.gcm.GcmListenerService;

import io.paperdb.Paper;

import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsListenerService extends GcmListenerService {
    Random mRandom = new Random();
    /**
     * Reassigned from DBHelper.getInstance on every incoming message, before the insert that uses
     * it.
     */
    DBHelper mDbHelper;

    @Override
    public void onMessageReceived(String s, Bundle bundle) {
        super.onMessageReceived(s, bundle);
        // The bundle carries the push payload: "message" is the text stored and shown, "badge" is
        // an optional count, and "custom" is a JSON string with sender details.
        String message = bundle.getString("message");
        Log.i("==message =", message);

        GetConnections.GetConnectionsModel mGetConnectionsModel = new GetConnections.GetConnectionsModel();
        String profile_image = "", from = "", to = "", timestamp = "";
        // Badge defaults to "0". A non-numeric value makes parseInt throw, and the empty catch
        // swallows it, so the badge is left unchanged.
        String badge = "0";
        if (bundle.containsKey("badge")) {
            badge = bundle.getString("badge");
        }
        // Runs before any parsing, so every push drops the XMPP connection, even one whose payload
        // later fails to parse.
        callManuallDisconnect();
        try {
            ShortcutBadger.applyCount(getApplicationContext(), Integer.parseInt(badge));
        } catch (Exception e) {

        }


        mDbHelper = DBHelper.getInstance(NotificationsListenerService.this);
        JSONObject mJsonObject;
        try {
            // "from", "to" and "timestamp" are read with getString, which throws JSONException
            // when a key is absent. A missing key skips the rest of this block, leaving the later
            // fields at "" and the model names unset.
            mJsonObject = new JSONObject(bundle.getString("custom").toString());
            // profile_image is optional and falls back to an empty string.
            if (mJsonObject.has("profile_image")) {
                profile_image = mJsonObject.getString("profile_image");
            } else {
                profile_image = "";
            }
            // A present but empty "from" leaves from at its initial "".
            if (!TextUtils.isEmpty(mJsonObject.getString("from")))
                from = mJsonObject.getString("from");
            to = mJsonObject.getString("to");
            timestamp = mJsonObject.getString("timestamp");

            Log.i("==profile_image =", profile_image);
            Log.i("==from =", from);
            Log.i("==to =", to);
            Log.i("==timestamp =", timestamp);

            mGetConnectionsModel.setXmpp_username(from);
            mGetConnectionsModel.setProfile_image(profile_image);
            // The sender id has the form "firstname-lastname"
            if (from.contains("-")) {
                // For from = "john-smith" the first dash at index 4 gives firstname "john" and
                // lastname "smith". For "mary-ann-lee" it gives "mary" and "ann-lee".
                mGetConnectionsModel.setFirstname(from.substring(0, from.indexOf("-")));
                mGetConnectionsModel.setLastname(from.substring(from.indexOf("-") + 1, from.length()));
            } else {
                mGetConnectionsModel.setFirstname(from);
                mGetConnectionsModel.setLastname("");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Storing needs the signed-in user's profile saved in Paper under "USER_DETAILS". With
        // none saved, the message is not stored, but the notification step below still runs.
        GetProfile mGetProfile = Paper.book().read("USER_DETAILS");
        if (mGetProfile != null) {
            // Argument order: timestamp twice, the message, the sender id, name and image, then
            // the local user's id, name and image as the receiver, then the fixed strings "0" and
            // "3".
            if (mDbHelper.insertChatData(
                    timestamp,
                    message,
                    timestamp,
                    from,
                    mGetConnectionsModel.getFirstname() + " " + mGetConnectionsModel.getLastname(),
                    profile_image,
                    mGetProfile.getXmpp_username(),
                    mGetProfile.getFirstname() + " " + mGetProfile.getLastname(),
                    mGetProfile.getProfile_image(),
                    "0", "3"
            )) {
                System.out.println("Fromid: " + from);
                Intent mIntent = new Intent();
                // Only sent when insertChatData returns true. Receivers of the
                // "com.counter.update" action get the sender id under COUNTER_UPDATE_FILTER_UID.
                mIntent.setAction("com.counter.update");
                mIntent.putExtra("COUNTER_UPDATE_FILTER_UID", from);
                sendBroadcast(mIntent);
                // After a successful insert, the badge is recomputed from the database's unread
                // count, replacing the push's badge value applied earlier.
                int unreadCount = mDbHelper.getAllUnreadCount();
                ShortcutBadger.applyCount(getApplicationContext(), unreadCount);
            }

        }

        // Only notify when no chat is currently open
        if (GeoBizApp.Receiver_ID.equalsIgnoreCase("")) {
            Intent mIntent = new Intent(this, HomeActivity.class);
            // HomeActivity receives the parsed sender model under "model". FLAG_ACTIVITY_NEW_TASK
            // is required because a service has no activity task to start into.
            mIntent.putExtra("model", mGetConnectionsModel);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A random id keeps notifications from replacing each other; collisions are possible
            // but rare. As the request code it gives each notification its own PendingIntent.
            int notificationID = new Random().nextInt();
            // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same request
            // code already exists.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, notificationID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);

            mBuilder.setSmallIcon(getNotificationIcon(mBuilder));
            // The title is only the sender's first name, or "GEOBIZ" when no name was parsed, for
            // example when the payload failed before the names were set.
            mBuilder.setContentTitle(TextUtils.isEmpty(mGetConnectionsModel.getFirstname()) ? "GEOBIZ" : mGetConnectionsModel.getFirstname());
            mBuilder.setContentText(message);

            mBuilder.setContentIntent(mPendingIntent);
            mBuilder.setAutoCancel(true);
            // The id is stored under a per-sender book, keyed by itself, so that sender's
            // notifications can be found later.
            Paper.book("XMPPSERVICE_NOTIFICATIONS_ID" + mGetConnectionsModel.getXmpp_username()).write(notificationID + "", notificationID);

            // The same random id is passed to notify, so the id saved in the Paper book is the one
            // the system knows this notification by.
            mNotificationManager.notify(notificationID, mBuilder.build());
        }
    }

    /**
     * Static, so it can run from any Context. Unlike onMessageReceived, it stores nothing in the
     * database, does not check Receiver_ID, and passes the content through CommonClass.decode
     * before showing it.
     */
    public static void createNotification(Context mContext, GetChatMessages getChatMessages) {
        GetConnections.GetConnectionsModel mGetConnectionsModel = new GetConnections.GetConnectionsModel();
        mGetConnectionsModel.setXmpp_username(getChatMessages.getSender().getSenderid());
        mGetConnectionsModel.setProfile_image(getChatMessages.getSender().getProfile_image());
        // Names are split only when the sender id is non-null and non-empty. Otherwise both stay
        // unset and the title falls back to "GEOBIZ".
        if (getChatMessages.getSender().getSenderid() != null && !getChatMessages.getSender().getSenderid().equalsIgnoreCase("")) {
            if (getChatMessages.getSender().getSenderid().contains("-")) {
                mGetConnectionsModel.setFirstname(getChatMessages.getSender().getSenderid().substring(0, getChatMessages.getSender().getSenderid().indexOf("-")));
                mGetConnectionsModel.setLastname(getChatMessages.getSender().getSenderid().substring(getChatMessages.getSender().getSenderid().indexOf("-") + 1, getChatMessages.getSender().getSenderid().length()));
            } else {
                mGetConnectionsModel.setFirstname(getChatMessages.getSender().getSenderid());
                mGetConnectionsModel.setLastname("");
            }
        }
        Intent mIntent = new Intent(mContext, HomeActivity.class);
        mIntent.putExtra("model", mGetConnectionsModel);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int notificationID = new Random().nextInt();
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, notificationID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext);

        mBuilder.setSmallIcon(getNotificationIcon(mBuilder));
        // Here the title is the full name, for example "john smith" for sender "john-smith", and
        // "john " with a trailing space when there is no last name.
        mBuilder.setContentTitle(TextUtils.isEmpty(mGetConnectionsModel.getFirstname()) ? "GEOBIZ" : (mGetConnectionsModel.getFirstname() + " " + mGetConnectionsModel.getLastname()));
        mBuilder.setContentText(CommonClass.decode(getChatMessages.getContent()));

        mBuilder.setContentIntent(mPendingIntent);
        mBuilder.setAutoCancel(true);
        Paper.book("XMPPSERVICE_NOTIFICATIONS_ID" + mGetConnectionsModel.getXmpp_username()).write(notificationID + "", notificationID);
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    /**
     * Returns the same drawable on every API level. From Lollipop on, it also sets color value 0
     * on the builder, so it must be called before build().
     */
    private static int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = 0;
            notificationBuilder.setColor(color);
            return R.drawable.ic_logo;
        } else {
            return R.drawable.ic_logo;
        }
    }

    /**
     * Failures in getting the app, getting the XMPP service or calling shutIt are caught and
     * dropped, so a failed disconnect does not interrupt message handling.
     */
    private void callManuallDisconnect() {
        try {
            final GeoBizApp geoBizApp = GeoBizApp.getApp(NotificationsListenerService.this.getApplicationContext());
            // Shut down the XMPP connection on a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (geoBizApp != null) {
                        try {
                            geoBizApp.getXmppService(NotificationsListenerService.this.getApplicationContext()).shutIt();
                        } catch (Exception e) {
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

}
