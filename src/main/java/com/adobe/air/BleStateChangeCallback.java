/*
 * Empty interface that only re-exposes AndroidActivityWrapper.StateChangeCallback under its own
 * type name.
 */
package com.adobe.air;

public interface BleStateChangeCallback extends AndroidActivityWrapper.StateChangeCallback {
}
