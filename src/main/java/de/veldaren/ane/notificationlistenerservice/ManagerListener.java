/*
 * Callbacks that deliver posted notifications, application-state command/data pairs, call
 * notification data and listener status changes.
 */
package de.veldaren.ane.notificationlistenerservice;

import android.service.notification.StatusBarNotification;

public interface ManagerListener {
	public void dispatchNotification(StatusBarNotification sbn);
	public void dispatchNativeApplicationState(String CMD,String data);
	public void dispatchCallNotification(String data);
	public void dispatchNotificationStatusChanged(Boolean on);
}
