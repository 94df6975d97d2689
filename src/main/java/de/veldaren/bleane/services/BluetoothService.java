package de.veldaren.bleane.services;

import android.content.Context;

/**
 * The BluetoothService interface defines the interface basic bluetooth services must implement.
 * Currently there aren't any methods defined except start() and stop()
 *
 */
public interface BluetoothService {

    /**
     * Starting the service.
     *
     * @param context a certain context for this service
     * @return a boolean value, true for a successful start and false for an unsuccessful start
     */
    public boolean start(Context context);

    /**
     * Stopping the service.
     */
    public void stop();
}
