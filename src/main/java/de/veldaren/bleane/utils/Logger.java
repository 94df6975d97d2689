/*
 * Static helpers send debug and error messages to the Android log under one shared tag, but only
 * while DEBUG_MODE is true.
 */
package de.veldaren.bleane.utils;

import android.util.Log;

public class Logger {

    /**
     * This field is public and not final, so any caller can turn off both methods at runtime.
     */
    public static boolean DEBUG_MODE = true;

    private static String TAG = "BleANE v2";

    public static void debug(String msg){
        if(DEBUG_MODE){
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg){
        if(DEBUG_MODE){
            Log.e(TAG, msg);
        }
    }
}
