// Stand-in for the trace helper of the web view extension's maker (a library not served by any
// registry): logs a trace line while the debugger flag is on.
package com.myflashlab.dependency.overrideAir;

import android.util.Log;

public class MyExtension {

    public static boolean MYFLASHLAB_DEBUGGER = false;

    public static void toTrace(String aneName, String className, String value) {
        if (MYFLASHLAB_DEBUGGER) {
            Log.i(aneName, className + ": " + value);
        }
    }
}
