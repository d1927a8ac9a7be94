/*
 * Holds string keys that tag notification messages about a connection's state, its read and write
 * traffic, the device name, toasts, connection failures and a print value; each value is the same
 * text as its constant's name.
 */
package com.jalnelin.geobiz.event;

/**
 * This class contains the key values used for notifications.
 */
public class NotificationKey {
	
	public static final String MESSAGE_STATE_CHANGE = "MESSAGE_STATE_CHANGE";
	public static final String MESSAGE_READ = "MESSAGE_READ";
	public static final String MESSAGE_WRITE = "MESSAGE_WRITE";
	
	public static final String MESSAGE_DEVICE_NAME = "MESSAGE_DEVICE_NAME";
	public static final String MESSAGE_TOAST = "MESSAGE_TOAST";
	public static final String STATE_CONNECTED = "STATE_CONNECTED";
	public static final String STATE_CONNECTING = "STATE_CONNECTING";
	public static final String STATE_NONE = "STATE_NONE";
	
	public static final String MESSAGE_UNABLE_CONNECT = "MESSAGE_UNABLE_CONNECT";
	public static final String MESSAGE_CONNECTION_LOST = "MESSAGE_CONNECTION_LOST";
	
	public static final String BLUETOOTH_NOT_CONNECTED = "BLUETOOTH_NOT_CONNECTED";
	
	/**
	 * Unlike the other keys this one is not final, so any code can reassign it at run time.
	 */
	public static String PRINTVO="PRINTVO";
}
