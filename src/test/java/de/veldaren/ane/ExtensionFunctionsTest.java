/*
 * Calls the NFC and notification-listener extensions' FREFunctions the way AIR would, against a
 * Robolectric activity, and checks which activity each one starts. Robolectric records started
 * activities instead of launching them, so each test pops the recorded intent to inspect it.
 */
package de.veldaren.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import de.veldaren.bleane.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExtensionFunctionsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The activity has to be set before getFunctions, since the notification-listener context
     * builds its Manager from getActivity() inside getFunctions.
     */
    private FREContext context(FREContext context) {
        context.setActivity(activity);
        return context;
    }

    @Test
    public void requestPermissionAsksThroughPermissionActivity() {
        FREContext context = context(new de.veldaren.ane.notificationlistenerservice.Extension().createContext("nls"));
        FREObject result = context.getFunctions().get("requestPermission")
                .call(context, new FREObject[]{FREObject.newObject(Manifest.permission.READ_PHONE_STATE)});

        // requestPermission answers true at once, and the request itself happens in
        // PermissionActivity.
        assertEquals(true, result.getAsBool());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());

        // PermissionActivity is built from the recorded intent, so it asks for the permission that
        // was passed in.
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, started).setup();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        // turned while the dialog shows: the new activity asks for the same permission
        controller.recreate();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void requestPermissionWithoutArgumentReturnsNull() {
        FREContext context = context(new de.veldaren.ane.notificationlistenerservice.Extension().createContext("nls"));
        // Without an argument the function returns null and starts nothing.
        assertNull(context.getFunctions().get("requestPermission").call(context, new FREObject[0]));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void askForNfcOpensTheNfcSettings() {
        FREContext context = context(new de.veldaren.ane.nfc.Extension().createContext("nfc"));
        // askForNfc returns null and opens the system NFC settings screen.
        assertNull(context.getFunctions().get("askForNfc").call(context, new FREObject[0]));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
