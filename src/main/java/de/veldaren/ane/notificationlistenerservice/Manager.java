package de.veldaren.ane.notificationlistenerservice;

import android.app.Activity;
import android.util.Log;

/**
 * Holds the AIR activity for the extension's functions while a context is alive.
 */
public class Manager {

	public static Manager instance;

	public Activity activity;

	public Manager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Releases the activity; an older manager collected later leaves the current instance alone.
	 */
	@Override
	public void finalize() {
		activity = null;
		if (instance == this) {
			instance = null;
		}
	}

	public static void cLog(String msg) {
		if (BaseConfig.DEBUG_MODE_ON) {
			Log.d(BaseConfig.TAG, msg);
		}
	}
}
