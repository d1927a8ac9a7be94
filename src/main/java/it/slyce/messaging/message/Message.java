package it.slyce.messaging.message;

/**
 * A chat message of the messaging library; only named as a type by its listener interfaces.
 */
public class Message {
}
