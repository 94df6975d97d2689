// Stand-in for the Adobe AIR runtime's AndroidActivityWrapper (not served by any registry): only
// the callback types that the project's com.adobe.air interfaces extend.
package com.adobe.air;

public class AndroidActivityWrapper {

    public interface ActivityResultCallback {
    }

    public interface StateChangeCallback {
    }
}
