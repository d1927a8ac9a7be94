package it.slyce.messaging.listeners;

import it.slyce.messaging.message.Message;

import java.util.List;

/**
 * Implementations supply older messages, which are placed above the existing ones.
 */
public interface LoadMoreMessagesListener {

    /**
     * Called on scroll view scrolled down to end
     *
     * @return a list of new @Message() to add at the top
     */
    public List<Message> loadMoreMessages();
}
