/*
 * Empty interface that only re-exposes AndroidActivityWrapper.ActivityResultCallback under its own
 * type name.
 */
package com.adobe.air;

public interface BleActivityResultCallback extends AndroidActivityWrapper.ActivityResultCallback{

}
