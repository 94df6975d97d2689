/*
 * Starts a PermissionActivity carrying the permission type passed as the first argument, and
 * returns a boolean FREObject telling whether that request was launched. Below API 23 it returns
 * false without starting anything; if an exception is thrown it returns null.
 */
package de.veldaren.ane.functions;

import android.content.Intent;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import de.veldaren.ane.notificationlistenerservice.Manager;
import de.veldaren.bleane.PermissionActivity;

public class RequestPermission implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		FREObject freObject = null;

        Manager.cLog("+++ RequestPermissions +++");

        try {

            // Runtime permission requests start at API 23, so earlier levels report false.
            if (Build.VERSION.SDK_INT < 23) {
				Manager.cLog("request permission failed; API level >= 23 required");
                freObject = FREObject.newObject(false);
            } else {

                // hand over the transferred permission type
                Intent intent = new Intent(Manager.instance.activity, PermissionActivity.class);
                // args[0] must exist and hold a string; otherwise the exception lands in the catch
                // and null is returned.
                intent.putExtra("type", args[0].getAsString());
                // Manager.instance and its activity must already be set before this function is
                // called.
                Manager.instance.activity.startActivity(intent);

				// True only means the activity was started, not that the permission was granted.
				freObject = FREObject.newObject(true);
			}

		} catch (Exception e) {

            Manager.cLog("Error in RequestPermissions: " + e.getMessage());
            e.printStackTrace();
        }

		return freObject;
	}
}
