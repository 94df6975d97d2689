/*
 * Acts only on the ringing call state, routing the incoming number to a MyBleManager listener when
 * a manager exists, otherwise to the local phoneCallback.
 */
package de.veldaren.bleane.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.veldaren.bleane.PhoneCallback;
import de.veldaren.bleane.notification.MyBleManager;

public class MyPhoneStateListener extends PhoneStateListener
{

    private static final String TAG = "MyPhoneStateListener";

    public PhoneCallback phoneCallback;

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        if (state == TelephonyManager.CALL_STATE_RINGING) {

            Logger.debug(TAG + " New Phone Call Event. Incomming Number : " + incomingNumber);

            // With no manager, the public phoneCallback field is the fallback; if it is also null,
            // the ring is only logged.
            if (MyBleManager.instance == null) {
                if (phoneCallback != null) {
                    phoneCallback.onCall(incomingNumber);
                }
            } else {
                // With a manager present but no listener, the event is dropped rather than passed
                // to phoneCallback.
                if(MyBleManager.instance.managerListener == null){
                    Logger.debug(TAG + " MyBleManager.instance.managerListener is null");
                    return;
                }
                MyBleManager.instance.managerListener.dispatchCallNotification(incomingNumber);
            }
        }
    }
}
