/*
 * Mirrors posted status-bar notifications to a Bluetooth LE device and accepts Bluetooth commands
 * by broadcast, running as a notification listener that can also hold a foreground notification. A
 * posted notification is either handed to MyBleManager's listener or, when no MyBleManager
 * instance exists, queued, encoded by BLEHandler, framed into a checksummed command and written in
 * packages by a CustomRunnable on its own thread, whose callback() starts the next queued item.
 * Command broadcasts carry an int "msg" plus string or string-array extras; each is run through
 * BLEHandler and answered with a JSON status string sent to the manager listener.
 * SharedPreferences link the two paths: the connect, scan, notify and pairing commands store the
 * "deviceID" and "UUID" keys that the sending path later reads. onCreate registers the receiver,
 * phone listener and lifecycle callbacks, and onDestroy releases them.
 */
package de.veldaren.bleane.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.veldaren.bleane.BLEHandler;
import de.veldaren.bleane.NativeBleDevice;
import de.veldaren.bleane.PhoneCallback;
import de.veldaren.bleane.notification.MyBleManager;
import de.veldaren.bleane.utils.Logger;
import de.veldaren.bleane.utils.MyBleServiceLifecycleCallbacks;
import de.veldaren.bleane.utils.MyPhoneStateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Callback lets CustomRunnable report back through callback() when a write ends; PhoneCallback
 * receives onCall from the MyPhoneStateListener created in onCreate.
 */
public class MyNotificationService extends NotificationListenerService implements Callback, PhoneCallback, BLEHandler.StatusSender {

    private static final String SERIVE_ID = "serviceId";
    /**
     * Main command number placed after the two size bytes of every framed notification and folded
     * into its checksum.
     */
    private int SEND_NOTIFICATION_COMMAND = 221;
    /**
     * Characteristic that sendNotifications writes framed notifications to; the service UUID comes
     * from the stored "UUID" preference instead.
     */
    private String characteristicUUID= "17a249c8-41de-1b01-e235-dbe57c8fa692";
    /**
     * Returned from onStartCommand; onCreate replaces it with the stored "START_MODE" preference,
     * and only when it equals START_STICKY does dispatchNotification put the service in the
     * foreground.
     */
    private int START_MODE = Service.START_STICKY;
    public static String ACTION_STOP_SERVICE = "actionStopMyNotificationService";
    /**
     * Static so a caller can set the foreground title before the service is created; onCreate
     * persists a non-empty value or, when empty, loads the persisted one back into this field.
     */
    public static String SERVICE_TITLE = "";
    public static String SERVICE_TEXT = "";
    /**
     * Reported as "serviceId" in every status JSON this class sends.
     */
    private static int serviceIdCounter = 0;

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Registered with the application in onCreate and unregistered in onDestroy, so the two calls
     * must stay paired.
     */
    private final MyBleServiceLifecycleCallbacks mBleCallbacks = new MyBleServiceLifecycleCallbacks();
    /**
     * Set once dispatchNotification builds the foreground notification; while it stays null,
     * onCreate and onStartCommand try again.
     */
    private Notification notification = null;
    /**
     * Kept so onDestroy can hand the same instance back to TelephonyManager with LISTEN_NONE.
     */
    private MyPhoneStateListener phoneListener;

    /**
     * Channel of the foreground notification; onNotificationPosted also uses it to recognise and
     * skip this service's own notification.
     */
    private static final String CHANNEL_ID = "BLEServiceChannel";

    /**
     * The system binds to a notification listener to attach it, so the enabled state is refreshed
     * here before the base class supplies the listener binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG + " onBind");
        MyBleManager.refreshNotificationsEnabled(this);
        return super.onBind(intent);
    }

    /**
     * Losing the system binding stops the service as well as refreshing the enabled state.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG + " onUnbind");
        MyBleManager.refreshNotificationsEnabled(this);
        stopSelf();
        return super.onUnbind(intent);
    }

    /**
     * Removing the app's task tears down BLEHandler with the false flag, while onDestroy passes
     * true.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        BLEHandler.getInstance().finalise(false);
        Logger.debug(TAG + " onTaskRemoved");
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG + " onCreate");
        // The channel must exist before dispatchNotification builds a notification on CHANNEL_ID,
        // because on Android 8 and later startForeground rejects a notification whose channel is
        // missing.
        createNotificationChannel();
        // Read before dispatchNotification runs, since that method checks START_MODE to decide
        // whether to go foreground.
        START_MODE = PreferenceManager.getDefaultSharedPreferences(this).getInt("START_MODE",Service.START_STICKY);
        // A title set on the static field before start wins and is persisted; otherwise the
        // persisted title, or the built-in default, fills the field.
        if (SERVICE_TITLE != ""){
            // put service title to settings
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("serviceTitle", SERVICE_TITLE).commit();
        } else {
            // The "serviceTitle" key read here is the same one dispatchNotification uses for the
            // notification title.
            SERVICE_TITLE = PreferenceManager.getDefaultSharedPreferences(this).getString("serviceTitle","Smart notification service");
        }
        // Same rule as the title: a preset static text is persisted, otherwise the persisted text
        // or the default is loaded.
        if (SERVICE_TEXT != ""){
            // put service text to settings
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("serviceText", SERVICE_TEXT).commit();
        } else {
            SERVICE_TEXT = PreferenceManager.getDefaultSharedPreferences(this).getString("serviceText","iD.FREE/iD.TRI");
        }

        // A RuntimeException anywhere in this block skips the remaining setup, including the
        // foreground notification, but the enabled state is still refreshed after the block.
        try {
            TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            phoneListener = new MyPhoneStateListener();
            // The listener reports calls back through onCall, which only logs the number.
            phoneListener.phoneCallback = this;
            telMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

            getApplication().registerActivityLifecycleCallbacks(mBleCallbacks);

            // One filter gathers system phone and Bluetooth broadcasts, a second holds the app's
            // own command action; both deliver to mReceiver, which tells them apart by action.
            IntentFilter filter = new IntentFilter();

            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            // The app's own commands: below API 33 a receiver is exported, so there they are only
            // taken from senders that hold the app's signature permission.
            IntentFilter commandFilter = new IntentFilter("de.veldaren.bleane.service.BLEServiceIntent");
            // Adapter state, bond and pairing broadcasts all end in the receiver's final else
            // branch, which passes them to BLEHandler.handleIntent.
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            }
            // From Android 13 a runtime receiver must declare whether it is exported; both filters
            // are registered as not exported there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(mReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
                registerReceiver(mReceiver, commandFilter, getPackageName() + ".permission.BLE_COMMAND", null);
            }
            // Builds the foreground notification at most once per service instance.
            if (this.notification == null){
                dispatchNotification();
            }

        } catch (RuntimeException e) {
            Logger.debug(TAG + " " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Runs even when setup above failed, so the enabled state is refreshed on every create.
        MyBleManager.refreshNotificationsEnabled(this);
    }

    /**
     * Only on Android 8 and later and only with START_STICKY: builds the notification from the
     * persisted title and text, falling back to the static fields, and promotes the service with
     * id 1. In any other case notification stays null, so each later onStartCommand repeats the
     * check.
     */
    private void dispatchNotification(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            if (START_MODE == Service.START_STICKY){
                notification = new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle(PreferenceManager.getDefaultSharedPreferences(this).getString("serviceTitle",SERVICE_TITLE))
                        .setContentText(PreferenceManager.getDefaultSharedPreferences(this).getString("serviceText",SERVICE_TEXT))
                        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                        .build();

                startForeground(1, notification);
            }
        }
    }

    /**
     * A null intent is what the system passes when it restarts a sticky service after killing it;
     * then the handler is initialised if needed and the saved device reconnected. A real start
     * intent re-initialises BLEHandler and reports a register-client status. Either way the
     * foreground notification is retried and START_MODE tells the system how to restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG + " onStartCommand");
        try{
            if(intent==null){
                Logger.debug(TAG + " ############# running as background service...");
                // The static flag avoids initialising BLEHandler twice when the service is
                // restarted while the handler is still set up.
                if (!BLEHandler.initialized){
                    BLEHandler.getInstance().initialise(this);
                }else{
                    Logger.debug(TAG + " BLEHandler initialized... ");
                }
                int result;
                // -------------------- get device and connect -----------------------------
                String did = getSavedDeviceId();
                // An empty string means the connect command never stored a device, so no reconnect
                // is tried.
                if (!did.equals("")){
                    result = BLEHandler.getInstance().connect(did);
                    Logger.debug(TAG + " connect result: " + result);
                }
            }else {
                // started as foreground
                Logger.debug(TAG + " ############# running as foreground service...");
                // Unlike the restart branch, this initialises BLEHandler without checking
                // BLEHandler.initialized.
                BLEHandler.getInstance().initialise(this);
                JSONObject mJson = new JSONObject();
                try {
                    // Same status shape as the receiver's ACTION_REGISTER_CLIENT case, so clients
                    // see one reply format for both.
                    mJson.put("action", BLEHandler.ACTION_REGISTER_CLIENT);
                    mJson.put("clients", 0);
                    mJson.put("serviceId", serviceIdCounter);
                } catch (Exception e) {
                    // A failure while filling the JSON still sends whatever fields were set, plus
                    // an "error" entry.
                    addErrorDescription(mJson, e);
                    Logger.error(TAG + " " + e.getLocalizedMessage());
                }
                sendActionStatus(mJson.toString());
            }
        }catch (RuntimeException e) {
            Logger.error(TAG + " " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Runs after both branches and after any caught exception, so a start always retries the
        // foreground notification.
        if (this.notification == null){
            dispatchNotification();
        }
        return START_MODE;
    }

    /**
     * Re-creating an existing channel id only updates its name, so this can run on every onCreate.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Status strings are dropped silently when MyBleManager has no instance or no listener; the
     * commands themselves still run.
     */
    public void sendActionStatus(String desc){
        if (MyBleManager.instance != null){
            if (MyBleManager.instance.managerListener != null){
                MyBleManager.instance.managerListener.dispatchResponse(desc);
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // -------------------------------------- start broadcast receiver
    // ----------------------------------------------------------------------------------
    private final MyBroadcastReceiver mReceiver = new MyBroadcastReceiver() {
        /**
         * Receives phone state, BLE service command and bluetooth intents.
         * BLE service commands are executed and their status is dispatched to the manager listener.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runtime receivers run on the main thread, so the outer catch keeps a
            // RuntimeException from one broadcast from propagating; the per-command catches below
            // turn exceptions into an "error" field instead.
            try {
                String myAction = intent.getAction();
                // Phone state broadcasts are only logged; call events reach the service through
                // phoneListener.
                if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(myAction)){
                    Logger.debug(TAG+" MyBroadcastReceiver > " + TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                    return;
                }
                if ("de.veldaren.bleane.service.BLEServiceIntent".equals(myAction)) {
                    JSONObject mJson = new JSONObject();
                    // A missing "msg" extra reads as 0.
                    int msg = intent.getIntExtra("msg", 0);
                    intent.removeExtra("msg");
                    String stringValue = "";
                    // Defaults to a one-element list holding an empty string, so commands that
                    // read indexes 1 to 3 throw IndexOutOfBoundsException when no array was sent;
                    // that is caught and reported as "error".
                    List<String> stringArrayValue = Arrays.asList("");
                    if (intent.hasExtra("stringValue")) {
                        Logger.debug(TAG + " BroadcastReceiver, receive string..., msg: " + msg);
                        stringValue = intent.getStringExtra("stringValue");
                        intent.removeExtra("stringValue");
                    }
                    if (intent.hasExtra("stringArrayValue")) {
                        Logger.debug(TAG + " BroadcastReceiver, receive stringArray..., msg: " + msg);
                        stringArrayValue = Arrays.asList(intent.getStringArrayExtra("stringArrayValue"));
                        intent.removeExtra("stringArrayValue");
                    }
                    try {
                        // Every command status carries this marker, set before the action-specific
                        // fields.
                        mJson.put("BLEService", "incoming msg");
                    } catch (Exception e) {
                        Logger.error(TAG + " " + e.getMessage());
                    }
                    switch (msg) {
                        case BLEHandler.ACTION_REGISTER_CLIENT:
                            try {
                                mJson.put("action", BLEHandler.ACTION_REGISTER_CLIENT);
                                mJson.put("clients", 0);
                                mJson.put("serviceId", serviceIdCounter);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_UNREGISTER_CLIENT:
                            try {
                                mJson.put("action", BLEHandler.ACTION_UNREGISTER_CLIENT);
                                mJson.put("clients", 0);
                                mJson.put("serviceId", serviceIdCounter);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_GET_PAIRED_DEVICES:
                            try {
                                mJson.put("action", BLEHandler.ACTION_GET_PAIRED_DEVICES);
                                mJson.put("serviceId", serviceIdCounter);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            // The status goes out before the paired devices are requested, so it
                            // acknowledges the request rather than carrying the list.
                            BLEHandler.getInstance().getPairedDevices();
                            break;
                        case BLEHandler.ACTION_START_SCAN:
                            try {
                                mJson.put("action", BLEHandler.ACTION_START_SCAN);
                                mJson.put("value", stringValue);
                                mJson.put("serviceId", serviceIdCounter);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            // The scan filter is also stored as the service UUID that
                            // sendNotifications writes to later.
                            setUUID(stringValue);
                            Logger.debug(TAG + " startScan() for " + stringValue);
                            // Scanning is started after the status is sent, so the acknowledgement
                            // reaches the listener first.
                            BLEHandler.getInstance().startScan(stringValue);
                            break;
                        case BLEHandler.ACTION_CHECK_IDS:
                            try {
                                mJson.put("action", BLEHandler.ACTION_CHECK_IDS);
                                // The list is reported in its toString form, for example "[a, b]".
                                mJson.put("value", stringArrayValue.toString());
                                mJson.put("serviceId", serviceIdCounter);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            // The whole list is passed on, including the single empty string when
                            // no array extra was sent.
                            BLEHandler.getInstance().checkIDs(stringArrayValue);
                            break;
                        case BLEHandler.ACTION_STOP_SCAN:
                            try {
                                mJson.put("action", BLEHandler.ACTION_STOP_SCAN);
                                mJson.put("serviceId", serviceIdCounter);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            BLEHandler.getInstance().stopScan();
                            break;
                        case BLEHandler.ACTION_PAIRE_DEVICE:
                            try {
                                mJson.put("action", BLEHandler.ACTION_PAIRE_DEVICE);
                                mJson.put("value", stringValue);
                                mJson.put("serviceId", serviceIdCounter);
                                // Pairing runs inside the try, so an exception from BLEHandler
                                // leaves "result" unset and adds "error" instead.
                                mJson.put("result", BLEHandler.getInstance().paireDevice(stringValue));
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_CONNECT_DEVICE:
                            try {
                                mJson.put("action", BLEHandler.ACTION_CONNECT_DEVICE);
                                mJson.put("value", stringValue);
                                mJson.put("serviceId", serviceIdCounter);
                                // The address is stored before connecting, so restarts and later
                                // notifications target it even if this connect fails.
                                setDeviceId(stringValue);
                                int result = BLEHandler.getInstance().connect(stringValue);
                                mJson.put("result", result);
                                addResultDescription(result, mJson);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_DISCONNECT_DEVICE:
                            try {
                                mJson.put("action", BLEHandler.ACTION_DISCONNECT_DEVICE);
                                mJson.put("value", stringValue);
                                mJson.put("serviceId", serviceIdCounter);
                                // Disconnect does not clear the stored "deviceID", so the sending
                                // path keeps using that address.
                                int result = BLEHandler.getInstance().disconnect(stringValue);
                                mJson.put("result", result);
                                addResultDescription(result, mJson);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_CANCEL_CONNECTION_REQUESTS:
                            try {
                                mJson.put("action", BLEHandler.ACTION_CANCEL_CONNECTION_REQUESTS);
                                mJson.put("serviceId", serviceIdCounter);
                                // Result codes here and below go through addResultDescription,
                                // which fills "desc".
                                int result = BLEHandler.getInstance().cancelConnectionRequests();
                                mJson.put("result", result);
                                addResultDescription(result, mJson);
                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_SET_NOTIFY:
                            try {
                                // The array holds device address, service UUID, characteristic
                                // UUID and an enable flag, in that order.
                                String did = stringArrayValue.get(0).toUpperCase(Locale.US); // normalize address to upper case
                                String suuid = stringArrayValue.get(1);
                                String cuuid = stringArrayValue.get(2);
                                // Only the exact string "0" disables; "1", "false" or an empty
                                // string all enable.
                                boolean enabled = !"0".equals(stringArrayValue.get(3));
                                mJson.put("action", BLEHandler.ACTION_SET_NOTIFY);
                                mJson.put("value", did + ", " + suuid + ", " + cuuid + ", " + enabled);
                                mJson.put("serviceId", serviceIdCounter);
                                // "did" is echoed separately below so the listener can match the
                                // reply to the upper-cased address.
                                int result = BLEHandler.getInstance().setNotify(did, suuid, cuuid, enabled);
                                mJson.put("result", result);
                                mJson.put("did", did);
                                //-------------------------------------------------------------------------------------
                                if (result == BLEHandler.SUCCESS){
                                    // A service that accepted the notify request becomes the
                                    // stored service UUID for outgoing notifications.
                                    setUUID(suuid);
                                }
                                //-------------------------------------------------------------------------------------
                                addResultDescription(result, mJson);

                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_READ:
                            try {
                                String did = stringArrayValue.get(0).toUpperCase(Locale.US); // normalize address to upper case
                                String suuid = stringArrayValue.get(1);
                                String cuuid = stringArrayValue.get(2);
                                mJson.put("action", BLEHandler.ACTION_READ);
                                mJson.put("value", did + ", " + suuid + ", " + cuuid);
                                mJson.put("serviceId", serviceIdCounter);

                                // The read only starts here; the status reports whether it was
                                // started, not the value read.
                                int result = BLEHandler.getInstance().read(did, suuid, cuuid);
                                mJson.put("result", result);
                                addResultDescription(result, mJson);

                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_WRITE:
                            try {
                                String did = stringArrayValue.get(0).toUpperCase(Locale.US); // normalize address to upper case
                                String suuid = stringArrayValue.get(1);
                                String cuuid = stringArrayValue.get(2);

                                mJson.put("action", BLEHandler.ACTION_WRITE);
                                mJson.put("deviceId", did);
                                mJson.put("suuid", suuid);
                                mJson.put("cuuid", cuuid);
                                mJson.put("serviceId", serviceIdCounter);
                                // "desc" first holds the raw value text, and addResultDescription
                                // overwrites it with the result name below.
                                mJson.put("desc", stringArrayValue.get(3).toString());
                                // Element 3 is a list printed like "[1, 2, 255]": brackets are
                                // stripped and it is split on comma plus space, giving bytes 1, 2
                                // and -1 after the narrowing cast. A missing space after a comma,
                                // an empty "[]" or any non-number throws NumberFormatException and
                                // ends up in "error".
                                String[] valArray = stringArrayValue.get(3).replace("[", "").replace("]", "").split(", ");
                                byte[] actual = new byte[valArray.length];
                                for (int i = 0; i < valArray.length; i++) {
                                    actual[i] = (byte) Integer.parseInt(valArray[i]);
                                    // Only the first five bytes are echoed back, as value0 to
                                    // value4.
                                    if (i < 5) mJson.put("value" + i, actual[i]);
                                }
                                // The UUID strings are parsed here, unlike setNotify and read,
                                // which receive them as strings.
                                int result = BLEHandler.getInstance().write(did,BLEHandler.getInstance().uuidFromString(suuid) , BLEHandler.getInstance().uuidFromString(cuuid),actual);
                                mJson.put("result", result);
                                addResultDescription(result, mJson);

                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        case BLEHandler.ACTION_SEND_PAIRING_REQUEST:
                            try {
                                String did = stringArrayValue.get(0).toUpperCase(Locale.US); // normalize address to upper case
                                String suuid = stringArrayValue.get(1);
                                String cuuid = stringArrayValue.get(2);
                                mJson.put("action", BLEHandler.ACTION_SEND_PAIRING_REQUEST);
                                mJson.put("value", did + ", " + suuid + ", " + cuuid);
                                mJson.put("serviceId", serviceIdCounter);

                                // Same argument order as ACTION_READ: address, service UUID,
                                // characteristic UUID.
                                int result = BLEHandler.getInstance().sendPairingRequest(did, suuid, cuuid);
                                mJson.put("result", result);
                                mJson.put("did", did);
                                //-------------------------------------------------------------------------------------
                                if (result == BLEHandler.SUCCESS){
                                    // As with setNotify, a successful request makes this service
                                    // the stored target for outgoing notifications.
                                    setUUID(suuid);
                                }
                                //-------------------------------------------------------------------------------------
                                addResultDescription(result, mJson);

                            } catch (Exception e) {
                                addErrorDescription(mJson, e);
                            }
                            sendActionStatus(mJson.toString());
                            break;
                        default:
                            // Unknown codes send no status at all.
                            Logger.error(TAG + ", unknown message type received: " + msg);
                            break;
                    }
                } else {
                    Logger.debug(TAG + " BleHandler intent: " + myAction);
                    // Bluetooth adapter, bond and pairing broadcasts are all left to BLEHandler.
                    BLEHandler.getInstance().handleIntent(intent);
                }
            } catch (RuntimeException e) {
                Logger.error(TAG + " " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    };
    // ----------------------------------------------------------------------------------
    // -------------------------------------- end broadcast receiver
    // ----------------------------------------------------------------------------------

    private ArrayList<StatusBarNotification> notificationsToSend = new ArrayList<StatusBarNotification>();
    /**
     * With notificationsToSend it forms a one-at-a-time queue: true while a buffer is being
     * connected and written, cleared by callback(), onSendNotificationComplete or
     * onSendNotificationError. All changes happen under this object's monitor.
     */
    private boolean isRunning = false;

    /**
     * Teardown mirrors onCreate: the lifecycle callbacks, BLEHandler, receiver and phone listener
     * set up there are released here.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG + " onDestroy");
        this.stopSelf();
        super.onDestroy();

        getApplication().unregisterActivityLifecycleCallbacks(mBleCallbacks);
        BLEHandler.getInstance().finalise(true);
        MyBleManager.refreshNotificationsEnabled(this);
        unregisterReceiver(mReceiver);
        try {
            TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // LISTEN_NONE with the same listener instance stops call-state updates; failures are
            // only logged so teardown finishes.
            telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            Logger.error(TAG + " onDestroy(), remove telephony listener");
        }
    }

    /**
     * From System
     * This is called as soon as the notification is posted.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // ignore MyNotificationService notification
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // getChannelId exists only from Android 8, which is why the self-check sits inside the
            // version test.
            String nChannelID = sbn.getNotification().getChannelId();
            if ((nChannelID != null) && nChannelID.equals(CHANNEL_ID)){
                // Ignore our own foreground service
                Logger.debug(TAG + " ignore notification");
                return;
            }
        }

        // Every other app's notification, including ongoing ones, reaches this point.
        Logger.debug(this.toString() + ", onNotificationPosted..." + sbn.toString());
        // Without a MyBleManager the notification is sent straight to the device; with one, the
        // listener receives it and nothing is queued.
        if (MyBleManager.instance == null){
            // Queue additions take the same monitor as the synchronized sendNotifications and
            // callback, so the writer never sees a half-updated list.
            synchronized (this) {
                this.notificationsToSend.add(sbn);
            }
            // If a write is already running this call returns at once and the new item waits for
            // callback().
            sendNotifications();
        }else{
            MyBleManager.instance.managerListener.dispatchNotification(sbn);
        }
    }

    /**
     * def. in interface PhoneCallback
     * @param number
     */
    @Override
    public void onCall(String number) {
        Logger.debug(TAG + " on phone call: " + number);
    }

    /**
     * Takes one queued item per call: returns while isRunning, otherwise encodes the head and
     * hands it to sendData; the next item is only taken once callback() clears isRunning. An item
     * BLEHandler cannot encode is dropped and the next one is tried at once.
     */
    private synchronized void sendNotifications(){
        if (this.isRunning){
            Logger.debug("sendNotifications is running, send later; notifications: " + notificationsToSend.size());
            return;
        }
        this.isRunning = true;
        if (notificationsToSend.size() == 0){
            Logger.debug("no more notifications to send");
            // An empty queue ends the round; the flag set just above is cleared again there.
            onSendNotificationComplete();
            return;
        }
        // Oldest first: notifications are sent in the order they were posted.
        StatusBarNotification sbn = notificationsToSend.remove(0);
        ArrayList<Integer> data =  BLEHandler.encodeIDFreeTriNotification(sbn);
        if (data == null){
            Logger.error(TAG + " encodeNotification error, data is null");
            this.isRunning = false;
            sendNotifications();
            return;
        }
        // Target is the stored device id, the stored "UUID" service and the fixed
        // characteristicUUID.
        sendData(data, this.getSavedDeviceId(), this.getUUID(), this.characteristicUUID);

    }

    /**
     * Connects first and starts the writer thread only on SUCCESS. Any other result or an
     * exception goes to onSendNotificationError, which clears isRunning without taking the next
     * item, so remaining items wait until another posted notification calls sendNotifications.
     */
    private void sendData(ArrayList<Integer> data, String deviceId, String suuid, String cuuid){
        try {
            if (!BLEHandler.initialized){
                BLEHandler.getInstance().initialise(this);
            }else{
                Logger.debug(TAG + " BLEHandler initialized... ");
            }
            // Connect is called for every notification; its result decides whether anything is
            // written.
            int result = BLEHandler.getInstance().connect(deviceId);
            Logger.debug(TAG + " connect result: " + result);
            if (result == BLEHandler.SUCCESS){
                String cmd = getNotificationCommandString(data);
                Logger.debug("cmd: " + cmd);
                // Turns the decimal frame into the raw bytes the writer thread sends.
                byte[] actual = this.generateNativeProzessBuffer(cmd);
                // The runnable gets this service as its Callback so callback() runs when writing
                // ends, whether it succeeded or not.
                CustomRunnable cr = new CustomRunnable(this, deviceId, suuid, cuuid, actual);
                Thread t = new Thread(cr);
                t.start();

            } else {
                onSendNotificationError();
            }
        }catch(Exception e){
            Logger.error(TAG + " Error while dispatchNotification()... " + e.getMessage());
            e.printStackTrace();
            onSendNotificationError();
        }

    }

    /**
     * Builds the frame as space-separated decimals: 2, size high byte, size low byte, command 221,
     * the data values, then the checksum; size counts the data plus the command byte. Example:
     * data [5, 7] gives size 3, checksum 0^3^221^5^7 = 220, and "2 0 3 221 5 7 220".
     */
    private String getNotificationCommandString(ArrayList<Integer> data){
        // format: "2 <sizeHigh> <sizeLow> <command> <data...> <checksum>"
        int commandNumber = 2;
        int size = data.size() + 1; // + 1 subcommand
        int mainCommand = this.SEND_NOTIFICATION_COMMAND;

        // A size of 300 (0x12C) splits into high 1 and low 44; anything above 65535 loses its
        // upper bits.
        int sizeLow =  0x000000FF & size;
        int sizeHigh = (0x0000FF00 & size) >> 8;

        // The leading 2 is not part of the checksum.
        int cs = calculateCheckSum(data, mainCommand, sizeLow, sizeHigh) & 0x000000FF;
        String cmd = ""+commandNumber + " " + sizeHigh + " " + sizeLow + " " + mainCommand + " ";
        // Loops to size-1, which equals data.size(), so each data value appears once.
        for (int i = 0; i < size-1; i++){
            cmd = cmd + data.get(i);
            cmd = cmd + " ";
        }
        cmd = cmd + cs;
        return cmd;
    }

    /**
     * Parses each space-separated token and narrows it to a byte, so 221 becomes -35 and 220
     * becomes -36 while the bits sent stay 0xDD and 0xDC. A non-numeric token throws
     * NumberFormatException, which sendData catches.
     */
    protected byte[] generateNativeProzessBuffer(String nativeProcessString) {
        String[] nativeProcessStringArray = nativeProcessString.split(" ");
        byte[] bytesArray = new byte[nativeProcessStringArray.length];
        for (int i = 0; i < nativeProcessStringArray.length; i++) {
            bytesArray[i] = (byte) Integer.parseInt(nativeProcessStringArray[i]);
        }
        return bytesArray;
    }

    /**
     * XOR of both size bytes, the command and each data value; the mask after each data value
     * keeps bits above the low byte out of the result.
     */
    private int calculateCheckSum(ArrayList<Integer> data, int mainCommand, int sizeLow, int sizeHigh) {
        int checkSum = 0;
        checkSum ^= sizeHigh;
        checkSum ^= sizeLow;
        checkSum ^= mainCommand;
        for (int i = 0, len = data.size(); i < len; ++i) {
            checkSum ^= data.get(i);
            checkSum = checkSum & 0x000000FF;
        }
        return checkSum;
    }

    /**
     * Called from the writer thread when a buffer is done or abandoned; clearing isRunning before
     * sendNotifications is what lets the next queued item start.
     */
    @Override
    public synchronized void callback() {
        Logger.debug(TAG + " write notification complete");
        this.isRunning = false;
        sendNotifications();
    }

    /**
     * Only clears the flag, so the next posted notification starts a new round.
     */
    private void onSendNotificationComplete(){
        Logger.debug(TAG + " onSendNotificationComplete");
        this.isRunning = false;
    }

    /**
     * Leaves the queue untouched; the failed item has already been removed from it.
     */
    private void onSendNotificationError(){
        Logger.debug(TAG + " onSendNotificationError");
        this.isRunning = false;
    }


    /**
     * Writes one framed buffer to a GATT characteristic on its own thread, in packages, then
     * reports back through callback in every outcome that returns normally.
     */
    class CustomRunnable implements Runnable {
        String id;
        String suuid, cuuid;
        byte[] bytesToSend;
        Callback callback;
        int sendBLEPackageInterval = 20; // pause between packages in ms
        int sendBLEPackageSize = 20; // max bytes per characteristic write
        /**
         * Budget shared by both retry paths: up to five waits for a device that is not ready,
         * then, once ready, up to five failed writes across the whole buffer, not per package.
         */
        int maxRetryCounter = 5;
        int deviceReadyRetryInterval = 1000; // pause before checking a device that is not ready again, in ms

        @Override
        public void run() {
            Logger.debug(TAG + " run CustomRunnable...");
            UUID suuidx = BLEHandler.getInstance().uuidFromString(suuid);
            UUID cuuidx = BLEHandler.getInstance().uuidFromString(cuuid);
            NativeBleDevice knownDevice = BLEHandler.getInstance().knownDevices.findDevice(id);
            // Readiness is checked for this service and characteristic pair; anything other than
            // SUCCESS takes the retry branch.
            int deviceStatus = knownDevice.isReadyForGattOperation(suuidx, cuuidx);
            if (deviceStatus == BLEHandler.SUCCESS){
                Logger.debug(TAG + " device is ready");
                // The write loop gets a fresh budget regardless of how many readiness retries were
                // used.
                maxRetryCounter = 5; // retry with initial parameter
                BluetoothGatt btGatt = knownDevice.getBluetoothGatt();
                BluetoothGattService btService = btGatt.getService(suuidx);
                BluetoothGattCharacteristic btChar = btService.getCharacteristic(cuuidx);
                // Each pass sends at most sendBLEPackageSize bytes and keeps the rest; a 45-byte
                // buffer goes out as 20, 20 and 5 bytes, each after a 20 ms pause.
                while (bytesToSend.length > 0) {
                    Logger.debug(TAG + " all bytes: " + bytesToSend.length);
                    try {
                        Thread.sleep(sendBLEPackageInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] sendBytes = (bytesToSend.length > sendBLEPackageSize)? Arrays.copyOf(bytesToSend, sendBLEPackageSize) : bytesToSend;
                    Logger.debug(TAG + " bytes to send: " + sendBytes.length + ", (packageSize: " + sendBLEPackageSize + ")" );
                    byte[] restBytes;
                    // A buffer of exactly 20 bytes leaves no rest, so the loop ends after that
                    // package.
                    if (bytesToSend.length - sendBLEPackageSize > 0){
                        restBytes = Arrays.copyOfRange(bytesToSend, sendBLEPackageSize, bytesToSend.length);
                        Logger.debug(TAG + " rest bytes: " + restBytes.length);
                    }else{
                        Logger.debug(TAG + " no rest bytes");
                        restBytes = new byte[0];
                    }
                    btChar.setValue(sendBytes);
                    // A false return means the request was not started; bytesToSend is then left
                    // unchanged so the same package is sent again.
                    boolean writeSuccess = btGatt.writeCharacteristic(btChar);
                    Logger.debug(TAG + " writeCharacteristic: " + writeSuccess);
                    if (!writeSuccess) {
                        Logger.error("failed to write characteristic.");
                        Logger.error("suuid: " + suuidx);
                        Logger.error("cuuid: " + cuuidx);
                        try{
                            Logger.error(TAG + " retry send bytes...");
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (this.maxRetryCounter > 0){
                            this.maxRetryCounter--;
                            // Repeats the same package after the 200 ms pause plus the usual
                            // package pause.
                            continue;
                        }else {
                            Logger.debug(TAG + " retry failed...");
                            this.callback.callback();
                            return;
                        }
                    }else{
                        bytesToSend = restBytes;
                    }
                } // end while
                // Reached only after every byte was accepted.
                this.callback.callback();
            }else{
                Logger.debug(TAG + " device not ready");
                if (this.maxRetryCounter > 0){
                this.maxRetryCounter--;
                Logger.debug(TAG + "retry: " + this.maxRetryCounter);
                try {
                    Thread.sleep(deviceReadyRetryInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Retries by calling run again on the same thread, sleeping 1000 ms per attempt,
                // at most five times before giving up.
                this.run();
                }else{
                    Logger.error(TAG + " send notification canceld");
                    this.maxRetryCounter = 5; // reset to initial value
                    // Even a cancelled send calls back, so the queue moves on to the next
                    // notification.
                    this.callback.callback();
                }

            }

        }


        /**
         * The buffer is kept and shortened as packages go out, so one runnable serves one buffer.
         */
        public CustomRunnable(Callback cb, String id, String suuid, String cuuid, byte[] data) {
            // store parameter for later use
            this.callback = cb;
            this.id = id;
            this.suuid = suuid;
            this.cuuid = cuuid;
            this.bytesToSend = data;
        }
    }

    /**
     * Removal is only logged; nothing is sent to the device.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Logger.debug(TAG + " onNotificationRemoved");
        Logger.debug(TAG + " ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
    }

    @Override
    public void onListenerConnected() {
        Logger.debug(TAG + " onListenerConnected");
        MyBleManager.refreshNotificationsEnabled(this);
        super.onListenerConnected();
    }

    /**
     * Returns an empty string when no service UUID was stored yet; sendNotifications passes it on
     * unchanged.
     */
    public String getUUID(){
        String uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("UUID", "");
        Logger.debug(TAG + " getUUID: " + uuid);
        return uuid;
    }

    /**
     * Empty when no connect command has stored an address; onStartCommand then skips reconnecting.
     */
    public String getSavedDeviceId(){
        String did = PreferenceManager.getDefaultSharedPreferences(this).getString("deviceID", "");
        Logger.debug(TAG + " getDeviceId: " + did);
        return did;
    }

    /**
     * commit writes synchronously, so the value is stored before the caller continues.
     */
    public void setUUID(String value){
        Logger.debug(TAG + " setUUID: "+ value);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("UUID", value).commit();
    }

    public void setDeviceId(String value){
        Logger.debug(TAG + " setDeviceId: "+ value);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("deviceID", value).commit();
    }

    public void deleteUUID(){
        Logger.debug(TAG + " deleteUUID");
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("UUID").commit();
    }

    /**
     * Maps BLEHandler result codes to their names in "desc"; every code not listed, including
     * SUCCESS and any unknown value, is reported as "SUCCESS".
     */
    private void addResultDescription(int result, JSONObject mJson){
        try {
            switch (result) {
                case BLEHandler.ERROR_BLE_NOT_ENABLED:
                    mJson.put("desc", "ERROR_BLE_NOT_ENABLED");
                    break;
                case BLEHandler.ERROR_BLE_OPERATION_FAILED:
                    mJson.put("desc", "ERROR_BLE_OPERATION_FAILED");
                    break;
                case BLEHandler.ERROR_BLE_DEVICE_ALREADY_CONNECTED:
                    mJson.put("desc", "ERROR_BLE_DEVICE_ALREADY_CONNECTED");
                    break;
                case BLEHandler.ERROR_BLE_DEVICE_NOT_CONNECTED:
                    mJson.put("desc", "ERROR_BLE_DEVICE_NOT_CONNECTED");
                    break;
                case BLEHandler.ERROR_BLE_INVALID_SERVICE_UUID:
                    mJson.put("desc", "ERROR_BLE_INVALID_SERVICE_UUID");
                    break;
                case BLEHandler.ERROR_BLE_INVALID_CHARACTERISTIC_UUID:
                    mJson.put("desc", "ERROR_BLE_INVALID_CHARACTERISTIC_UUID");
                    break;
                default:
                    mJson.put("desc", "SUCCESS");
            }
        }catch (Exception e){
            Logger.error(TAG + " " + e.getMessage());
        }
    }

    /**
     * Records the exception message as "error" so the status JSON still goes out after a failure.
     */
    private void addErrorDescription(JSONObject mJson, Exception e){
        String msg = e.getMessage();
        Logger.debug(TAG + " " + msg);
        try {
            mJson.put("error", msg);
        } catch (Exception ex) {
            Logger.error(TAG + " " + msg);
        }

    }


}
