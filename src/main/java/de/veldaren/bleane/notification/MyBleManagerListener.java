/*
 * Receiver for the manager's events. In the shown code only dispatchNotificationStatusChanged is
 * called, by MyBleManager when the notification flag changes.
 */
package de.veldaren.bleane.notification;

import android.service.notification.StatusBarNotification;

public interface MyBleManagerListener {

    void dispatchResponse(String status);

    void dispatchNotificationStatusChanged(Boolean enabled);

    void dispatchNotification(StatusBarNotification sbn);

    void dispatchCallNotification(String data);

    void dispatchNativeApplicationState(String appState, String activityName);
}
