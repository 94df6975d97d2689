/*
 * Opens the system settings screen where the user can switch NFC on, using the NFC settings page
 * on newer Android versions and the wireless settings page on older ones; it always returns null.
 */
package de.veldaren.ane.functions;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import de.veldaren.ane.nfc.Manager;

@TargetApi(10)
public class AskForNfc implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObject) {

        Manager.cLog("+++ AskForNfc: START call");

        try {
            // The NFC settings action exists only from API 16, so older devices get the broader
            // wireless settings screen.
            if (Build.VERSION.SDK_INT >= 16) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                // The activity comes from the FRE context, so this needs a context bound to a
                // running activity.
                freContext.getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                freContext.getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as no activity handling the intent, is only printed, and the
            // caller still gets null.
            e.printStackTrace();
        }

        return null;
    }
}
