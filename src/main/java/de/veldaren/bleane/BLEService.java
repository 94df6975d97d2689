/*
 * Bound Android service that takes BLE commands from clients through a Messenger and reports each
 * handled command back as a JSON status string. A client binds and gets mMessenger's binder from
 * onBind, then sends Messages whose what field is a BLEHandler action code. IncomingHandler calls
 * the matching BLEHandler method and broadcasts a JSON status to every registered client through
 * sendActionStatus. The last scan UUID, and the service UUID of each successful notify or pairing
 * request, is saved in default shared preferences. A start with a null intent uses it to scan
 * again, and onStartCommand and onDestroy initialise and finalise BLEHandler.
 */
package de.veldaren.bleane;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import de.veldaren.bleane.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BLEService extends Service implements BLEHandler.StatusSender {
    
    /**
     * Returned from each onStartCommand. With START_NOT_STICKY Android does not restart a killed
     * service, while a sticky mode restarts it with a null intent, which is what turns on
     * background mode below.
     */
    public static int START_MODE = START_NOT_STICKY;
    /**
     * Set true in onCreate and false in onDestroy, so isRunning() reports whether an instance is
     * between those two calls.
     */
    private static boolean isRunning = false;
    
    /**
     * Recomputed on every onStartCommand: true only when that call's intent was null.
     */
    public static boolean IS_BACKGROUND_MODE = false;



    /**
     * The what code of every status Message sent to clients; obj holds the JSON string.
     */
    static public final int MSG_STATUS = 0;
    public static final String SERIVE_ID = "serviceId";

    /**
     * Static, so it counts every BLEService constructed in the process, not just this one. Each
     * status JSON reports this running count as "serviceId".
     */
    public static int serviceIdCounter = 0;
    
    public BLEService () {
        serviceIdCounter ++;
    }
    
    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    
    /** Target we publish for clients to send messages to IncomingHandler. */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /** Handler of incoming messages from clients. */
    class IncomingHandler extends Handler {
        /**
         * Runs on the looper of the thread that created the service, so commands are handled one
         * at a time in arrival order. Every case builds one JSON object and sends it to all
         * registered clients, not just the sender. Exceptions inside a case's try block become an
         * "error" entry, and the status is still sent.
         */
        @Override
        public void handleMessage(Message msg) {
            // Each status starts with this marker entry, before the action-specific keys are
            // added.
            JSONObject json = new JSONObject();
            try {
                json.put("BLEService", "incoming msg");
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
            switch (msg.what) {
            case BLEHandler.ACTION_REGISTER_CLIENT:
                try {
                    json.put("action", BLEHandler.ACTION_REGISTER_CLIENT);
                    // The client's replyTo Messenger is added without a duplicate check, so
                    // registering twice means each status reaches it twice.
                    mClients.add(msg.replyTo);
                    json.put("clients", mClients.size());
                    json.put("serviceId", serviceIdCounter);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_UNREGISTER_CLIENT:
                try {
                    json.put("action", BLEHandler.ACTION_UNREGISTER_CLIENT);
                    // Removes only the first matching Messenger; the "clients" count is taken
                    // after the removal.
                    mClients.remove(msg.replyTo);
                    json.put("clients", mClients.size());
                    json.put("serviceId", serviceIdCounter);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_GET_PAIRED_DEVICES:
                try {
                    json.put("action", BLEHandler.ACTION_GET_PAIRED_DEVICES);
                    json.put("serviceId", serviceIdCounter);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                // The status goes out before getPairedDevices runs, so it only confirms that the
                // request arrived. Any device data has to come from BLEHandler.
                sendActionStatus(json.toString());
                BLEHandler.getInstance().getPairedDevices();
                break;
            case BLEHandler.ACTION_START_SCAN:
                try {
                    json.put("action", BLEHandler.ACTION_START_SCAN);
                    json.put("value", (String) msg.obj);
                    json.put("serviceId", serviceIdCounter);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                // The UUID is saved before scanning, so a later background restart scans for the
                // same UUID.
                String uuid = (String) msg.obj;
                setUUID(uuid);
                Logger.debug(getClass().getName() + " startScan() for " + uuid);
                BLEHandler.getInstance().startScan(uuid);
                break;
            case BLEHandler.ACTION_STOP_SCAN:
                try {
                    json.put("action", BLEHandler.ACTION_STOP_SCAN);
                    json.put("serviceId", serviceIdCounter);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                BLEHandler.getInstance().stopScan();
                break;
            case BLEHandler.ACTION_CHECK_IDS:
                try {
                    json.put("action", BLEHandler.ACTION_CHECK_IDS);
                    // Expects a List of device id strings; its toString form is echoed as "value"
                    // before checkIDs is called.
                    json.put("value", ((List<String>) msg.obj).toString());
                    json.put("serviceId", serviceIdCounter);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                List<String> ids = (List<String>) msg.obj;                
                BLEHandler.getInstance().checkIDs(ids);
                break;
            case BLEHandler.ACTION_PAIRE_DEVICE:
                try {
                    json.put("action", BLEHandler.ACTION_PAIRE_DEVICE);
                    json.put("value", (String) msg.obj);
                    json.put("serviceId", serviceIdCounter);
                    // The pairing result is a boolean, so no result description is added for this
                    // action.
                    boolean pairResult = BLEHandler.getInstance().paireDevice((String) msg.obj);
                    json.put("result", pairResult);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_CONNECT_DEVICE:
                try {
                    json.put("action", BLEHandler.ACTION_CONNECT_DEVICE);
                    json.put("value", (String) msg.obj);
                    json.put("serviceId", serviceIdCounter);
                    // Unlike the list-based actions below, the device id here is passed on as
                    // given, without upper-casing.
                    int connectResult = BLEHandler.getInstance().connect((String) msg.obj);
                    json.put("result", connectResult);
                    addResultDescription(connectResult, json);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_DISCONNECT_DEVICE:
                try {
                    json.put("action", BLEHandler.ACTION_DISCONNECT_DEVICE);
                    json.put("value", (String) msg.obj);
                    json.put("serviceId", serviceIdCounter);
                    int disconnectResult = BLEHandler.getInstance().disconnect((String) msg.obj);
                    json.put("result", disconnectResult);
                    addResultDescription(disconnectResult, json);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_CANCEL_CONNECTION_REQUESTS:
                try {
                    json.put("action", BLEHandler.ACTION_CANCEL_CONNECTION_REQUESTS);
                    json.put("serviceId", serviceIdCounter);
                    int cancelResult = BLEHandler.getInstance().cancelConnectionRequests();
                    json.put("result", cancelResult);
                    addResultDescription(cancelResult, json);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_SET_NOTIFY:
                // Expects a list of [deviceId, serviceUuid, characteristicUuid, flag]. The id is
                // upper-cased with Locale.US so it does not depend on the device locale. A list
                // with fewer than four entries throws IndexOutOfBoundsException, which is reported
                // as "error".
                List<String> notifyObj = (List<String>) msg.obj;
                try {
                    String id = notifyObj.get(0);
                    id = id.toUpperCase(Locale.US);
                    String suuid = notifyObj.get(1);
                    String cuuid = notifyObj.get(2);
                    boolean enable;
                    // Only the exact string "0" disables notification. Any other flag, such as
                    // "1", "false" or "", enables it.
                    if("0".equals(notifyObj.get(3))) {
                        enable = false;
                    } else {
                        enable = true;
                    }
                    json.put("action", BLEHandler.ACTION_SET_NOTIFY);
                    json.put("value", id + ", " + suuid + ", " + cuuid + ", " + enable);
                    json.put("serviceId", serviceIdCounter);
                    
                    int notifyResult = BLEHandler.getInstance().setNotify(id, suuid, cuuid, enable);
                    json.put("result", notifyResult);
                    // "did" carries the upper-cased id, for example "aa:bb" becomes "AA:BB", so
                    // clients can match the reply to a device.
                    json.put("did", id);
                    // The service UUID is saved only on success, so a failed notify request keeps
                    // the previously saved UUID.
                    if (notifyResult == BLEHandler.SUCCESS) {
                        setUUID(suuid);
                    }
                    addResultDescription(notifyResult, json);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_READ:
                List<String> readObj = (List<String>) msg.obj;
                try {
                    String id = readObj.get(0);
                    id = id.toUpperCase(Locale.US);
                    String suuid = readObj.get(1);
                    String cuuid = readObj.get(2);
                    json.put("action", BLEHandler.ACTION_READ);
                    json.put("value", id + ", " + suuid + ", " + cuuid);
                    json.put("serviceId", serviceIdCounter);
                    // The status carries only the result code returned by read.
                    int readResult = BLEHandler.getInstance().read(id, suuid, cuuid);
                    json.put("result", readResult);
                    addResultDescription(readResult, json);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                
                break;
            case BLEHandler.ACTION_WRITE:
                List<String> writeObj = (List<String>) msg.obj;
                try {
                    String id = writeObj.get(0);
                    id = id.toUpperCase(Locale.US);
                    String suuid = writeObj.get(1);
                    String cuuid = writeObj.get(2);
                    json.put("action", BLEHandler.ACTION_WRITE);
                    json.put("deviceId", id);
                    json.put("suuid", suuid);
                    json.put("cuuid", cuuid);
                    json.put("serviceId", serviceIdCounter);
                    // "desc" first holds the raw byte-list string. addResultDescription overwrites
                    // it once write returns, so the raw form survives only if an exception stops
                    // the case before that.
                    json.put("desc", writeObj.get(3).toString());
                    // Parses a list string such as "[1, 2, 300]": the brackets are stripped, the
                    // text is split on ", ", and each part is read as an int and cast to byte,
                    // giving 1, 2, 44 (300 wraps modulo 256). An empty list "[]" leaves one empty
                    // part, so parseInt throws and write is never called.
                    String[] strings = writeObj.get(3).replace("[", "").replace("]", "").split(", ");
                    byte[] byteArr = new byte[strings.length];
                    for (int i = 0; i < strings.length; i++) {
                        byteArr[i] = (byte) Integer.parseInt(strings[i]);
                        // Only the first five bytes are echoed, as value0 to value4, which keeps
                        // the status small for long payloads.
                        if (i < 5) {
                            json.put("value" + i, byteArr[i]);    
                        }
                    }
                    // Unlike read and setNotify, write takes UUID objects, so both UUID strings go
                    // through uuidFromString first.
                    int writeResult = BLEHandler.getInstance().write(id, BLEHandler.getInstance().uuidFromString(suuid), BLEHandler.getInstance().uuidFromString(cuuid), byteArr);
                    json.put("result", writeResult);
                    addResultDescription(writeResult, json);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                break;
            case BLEHandler.ACTION_SEND_PAIRING_REQUEST:
                List<String> pairingObj = (List<String>) msg.obj;
                try {
                    String id = pairingObj.get(0);
                    id = id.toUpperCase(Locale.US);
                    String suuid = pairingObj.get(1);
                    String cuuid = pairingObj.get(2);
                    json.put("action", BLEHandler.ACTION_SEND_PAIRING_REQUEST);
                    json.put("value", id + ", " + suuid + ", " + cuuid);
                    json.put("serviceId", serviceIdCounter);
                    
                    int pairingResult = BLEHandler.getInstance().sendPairingRequest(id, suuid, cuuid);

                    json.put("result", pairingResult);
                    json.put("did", id);
                    // Same rule as notify: the service UUID is saved only when the pairing request
                    // returns SUCCESS.
                    if (pairingResult == BLEHandler.SUCCESS) {
                        setUUID(suuid);
                    }
                    addResultDescription(pairingResult, json);
                } catch (Exception e) {
                    addErrorDescription(json, e);
                }
                sendActionStatus(json.toString());
                
                break;
            default:
                // Unknown action codes go to the base Handler, which does nothing with them, so no
                // status is sent.
                super.handleMessage(msg);
            }
        }
    }

    
    
    /**
     * Writes a readable name for a BLEHandler result code under "desc". Failures to add the name
     * are only logged, so the caller still sends the status.
     */
    private void addResultDescription (int p_result, JSONObject p_json) {
        try {
            switch (p_result) {
            case BLEHandler.ERROR_BLE_NOT_ENABLED:
                p_json.put("desc", "ERROR_BLE_NOT_ENABLED");
                break;
            case BLEHandler.ERROR_BLE_OPERATION_FAILED:
                p_json.put("desc", "ERROR_BLE_OPERATION_FAILED");
                break;
            case BLEHandler.ERROR_BLE_DEVICE_ALREADY_CONNECTED:
                p_json.put("desc", "ERROR_BLE_DEVICE_ALREADY_CONNECTED");
                break;
            case BLEHandler.ERROR_BLE_DEVICE_NOT_CONNECTED:
                p_json.put("desc", "ERROR_BLE_DEVICE_NOT_CONNECTED");
                break;
            case BLEHandler.ERROR_BLE_INVALID_SERVICE_UUID:
                p_json.put("desc", "ERROR_BLE_INVALID_SERVICE_UUID");
                break;
            case BLEHandler.ERROR_BLE_INVALID_CHARACTERISTIC_UUID:
                p_json.put("desc", "ERROR_BLE_INVALID_CHARACTERISTIC_UUID");
                break;
            // Any code not listed above, BLEHandler.SUCCESS included, is labelled "SUCCESS".
            default:
                p_json.put("desc", "SUCCESS");
                break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Puts the exception message under "error" so the client learns why the action failed, and
     * logs it as well.
     */
    private void addErrorDescription (JSONObject p_json, Exception p_exception) {
        String errorDesc = p_exception.getMessage();
        Logger.debug(errorDesc);
        try {
            p_json.put("error", errorDesc);
        } catch (Exception e) {
            Logger.error(errorDesc);
        }
    }

    /**
     * get previously used UUID (serviceId)
     * 
     * @return String UUID
     */
    public String getUUID() {
        // Returns "" when no UUID has been saved or after deleteUUID, so a background start may
        // scan with an empty UUID.
        String uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("UUID", "");
        Logger.debug(getClass().getName() + " getUUID: " + uuid + ", SERIVCE_ID: " + serviceIdCounter);
        return uuid;
    }

    /**
     * set / save UUID for further access
     * 
     * @param p_uuid
     */
    public void setUUID(String p_uuid) {
        Logger.debug(getClass().getName() + " setUUID: " + p_uuid + ", SERIVCE_ID: " + serviceIdCounter);
        // commit writes synchronously, so the UUID is stored before the scan or next command
        // starts.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("UUID", p_uuid).commit();
    }

    public void deleteUUID() {
        Logger.debug(getClass().getName() + " deleteUUID, SERIVCE_ID: " + serviceIdCounter);
        // Removes the key entirely, so getUUID falls back to its "" default.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("UUID").commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // All client commands come in through this Messenger's binder and are handled by
        // IncomingHandler.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent mIntent) {
        Logger.debug(getClass().getName() + " onUnbind");
        return super.onUnbind(mIntent);
    }


    @Override
    public void onCreate() {
        Logger.debug(getClass().getName() + " onCreate");
        // Only sets the flag; BLEHandler is initialised later, in onStartCommand.
        isRunning = true;
    }
    
    public static boolean isRunning() {
        Logger.debug("isRunning: " + isRunning);
        return isRunning;
    }

    @Override
    public void onDestroy() {
        Logger.debug(getClass().getName() + " onDestroy");
        super.onDestroy();
        // BLEHandler is finalised before the running flag is cleared, so isRunning() stays true
        // until cleanup has returned.
        BLEHandler.getInstance().finalise(true);
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(getClass().getName() + " onStartCommand: START_MODE = " + START_MODE);

        // a null intent means the system restarted the service without the extension
        IS_BACKGROUND_MODE = intent == null;
        // Called on every start, not only the first, and hands this service to BLEHandler as its
        // StatusSender.
        BLEHandler.getInstance().initialise(this);

        if (IS_BACKGROUND_MODE) {
            Logger.debug(getClass().getName() + " running as background service...");
            // The service UUID saved by an earlier scan, notify or pairing request decides what
            // the restarted service scans for.
            String uuid = getUUID();
            Logger.debug(getClass().getName() + " startScan() for " + uuid);
            BLEHandler.getInstance().startScan(uuid);
        } else {
            Logger.debug(getClass().getName() + " running with ExtensionContext...");

        }
        // The base result is ignored; START_MODE alone decides restart behaviour.
        super.onStartCommand(intent, flags, startId);
        return START_MODE;
    }

    public void sendActionStatus(String obj) {
        // A null status is never sent; the loop still runs, but no client receives anything.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            if(obj !=  null){
                try {
                    mClients.get(i).send(Message.obtain(null, MSG_STATUS, obj));
                } catch (RemoteException e) {
                    // The client is dead. Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    mClients.remove(i);
                }
            }
        }
    }

}
