/*
 * Debug logging under BaseConfig.TAG, silent unless BaseConfig.DEBUG_MODE_ON is set.
 */
package de.veldaren.ane.nfc;

import android.util.Log;

public class Manager {

	public static void cLog(String msg) {
		if (BaseConfig.DEBUG_MODE_ON) {
			Log.d(BaseConfig.TAG, msg);
		}
	}
}
