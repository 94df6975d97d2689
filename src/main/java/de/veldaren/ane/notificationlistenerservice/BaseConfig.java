/*
 * Constants for the notification listener layer: an integer version, a log tag, and a debug switch
 * that can be changed at run time.
 */
package de.veldaren.ane.notificationlistenerservice;

public class BaseConfig{
	public static final int ANE_NATIVE_VERSION = 9;
	public static final String TAG = "NotificationListenerService ANE Android Layer";
	public static boolean DEBUG_MODE_ON = true;
}
