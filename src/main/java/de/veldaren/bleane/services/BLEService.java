/*
 * Android service whose constructor counts instances and publishes itself through a static
 * accessor; binding yields no binder, and unbind and destroy log before delegating to the base
 * class.
 */
package de.veldaren.bleane.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.veldaren.bleane.utils.Logger;
import de.veldaren.bleane.utils.MyBleServiceLifecycleCallbacks;

public class BLEService extends Service {
    public static final String CHANNEL_ID = "BLEServiceChannel";

    public static boolean IS_BACKGROUND_MODE = false;
    public static int START_MODE = -1;
    public static final int MSG_STATUS = 0;
    public static final String SERIVE_ID = "serviceId";
    public static int serviceIdCounter = 0;

    private final MyBleServiceLifecycleCallbacks mCallbacks = new MyBleServiceLifecycleCallbacks();

    // most recently constructed service instance
    private static BLEService _instance;

    /**
     * Returns the instance set by the latest constructor call, or null before any has run.
     */
    public static BLEService getInstance() {
        return _instance;
    }

    private static boolean isRunning = false;

    /**
     * Each construction raises serviceIdCounter by one and overwrites the shared instance, so the
     * first service built sees a count of 1.
     */
    public BLEService() {
        serviceIdCounter++;
        _instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(getClass().getName() + " onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(getClass().getName() + " onDestroy");
    }


    /**
     * Returning null gives binding clients no IBinder to call into.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
