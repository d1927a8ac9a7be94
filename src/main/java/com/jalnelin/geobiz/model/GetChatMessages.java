/*
 * Chat message model that moves between server JSON, Smack XMPP messages and Android Parcels.
 * parseChatMessagesJson turns a JSON array into a list, marking each entry as sent or received by
 * comparing its sender id with the logged-in user. addMessage fills the same fields from one
 * incoming Smack Message and takes its id and timestamp from the stanza id. The nested GetSender
 * and GetReceiver hold an id, name and profile image, each with its own JSON and Parcel forms. The
 * static has helper treats absent keys, and values whose text is "null", as missing, so those
 * fields keep their defaults.
 */
package com.jalnelin.geobiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalnelin.geobiz.xmpp.extentions.ImageExtention;
import com.jalnelin.geobiz.xmpp.extentions.NameExtention;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChatMessages implements Parcelable{

    /**
     * SENDER and RECEIVER are the two values checkSender and addMessage assign to viewType.
     */
    public static final int SENDER = 1;
    public static final int RECEIVER = 2;
    public static final int TIMESTAMP = 3;

    /**
     * Neither statusIndex nor is_read is written by writeToParcel or toJson, so a copy rebuilt
     * from a Parcel has statusIndex 1 and is_read 0.
     */
    public int statusIndex = 1;
    private long message_id;
    private String chat_id;
    private String content;
    private long timestamp;
    private GetSender sender;
    private GetReceiver receiver;
    private int viewType;
    public int is_read;

    public static final Creator<GetChatMessages> CREATOR = new Creator<GetChatMessages>() {
        @Override
        public GetChatMessages createFromParcel(Parcel source) {
            return new GetChatMessages(source);
        }

        @Override
        public GetChatMessages[] newArray(int size) {
            return new GetChatMessages[size];
        }
    };

    public GetChatMessages() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; a change to one method must
     * be mirrored in the other.
     */
    protected GetChatMessages(Parcel in) {
        this.message_id = in.readLong();
        this.chat_id = in.readString();
        this.content = in.readString();
        this.timestamp = in.readLong();
        this.sender = in.readParcelable(GetSender.class.getClassLoader());
        this.receiver = in.readParcelable(GetReceiver.class.getClassLoader());
        this.viewType = in.readInt();
    }

    public long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(long message_id) {
        this.message_id = message_id;
    }

    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public GetSender getSender() {
        return sender;
    }

    public void setSender(GetSender sender) {
        this.sender = sender;
    }

    public GetReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(GetReceiver receiver) {
        this.receiver = receiver;
    }

    public int getStatusIndex() {
        return statusIndex;
    }

    public void setStatusIndex(int statusIndex) {
        this.statusIndex = statusIndex;
    }

    /**
     * message_id is always written; chat_id, content, sender and receiver are left out when null,
     * and viewType is never written. If put fails, the keys added up to that point are still
     * returned.
     */
    public String toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("message_id", message_id);

            if(chat_id!=null){
                root.put("chat_id",chat_id);
            }
            if(content!=null){
                root.put("content",content);
            }

            // The timestamp is stored as a string, for example 1500 becomes "1500", which
            // parseChatMessagesJson reads back with getString and Long.valueOf.
            root.put("timestamp", "" + timestamp);

            if(sender!=null){
                root.put("sender",sender.toJson());
            }
            if(receiver!=null){
                root.put("receiver",receiver.toJson());
            }

        } catch (JSONException e) {
            Log.e("User", e.toString());
        }
        return root.toString();

    }

    /**
     * Fields are copied from each array element only when has finds them. An empty array gives an
     * empty list.
     */
    public static ArrayList<GetChatMessages> parseChatMessagesJson(String loggedInUser, JSONArray jsonArray) {
        ArrayList<GetChatMessages> mArrayList = new ArrayList<GetChatMessages>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject root = jsonArray.getJSONObject(i);
                GetChatMessages user = new GetChatMessages();
                if(has(root, "message_id")){
                    user.setMessage_id(root.getLong("message_id"));
                }
                if(has(root, "chat_id")){
                    user.setChat_id(root.getString("chat_id"));
                }
                if(has(root, "content")){
                    user.setContent(root.getString("content"));
                }
                if(has(root, "timestamp")){
                    // getString turns a JSON number into its text, so both 1500 and "1500" parse
                    // to 1500. A value that is not a decimal number throws NumberFormatException,
                    // which passes through to the caller because only JSONException is caught.
                    user.setTimestamp(Long.valueOf(root.getString("timestamp")));
                }
                if(has(root, "sender")){
                    // getString on a nested object returns its JSON text, which parseGetSenderJson
                    // parses again; the receiver is handled the same way below.
                    user.setSender(GetSender.parseGetSenderJson(root.getString("sender")));
                }
                if(has(root, "receiver")){
                    user.setReceiver(GetReceiver.parseGetReceiverJson(root.getString("receiver")));
                }
                // The sender id must equal the logged-in user, ignoring case. An element without a
                // sender object throws a JSONException, which discards the list as below.
                boolean isSender = String.valueOf(loggedInUser).equalsIgnoreCase(root.getJSONObject("sender").optString("senderid"));
                user.checkSender(isSender);
                mArrayList.add(user);
            }
        } catch (JSONException e) {
            Log.e("User", e.toString());
            // Any JSONException, even in the last element, drops the whole list, and the caller
            // gets null instead of a partial list.
            mArrayList = null;
        }
        return mArrayList;
    }

    /**
     * The stanza id must parse as a long, or Long.valueOf throws. For id "1712", message_id and
     * timestamp become 1712 and chat_id becomes "1712".
     */
    public void addMessage(String loginUserId, Message message){
        message_id = Long.valueOf(message.getStanzaId());
        chat_id = ""+message_id;

        // Asks first for the body tagged with the language "body", and falls back to the message's
        // default body.
        String body = message.getBody("body");
        if(body==null) {
            body = message.getBody();
        }

        if(body!=null) {
            // Only the &quot; entity is turned back into a double quote, so say &quot;hi&quot;
            // becomes say "hi" and other entities stay as they are.
            body = body.replaceAll("&quot;", "\"");
        }
        content = body;
        timestamp = message_id;

        // The direction is decided by whether the sender's username equals the user id, ignoring
        // case, which is the same rule used when parsing.
        if(String.valueOf(message.getFrom().getLocalpartOrNull()).equalsIgnoreCase(loginUserId)){
            viewType = SENDER;
        }else {
            viewType = RECEIVER;
        }

        // The display name and image come from message extensions looked up by the keys
        // "name:data" and "image:data"; when one is missing, an empty string is used.
        NameExtention nameExtention = (NameExtention) message.getExtension("name:data");
        ImageExtention mImageExtention = (ImageExtention) message.getExtension("image:data");
        sender = new GetSender(String.valueOf(message.getFrom().getLocalpartOrNull()), (nameExtention==null ? "" : nameExtention.getName()), (mImageExtention==null? "" : mImageExtention.getImage()));
        // Only the receiver's id is known from the message, so its name and image are empty
        // strings.
        receiver = new GetReceiver(String.valueOf(message.getTo().getLocalpartOrNull()), "", "");
    }


    /**
     * Returns true only when the object is non-null, has the key, and the value's text is not
     * "null" in any letter case. A JSON null, whose text is "null", and a string such as "NULL"
     * therefore both count as missing.
     */
    public static boolean has(JSONObject mJsonObject, String fieldName) {
        boolean hasResult = false;
        if (mJsonObject != null) {
            try {
                if (mJsonObject.has(fieldName)) {
                    Object mObj = mJsonObject.get(fieldName);
                    if(mObj!=null && !String.valueOf(mObj).equalsIgnoreCase("null")){
                        hasResult = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasResult;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
    /**
     * Maps the boolean to viewType: true gives SENDER (1) and false gives RECEIVER (2).
     */
    public void checkSender(boolean isSender){
        if(isSender){
            viewType = SENDER;
        }else{
            viewType = RECEIVER;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.message_id);
        dest.writeString(this.chat_id);
        dest.writeString(this.content);
        dest.writeLong(this.timestamp);
        // The nested objects are written with their class names and read back in the constructor
        // using their own class loaders.
        dest.writeParcelable(this.sender, flags);
        dest.writeParcelable(this.receiver, flags);
        dest.writeInt(this.viewType);
    }

    /**
     * Sender details of a message: id, display name and profile image, any of which may be null.
     */
    public static class GetSender implements Parcelable{

        private String senderid;
        private String name;
        private String profile_image;

        public static final Creator<GetSender> CREATOR = new Creator<GetSender>() {
            @Override
            public GetSender createFromParcel(Parcel source) {
                return new GetSender(source);
            }

            @Override
            public GetSender[] newArray(int size) {
                return new GetSender[size];
            }
        };

        public GetSender() {
        }

        public GetSender(String senderId, String name, String profileImage) {
            this.senderid = senderId;
            this.name = name;
            this.profile_image = profileImage;
        }

        public String getSenderid() {
            return senderid;
        }

        public void setSenderid(String senderid) {
            this.senderid = senderid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getProfile_image() {
            return profile_image;
        }

        public void setProfile_image(String profile_image) {
            this.profile_image = profile_image;
        }


        /**
         * Fields absent or "null" in the JSON stay null. Text that is not a JSON object makes the
         * method return null instead of an empty sender.
         */
        public static GetSender parseGetSenderJson(String jsonObject) {
            GetSender user = null;
            try {
                user = new GetSender();
                JSONObject root = new JSONObject(jsonObject);
                if(has(root, "senderid")){
                    user.setSenderid(root.getString("senderid"));
                }
                if(has(root, "name")){
                    user.setName(root.getString("name"));
                }
                if(has(root, "profile_image")){
                    user.setProfile_image(root.getString("profile_image"));
                }
            } catch (JSONException e) {
                Log.e("", e.toString());
                user = null;
            }
            return user;
        }

        /**
         * Returns a JSONObject rather than a string, so the message's toJson nests it as an
         * object. Only non-null fields are written.
         */
        public JSONObject toJson() {
            JSONObject root = new JSONObject();
            try {
                if (senderid != null) {
                    root.put("senderid", senderid);
                }
                if (name != null) {
                    root.put("name", name);
                }
                if (profile_image != null) {
                    root.put("profile_image", profile_image);
                }
            } catch (JSONException e) {
                Log.e("User", e.toString());
            }
            return root;

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.senderid);
            dest.writeString(this.name);
            dest.writeString(this.profile_image);
        }

        protected GetSender(Parcel in) {
            this.senderid = in.readString();
            this.name = in.readString();
            this.profile_image = in.readString();
        }
    }

    /**
     * Receiver details with the same shape as GetSender, keyed by "receiverid" instead of
     * "senderid".
     */
    public static class GetReceiver implements Parcelable{

        private String receiverid;
        private String name;
        private String profile_image;

        public GetReceiver() {
        }

        public GetReceiver(String receiverId, String name, String profileImage) {
            this.receiverid = receiverId;
            this.name = name;
            this.profile_image = profileImage;
        }

        public String getReceiverid() {
            return receiverid;
        }

        public void setReceiverid(String receiverid) {
            this.receiverid = receiverid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getProfile_image() {
            return profile_image;
        }

        public void setProfile_image(String profile_image) {
            this.profile_image = profile_image;
        }

        /**
         * Fields absent or "null" stay null; text that is not a JSON object returns null.
         */
        public static GetReceiver parseGetReceiverJson(String jsonObject) {
            GetReceiver user = null;
            try {
                user = new GetReceiver();
                JSONObject root = new JSONObject(jsonObject);
                if(has(root, "receiverid")){
                    user.setReceiverid(root.getString("receiverid"));
                }
                if(has(root, "name")){
                    user.setName(root.getString("name"));
                }
                if(has(root, "profile_image")){
                    user.setProfile_image(root.getString("profile_image"));
                }
            } catch (JSONException e) {
                Log.e("", e.toString());
                user = null;
            }
            return user;
        }

        public JSONObject toJson() {
            JSONObject root = new JSONObject();
            try {
                if (receiverid != null) {
                    root.put("receiverid", receiverid);
                }
                if (name != null) {
                    root.put("name", name);
                }
                if (profile_image != null) {
                    root.put("profile_image", profile_image);
                }
            } catch (JSONException e) {
                Log.e("User", e.toString());
            }
            return root;

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.receiverid);
            dest.writeString(this.name);
            dest.writeString(this.profile_image);
        }

        protected GetReceiver(Parcel in) {
            this.receiverid = in.readString();
            this.name = in.readString();
            this.profile_image = in.readString();
        }

        public static final Creator<GetReceiver> CREATOR = new Creator<GetReceiver>() {
            @Override
            public GetReceiver createFromParcel(Parcel source) {
                return new GetReceiver(source);
            }

            @Override
            public GetReceiver[] newArray(int size) {
                return new GetReceiver[size];
            }
        };
    }
}
