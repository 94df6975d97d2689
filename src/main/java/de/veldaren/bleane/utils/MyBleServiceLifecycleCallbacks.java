/*
 * Forwards each activity lifecycle event to the listener on the shared MyBleManager instance, as a
 * state string paired with the activity's local class name. Every callback logs the event first.
 * It dispatches only when both the manager instance and its managerListener are non-null, so
 * events raised before either exists are logged but dropped. Of the state strings, unknown is the
 * only one no callback here sends.
 */
package de.veldaren.bleane.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import de.veldaren.bleane.ExtensionContext;
import de.veldaren.bleane.notification.MyBleManager;

public class MyBleServiceLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * These are sent as the first argument of dispatchNativeApplicationState; the fields are
     * non-final, so reassigning one changes what later events carry.
     */
    public static String APPLICATION_STATE_UNKNOWN = "unknown";
    public static String APPLICATION_STATE_SAVEINSTANCE = "saveinstance";
    public static String APPLICATION_STATE_CREATE = "create";
    public static String APPLICATION_STATE_START = "start";
    public static String APPLICATION_STATE_RESUME = "resume";
    public static String APPLICATION_STATE_PAUSE = "pause";
    public static String APPLICATION_STATE_STOP = "stop";
    public static String APPLICATION_STATE_DESTROY = "destroy";
    /**
     * Prefix for debug output through ExtensionContext.
     */
    public final static String TAG = "MyBleServiceLifecycleCallbacks";


    /**
     * Sends create with the local class name, so an activity named MainActivity yields the pair
     * create and MainActivity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ExtensionContext.debug(TAG, "onActivityCreated" + activity.getLocalClassName());
        // Both null checks are needed: a missing instance or listener would throw
        // NullPointerException on the dispatch call.
        if(MyBleManager.instance != null && MyBleManager.instance.managerListener != null) {
            MyBleManager.instance.managerListener.dispatchNativeApplicationState(
                    APPLICATION_STATE_CREATE,
                    activity.getLocalClassName());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ExtensionContext.debug(TAG, "onActivityStarted" + activity.getLocalClassName());
        if(MyBleManager.instance != null && MyBleManager.instance.managerListener != null) {
            MyBleManager.instance.managerListener.dispatchNativeApplicationState(
                    APPLICATION_STATE_START,
                    activity.getLocalClassName());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ExtensionContext.debug(TAG, "onActivityResumed" + activity.getLocalClassName());
        if(MyBleManager.instance != null && MyBleManager.instance.managerListener != null) {
            MyBleManager.instance.managerListener.dispatchNativeApplicationState(
                    APPLICATION_STATE_RESUME,
                    activity.getLocalClassName());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ExtensionContext.debug(TAG, "onActivityPaused" + activity.getLocalClassName());
        if(MyBleManager.instance != null && MyBleManager.instance.managerListener != null) {
            MyBleManager.instance.managerListener.dispatchNativeApplicationState(
                    APPLICATION_STATE_PAUSE,
                    activity.getLocalClassName());
        }
    }

    /**
     * This is reported as saveinstance; Android may call it before or after stop depending on
     * platform version, so its position relative to the stop event is not fixed.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ExtensionContext.debug(TAG, "onActivitySaveInstanceState" + activity.getLocalClassName());
        if(MyBleManager.instance != null && MyBleManager.instance.managerListener != null) {
            MyBleManager.instance.managerListener.dispatchNativeApplicationState(
                    APPLICATION_STATE_SAVEINSTANCE,
                    activity.getLocalClassName());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ExtensionContext.debug(TAG, "onActivityStopped" + activity.getLocalClassName());
        if(MyBleManager.instance != null && MyBleManager.instance.managerListener != null) {
            MyBleManager.instance.managerListener.dispatchNativeApplicationState(
                    APPLICATION_STATE_STOP,
                    activity.getLocalClassName());
        }
    }

    /**
     * Destroy is the last state an activity reports here, and it is sent while the activity is
     * being torn down.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        ExtensionContext.debug(TAG, "onActivityDestroyed" + activity.getLocalClassName());
        if(MyBleManager.instance != null && MyBleManager.instance.managerListener != null) {
            MyBleManager.instance.managerListener.dispatchNativeApplicationState(
                    APPLICATION_STATE_DESTROY,
                    activity.getLocalClassName());
        }
    }

}
