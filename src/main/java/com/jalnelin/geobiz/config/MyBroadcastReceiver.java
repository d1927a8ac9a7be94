/*
 * Receives chat-message broadcasts and, while a chat screen is attached, hands it the messages
 * that come from that screen's partner. The "MESSAGE" parcelable must carry a sender id. That id
 * is matched against the partner's XMPP username, ignoring case, either by its part before "@" or
 * as a whole. A matching message is appended, a read receipt is sent through the chat service with
 * the receiver id, sender id and chat id, and the list scrolls to the bottom. An instance made
 * with the no-argument constructor has no fragment and ignores every broadcast.
 */
package com.jalnelin.geobiz.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnelin.geobiz.fragments.FragmentChat;
import com.jalnelin.geobiz.model.GetChatMessages;

public class MyBroadcastReceiver extends BroadcastReceiver {

    FragmentChat mFragmentChat;

    public MyBroadcastReceiver(){

    }

    public MyBroadcastReceiver(FragmentChat mFragmentChat) {
        this.mFragmentChat = mFragmentChat;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mFragmentChat != null && intent != null) {
            if(intent.hasExtra("MESSAGE")) {

                GetChatMessages mGetChatMessages = intent.getParcelableExtra("MESSAGE");
                if (mGetChatMessages != null && mGetChatMessages.getSender() != null && mGetChatMessages.getSender().getSenderid() != null) {

                        // Only the text before the first "@" is compared, so sender "anna@host"
                        // matches username "Anna".
                        if (mGetChatMessages.getSender().getSenderid().contains("@")
                                && String.valueOf(mFragmentChat.mGetConnectionsModel.getXmpp_username()).equalsIgnoreCase(mGetChatMessages.getSender().getSenderid()
                                    .split("@")[0])) {
                                // The message is shown first, the receipt is sent next, and
                                // scrolling comes last so the new item ends up in view.
                                mFragmentChat.addData(mGetChatMessages);
                                //xmpp send
                                GeoBizApp.getXmppService(context).sendReadReceipt(mGetChatMessages.getReceiver().getReceiverid(), mGetChatMessages.getSender().getSenderid(), mGetChatMessages.getChat_id());
                                mFragmentChat.scrollToBottom();
                        } else {

                            // A bare username must equal the partner's username, ignoring case;
                            // a null username becomes the text "null" here.
                            if (mGetChatMessages.getSender().getSenderid().equalsIgnoreCase(String.valueOf(mFragmentChat.mGetConnectionsModel.getXmpp_username()))) {
                                //sender id is the chat partner's xmpp username
                                mFragmentChat.addData(mGetChatMessages);
                                //xmpp send
                                GeoBizApp.getXmppService(context).sendReadReceipt(mGetChatMessages.getReceiver().getReceiverid(), mGetChatMessages.getSender().getSenderid(), mGetChatMessages.getChat_id());
                                mFragmentChat.scrollToBottom();
                            }
                        }


                }
            }
        }
    }

}
