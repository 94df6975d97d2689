/*
 * Callback with a single method receiving call data as a string.
 */
package de.veldaren.bleane;

public interface PhoneCallback {
    void onCall(String data);
}
