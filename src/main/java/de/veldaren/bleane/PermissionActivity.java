/*
 * Activity that asks for one runtime permission and then closes. The permission name comes from
 * the "type" string in the launching intent's extras, or from saved state when the activity is
 * recreated. It finishes at once if the permission is already granted, and otherwise finishes when
 * the user answers, whatever the answer is.
 */
package de.veldaren.bleane;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PermissionActivity extends Activity {

    private static String TAG = "PermissionActivity";

    private String type = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ExtensionContext.debug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        boolean hasPermission = false;

        // On recreation the saved bundle is read instead of the intent, which relies on
        // onSaveInstanceState having stored "type".
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("type");
        } else {
            type = this.getIntent().getExtras().getString("type");
        }

        // Checking permission
        hasPermission = (checkSelfPermission(type) == PackageManager.PERMISSION_GRANTED);
        // Request code 1 is passed but never checked, because every result path simply finishes.
        if (!hasPermission) {
            // Requesting permission
            requestPermissions(new String[]{type}, 1);

        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The grant result is not examined here, so whoever launched this must check the
        // permission again to learn the outcome.
        finish();
    }
}
