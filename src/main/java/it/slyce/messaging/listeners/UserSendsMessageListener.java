package it.slyce.messaging.listeners;

import android.net.Uri;

/**
 * Text and media arrive through separate callbacks. Media is passed as a Uri, not as content.
 */
public interface UserSendsMessageListener {

    /**
     * Called on new text message sent by the user
     *
     * @param message the message text
     */
    public void onUserSendsTextMessage(String message);

    /**
     * Called on new media message sent by the user
     * @param mediaURI the URI of the media
     */
    public void onUserSendsMediaMessage(Uri mediaURI);

}
