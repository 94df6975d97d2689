/*
 * Bridges ActionScript and the BLE notification service in both directions. Calls go out as
 * FREFunctions: startService launches MyNotificationService, and sendCommand packs a command
 * number and its string arguments into a broadcast limited to the app's own package. Replies come
 * back through the MyBleManagerListener methods and become asynchronous status events. The event
 * code names the kind of reply, and the level carries the payload, either raw or as a small JSON
 * object. The constructor passes this context to MyBleManager, and dispose clears and disposes
 * that manager.
 */
package de.veldaren.bleane;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import de.veldaren.bleane.notification.MyBleManager;
import de.veldaren.bleane.notification.MyBleManagerListener;
import de.veldaren.bleane.services.MyNotificationService;
import de.veldaren.bleane.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The BLE extension's context: it starts MyNotificationService, sends it the commands of
 * ActionScript, and hands each event of MyBleManager on to ActionScript as a status event.
 */
public class ExtensionContext extends FREContext implements MyBleManagerListener {

	/**
	 * Prefix for this class's error log lines.
	 */
	private static final String TAG = "ExtensionContext";

	/**
	 * Status event codes, one per kind of listener call; ActionScript tells events apart by this
	 * code.
	 */
	public static final String EVENT_RESPONSE = "response";
	public static final String EVENT_NOTIFICATION = "notification";
	public static final String EVENT_CALL = "call";
	public static final String EVENT_APPLICATION_STATE = "appState";
	public static final String EVENT_NOTIFICATION_ACCESS = "notificationAccess";

	/** The action that MyNotificationService's receiver takes commands under. */
	public static final String ACTION_COMMAND = "de.veldaren.bleane.service.BLEServiceIntent";

	/**
	 * The context passes itself, as a MyBleManagerListener, to MyBleManager.create.
	 */
	public ExtensionContext() {
		MyBleManager.create(this);
	}

	public static void debug(String tag, String msg) {
		Logger.debug(tag + " " + msg);
	}

	public static void error(String tag, String msg) {
		Logger.error(tag + " " + msg);
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("startService", new FREFunction() {
			/** Starts MyNotificationService with an intent, so it runs in foreground mode. */
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				Activity activity = context.getActivity();
				// The result is true when the system found the service, since startService returns
				// null otherwise.
				return FREObject.newObject(activity.startService(new Intent(activity, MyNotificationService.class)) != null);
			}
		});
		functions.put("sendCommand", new FREFunction() {
			/**
			 * args[0] is the command number, the others are strings: the first goes as the single
			 * value, all of them as the list.
			 */
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				Activity activity = context.getActivity();
				// There is one slot per string argument, so args[0] must be present; for (11, id,
				// "180d", "2a37", "1") values holds the four strings.
				String[] values = new String[args.length - 1];
				for (int i = 1; i < args.length; i++) {
					values[i - 1] = args[i].getAsString();
				}
				// setPackage keeps the broadcast inside this app, so only its own receivers get
				// the command.
				Intent intent = new Intent(ACTION_COMMAND).setPackage(activity.getPackageName());
				// The command number travels as the int extra msg.
				intent.putExtra("msg", args[0].getAsInt());
				// stringValue is left out when no strings were passed, while stringArrayValue
				// always goes, possibly empty.
				if (values.length > 0) {
					intent.putExtra("stringValue", values[0]);
				}
				intent.putExtra("stringArrayValue", values);
				activity.sendBroadcast(intent);
				// The result is true once the broadcast is sent; it says nothing about whether the
				// service handled the command.
				return FREObject.newObject(true);
			}
		});
		return functions;
	}

	@Override
	public void dispose() {
		MyBleManager.clear();
		MyBleManager.dispose();
	}

	@Override
	public void dispatchResponse(String status) {
		// The payload goes through unchanged as the event level.
		dispatchStatusEventAsync(EVENT_RESPONSE, status);
	}

	@Override
	public void dispatchNotificationStatusChanged(Boolean enabled) {
		// The level is "true" or "false"; enabled must not be null.
		dispatchStatusEventAsync(EVENT_NOTIFICATION_ACCESS, enabled.toString());
	}

	@Override
	public void dispatchNotification(StatusBarNotification sbn) {
		try {
			JSONObject json = new JSONObject();
			json.put("package", sbn.getPackageName());
			// Objects.toString with a default turns a missing title or text into an empty string,
			// so both keys are present, e.g.
			// {"package":"com.example.chat","title":"Hi","text":"there"}.
			json.put("title", Objects.toString(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), ""));
			json.put("text", Objects.toString(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT), ""));
			dispatchStatusEventAsync(EVENT_NOTIFICATION, json.toString());
		} catch (Exception e) {
			error(TAG, "dispatchNotification " + e.getMessage());
		}
	}

	@Override
	public void dispatchCallNotification(String data) {
		// Call data goes out as given, with no JSON around it.
		dispatchStatusEventAsync(EVENT_CALL, data);
	}

	@Override
	public void dispatchNativeApplicationState(String appState, String activityName) {
		try {
			JSONObject json = new JSONObject();
			// The payload looks like {"state":"create","activity":"android.app.Activity"} for a
			// newly created activity.
			json.put("state", appState);
			json.put("activity", activityName);
			dispatchStatusEventAsync(EVENT_APPLICATION_STATE, json.toString());
		} catch (Exception e) {
			error(TAG, "dispatchNativeApplicationState " + e.getMessage());
		}
	}
}
