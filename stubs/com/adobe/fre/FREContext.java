// Stand-in for the Adobe AIR runtime's FREContext (the host that loads these extensions; not
// served by any registry). Holds only what the extensions call, plus what the host hands in.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {

    /** Status events sent to ActionScript, oldest first, each as {code, level}. */
    public final List<String[]> events = new ArrayList<>();

    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The host hands the context its activity before it calls getFunctions(). */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        System.out.println("[status event] " + code + " | " + level);
        synchronized (events) {
            events.add(new String[]{code, level});
        }
    }
}
