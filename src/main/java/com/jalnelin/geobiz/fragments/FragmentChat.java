/*
 * Shows one chat conversation with the connection passed in the "Chat" argument. It sends new
 * messages over XMPP, posts them to the server and stores them in the local chat_messages table.
 * Loading starts in onViewCreated, or in GetProfileAsync when no profile is cached yet. The peer's
 * Connection_Data row then chooses between a server fetch through ListMessages, which stores rows
 * locally, and a direct read of local pages in addDatas. Both paths fill the shared list
 * mGetChatMessages behind one ChatAdapter, and the scroll listener from setAdapter pages further
 * through the local table by advancing Offset. Receivers registered in onResume and removed in
 * onPause update the ticks of rows already shown, and most paths need GeoBizApp.mProfile set
 * first.
 */
package com.jalnelin.geobiz.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.HomeActivity;
import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.adapters.ChatAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.DBHelper;
import com.jalnelin.geobiz.config.DataHolder;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.MyBroadcastReceiver;
import com.jalnelin.geobiz.model.GetChatMessages;
import com.jalnelin.geobiz.model.GetConnections;
import com.jalnelin.geobiz.model.GetProfile;
import com.jalnelin.geobiz.utils.ScrollUtils;
import com.jalnelin.geobiz.utils.SpacesItemDecoration;
import com.jalnelin.geobiz.xmpp.extentions.ImageExtention;
import com.jalnelin.geobiz.xmpp.extentions.NameExtention;
import com.jalnelin.geobiz.xmpp.extentions.UnixDateExtention;
import com.jalnelin.geobiz.xmpp.services.OnBootReceiver;
import com.jalnelin.geobiz.xmpp.services.XmppService;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;

public class FragmentChat extends BaseFragment implements View.OnClickListener, ChatAdapter.OnLoadMoreListener {
    Bundle mBundle;
    private RecyclerView mRecyclerView;
    /**
     * Refreshed from the layout manager on every scroll event and compared with visibleThreshold
     * for the near-top check.
     */
    private int firstVisibleItem;
    public GetConnections.GetConnectionsModel mGetConnectionsModel;
    private ChatAdapter mChatAdapter;
    private LinearLayoutManager mLayoutManager;

    private EditText et_message_input;
    private TextView tv_sendmessage;
    private RelativeLayout rl_input_box;

    private SwipeRefreshLayout mySwipeRefresh;

    /**
     * Read by the scroll listener to skip the near-top check; ListMessages clears it whenever a
     * fetch finishes.
     */
    private boolean loadingChat;

    ArrayList<GetChatMessages> mGetChatMessages;
    View mView;

    MyBroadcastReceiver myBroadcastReceiver;
    /**
     * Paging cursor sent as the third argument of ListMessages. It starts empty and is set from
     * the response's last_message_id or, failing that, from the last parsed message.
     */
    String mLastMessageId = "";
    String MessageID = "";
    /**
     * The server-reported "total" from the latest ListMessages response, parsed as an int.
     */
    int TotalRecord = 0;
    private boolean hasLoadedMore;
    /**
     * Server-side "more" flag. ListMessages sets it to false before parsing, so a failed response
     * or one without the flag stops near-top loading.
     */
    boolean Has_More = true;
    /**
     * Distance in rows from the top of the list at which the scroll listener calls onLoadMore.
     */
    private int visibleThreshold = 5;

    // Number of messages read from the local database per page
    private int limit = 1000;

    // Offset of the next page in the local database
    private int Offset = 0;
    private boolean ischatNotification = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the activity before the back-arrow listener below uses mHomeActivity.
        fillHomeActivity();
        mBundle = getArguments();
        if (mBundle != null) {
            mGetConnectionsModel = new GetConnections.GetConnectionsModel();
            // The parceled model replaces the blank one just built. Receiver_ID holds the open
            // peer's XMPP name until onDestroy clears it.
            mGetConnectionsModel = mBundle.getParcelable("Chat");
            GeoBizApp.Receiver_ID = mGetConnectionsModel.getXmpp_username();
        }

        /**
         *
         * Back press
         *
         * */
        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Errors are ignored, including a null model when no arguments were given, so
                    // the navigation below still runs.
                    mDbHelper.setMessageAsRead(mGetConnectionsModel.getXmpp_username());
                } catch (Exception ex) {

                }

                hideKeyboard(mView);
                // Closes this chat and opens FragmentTabDiscover on tab "1" with
                // Constants.isConnection set.
                mHomeActivity.finishFragment();

                Bundle mBundle = new Bundle();
                FragmentTabDiscover mFragmentTabDiscover = new FragmentTabDiscover();
                mBundle.putString("TAB_POS", "1");
                mFragmentTabDiscover.setArguments(mBundle);
                Constants.isConnection = true;
                mHomeActivity.replaceFragment(mFragmentTabDiscover, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in mView so the back handler can hide the keyboard from it.
        mView = inflater.inflate(R.layout.fragment_chat, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rcv_chat);
        mLayoutManager = new LinearLayoutManager(fillHomeActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Stacking from the end keeps a short list at the bottom of the RecyclerView instead of
        // the top.
        mLayoutManager.setStackFromEnd(true);

        rl_input_box = (RelativeLayout) view.findViewById(R.id.rl_input_box);
        et_message_input = (EditText) view.findViewById(R.id.et_message_input);
        tv_sendmessage = (TextView) view.findViewById(R.id.tv_sendmessage);
        tv_sendmessage.setOnClickListener(this);

        if (GeoBizApp.mProfile != null && mGetConnectionsModel != null) {
            DataHolder mDataHolder;
            mDataHolder = new DataHolder();
            // The peer's Connection_Data row decides the load. Is_Sync "true" fetches from the
            // server with the still-empty cursor, any other value reads local pages, and with no
            // row nothing loads. sqlValue escapes quotes in the username.
            mDataHolder = mDbHelper.read("SELECT * FROM Connection_Data WHERE ToUser_ID = '" + sqlValue(mGetConnectionsModel.getXmpp_username()) + "'");
            if (mDataHolder.getmRow().size() > 0) {
                if (mDataHolder.getmRow().get(0).get("Is_Sync").equalsIgnoreCase("true")) {
                    new ListMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GeoBizApp.mProfile.getXmpp_username(), mGetConnectionsModel.getXmpp_username(), mLastMessageId);
                } else {
                    addDatas(null, true);
                }
            }
        }

        if (GeoBizApp.mProfile == null) {
            // Without a cached profile, GetProfileAsync fetches one and then repeats the load
            // above.
            new GetProfileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        try {
            // Marks the peer's messages read locally; any exception, such as from a null model, is
            // swallowed.
            mDbHelper.setMessageAsRead(mGetConnectionsModel.getXmpp_username());
        } catch (Exception ex) {

        }

        // Without a profile, GetProfileAsync sends the read receipts once the profile arrives.
        if (GeoBizApp.mProfile != null) {
            sendReadReceipts();
        }
    }

    /**
     * Sends a read receipt for each message from the peer to the logged-in user whose
     * read_receipt_flag is 1 or 2, then records each one with setMessageReadStatus. Needs
     * GeoBizApp.mProfile non-null. The query string is built before the null-name check, and that
     * check only stops the query from running.
     */
    private void sendReadReceipts() {
        String sql = "SELECT * FROM chat_messages WHERE (senderid = '" + sqlValue(mGetConnectionsModel.getXmpp_username()) + "' AND receiverid = '" + sqlValue(GeoBizApp.mProfile.getXmpp_username()) + "') AND (read_receipt_flag=1 OR read_receipt_flag=2) ";
        if (mGetConnectionsModel.getXmpp_username() != null && GeoBizApp.mProfile.getXmpp_username() != null) {
            DataHolder mDataHolder;
            mDataHolder = new DataHolder();
            mDataHolder = mDbHelper.read(sql);
            if (mDataHolder.getmRow().size() > 0) {
                for (int i = 0; i < mDataHolder.getmRow().size(); i++) {
                    String messageID = mDataHolder.getmRow().get(i).get("message_id");
                    // Each receipt goes through the XMPP service, from the logged-in user to the
                    // peer, and carries the row's message_id.
                    GeoBizApp.getXmppService(mHomeActivity).sendReadReceipt(GeoBizApp.mProfile.getXmpp_username(), mGetConnectionsModel.getXmpp_username(), messageID);

                    mDbHelper.setMessageReadStatus(messageID);
                }
            }
        }
    }

    @Override
    public void onResume() {
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.hideRightIcon();
        // The toolbar is set up again on every resume, titled with the peer's first name.
        mHomeActivity.setTitle("Chatting with " +  mGetConnectionsModel.getFirstname());

        try {
            // The same lazily created instance must be used here and in onPause, because
            // unregistering needs the object that was registered. A repeated registration or any
            // error is swallowed.
            mHomeActivity.registerReceiver(getMyBroadcastReceiver(), new IntentFilter("MESSAGE_BROADCAST"));
        } catch (Exception e) {
            //Receiver already registerd or not registered
        }

        // These two actions carry a message_id whose tick is refreshed by receiverTick and
        // receiverReadTick.
        getActivity().registerReceiver(receiverTick, new IntentFilter("refresh_tick"));
        getActivity().registerReceiver(receiverReadTick, new IntentFilter("refresh_read_tick"));

        if (mDbHelper != null) {
            mDbHelper.getAllUnreadCount();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that isn't registered throws, which is caught here and below.
        try {
            mHomeActivity.unregisterReceiver(getMyBroadcastReceiver());
        } catch (Exception e) {
            //Receiver already registerd or not registered
        }

        try {
            if (receiverTick != null)
                getActivity().unregisterReceiver(receiverTick);
        } catch (IllegalArgumentException e) {
            receiverTick = null;
        }
        try {
            if (receiverReadTick != null)
                getActivity().unregisterReceiver(receiverReadTick);
        } catch (IllegalArgumentException e) {
            receiverTick = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sendmessage:
                /**
                 * SEND MESSAGE
                 *
                 * */
                if (v.isEnabled()) {
                    // Disabling the button during the synchronous send keeps a second tap from
                    // sending the same text twice. The input is cleared only when sendmessage
                    // returns true, so failed text stays for another try.
                    v.setEnabled(false);
                    if (!TextUtils.isEmpty(et_message_input.getText().toString())) {

                        if (sendmessage(et_message_input.getText().toString())) {
                            et_message_input.setText("");
                        }

                    }
                    v.setEnabled(true);
                    // Scrolls after every tap, even when the text was empty or the send failed.
                    scrollToBottom();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Does nothing while the view or adapter doesn't exist yet, for example before the first
     * message loads. ScrollUtils does the delayed scroll, and any exception is ignored.
     */
    public void scrollToBottom() {
        try {
            if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
                return;
            }
            ScrollUtils.scrollToBottomAfterDelay(mRecyclerView, mRecyclerView.getAdapter());
        } catch (Exception ex) {

        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Creates one MyBroadcastReceiver bound to this fragment on the first call and returns that
     * same instance on every later call, so onPause can unregister what onResume registered.
     */
    public MyBroadcastReceiver getMyBroadcastReceiver() {
        if (myBroadcastReceiver == null) {
            myBroadcastReceiver = new MyBroadcastReceiver(this);
            return myBroadcastReceiver;
        }
        else
            return myBroadcastReceiver;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the open-peer name set in onCreate.
        GeoBizApp.Receiver_ID = "";
    }


    /**
     * Fetches the conversation from the server on a pool thread. Parameter [0] is the logged-in
     * username, [1] the peer username and [2] the cursor from mLastMessageId. The progress dialog
     * stays up until onPostExecute runs.
     */
    class ListMessages extends AsyncTask<String, String, String> {
        private String loggedInUser = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            loggedInUser = strings[0];
            return mAsync_functions.ListMessages(loggedInUser, strings[1], strings[2]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mCustomProgressDialog.dismiss();
            // Has_More stays false unless the response has a non-null "has_more" that parses as
            // true.
            Has_More = false;

            try {
                JSONObject mJsonObject = new JSONObject(s);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {

                    // has() lets missing or JSON-null fields keep their earlier values. A
                    // non-numeric "total" throws, so the rest of the parse is skipped and the
                    // catch logs it.
                    if (has(mJsonObject, "last_message_id")) {
                        mLastMessageId = String.valueOf(mJsonObject.getString("last_message_id"));
                    }

                    if (has(mJsonObject, "total")) {
                        TotalRecord = Integer.parseInt(mJsonObject.getString("total"));
                    }

                    if (has(mJsonObject, "has_more")) {
                        Has_More = Boolean.parseBoolean(mJsonObject.getString("has_more"));
                    }

                    if (mJsonObject.getString("data") != null) {
                        ArrayList<GetChatMessages> mGetChatMessages = new ArrayList<>();
                        // The parser receives the logged-in user along with the data array.
                        mGetChatMessages = GetChatMessages.parseChatMessagesJson(loggedInUser, mJsonObject.getJSONArray("data"));

                        if (mGetChatMessages != null && mGetChatMessages.size() > 0) {
                            // A non-empty result marks the connection as synced. Each message is
                            // then inserted from last to first with both flag arguments "3":
                            // chat_id fills the first and third arguments, and the sender and
                            // receiver ids fill both their id and name slots.
                            mDbHelper.setConnectionIsSync(String.valueOf(mGetConnectionsModel.getXmpp_username()));
                            for (int i = mGetChatMessages.size() - 1; i >= 0; i--) {
                                mDbHelper.insertChatData(mGetChatMessages.get(i).getChat_id(), mGetChatMessages.get(i).getContent(), mGetChatMessages.get(i).getChat_id(),
                                        mGetChatMessages.get(i).getSender().getSenderid(), mGetChatMessages.get(i).getSender().getSenderid(), mGetChatMessages.get(i).getSender().getProfile_image(),
                                        mGetChatMessages.get(i).getReceiver().getReceiverid(), mGetChatMessages.get(i).getReceiver().getReceiverid(), mGetChatMessages.get(i).getReceiver().getProfile_image(), "3", "3");
                            }

                            // addDatas reads from chat_messages, not from its list argument, so
                            // the rows just inserted are what appear.
                            addDatas(mGetChatMessages, true);
                            // When more is expected but no last_message_id came back, the cursor
                            // falls back to the last parsed message's chat_id, or to its timestamp
                            // when chat_id is empty. For example, chat_id "" and timestamp 1500
                            // give "1500".
                            if (Has_More && TextUtils.isEmpty(mLastMessageId)) {
                                GetChatMessages mChatMessage = mGetChatMessages.get(mGetChatMessages.size() - 1);
                                mLastMessageId = String.valueOf(mChatMessage.getChat_id()).equalsIgnoreCase("") ? "" + mChatMessage.getTimestamp() : "" + mChatMessage.getChat_id();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Error:",  "" + ex);
            }

            // Runs after every response, even after a parse error: it stops any running swipe
            // refresh and clears loadingChat.
            if (mySwipeRefresh != null && mySwipeRefresh.isRefreshing()) {
                mySwipeRefresh.setRefreshing(false);
            }

            loadingChat = false;
        }
    }


    /**
     * True only when the key exists and its value, as text, is not "null" in any letter case. For
     * example, {"total":null} and {"total":"NULL"} both give false, while {"total":0} gives true.
     * A null object also gives false.
     */
    public static boolean has(JSONObject mJsonObject, String name) {
        boolean isValid = false;
        try {
            if (mJsonObject != null) {
                if (mJsonObject.has(name)) {
                    Object object = mJsonObject.get(name);
                    if (object != null && !String.valueOf(object).equalsIgnoreCase("null")) {
                        isValid = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isValid;
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String sqlValue(Object value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal, so a'b becomes
        // a''b. A null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Send message
     *
     */
    private boolean sendmessage(String message) {

        // One millisecond timestamp serves as the stanza id, the UnixDateExtention date and both
        // date arguments of AddMessage. GeoBizApp.mProfile must be set, since a null profile
        // throws at the Jid lines, which sit outside the try.
        long date = System.currentTimeMillis();

        Jid mCurrentSendUser = XmppService.createJid(String.valueOf(mGetConnectionsModel.getXmpp_username()));
        Jid mCurrentUser = XmppService.createJid(String.valueOf(GeoBizApp.mProfile.getXmpp_username()));

        // A chat-type stanza from the logged-in user to the peer, carrying the date, image and
        // name extensions added below.
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
        msg.setStanzaId(String.valueOf(date));
        msg.setBody(message);
        msg.setFrom(mCurrentUser);
        msg.setTo(mCurrentSendUser);
        msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);

        //Profile_image
        ImageExtention imageExtention = new ImageExtention();
        imageExtention.setImage(GeoBizApp.mProfile.getProfile_image());

        //Name
        NameExtention mNameExtention = new NameExtention();
        mNameExtention.setName(GeoBizApp.mProfile.getFirstname());

        //Time
        UnixDateExtention unixDateExtention = new UnixDateExtention();
        unixDateExtention.setDate(String.valueOf(date));

        //Add to xmpp chat message
        msg.addExtension(unixDateExtention);
        msg.addExtension(imageExtention);
        msg.addExtension(mNameExtention);

        new DeliveryReceipt(msg.getPacketID());
        DeliveryReceiptRequest deliveryReceiptRequest = new DeliveryReceiptRequest();
        // Smack's DeliveryReceiptRequest asks the receiving client to return a delivery receipt
        // for this stanza id.
        msg.addExtension(deliveryReceiptRequest);

        boolean isSuccess = false;
        GetChatMessages getChatMessages = new GetChatMessages();

        // The display model is built from the stanza before sending, so it is ready if the send
        // succeeds.
        getChatMessages.addMessage(GeoBizApp.mProfile.getXmpp_username(), msg);

        try {
            if (GeoBizApp.getXmppService(mHomeActivity) != null) {
                // The Chat for the peer comes from XmppService. A null service or a null chat
                // leaves isSuccess false.
                Chat mChat = GeoBizApp.getXmppService(mHomeActivity).getChat(String.valueOf(mGetConnectionsModel.getXmpp_username()));
                if (mChat != null) {
                    mChat.send(msg);
                    isSuccess = true;
                } else
                    isSuccess = false;
            }
        } catch (SmackException.NotConnectedException e) {
            // A connection or interrupt failure starts XmppService with START_SERVICE true, and
            // the failure branch below still runs because isSuccess stays false.
            e.printStackTrace();
            Intent instant = new Intent(mHomeActivity, XmppService.class);
            instant.putExtra("START_SERVICE", true);
            mHomeActivity.startService(instant);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Intent instant = new Intent(mHomeActivity, XmppService.class);
            instant.putExtra("START_SERVICE", true);
            mHomeActivity.startService(instant);
        }

        if (isSuccess) {
            // On success the bubble is added at once. The local row then stores full names (first
            // plus last) and flags "3","1", unlike the "3","3" rows from ListMessages, and
            // AddMessage posts the message to the server in the background.
            addData(getChatMessages);
            // The local row takes the stanza's date as its id and timestamp, the id that receipts
            // and the server's chat_id carry.
            String CurrentTime = String.valueOf(date);
            mDbHelper.insertChatData(CurrentTime, message, CurrentTime, GeoBizApp.mProfile.getXmpp_username(), GeoBizApp.mProfile.getFirstname() + " " + GeoBizApp.mProfile.getLastname(),
                    GeoBizApp.mProfile.getProfile_image(), mGetConnectionsModel.getXmpp_username(), mGetConnectionsModel.getFirstname() + " " + mGetConnectionsModel.getLastname(),
                    mGetConnectionsModel.getProfile_image(), "3", "1");
            new AddMessage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GeoBizApp.mProfile.getXmpp_username(), mGetConnectionsModel.getXmpp_username(), message, String.valueOf(date), String.valueOf(date));
        } else {
            // On failure a toast is shown, and a broadcast with START_SERVICE as the int 0 goes to
            // OnBootReceiver.
            Toast.makeText(mHomeActivity, "Sent Message Failed", Toast.LENGTH_SHORT).show();
            Intent instant = new Intent(mHomeActivity, OnBootReceiver.class);
            instant.putExtra("START_SERVICE", 0);
            mHomeActivity.sendBroadcast(instant);
        }

        return isSuccess;
    }


    /**
     * Posts a sent message to the server: [0] sender, [1] receiver, [2] text, and [3] and [4] the
     * send time in milliseconds. The response is parsed only so malformed JSON gets logged; no UI
     * change follows.
     */
    class AddMessage extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return mAsync_functions.AddMessage(strings[0], strings[1], strings[2], strings[3], strings[4]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject mJsonObject = new JSONObject(s);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                }
            } catch (Exception ex) {
                Log.e("Error:",  "" + ex);
            }
        }
    }

    /**
     * Appends one message. With no adapter yet, it seeds mGetChatMessages, skipping the message
     * when contains() already finds it, and builds the ChatAdapter around that list; otherwise the
     * adapter's own addData takes it. Does nothing before onViewCreated has found the
     * RecyclerView.
     */
    public void addData(GetChatMessages message) {
        if (mRecyclerView != null) {

            //ArrayList data
            if (mGetChatMessages == null) {
                mGetChatMessages = new ArrayList<>();
            }

            //Reyclerview view adapter
            if (mRecyclerView.getAdapter() == null) {
                //Add Message
                if (!mGetChatMessages.contains(message)) {
                    mGetChatMessages.add(message);
                }

                mChatAdapter = new ChatAdapter(fillHomeActivity(), mGetChatMessages, mGetConnectionsModel.getProfile_image());
                setAdapter();

            } else {
                ChatAdapter mChatAdapter = (ChatAdapter) mRecyclerView.getAdapter();
                mChatAdapter.addData(message);
            }
        }
    }

    /**
     * True while the local table holds more rows for this conversation than mGetChatMessages.
     * addDatas sets it and the scroll listener reads it.
     */
    boolean Has_More_Data = true;
    /**
     * Loads the next page of local rows into mGetChatMessages. GeoBizApp.mProfile must be set,
     * because every query uses the logged-in username.
     */
    private void addDatas(ArrayList<GetChatMessages> message, boolean isReverse) {
        if (mRecyclerView != null) {

            //ArrayList data
            if (mGetChatMessages == null) {
                mGetChatMessages = new ArrayList<>();
            }

            DataHolder mDataHolder;
            mDataHolder = new DataHolder();
            // Counts every row of the conversation in both directions, used only to decide whether
            // another page exists.
            mDataHolder = mDbHelper.read("SELECT * FROM chat_messages WHERE (senderid = '" + sqlValue(GeoBizApp.mProfile.getXmpp_username()) + "' AND receiverid = '" + sqlValue(mGetConnectionsModel.getXmpp_username()) + "') OR (senderid = '" + sqlValue(mGetConnectionsModel.getXmpp_username()) + "' AND receiverid = '" + sqlValue(GeoBizApp.mProfile.getXmpp_username()) + "') ORDER BY message_id DESC");
            // For example, 1200 rows with an empty list load rows 0–999. After Offset moves to
            // 1000, 1200 > 1000 loads rows 1000–1199. At 1200 > 1200 the flag turns false and
            // paging stops.
            if (mDataHolder.getmRow().size() > mGetChatMessages.size()) {
                Has_More_Data = true;
            } else
                Has_More_Data = false;

            if (Has_More_Data) {
                DataHolder mDataHolder1;
                mDataHolder1 = new DataHolder();
                // The page is ordered newest message_id first, with its size and start taken from
                // limit and Offset.
                mDataHolder1 = mDbHelper.read("SELECT * FROM chat_messages WHERE (senderid = '" + sqlValue(GeoBizApp.mProfile.getXmpp_username()) + "' AND receiverid = '" + sqlValue(mGetConnectionsModel.getXmpp_username()) + "') OR (senderid = '" + sqlValue(mGetConnectionsModel.getXmpp_username()) + "' AND receiverid = '" + sqlValue(GeoBizApp.mProfile.getXmpp_username()) + "') ORDER BY message_id DESC LIMIT '" + limit + "' OFFSET '" + Offset + "'");
                if (mDataHolder1 != null && mDataHolder1.getmRow().size() > 0) {
                    ArrayList<GetChatMessages> mChatMessages = new ArrayList<>();
                    for (int i = 0; i < mDataHolder1.getmRow().size(); i++) {
                        GetChatMessages mMessage = new GetChatMessages();
                        // message_id, timestamp and read_receipt_flag must hold numbers, or a
                        // parse throws out of addDatas. chat_id is taken from timestamp, so rows
                        // written by sendmessage get back the stanza date that the tick receivers
                        // search for.
                        mMessage.setMessage_id(Long.parseLong(mDataHolder1.getmRow().get(i).get("message_id")));
                        mMessage.setChat_id(mDataHolder1.getmRow().get(i).get("timestamp"));
                        mMessage.setContent(mDataHolder1.getmRow().get(i).get("content"));
                        mMessage.setTimestamp(Long.parseLong(mDataHolder1.getmRow().get(i).get("timestamp")));
                        GetChatMessages.GetSender mGetSender = new GetChatMessages.GetSender();
                        mGetSender.setSenderid(mDataHolder1.getmRow().get(i).get("senderid"));
                        mGetSender.setName(mDataHolder1.getmRow().get(i).get("sender_name"));
                        mGetSender.setProfile_image(mDataHolder1.getmRow().get(i).get("sender_profile_image"));
                        mMessage.setSender(mGetSender);
                        GetChatMessages.GetReceiver mGetReceiver = new GetChatMessages.GetReceiver();
                        mGetReceiver.setReceiverid(mDataHolder1.getmRow().get(i).get("receiverid"));
                        mGetReceiver.setName(mDataHolder1.getmRow().get(i).get("receive_name"));
                        mGetReceiver.setProfile_image(mDataHolder1.getmRow().get(i).get("receive_profile_image"));
                        mMessage.setReceiver(mGetReceiver);
                        // The stored read_receipt_flag becomes the status index that the tick
                        // receivers later overwrite.
                        mMessage.setStatusIndex(Integer.parseInt(mDataHolder1.getmRow().get(i).get("read_receipt_flag")));
                        // View type 1 is used when the sender id equals the logged-in username,
                        // ignoring case. Otherwise view type 2 is used.
                        if (String.valueOf(GeoBizApp.mProfile.getXmpp_username()).equalsIgnoreCase(String.valueOf(mDataHolder1.getmRow().get(i).get("senderid")))) {
                            mMessage.setViewType(GetChatMessages.SENDER);
                        } else {
                            mMessage.setViewType(GetChatMessages.RECEIVER);
                        }
                        mGetChatMessages.add(mMessage);
                    }
                    // The first page builds the adapter around the shared list. Later pages pass
                    // the whole accumulated list, not only the new rows, to addDatasReverse when
                    // isReverse is true, which every caller here passes, and to addDatas
                    // otherwise.
                    if (mRecyclerView.getAdapter() == null) {
                        mChatAdapter = new ChatAdapter(fillHomeActivity(), mGetChatMessages, mGetConnectionsModel.getProfile_image());
                        setAdapter();
                    } else {
                        ChatAdapter mChatAdapter = (ChatAdapter) mRecyclerView.getAdapter();
                        if (isReverse) {
                            mChatAdapter.addDatasReverse(mGetChatMessages);
                        } else {
                            mChatAdapter.addDatas(mGetChatMessages);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the cached HomeActivity, filling it from getActivity() on first use; it is still
     * null before the fragment is attached.
     */
    private HomeActivity fillHomeActivity() {
        if (mHomeActivity == null) {
            mHomeActivity = (HomeActivity) getActivity();
        }
        return mHomeActivity;
    }

    /**
     * Runs once per adapter, because both callers invoke it only while the RecyclerView has no
     * adapter. Another call would stack a second 8-pixel decoration and a second scroll listener.
     */
    private void setAdapter() {
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(8));
        mRecyclerView.setAdapter(mChatAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Near-top check: when no server fetch is running, Has_More is set and the first
                // visible row is within 5 of the top, onLoadMore is called.
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                if (!loadingChat) {
                    if (Has_More && firstVisibleItem <= visibleThreshold) {
                        onLoadMore();
                    }
                }


                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // End check: when the visible rows reach the last item, the next local page is
                // loaded. For example, 10 visible rows starting at 990 of 1000 give 1000 ≥ 1000,
                // so Offset grows by limit. An empty list gives position -1, which the >= 0 test
                // excludes.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    if (pastVisiblesItems >= 0 && Has_More_Data) {
                        Offset = Offset + limit;
                        addDatas(null, true);
                    }
                }
            }
        });
    }

    // Get user profile
    class GetProfileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.GetProfile("");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mCustomProgressDialog.dismiss();

            try {
                JSONObject mJsonObject = new JSONObject(s);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("data") != null) {
                        GetProfile mGetProfile = new GetProfile();
                        mGetProfile = GetProfile.parseGetProfile(mJsonObject.getString("data"));

                        //Write to database user information
                        Paper.book().write("USER_DETAILS", mGetProfile);

                        // The app-level user is reset before the new profile is set, and
                        // GeoBizApp.mProfile ends up pointing at the same parsed object.
                        GeoBizApp.getApp(mHomeActivity).resetmUser();
                        GeoBizApp.getApp(mHomeActivity).setmUser(mGetProfile);
                        GeoBizApp.mProfile = new GetProfile();
                        GeoBizApp.mProfile = mGetProfile;

                        // Sectors are replaced only when the profile has some; otherwise the
                        // previous list stays.
                        if (mGetProfile.getSectors() != null && mGetProfile.getSectors().size() > 0) {
                            GeoBizApp.mArrayListSectors = new ArrayList<>();
                            GeoBizApp.mArrayListSectors.clear();
                            GeoBizApp.mArrayListSectors.addAll(mGetProfile.getSectors());
                        }

                        // Repeats onViewCreated's choice between a server fetch and local pages,
                        // now that the profile exists.
                        if (GeoBizApp.mProfile != null && mGetConnectionsModel != null) {
                            sendReadReceipts();
                            DataHolder mDataHolder;
                            mDataHolder = new DataHolder();
                            mDataHolder = mDbHelper.read("SELECT * FROM Connection_Data WHERE ToUser_ID = '" + sqlValue(mGetConnectionsModel.getXmpp_username()) + "'");

                            if (mDataHolder.getmRow().size() > 0) {
                                if (mDataHolder.getmRow().get(0).get("Is_Sync").equalsIgnoreCase("true"))
                                    new ListMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GeoBizApp.mProfile.getXmpp_username(), mGetConnectionsModel.getXmpp_username(), mLastMessageId);
                                else
                                    addDatas(null, true);
                            }
                        }
                    }

                } else {
                    // A non-success response shows the server's "msg" in a one-button dialog that
                    // closes itself.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
            }
        }
    }

    /**
     * Handles refresh_tick. It reads the stored tick for the message_id through a short-lived
     * DBHelper, then sets it on the first adapter row whose chat_id matches ignoring case and
     * redraws that row. A lookup result of -1 becomes 2. Intents without message_id, or arriving
     * before any adapter exists, change nothing.
     */
    BroadcastReceiver receiverTick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("message_id")) {
                String message_id = intent.getStringExtra("message_id");
                DBHelper localStorage = new DBHelper(context);
                int tick = localStorage.getTickStatusByMessageId(message_id);
                localStorage.close();
                if (mChatAdapter != null && mChatAdapter.getItemCount() > 0) {
                    ArrayList<GetChatMessages> mArraylist = mChatAdapter.getResults();
                    try {
                        for(int i=0;i<mArraylist.size();i++){
                            GetChatMessages chat_data = mArraylist.get(i);
                            if (chat_data.getChat_id()!=null && chat_data.getChat_id().equalsIgnoreCase(message_id)) {
                                if (tick == -1) {
                                    tick = 2;
                                }
                                chat_data.setStatusIndex(tick);
                                mChatAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        //IndexOutOfBoundsException
                    }
                }
            }
        }
    };

    /**
     * Handles refresh_read_tick the same way as receiverTick, except that a lookup result of -1
     * becomes 3.
     */
    BroadcastReceiver receiverReadTick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("message_id")) {
                String message_id = intent.getStringExtra("message_id");
                DBHelper localStorage = new DBHelper(context);
                int tick = localStorage.getTickStatusByMessageId(message_id);
                localStorage.close();
                if (mChatAdapter != null && mChatAdapter.getItemCount() > 0) {
                    ArrayList<GetChatMessages> mArraylist = mChatAdapter.getResults();
                    try {
                        for(int i=0;i<mArraylist.size();i++){
                            GetChatMessages chat_data = mArraylist.get(i);
                            if (chat_data.getChat_id()!=null && chat_data.getChat_id().equalsIgnoreCase(message_id)) {
                                if (tick == -1) {
                                    tick = 3;
                                }
                                chat_data.setStatusIndex(tick);
                                mChatAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        //IndexOutOfBoundsException
                    }
                }
            }
        }
    };
}
