/*
 * Process-wide holder for one listener plus static status flags. create makes the single instance
 * or rebinds its listener. refreshNotificationsEnabled reads the secure setting
 * "enabled_notification_listeners" and counts the app as enabled when that string contains its
 * package name. It then hands the result to setNotificationsEnabled, which notifies the listener
 * only when the stored flag changes. clear drops the instance, but the static flags keep their
 * values.
 */
package de.veldaren.bleane.notification;

import android.content.Context;
import android.provider.Settings;

import de.veldaren.bleane.ExtensionContext;

public class MyBleManager {

    private static Boolean notificationsEnabled = false;
    private static Boolean bleEnabled = false;

    // Settings
    public static int ACTION_OPEN_SECURITY_SETTINGS = 2001;

    // Helper
    public static String TAG = "MyBleManager";

    // MANAGER Instanz
    public static MyBleManager instance;

    public MyBleManagerListener managerListener;

    /**
     * Only logs; the instance and flags are left untouched, and clear() is what drops the
     * instance.
     */
    public static void dispose() {
        ExtensionContext.debug(TAG, "dispose");
    }

    private MyBleManager(MyBleManagerListener myManagerListener) {
        managerListener = myManagerListener;
    }

    public static MyBleManager create(MyBleManagerListener myManagerListener) {
        ExtensionContext.debug(TAG, "Manager create instance");

        // A null listener is only logged and still stored; a later dispatch then throws inside
        // setNotificationsEnabled, where the exception is caught and logged.
        if (myManagerListener == null) {
            ExtensionContext.error(TAG, "[create] managerListener is null");
        }

        if (instance == null) {
            instance = new MyBleManager(myManagerListener);
        } else {
            // Calling create again replaces the listener on the existing instance, so only the
            // most recently passed listener receives events.
            instance.managerListener = myManagerListener;
        }

        return instance;
    }

    public static Boolean getBleEnabled() {
        return bleEnabled;
    }

    public static Boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }

    public static void setNotificationsEnabled(Boolean enabled) {

        ExtensionContext.debug(TAG, "[setNotificationsEnabled] " + enabled.toString());

        try {
            if (notificationsEnabled == enabled) {
                ExtensionContext.debug(TAG, "[setNotificationsEnabled] Manager.notificationsEnabled == notificationsEnabled");
            } else {
                // The flag is updated before dispatching, so it keeps the new value even if the
                // listener throws. Without an instance the change is stored silently and never
                // reported.
                notificationsEnabled = enabled;
                if (instance != null) {
                    instance.managerListener.dispatchNotificationStatusChanged(enabled);
                }
            }
        } catch (Exception e) {
            ExtensionContext.debug(TAG, "[setNotificationsEnabled] FEHLER " + e.getMessage());
        }
    }

    public static Boolean refreshNotificationsEnabled(Context appContext) {

        ExtensionContext.debug(TAG, "[refreshNotificationsEnabled]");

        Boolean enabled = false;

        // With no instance the setting is not read at all, and false is pushed through
        // setNotificationsEnabled.
        if (instance != null) {
            try {
                String enabledListeners = Settings.Secure.getString(appContext.getContentResolver(), "enabled_notification_listeners");
                // If the setting is absent, getString returns null and contains throws. The
                // exception is caught, and enabled stays false.
                enabled = enabledListeners.contains(appContext.getApplicationContext().getPackageName());
                ExtensionContext.debug(TAG, "Notifications enabled: " + enabled);
            } catch (Exception e) {
                ExtensionContext.debug(TAG, "[refreshNotificationsEnabled] FEHLER " + e.getMessage());
            }
        }

        // This runs on the failure paths too, so any error is reported to the listener as
        // notifications being disabled.
        setNotificationsEnabled(enabled);

        return enabled;
    }

    public static void clear() {

        if (instance != null) {
            // The listener is unlinked first, so a caller still holding the old instance can no
            // longer reach it.
            instance.managerListener = null;
        }

        instance = null;
    }
}
