/*
 * Drives Android Bluetooth LE for a hosting service: it scans for advertising devices, connects
 * over GATT, starts pairing, reads, writes and switches on notifications, and reports outcomes as
 * JSON strings through the StatusSender that initialise() stores. getInstance() hands out one
 * shared handler, and initialise() must run before the other methods, since they use the stored
 * service, adapter, callbacks and device lists. finalise() tears these down again. Commands return
 * SUCCESS or a negative ERROR_ code at once, while results arrive later on GattCallback, the scan
 * callbacks or the broadcast receiver. Those handlers update the NativeBleDevice entries in
 * knownDevices and emit action messages. In background mode, discovery triggers connect() and a
 * finished connection triggers setNotify() instead of messages.
 */
package de.veldaren.bleane;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import de.veldaren.bleane.services.MyNotificationService;
import de.veldaren.bleane.utils.AdvPackageParser;
import de.veldaren.bleane.utils.GattAttributes;
import de.veldaren.bleane.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class BLEHandler {

	/**
	 * JSON key for the action code in every message this class builds; the ACTION_ constants below
	 * supply those codes.
	 */
	public static final String ACTION = "action";
	public static final int ACTION_CANCEL_CONNECTION_REQUESTS = 10;
	public static final int ACTION_CHECK_IDS = 6;
	public static final int ACTION_CONNECTION_REQUESTS_CANCELED = 30;
	public static final int ACTION_CONNECT_DEVICE = 8;
	public static final int ACTION_DATA_RECEIVED = 15;
	public static final int ACTION_DATA_SEND = 16;
	public static final int ACTION_DEVICE_CONNECTED = 17;
	public static final int ACTION_DEVICE_DISCONNECTED = 23;
	public static final int ACTION_DEVICE_DISCOVERED = 14;
	public static final int ACTION_DEVICE_NOT_PAIRED = 21;
	public static final int ACTION_DEVICE_NOT_UNPAIRED = 20;
	public static final int ACTION_DEVICE_PAIRED = 19;
	public static final int ACTION_DEVICE_UNPAIRED = 18;
	public static final int ACTION_DISCONNECT_DEVICE = 9;
	public static final int ACTION_ENABLED_STATE_CHANGED = 27;
	public static final int ACTION_ERROR = 24;
	public static final int ACTION_GET_PAIRED_DEVICES = 3;
	public static final int ACTION_GET_PAIRED_DEVICES_READY = 31;
	public static final int ACTION_IDS_CHECKED = 25;
	public static final int ACTION_INFO = 26;
	public static final int ACTION_PAIRE_DEVICE = 7;
	public static final int ACTION_PAIRING_REQUEST = 22;
	public static final int ACTION_PERMISSION_DENIED = 32;
	public static final int ACTION_READ = 12;
	public static final int ACTION_REGISTER_CLIENT = 1;
	public static final int ACTION_SCANNING_STATE_CHANGED = 29;
	public static final int ACTION_SELECTED_STATE_CHANGED = 28;
	public static final int ACTION_SEND_PAIRING_REQUEST = 33;
	public static final int ACTION_SET_NOTIFY = 11;
	public static final int ACTION_START_SCAN = 4;
	public static final int ACTION_STOP_SCAN = 5;
	public static final int ACTION_UNREGISTER_CLIENT = 2;
	public static final int ACTION_WRITE = 13;
	/**
	 * JSON keys for the outgoing messages. SERVICE_UUID and CHARACTERISTIC_UUID are also
	 * shared-preference keys: setNotify and sendPairingRequest store the last UUIDs under them,
	 * and deviceConnected reads them back in background mode.
	 */
	private static final String CHARACTERISTIC_UUID = "cuuid";
	private static final String DATA = "data";
	public static final String DESC = "desc";
	public static final String DEVICE_ID = "did";
	private static final String DEVICE_NAME = "name";
	private static final String DEVICE_SRDATA = "srdata";
	private static final String DEVICE_UUID = "uuid";
	private static final String ENABLED_STATE = "enabledState";
	public static final String ERROR = "error";
	/**
	 * Every error code is negative and SUCCESS is 0, which lets the GATT methods treat any result
	 * >= 0 from isReadyForGattOperation as ready to proceed.
	 */
	public static final int ERROR_BLE_ALREADY_ENABLED = -13;
	public static final int ERROR_BLE_CONNECT_FAILED = -7;
	public static final int ERROR_BLE_DEVICE_ALREADY_CONNECTED = -5;
	public static final int ERROR_BLE_DEVICE_NOT_CONNECTED = -6;
	public static final int ERROR_BLE_DEVICE_NOT_CONTAINING_SPECIFIED_CHARACTERISTIC_OR_SERVICE = -14;
	public static final int ERROR_BLE_DEVICE_UNKNOWN = -17;
	public static final int ERROR_BLE_DISCONNECT_FAILED = -8;
	public static final int ERROR_BLE_INVALID_CHARACTERISTIC_UUID = -16;
	public static final int ERROR_BLE_INVALID_DEVICE_ID = -4;
	public static final int ERROR_BLE_INVALID_SERVICE_UUID = -15;
	public static final int ERROR_BLE_NOT_ENABLED = -2;
	public static final int ERROR_BLE_NOT_SUPPORTED = -1;
	public static final int ERROR_BLE_OPERATION_FAILED = -3;
	public static final int ERROR_BLE_OPERATION_NOT_SUPPORTED = -20;
	public static final int ERROR_BLE_READ_FAILED = -11;
	public static final int ERROR_BLE_START_SCAN_FAILED = -18;
	public static final int ERROR_BLE_STILL_SCANNING = -21;
	public static final int ERROR_BLE_STOP_SCAN_FAILED = -19;
	public static final int ERROR_BLE_WRITE_FAILED = -12;
	private static final String ERROR_CODE = "err";
	private static final String IDS = "ids";
	private static final String INFO = "info";
	private static final String MSG = "msg";
	private static final String PAIRED_DEVICEIDS = "pdids";
	private static final String PAIRING_VARIANT = "variant";
	private static final String PRIMARY_SERVICE_UUID = "psuuid";
	public static final String RESULT = "result";
	private static final String SCANNING_STATE = "scanningState";
	private static final String SELECTED_STATE = "selectedState";
	private static final String SERVICE_UUID = "suuid";
	public static final int SUCCESS = 0;
	public static final String VALUE = "value";

	/**
	 * The one shared handler, created lazily by getInstance().
	 */
	private static BLEHandler _bleHandler;
	/**
	 * Cache for isBleSupported. While this flag is true, the next call queries the package manager
	 * and clears the flag; initialise() sets it true again so each session checks afresh.
	 */
	private static boolean bleSupportedChangedFlag = true;
	private static boolean bleSupportedFlag = false;
	private static boolean bleEnabledFlag = false;
	/**
	 * Template for four-character service and characteristic ids: uuidFromString puts the id in
	 * place of xxxx, and stringFromUUID reverses that. For example, "abcd" becomes
	 * 0000abcd-0000-1000-8000-00805f9b34fb.
	 */
	private static final String baseUUID   = "0000xxxx-0000-1000-8000-00805f9b34fb";

	/**
	 * Created in initialise() only when BLE is supported. Which scan callback exists depends on
	 * the SDK level, matching the branch startScan and stopScan take.
	 */
	private GattCallback gattCallback;
	private LeScanCallback leScanCallback;
	private ScanCallback scanCallback;

	/**
	 * Devices that connect() or a scan has added, kept across scans until finalise(). GATT
	 * callbacks look up their device here by address, and an event for a device not in this list
	 * is only logged.
	 */
	public NativeBleDeviceList knownDevices;
	/**
	 * Devices reported during the current scan. startScan replaces the list, so a device can be
	 * reported again in each new scan, and paireDevice accepts only devices found here.
	 */
	private static NativeBleDeviceList discoveredDevices;

	public LocationManager mLocationManager;
	public BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothDevice connectedDevice;

	/**
	 * Service UUIDs the current scan filters on, or null when no scan runs. onScanDevice treats
	 * null or an empty list as accepting any advertised primary service.
	 */
	private List<String> serviceUUIDs;

	/**
	 * Both static fields hold the same object, assigned in initialise(). Each status method sends
	 * through statusSender inside a try block, so a call before initialise() only prints a stack
	 * trace.
	 */
	private static Service service;
	private static StatusSender statusSender;
	/**
	 * True only when initialise() registered mReceiver, so finalise(true) unregisters it only in
	 * that case.
	 */
	private boolean receiverRegistered = false;

	/**
	 * True once initialise() ran, false again after finalise(true).
	 */
	public static boolean initialized = false;

	/**
	 * A service that initialises the handler gets its status messages.
	 */
	public interface StatusSender {
		/**
		 * Receives each message as a JSON object string holding the ACTION code, a serviceId and
		 * the keys specific to that action.
		 */
		void sendActionStatus(String status);
	}
	
	/**
	 * Returns the shared handler, creating it on the first call. Most state, including the device
	 * list used in onScanDevice, lives in static fields shared with it.
	 */
	public static BLEHandler getInstance(){
		if (_bleHandler == null)
			_bleHandler = new BLEHandler();
		return _bleHandler;
	}

	/**
	 * Answers from the cached flag unless a recheck is pending. Otherwise SDK levels below 18
	 * count as unsupported without asking, and later ones ask the package manager for the BLE
	 * feature; the answer is cached and logged.
	 */
	public static boolean isBleSupported(Context context){
		if (!bleSupportedChangedFlag){
			return bleSupportedFlag;
		} else {
			bleSupportedFlag = false;
			if (Build.VERSION.SDK_INT >= 18) {
				bleSupportedFlag = context
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			}
			bleSupportedChangedFlag = false;
			ExtensionContext.debug(context.getClass().getName(), "isBleSupported: " + bleSupportedFlag);
			return bleSupportedFlag;
		}
	}

	/**
	 * Queried fresh on every call. It is false when the Bluetooth system service or its adapter is
	 * missing, and otherwise the adapter's enabled state. Most commands call this first and return
	 * ERROR_BLE_NOT_ENABLED when it is false.
	 */
	public static boolean isBleEnabled(Context context){
		bleEnabledFlag = false;
		BluetoothManager bluetoothManager =
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null){
			BluetoothAdapter tempBluetoothAdapter = bluetoothManager.getAdapter();
			if (tempBluetoothAdapter != null){
					bleEnabledFlag = tempBluetoothAdapter.isEnabled();
			}
		}
		ExtensionContext.debug(context.getClass().getName(), "isBleEnabled: " + bleEnabledFlag);
		return bleEnabledFlag;
	}

	/**
	 * A string longer than four characters is parsed as a full UUID, and UUID.fromString throws
	 * IllegalArgumentException on a malformed one. A shorter string is put into baseUUID, so
	 * "abcd" gives 0000abcd-0000-1000-8000-00805f9b34fb. A null argument throws at the length
	 * call.
	 */
	public UUID uuidFromString(String uuid){
		if (uuid.length() > 4){
			return UUID.fromString(uuid);
		} else {
			return UUID.fromString(baseUUID.replace("xxxx", uuid));
		}
	}

	/**
	 * Inverse of uuidFromString. It masks characters 4 to 7 of the canonical text with xxxx, and
	 * if the rest then matches baseUUID it returns only those four characters. For example,
	 * 0000abcd-0000-1000-8000-00805f9b34fb gives "abcd", while any UUID not built on the base
	 * comes back in full.
	 */
	private String stringFromUUID(UUID uuid){
		String s = uuid.toString();
		String baseUUIDPart = s.substring(0,4) + "xxxx" + s.substring(8,s.length());
		if (areUUIDsEquals(baseUUIDPart, baseUUID)){
			s = s.substring(4,8);
		}
		return s;
	}

	/**
	 * Compares case-insensitively, lower-casing with Locale.US so the result does not depend on
	 * the device language. A null on either side gives false, even when both are null.
	 */
	public boolean areUUIDsEquals(String uuid1, String uuid2){
		if (uuid1 != null && uuid2 != null){
			return uuid1.toLowerCase(Locale.US).equals(uuid2.toLowerCase(Locale.US));
		} else {
			return false;
		}
	}

	
	/**
	 * Takes a Service that is also a StatusSender, so one object serves as the Android context and
	 * as the message sink. It resets the device lists and scan filter, forces a fresh support
	 * check, and replaces the callbacks. The callbacks, adapter and receiver are set up only when
	 * BLE is supported, yet initialized becomes true either way.
	 */
	public <S extends Service & StatusSender> void initialise(S newService){
		service = newService;
		statusSender = newService;

		// info() sends through statusSender, which is why the service is stored before the first
		// log line.
		info("BLEHandler initialise called... Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
		info("BLEHandler BACKGROUND_MODE: "+BLEService.IS_BACKGROUND_MODE);

		// Both lists start empty; connect() and onScanDevice fill them.
		knownDevices = new NativeBleDeviceList();
		discoveredDevices = new NativeBleDeviceList();
		serviceUUIDs	  = null;

		bleSupportedChangedFlag = true;

		if (gattCallback != null) {
			gattCallback = null;
		}
		if (leScanCallback != null) {
			leScanCallback = null;
		}
		if (scanCallback != null) {
			scanCallback = null;
		}

		if(isBleSupported(newService)){
			gattCallback = new GattCallback();

			// Below SDK 21 (LOLLIPOP), scanning uses the adapter's startLeScan with
			// LeScanCallback; from 21 on it uses BluetoothLeScanner with ScanCallback. Only the
			// callback for the current level is created.
			if (Build.VERSION.SDK_INT < 21) {
				leScanCallback = new LeScanCallback();
				info("BLEHandler LeScanCallback created");
			} else {
				scanCallback	= new ScanCallback();
				info("BLEHandler ScanCallback created");
			}

			// The adapter and receiver are set up only while no adapter is held. A repeated
			// initialise() without finalise(true) keeps the existing adapter and receiver
			// registration.
			if (mBluetoothAdapter == null){
				mBluetoothManager = (BluetoothManager)service.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = mBluetoothManager.getAdapter();

				// A failure while registering is only reported as an info message, and
				// receiverRegistered then stays false.
				try{
					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // BT Adapter eingeschaltet/ausgeschaltet
					filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); // Pairing (und unpairing)
					// ACTION_PAIRING_REQUEST is a public broadcast only from API 19 (KITKAT) on.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST); // Pairing Anfrage
					}
					// MyNotificationService receives these intents itself and hands them on
					// through handleIntent.
					if (!(service instanceof MyNotificationService)) {
						// Registered on the application context, which finalise(true) also uses to
						// unregister.
						service.getApplicationContext().registerReceiver(mReceiver, filter);
						receiverRegistered = true;
					}
				} catch(Exception e){
					info("Fehler beim erstellen des Broadcast Receivers: "+e.getMessage());
				}
			}
		}
		initialized = true;
	}

	/**
	 * Handles an adapter, bond or pairing intent that a service received, as mReceiver does.
	 */
	public void handleIntent(Intent intent){
		// The receiver never reads its context argument, so passing the stored service works
		// whether or not mReceiver was registered.
		mReceiver.onReceive(service, intent);
	}


	/**
	 * Turns three broadcast actions into status messages. Any other action matches no branch and
	 * produces only the log line; intent.getAction() must not be null.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    info("BLEHandler > BroadcastReceiver > ACTION: "+action);

		    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields BluetoothAdapter.ERROR, which matches no case, so nothing
				// further happens.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
		        switch (state) { // Diverse Änderungen
				// On both OFF and ON, every known device's gatt is closed and dropped and its
				// flags reset. The next connect() therefore takes the connectGatt branch instead
				// of calling connect() on an old gatt.
				case BluetoothAdapter.STATE_OFF:
					bleEnabledStateChanged(false);

					for(NativeBleDevice bleDevice : knownDevices){
						BluetoothGatt gatt = bleDevice.getBluetoothGatt();
						if(gatt != null){
							gatt.close();
							bleDevice.setBluetoothGatt(null);
						}
						bleDevice.setConnecting(false);
						// Reset so that a disconnection after a later connect is reported again.
						bleDevice.disconnectionAlreadyNotified = false;
					}
					break;
				// Transitional states are ignored; only the final OFF or ON is reported.
				case BluetoothAdapter.STATE_TURNING_OFF: break;
				case BluetoothAdapter.STATE_ON:
					bleEnabledStateChanged(true);

					for(NativeBleDevice bleDevice : knownDevices){
						BluetoothGatt gatt = bleDevice.getBluetoothGatt();
						if(gatt != null){
							gatt.close();
							bleDevice.setBluetoothGatt(null);
						}
						bleDevice.setConnecting(false);
						bleDevice.disconnectionAlreadyNotified = false;
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON: break;
		        }

		    } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
				// Bonded
				// Unpaired
				final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				final int prevbondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

				info("[ACTION_BOND_STATE_CHANGED] state:"+bondState(prevbondState)+" => "+bondState(bondState));

				// Only three transitions produce messages: BONDING to BONDED is reported as
				// paired, and BONDED to NONE or BONDING to NONE as not paired. For example, NONE
				// to BONDING sends nothing.
				if (bondState == BluetoothDevice.BOND_BONDED && prevbondState == BluetoothDevice.BOND_BONDING ){
					info("[ACTION_BOND_STATE_CHANGED] [BOND_BONDED] finish");
					// The service UUID argument is passed as null; devicePaired does not use it.
					devicePaired(bluetoothDevice.getAddress(), null);
				} else if (bondState == BluetoothDevice.BOND_NONE && prevbondState == BluetoothDevice.BOND_BONDED){
					info("[ACTION_BOND_STATE_CHANGED] [BOND_NONE] cancel 1");
					deviceNotPaired(bluetoothDevice.getAddress(), null);
				} else if (bondState == BluetoothDevice.BOND_NONE && prevbondState == BluetoothDevice.BOND_BONDING ){
					info("[ACTION_BOND_STATE_CHANGED] [BOND_NONE] cancel 2");
					deviceNotPaired(bluetoothDevice.getAddress(), null);
				}

			} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
				info("[ACTION_PAIRING_REQUEST] ");

		    	// Checked again because handleIntent can deliver intents that did not pass the
		    	// receiver's version-dependent filter.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					String pairingVariant = "unknown";

					// Only the PIN and passkey-confirmation variants get names. Any other variant,
					// or a missing extra (ERROR), is sent as "unknown".
					final int pairingVariant_ = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

					if (pairingVariant_ == BluetoothDevice.PAIRING_VARIANT_PIN){
						pairingVariant = "pin";
					} else if (pairingVariant_ == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION){
						pairingVariant = "passkey";
					}

		    		pairingRequest(bluetoothDevice.getAddress(), pairingVariant);
				}
			}
		}

		// Defines a textual description based on the Bluetooth bond state
		private String bondState(int state){
			// Used only for the log line; a missing extra (ERROR) prints as "unknown".
			String str = "unknown";
			switch (state){
				case BluetoothDevice.BOND_NONE:			str = "none";	break;
				case BluetoothDevice.BOND_BONDING: 		str = "bonding";break;
				case BluetoothDevice.BOND_BONDED: 		str = "bonded";	break;
			}
			return str;
		}
	};

	/**
	 * Must follow initialise(), since it iterates knownDevices and stopScan uses the stored
	 * service. It stops scanning, disconnects and closes every gatt, then empties the lists.
	 * Without shutDown, the adapter, callbacks and receiver stay, so commands still work
	 * afterwards. With shutDown it also unregisters the receiver and drops the adapter, so the
	 * next initialise() sets them up again.
	 */
	public void finalise(boolean shutDown){
		info("BLEHandler finalise called");
		
		// Scan stoppen
		stopScan();
		
		// Connected devices disconnecten
		for(NativeBleDevice bleDevice: knownDevices){
			BluetoothGatt gatt = bleDevice.getBluetoothGatt();
			if(gatt != null) {
				if (bleDevice.isConnected() || bleDevice.isConnecting()) {
					// The flag is set before disconnect() and the disconnection is reported here,
					// so a STATE_DISCONNECTED callback for this device does not send a second
					// message.
					bleDevice.disconnectionAlreadyNotified = true;
					gatt.disconnect();
					deviceDisconnected(bleDevice.getId());
				}
				// Idle gatts are closed as well, so no open gatt outlives the list reset below.
				gatt.close();
				bleDevice.setBluetoothGatt(null);
			}
			bleDevice.setConnecting(false);
		}
		
		// Liste leeren
		knownDevices = new NativeBleDeviceList();
		discoveredDevices = new NativeBleDeviceList();
		serviceUUIDs = null;
		connectedDevice = null;

		// Only a full shutdown releases the receiver and the adapter; a plain finalise keeps them
		// for reuse.
		if (shutDown){
			if (receiverRegistered) {
				service.getApplicationContext().unregisterReceiver(mReceiver);
				receiverRegistered = false;
			}
			mBluetoothManager = null;
			mBluetoothAdapter = null;
			initialized = false;
		}
	}

	/**
	 * A notification's title and text for the device, each as UTF-8 bytes (0..255) followed by a
	 * 0 byte; null when it has neither.
	 */
	public static ArrayList<Integer> encodeIDFreeTriNotification(StatusBarNotification sbn){
		CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
		if (title == null && text == null){
			return null;
		}
		ArrayList<Integer> data = new ArrayList<Integer>();
		// Each part ends with a 0 even when it is missing. For example, title "Hi" with no text
		// gives [72, 105, 0, 0].
		for (CharSequence part : new CharSequence[]{title, text}){
			if (part != null){
				for (byte b : part.toString().getBytes(StandardCharsets.UTF_8)){
					// The & 0xff mask turns the negative bytes of multi-byte UTF-8 characters into
					// 128..255, so "ä" gives 195, 164.
					data.add(b & 0xff);
				}
			}
			data.add(0);
		}
		return data;
	}

	/**
	 * Sends the adapter's bonded devices as an ACTION_GET_PAIRED_DEVICES_READY message, and does
	 * nothing when BLE is unsupported. Any exception, for example a null adapter before
	 * initialise(), is only logged, and then no message is sent.
	 */
	public void getPairedDevices(){

		if(isBleSupported(service)){
			try{
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

				JSONArray jsonDevices = new JSONArray();

				info("[pairedDevices] "+pairedDevices.size()+" :: "+pairedDevices.toString());

				// An empty bonded set still sends a message with an empty array.
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {

						JSONObject jsonDevice = new JSONObject();

						info("[DEVICE] " + device.getAddress()+" :: "+device.getBondState()+" :: "+device.getName());

						try {

							// Each entry holds the lower-cased address, bond state, name, type,
							// and the first cached UUID of the device, or an empty string when
							// none is cached.
							String uuid = "";

							ParcelUuid[] deviceUuids = device.getUuids();
							if (deviceUuids != null && deviceUuids.length > 0) {
								uuid = deviceUuids[0].toString();
							}

							jsonDevice.put("adress", device.getAddress().toLowerCase());
							jsonDevice.put("bondstate", device.getBondState());
							jsonDevice.put("name", device.getName());
							jsonDevice.put("type", device.getType());
							jsonDevice.put("uuid", uuid);

							jsonDevices.put(jsonDevice);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				info("[pairedDevices] "+jsonDevices.toString());

				pairedDevices(jsonDevices);
			} catch(Exception e){
				Logger.error("Something went wrong while trying getPairedDevices()... ");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scans for one service UUID. The discovered list is reset so every device may be reported
	 * again, and serviceUUIDs is set before the scan starts because onScanDevice filters against
	 * it. Only the pre-21 startLeScan can make this return ERROR_BLE_OPERATION_FAILED. The newer
	 * scanner's startScan returns nothing, so that path returns SUCCESS.
	 */
	@SuppressLint("InlinedApi")
	public int startScan(String serviceUUID){

		int result = SUCCESS;
		boolean success;

		discoveredDevices = new NativeBleDeviceList();
		serviceUUIDs = new ArrayList<String>();
		serviceUUIDs.add(serviceUUID);

		info("BLEHandler startScan(): "+serviceUUID);

		// The pre-21 scan has no filter; onScanDevice does the UUID matching for both paths.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
		    success = mBluetoothAdapter.startLeScan(leScanCallback);
		    if(success){
				result = SUCCESS;
			} else {
		    	result = ERROR_BLE_OPERATION_FAILED;
			}
		} else {
			BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

			List<ScanFilter> filters = new ArrayList<ScanFilter>();

			if (serviceUUIDs != null){
				for (String uuid : serviceUUIDs){
					info("BLEHandler add scan filter, uuid: "+uuid);
					ScanFilter.Builder builder = new ScanFilter.Builder();
					// Four-character ids are expanded through uuidFromString, so the filter "abcd"
					// matches the service 0000abcd-0000-1000-8000-00805f9b34fb.
					ParcelUuid parcelUuid = new ParcelUuid(uuidFromString(uuid));
					builder.setServiceUuid(parcelUuid);
					ScanFilter filter = builder.build();
					filters.add(filter);
				}
			}

			ScanSettings.Builder sbuilder = new ScanSettings.Builder();

			// Balanced mode trades discovery speed against power use.
			sbuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

			ScanSettings settings = sbuilder.build();

			info("BLEHandler startScan with filter, setScanMode: ScanSettings.SCAN_MODE_BALANCED");

			scanner.startScan(filters, settings, scanCallback);
		}

		// The scanning message goes out only when the start succeeded.
		if(result == SUCCESS){
			scanningStateChanged(true);
			info("BLEHandler started scanning");
		} else {
			info("BLEHandler start scanning failed");
		}

		return result;
	}
	
	/**
	 * Does nothing while Bluetooth is off: serviceUUIDs then stays set and no scanning-state
	 * message is sent. Otherwise it reports scanning stopped even if no scan was running. Called
	 * by finalise() and by onScanDevice after its first filter match.
	 */
	public void stopScan() {
		info("BLEHandler stopScan called");

		if (isBleEnabled(service)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mBluetoothAdapter.stopLeScan(leScanCallback);
			} else {
				BluetoothLeScanner mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
				mLEScanner.stopScan(scanCallback);
			}

			// Once this is null, a scan result that still arrives is matched against any primary
			// service in onScanDevice.
			serviceUUIDs = null;

			scanningStateChanged(false);
		}
	}

	/**
	 * Keeps the ids that are valid MAC addresses once upper-cased, so "aa:bb:cc:dd:ee:ff" passes
	 * and a dash-separated form does not. idsChecked then sends them lower-cased. Nothing is sent
	 * when BLE is unsupported.
	 */
	public void checkIDs(List<String> ids){
		if(isBleSupported(service)) {
			info("BLEHandler checkIDs called");

			List<String> validIds = new ArrayList<String>();

			for(String id : ids){
				if(BluetoothAdapter.checkBluetoothAddress(id.toUpperCase(Locale.US))){
					validIds.add(id);
				}
			}

			idsChecked(validIds);
		}
	}

	/**
	 * The device must come from the current scan's discoveredDevices, else it returns false.
	 * createBond() only starts bonding, and the outcome arrives later through the bond-state
	 * broadcast.
	 */
	public boolean paireDevice(String deviceId){
		info("BLEHandler paireDevice called");

		if (!isBleEnabled(service)){
			return false;
		}

		NativeBleDevice bleDevice = discoveredDevices.findDevice(deviceId);
		if (bleDevice == null){
			return false;
		}

		// Returns createBond()'s immediate answer; the paired or not-paired message comes later
		// from mReceiver.
		return bleDevice.getBluetoothDevice().createBond();
	}

	/**
	 * Validates the id and adds the device to knownDevices if it is new. It then either reuses the
	 * device's gatt through gatt.connect() or opens a new one with connectGatt. SUCCESS means only
	 * that the attempt started; the outcome arrives in GattCallback.onConnectionStateChange. Each
	 * failing step returns its own code: not enabled, invalid id, or operation failed.
	 */
	public int connect(String id){
		info("BLEHandler connect called");
		int result = SUCCESS;

		if (!isBleEnabled(service)){
			Logger.error("connect error > ble is not enabled");
			result = ERROR_BLE_NOT_ENABLED;
		} else {
			Boolean allDevicesAlreadyConnected = true;
			// Upper-cased because checkBluetoothAddress accepts only upper-case hex; the same form
			// is used for lookup and getRemoteDevice.
			String deviceId = id.toUpperCase(Locale.US);
			if (!BluetoothAdapter.checkBluetoothAddress(deviceId)) {
				Logger.error("connect error > checkBluetoothAddress failed "+deviceId);
				return ERROR_BLE_INVALID_DEVICE_ID;
			}

			NativeBleDevice bleDevice = knownDevices.findDevice(deviceId);
			// getRemoteDevice returns an object for any valid address, even one never seen. An
			// existing entry gets its BluetoothDevice refreshed.
			BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceId);
			if (bleDevice == null) {
				allDevicesAlreadyConnected = false;
				bleDevice = new NativeBleDevice(bluetoothDevice, mBluetoothManager);
				knownDevices.add(bleDevice);
			} else {
				bleDevice.setBluetoothDevice(bluetoothDevice);
			}

			info("BLEHandler connect - knownDevices: "+knownDevices.toString());

			if (!bleDevice.isConnected() && !bleDevice.isConnecting()) {
				// Cleared so that the next STATE_DISCONNECTED for this device is reported.
				bleDevice.disconnectionAlreadyNotified = false;
				allDevicesAlreadyConnected = false;
			}

			// The flag only picks this log line; the connect attempt below runs either way.
			if (allDevicesAlreadyConnected) {
				info("device already connected...");
			}

			BluetoothGatt gatt = bleDevice.getBluetoothGatt();
			if (gatt != null) {
				// An existing gatt is reconnected instead of opening a second one for the same
				// device.
				if(!gatt.connect()){
					Logger.error("gatt.connect() failed...");
					return ERROR_BLE_OPERATION_FAILED;
				}

				bleDevice.setConnecting(true);
			} else {
				// autoConnect false requests a direct connection attempt. Every gatt shares
				// gattCallback, which tells devices apart by address.
				BluetoothGatt bluetoothGatt = bleDevice.getBluetoothDevice().connectGatt(service.getApplicationContext(), false,
						gattCallback);

				if(bluetoothGatt != null){
					bleDevice.setConnecting(true);
					info("BLEHandler: connecting device...");
					// Storing the gatt lets read, write, setNotify and disconnect reach it, and
					// lets cancelConnectionRequests close it.
					bleDevice.setBluetoothGatt(bluetoothGatt);
				} else {
					Logger.error("bluetoothGatt is null...");
					return ERROR_BLE_OPERATION_FAILED;
				}
			}
		}

		return result;
	}

	/**
	 * An unknown id returns ERROR_BLE_DEVICE_NOT_CONNECTED. A device that is not connected is
	 * reported disconnected at once and flagged so the callback does not repeat it. A connected
	 * device is only asked to disconnect; its message then comes from the STATE_DISCONNECTED
	 * callback, which also closes the gatt.
	 */
	public int disconnect(String id){
		info("BLEHandler disconnect called");
		int result = SUCCESS;

		if (!isBleEnabled(service)){
			Logger.error("disconnect failed > ble not enabled...");
			result = ERROR_BLE_NOT_ENABLED;
		} else {
			// Upper-cased once here, so the lookup below uses the same form connect() stored.
			id = id.toUpperCase(Locale.US);
			if (!BluetoothAdapter.checkBluetoothAddress(id.toUpperCase(Locale.US))){
				Logger.error("disconnect failed > invalid device id "+id.toUpperCase(Locale.US));
				result = ERROR_BLE_INVALID_DEVICE_ID;
			} else {
				NativeBleDevice bleDevice = knownDevices.findDevice(id);
				if (bleDevice == null) {
					Logger.error("disconnect failed > bleDevice is null");
					result = ERROR_BLE_DEVICE_NOT_CONNECTED;
				} else {
					bleDevice.setConnecting(false);
					BluetoothGatt gatt = bleDevice.getBluetoothGatt();
					if (!bleDevice.isConnected()) {
						if(gatt != null) {
							gatt.disconnect();
						}
						bleDevice.disconnectionAlreadyNotified = true;
						deviceDisconnected(bleDevice.getId());
						info("device already disconnected");
					} else {
						// Cleared so that the STATE_DISCONNECTED callback sends the disconnected
						// message.
						bleDevice.disconnectionAlreadyNotified = false;
						if (gatt != null) {
							gatt.disconnect();
							connectedDevice = null;
						} else {
							Logger.error("disconnect failed > gatt is null");
							return ERROR_BLE_OPERATION_FAILED;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Closes and drops the gatt of every known device that is not connected, which ends pending
	 * connection attempts. Connected devices keep their gatt and only lose the connecting flag. No
	 * message is sent here. onConnectionStateChange also calls this after a successful connect.
	 */
	public int cancelConnectionRequests(){
		info("BLEHandler cancelConnectionRequests called");
		int result = SUCCESS;

		if (!isBleEnabled(service)){
			return ERROR_BLE_NOT_ENABLED;
		} else {
			for(NativeBleDevice bleDevice: knownDevices){
				if(!bleDevice.isConnected()){
					BluetoothGatt gatt = bleDevice.getBluetoothGatt();
					if(gatt != null) {
						gatt.disconnect();
						gatt.close();
						bleDevice.setBluetoothGatt(null);
					} 
					bleDevice.disconnectionAlreadyNotified = false;
				}
				bleDevice.setConnecting(false);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Writes the fixed payload from getPairingData to the given characteristic and stores the
	 * UUIDs in preferences as setNotify does. SUCCESS means the write was queued;
	 * onCharacteristicWrite then reports dataWritten or ERROR_BLE_WRITE_FAILED. The id is looked
	 * up as given, without upper-casing, and Bluetooth's enabled state is not checked first.
	 */
	public int sendPairingRequest(String id, String serviceUUID, String characteristicUUID){
		int result;
		NativeBleDevice bleDevice = knownDevices.findDevice(id);

		if (bleDevice == null){
			result = ERROR_BLE_DEVICE_NOT_CONNECTED;
		} else {
			UUID suuid = uuidFromString(serviceUUID);
			UUID cuuid = uuidFromString(characteristicUUID);
			if(suuid == null){
				result = ERROR_BLE_INVALID_SERVICE_UUID;
			} else if (cuuid == null) {
				result = ERROR_BLE_INVALID_CHARACTERISTIC_UUID;
			} else {
				// commit() writes synchronously, so the values are stored before any later connect
				// reads them in deviceConnected.
				PreferenceManager.getDefaultSharedPreferences(service).edit().putString(SERVICE_UUID, suuid.toString()).commit();
				PreferenceManager.getDefaultSharedPreferences(service).edit().putString(CHARACTERISTIC_UUID, cuuid.toString()).commit();

				result = bleDevice.isReadyForGattOperation(suuid, cuuid);
				if (result >= 0){
					// If the characteristic is missing or the write is refused, the result is
					// ERROR_BLE_OPERATION_FAILED.
					result = ERROR_BLE_OPERATION_FAILED;
					BluetoothGattCharacteristic characteristic = bleDevice.getBluetoothGatt().getService(suuid).getCharacteristic(cuuid);

					if (characteristic != null) {
						boolean writeValue = characteristic.setValue(getPairingData());
						info("write pairing data (characteristic.setValue): " + writeValue);
						// WRITE_TYPE_DEFAULT asks for a write with response, so
						// onCharacteristicWrite follows.
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						boolean success = bleDevice.getBluetoothGatt().writeCharacteristic(characteristic);
						info("bleDevice.getBluetoothGatt().writeCharacteristic: " + success);
						if (success) {
							result = SUCCESS;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds 13 bytes: bytes 0 and 1 are 0, bytes 2 and 3 are 1, bytes 4 and 5 are 0, and bytes 6
	 * to 12 are the seven UTF-8 bytes of the code string.
	 */
	private byte[] getPairingData(){

		byte[] requestData = new byte[13];

		requestData[0] = 0;
		requestData[1] = 0;

		requestData[2] = 1;
		requestData[3] = 1;
		requestData[4] = 0;
		requestData[5] = 0;

		// Only the first seven bytes are copied; a string shorter than seven bytes would throw
		// ArrayIndexOutOfBoundsException.
		byte[] code = "2786661".getBytes(StandardCharsets.UTF_8);

		requestData[6] = code[0];
		requestData[7] = code[1];
		requestData[8] = code[2];
		requestData[9] = code[3];
		requestData[10] = code[4];
		requestData[11] = code[5];
		requestData[12] = code[6];

		return requestData;
	}


	/**
	 * Turns local notification delivery for the characteristic on or off, then writes the matching
	 * descriptor value on the device. Each step runs only if the one before it succeeded. The UUIDs are also stored
	 * for background reconnects.
	 */
	public int setNotify(String id, String serviceUUID, String characteristicUUID, boolean value){
		info("BLEHandler setNotify called");
		int result;

		if (!isBleEnabled(service)){
			result = ERROR_BLE_NOT_ENABLED;
		} else {
			// Upper-cased so that mixed-case ids, such as the raw gatt addresses passed from
			// deviceConnected, match the stored entries.
			id = id.toUpperCase(Locale.US);
			NativeBleDevice bleDevice = knownDevices.findDevice(id);
			if (bleDevice == null){
				result = ERROR_BLE_DEVICE_NOT_CONNECTED;
			} else {
				UUID suuid = uuidFromString(serviceUUID);
				UUID cuuid = uuidFromString(characteristicUUID);
				if(suuid == null){
					result = ERROR_BLE_INVALID_SERVICE_UUID;
				} else if (cuuid == null) {
					result = ERROR_BLE_INVALID_CHARACTERISTIC_UUID;
				} else {
					// Stored so that a background-mode reconnect can call setNotify again through
					// deviceConnected with the same UUIDs.
					PreferenceManager.getDefaultSharedPreferences(service).edit().putString(SERVICE_UUID, suuid.toString()).commit();
					PreferenceManager.getDefaultSharedPreferences(service).edit().putString(CHARACTERISTIC_UUID, cuuid.toString()).commit();

					result = bleDevice.isReadyForGattOperation(suuid, cuuid);
					if (result >= 0) {
						BluetoothGattCharacteristic characteristic = bleDevice.getBluetoothGatt().getService(suuid).getCharacteristic(cuuid);
						// Without the client characteristic configuration descriptor the device
						// cannot be told to notify, so the call fails with
						// ERROR_BLE_OPERATION_FAILED.
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
						if (descriptor == null) {
							result = ERROR_BLE_OPERATION_FAILED;
						} else {
							boolean success = bleDevice.getBluetoothGatt().setCharacteristicNotification(characteristic, value);
							if (success) {
								// The descriptor value must match the local switch:
								// ENABLE_NOTIFICATION_VALUE when turning on,
								// DISABLE_NOTIFICATION_VALUE when turning off.
								success = descriptor.setValue(value ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
										: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
							}
							
							if (success){
								// true means the write was queued; onDescriptorWrite follows, and
								// on SPS_TX it chains a descriptor read.
								success = bleDevice.getBluetoothGatt().writeDescriptor(descriptor);
							} 
							
							if (!success) {
								result = ERROR_BLE_OPERATION_FAILED;
							} else {
								result = SUCCESS;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Queues a characteristic read. The value arrives in onCharacteristicRead as an
	 * ACTION_DATA_RECEIVED message, or as an ERROR_BLE_READ_FAILED error. The id is looked up as
	 * given, without upper-casing.
	 */
	public int read(String id, String serviceUUID, String characteristicUUID){
		info("BLEHandler read called");
		int result;

		if (!isBleEnabled(service)){
			result = ERROR_BLE_NOT_ENABLED;
		} else {
			NativeBleDevice bleDevice = knownDevices.findDevice(id);
			if (bleDevice == null) {
				result = ERROR_BLE_DEVICE_NOT_CONNECTED;
			} else {
				UUID suuid = uuidFromString(serviceUUID);
				UUID cuuid = uuidFromString(characteristicUUID);
				if (suuid == null){
					result = ERROR_BLE_INVALID_SERVICE_UUID;
				} else if (cuuid == null) {
					result = ERROR_BLE_INVALID_CHARACTERISTIC_UUID;
				} else {
					result = bleDevice.isReadyForGattOperation(suuid, cuuid);
					if (result >= 0) {
						BluetoothGattCharacteristic characteristic = bleDevice.getBluetoothGatt().getService(suuid).getCharacteristic(cuuid);
						boolean success = bleDevice.getBluetoothGatt().readCharacteristic(characteristic);
						if (!success) {
							result = ERROR_BLE_OPERATION_FAILED;
						} else {
							result = SUCCESS;
						}
					}
				}
			}
		}
		return result;
	}
		
	/**
	 * Takes UUID objects but passes them through toString and uuidFromString. Since toString
	 * always yields 36 characters, full UUIDs come back unchanged. SUCCESS means the write was
	 * queued, and onCharacteristicWrite reports the outcome.
	 */
	public int write(String id, UUID serviceUUID, UUID characteristicUUID, byte[] data){
		int result;

		if (!isBleEnabled(service)){
			Logger.error("BLEHandler write status: ble not enabled");
			result = ERROR_BLE_NOT_ENABLED;
		} else {
			String deviceId = id.toUpperCase(Locale.US);
			NativeBleDevice bleDevice = knownDevices.findDevice(deviceId);
			UUID suuid = uuidFromString(serviceUUID.toString());
			UUID cuuid = uuidFromString(characteristicUUID.toString());

			info("BLEHandler > write: serviceUUID: "+suuid+", charUUID: "+cuuid);

			if (bleDevice == null) {
				Logger.error("BLEHandler write status: device not connected");
				result = ERROR_BLE_DEVICE_NOT_CONNECTED;
			} else if (suuid == null) {
				Logger.error("BLEHandler write status: invalid serviceUUID");
				result = ERROR_BLE_INVALID_SERVICE_UUID;
			} else if (cuuid == null) {
				Logger.error("BLEHandler write status: invalid charUUID");
				result = ERROR_BLE_INVALID_CHARACTERISTIC_UUID;
			} else {
				result = bleDevice.isReadyForGattOperation(suuid, cuuid);
				if (result < 0) {
					Logger.error("BLEHandler write status: not ready for gatt operation. result = " + result);
				} else {
					BluetoothGattCharacteristic characteristic = bleDevice.getBluetoothGatt().getService(suuid).getCharacteristic(cuuid);
					// The value set here is what writeCharacteristic sends, using whatever write
					// type the characteristic currently has.
					characteristic.setValue(data);
					boolean success = bleDevice.getBluetoothGatt().writeCharacteristic(characteristic);
					if (!success) {
						Logger.error("BLEHandler write status: failed to write characteristic.");
						Logger.error("suuid: "+suuid);
						Logger.error("cuuid: "+cuuid);

						// The failed payload is logged as unsigned numbers, so a byte of -1 shows
						// as 255.
						JSONArray ja = new JSONArray();
						for(byte b : data){
							ja.put(b & 0xff);
						}
						Logger.error("data: "+ja.toString());
						return ERROR_BLE_OPERATION_FAILED;
					} else {
						result = SUCCESS;
					}
				}
			}
		}
		return result;
	}

	
	/* RÜCKMELDUNGEN AN JAVASCRIPT */

	public void idsChecked(List<String> ids){
		try {
			JSONObject json = new JSONObject();

			JSONArray ja = new JSONArray();

			for(String id : ids){
				// Ids go out lower-cased, like every device id in these messages.
				id = id.toLowerCase(Locale.US);
				ja.put(id);
			}

			json.put(ACTION, ACTION_IDS_CHECKED);
			json.put(IDS, ja);
			// Each message carries BLEService.serviceIdCounter as read at send time.
			json.put("serviceId", BLEService.serviceIdCounter);

			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pairingRequest(String address, String variant){
		try {
			String id = address.toLowerCase(Locale.US);

			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_PAIRING_REQUEST);
			json.put(DEVICE_ID, id);
			json.put(PAIRING_VARIANT, variant);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends nothing before initialise() has stored a service.
	 */
	public void permissionDenied(){
		if(service != null) {
			try {
				JSONObject json = new JSONObject();
				json.put(ACTION, ACTION_PERMISSION_DENIED);
				json.put("serviceId", BLEService.serviceIdCounter);
				statusSender.sendActionStatus(json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sent for the bond changes BONDED to NONE and BONDING to NONE; the serviceUUID argument is
	 * not used.
	 */
	public void deviceNotPaired(String id, String serviceUUID){
		try {
			String deviceId = id.toLowerCase(Locale.US);

			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_DEVICE_NOT_PAIRED);
			json.put(DEVICE_ID, deviceId);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * pdids is the array built by getPairedDevices.
	 */
	public void pairedDevices(JSONArray pdids){
		try {
			JSONObject json = new JSONObject();

			json.put(ACTION, ACTION_GET_PAIRED_DEVICES_READY);
			json.put(PAIRED_DEVICEIDS, pdids);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent for the bond change BONDING to BONDED; the serviceUUID argument is not used.
	 */
	public void devicePaired(String id, String serviceUUID){
		try {
			String deviceId = id.toLowerCase(Locale.US);

			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_DEVICE_PAIRED);
			json.put(DEVICE_ID, deviceId);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * In background mode a discovered device is connected at once instead of being reported.
	 * Otherwise an ACTION_DEVICE_DISCOVERED message carries the lower-cased id, the matched
	 * service UUID, the advertised name, the first cached device UUID and the scan record as JSON.
	 */
	public void deviceDiscovered(String id, String serviceUUID, String name, String uuid, String scanrecord){
		try {
			if(BLEService.IS_BACKGROUND_MODE){
				info("(background service) BLEHandler connect "+id);

				if(connect(id) == ERROR_BLE_DEVICE_ALREADY_CONNECTED){
					info("################## TODO");

					disconnect(id);
					connect(id);

					deviceConnected(id, serviceUUID);
				}

			} else {
				String deviceId = id.toLowerCase(Locale.US);

				JSONObject json = new JSONObject();
				json.put(ACTION, ACTION_DEVICE_DISCOVERED);
				json.put(DEVICE_ID, deviceId); // {action:14,did:'1'}},
				json.put(PRIMARY_SERVICE_UUID, serviceUUID);
				json.put(DEVICE_NAME, name);
				json.put(DEVICE_UUID, uuid);
				json.put(DEVICE_SRDATA, scanrecord);
				json.put("serviceId", BLEService.serviceIdCounter);
				statusSender.sendActionStatus(json.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onServicesDiscovered, so the device's services are known by now. In background
	 * mode no message is sent; instead notifications are re-enabled using the UUIDs that setNotify
	 * or sendPairingRequest last stored in preferences. Otherwise ACTION_DEVICE_CONNECTED is sent.
	 */
	public void deviceConnected(String id, String serviceUUID){
		try {
			if (BLEService.IS_BACKGROUND_MODE){

				String suuid = PreferenceManager.getDefaultSharedPreferences(service).getString(SERVICE_UUID, "");
				String cuuid = PreferenceManager.getDefaultSharedPreferences(service).getString(CHARACTERISTIC_UUID, "");

				info("(background mode) BLEHandler deviceConnected: "+id);

				int notifyResult = setNotify(id, suuid, cuuid, true);

				if (notifyResult == SUCCESS){
					info("(background mode) setNotify complete: "+id);
				} else {
					Logger.error("setNotify error: "+notifyResult+", id = "+id);
				}

			} else {
				String deviceId = id.toLowerCase(Locale.US);

				JSONObject json = new JSONObject();
				json.put(ACTION, ACTION_DEVICE_CONNECTED);
				json.put(DEVICE_ID, deviceId);

				json.put("serviceId", BLEService.serviceIdCounter);

				statusSender.sendActionStatus(json.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background mode only logs the disconnection.
	 */
	public void deviceDisconnected(String id){
		try {
			if(BLEService.IS_BACKGROUND_MODE) {
				info("(background mode) BLEHandler deviceDisconnected: " + id);
			} else {
				String deviceId = id.toLowerCase(Locale.US);

				JSONObject json = new JSONObject();
				json.put(ACTION, ACTION_DEVICE_DISCONNECTED);
				json.put(DEVICE_ID, deviceId);
				json.put("serviceId", BLEService.serviceIdCounter);
				statusSender.sendActionStatus(json.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent by mReceiver when the adapter reaches STATE_ON or STATE_OFF.
	 */
	public void bleEnabledStateChanged(boolean enabledState){
		try {
			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_ENABLED_STATE_CHANGED);
			json.put(ENABLED_STATE, enabledState);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Sent by startScan on success and by stopScan whenever Bluetooth is on.
	 */
	public void scanningStateChanged(boolean scanningState){
		try {
			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_SCANNING_STATE_CHANGED);
			json.put(SCANNING_STATE, scanningState);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void connectionRequestsCanceled(){
		try {
			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_CONNECTION_REQUESTS_CANCELED);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void selectedBleHWChanged(int selectedState){
		try {
			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_SELECTED_STATE_CHANGED);
			json.put(SELECTED_STATE, selectedState);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bytes are sent as unsigned numbers, so {0x01, 0xff} becomes [1, 255]. UUIDs arrive in
	 * stringFromUUID's short form where possible. Nothing is sent in background mode.
	 */
	public void dataReceived(String id, String serviceUUID, String charUUID, byte[] data){
		try {
			if(!BLEService.IS_BACKGROUND_MODE) {
				JSONArray ja = new JSONArray();

				for(byte b : data){
					ja.put(b & 0xff);
				}

                info("data received: "+ja.toString());

                JSONObject json = new JSONObject();
				String did = id.toLowerCase(Locale.US);

                json.put(ACTION, ACTION_DATA_RECEIVED);
                json.put(DEVICE_ID, did);
                json.put(SERVICE_UUID, serviceUUID);
                json.put(CHARACTERISTIC_UUID, charUUID);
                json.put("serviceId", BLEService.serviceIdCounter);
                json.put(DATA, ja);

                statusSender.sendActionStatus(json.toString());
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent from onCharacteristicWrite after a successful write, with UUIDs in stringFromUUID's
	 * form.
	 */
	public void dataWritten(String id, String serviceUUID, String charUUID){
		try {
			String did = id.toLowerCase(Locale.US);

			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_DATA_SEND);
			json.put(DEVICE_ID, did);
			json.put(SERVICE_UUID, serviceUUID);
			json.put(CHARACTERISTIC_UUID, charUUID);
			json.put("serviceId", BLEService.serviceIdCounter);

			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All diagnostics go through the StatusSender as ACTION_INFO messages. Before initialise() the
	 * send fails and only a stack trace is printed.
	 */
	public void info(String info){
		try {
			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_INFO);
			json.put(INFO, info);
			json.put("serviceId", BLEService.serviceIdCounter);
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Null text arguments become empty strings, so every key is present. For example, error(-7,
	 * "connection failed", "AA:BB:CC:DD:EE:FF", null, null) sends err -7, a lower-cased did, and
	 * empty suuid and cuuid.
	 */
	public void error(int err, String msg, String did, String suuid, String cuuid){
		try {
			if(msg == null){
				msg = "";
			}

			if (did == null) {
				did = "";
			}

			if (suuid == null) {
				suuid = "";
			}

			if (cuuid == null) {
				cuuid = "";
			}
				
			String deviceId = did.toLowerCase(Locale.US);
				
			JSONObject json = new JSONObject();
			json.put(ACTION, ACTION_ERROR);
			json.put(ERROR_CODE, err);
			json.put(MSG, msg);
			json.put(DEVICE_ID, deviceId);
			json.put(SERVICE_UUID, suuid);
			json.put(CHARACTERISTIC_UUID, cuuid);
			json.put("serviceId", BLEService.serviceIdCounter);
			
			statusSender.sendActionStatus(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used below SDK 21; the RSSI is dropped, and the raw record bytes go to onScanDevice.
	 */
	class LeScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
			onScanDevice(device, scanRecord);
		}
	}
	
	/**
	 * One instance serves every gatt this class opens. Each callback finds its device by the
	 * gatt's address and, if the stored gatt differs, re-attaches the reporting one, so later
	 * commands use the gatt that actually delivers events.
	 */
	class GattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
			info("connection state changed: status: "+status+", newState: "+newState);
		
			String id;
			NativeBleDevice device;
			
			if(gatt != null){
				id = gatt.getDevice().getAddress();
				device = knownDevices.findDevice(id);
						
				if (device != null){
					if (device.getBluetoothGatt() != gatt){
						device.setBluetoothGatt(gatt);
						info("BLEHandler: gatt changed!!!");
					}
					
					// newState is compared with BluetoothAdapter's STATE_ constants, whose values
					// 0 to 3 are the same as the connection states the callback delivers.
					switch (newState){
					case BluetoothAdapter.STATE_CONNECTED: 
						info("onConnectionStateChange to BluetoothAdapter.STATE_CONNECTED");
						device.setConnecting(false);
						device.disconnectionAlreadyNotified = false;
						// On success, pending attempts on other unconnected devices are cancelled
						// and service discovery starts. The connected message waits for
						// onServicesDiscovered.
						if(status == BluetoothGatt.GATT_SUCCESS){
							// sicher ist sicher
							cancelConnectionRequests();
							info("BLEHandler: device connected");
							gatt.discoverServices();
						} else {
							// A connection with a failing status is reported as an error, and the
							// gatt stays open.
							error(ERROR_BLE_CONNECT_FAILED,"connection failed", id, null, null);
						}
						break;
					case BluetoothAdapter.STATE_CONNECTING: 
						info("onConnectionStateChange to BluetoothAdapter.STATE_CONNECTING");
						device.setConnecting(true);
						if(status == BluetoothGatt.GATT_SUCCESS){
							info("BLEHandler: device connecting");
						} else {
							error(ERROR_BLE_CONNECT_FAILED,"connecting failed", id, null, null);
						}
						break;
					case BluetoothAdapter.STATE_DISCONNECTED: 
						info("onConnectionStateChange to BluetoothAdapter.STATE_DISCONNECTED");

						device.setConnecting(false);

						// Damit Gatt beim nächsten Mal neu erstellt wird, wird Gatt geschlossen und gelöscht.
						gatt.close();
						device.setBluetoothGatt(null);

						// Skipped when disconnect() or finalise() has already reported this
						// device.
						if(!device.disconnectionAlreadyNotified) {
							deviceDisconnected(id);
						}
						
						break;
					case BluetoothAdapter.STATE_DISCONNECTING: 
						info("onConnectionStateChange to BluetoothAdapter.STATE_DISCONNECTING");
						device.setConnecting(false);
						if(status == BluetoothGatt.GATT_SUCCESS){
							// Disconnecting is only logged; the message comes with
							// STATE_DISCONNECTED.
							info("BLEHandler: device disconnecting");
						} else {
							error(ERROR_BLE_DISCONNECT_FAILED,"disconnecting failed", id, null, null);
						}
						break;
					}
				} else {
					info("BLEHandler: connection state of unknown device changed!!!");
				}
			} else {
				info("BLEHandler: connection state of unidentifiable device changed (gatt == null)!!!");
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status){
			info("BLEHandler onServicesDiscovered");
			
			String id;
			NativeBleDevice device;
			
			if(gatt != null){
				id = gatt.getDevice().getAddress();
				device = knownDevices.findDevice(id);
				
				// Services are logged even for unknown devices.
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService gattService : services) {
					info("UUID " + gattService.getUuid());
				}

				if (device != null){
					if (device.getBluetoothGatt() != gatt){
						device.setBluetoothGatt(gatt);
						info("BLEHandler: gatt changed!!!");
					}
					
					// A failed discovery disconnects the device; the following STATE_DISCONNECTED
					// callback closes the gatt and reports it.
					if (status != BluetoothGatt.GATT_SUCCESS) {
						error(ERROR_BLE_CONNECT_FAILED, "connection failed on service discovery, disconnecting",id, null, null);
						gatt.disconnect();
						return;
					} 
				
					if (device != null){
						// Marks the device ready for GATT operations before deviceConnected, which
						// in background mode calls setNotify at once.
						device.setServicesDiscovered(true);
						deviceConnected(id, device.getPrimaryServiceUuid());
					}
				} else {
					info("BLEHandler: services of unknown device discovered!!!");
				}
			} else {
				info("BLEHandler: services of unidentifiable device discovered (gatt == null)!!!");
			}		
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
			String id;
			NativeBleDevice device;

			if(gatt != null){
				id = gatt.getDevice().getAddress();
				device = knownDevices.findDevice(id);
						
				if (device != null){
					if (device.getBluetoothGatt() != gatt){
						device.setBluetoothGatt(gatt);
						info("BLEHandler: gatt changed!!!");
					}	
				
					// UUIDs are reported in short form when they are built on baseUUID, so
					// 0000abcd-0000-1000-8000-00805f9b34fb is sent as "abcd".
					String suuid = stringFromUUID(characteristic.getService().getUuid());
					String cuuid = stringFromUUID(characteristic.getUuid());
					if (status != BluetoothGatt.GATT_SUCCESS){
						error(ERROR_BLE_READ_FAILED, "read failed", id, suuid, cuuid);
					} else {
						// On success, the characteristic holds the value just read.
						byte[] value = characteristic.getValue();					
						dataReceived(id,suuid,cuuid,value);
					}
				} else {
					info("BLEHandler: characteristics of unknown device read!!!");
				}
			} else {
				info("BLEHandler: characteristics of unidentifiable device read (gatt == null)!!!");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
			info("onCharacteristicWrite - status: "+status);
			String id;
			NativeBleDevice device;

			if(gatt != null){
				id = gatt.getDevice().getAddress();
				device = knownDevices.findDevice(id);
				
				if(device != null){
					if (device.getBluetoothGatt() != gatt){
						device.setBluetoothGatt(gatt);
						info("BLEHandler: gatt changed!!!");
					}	

					String suuid = stringFromUUID(characteristic.getService().getUuid());
					String cuuid = stringFromUUID(characteristic.getUuid());
					// The write's outcome reaches the StatusSender either as an error with
					// ERROR_BLE_WRITE_FAILED or as ACTION_DATA_SEND.
					if (status != BluetoothGatt.GATT_SUCCESS){
						error(ERROR_BLE_WRITE_FAILED, "write failed", id, suuid, cuuid);
					} else {
						dataWritten(id,suuid,cuuid);
					}
				} else {
					info("BLEHandler: characteristic of unknown device written!!!");
				}
			} else	{
				info("BLEHandler: characteristic of unidentifiable device written (gatt == null)!!!");
			}
		}
	
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
			info("onCharacteristicChanged");

			String id;
			NativeBleDevice device;

			if(gatt != null){
				id = gatt.getDevice().getAddress();
				device = knownDevices.findDevice(id);				
						
				if (device != null){
					if (device.getBluetoothGatt() != gatt){
						device.setBluetoothGatt(gatt);
						info("BLEHandler: gatt changed!!!");
					}	
			
					// Notification payloads go out the same way as read results, as
					// ACTION_DATA_RECEIVED.
					byte[] value = characteristic.getValue();
					String suuid = stringFromUUID(characteristic.getService().getUuid());
					String cuuid = stringFromUUID(characteristic.getUuid());
					dataReceived(id,suuid,cuuid,value);
				} else {
					info("BLEHandler: characteristic of unknown device has notified!!!");					
				}	
			} else {
				info("BLEHandler: characteristic of unidentifiable device has notified (gatt == null)!!!");	
			}
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
		}
		
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status){
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
			// Only a successful read of SPS_TX's user description produces a message, a log line;
			// all other descriptor reads are ignored.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
				if (characteristic.getUuid().equals(GattAttributes.SPS_TX) && descriptor.getUuid().equals(GattAttributes.CHARACTERISTIC_USER_DESCRIPTION)) {
					info("state ready...");
				}
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
			BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
			// The status is not checked. After any write of SPS_TX's configuration descriptor, a
			// read of that characteristic's user description is queued, and onDescriptorRead logs
			// its result.
			if (characteristic.getUuid().equals(GattAttributes.SPS_TX) && descriptor.getUuid().equals(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG)) {
				// notifications enabled, now read the TX user description
				BluetoothGattDescriptor txCUD = characteristic.getDescriptor(GattAttributes.CHARACTERISTIC_USER_DESCRIPTION);
				if (!gatt.readDescriptor(txCUD)) {
					Logger.error("Could not read SPS TX CUD");
				}
			}
		}
	}
	
	/**
	 * Used from SDK 21 on. Batch results are ignored, and each single result feeds onScanDevice
	 * with the raw record bytes, as the pre-21 path does.
	 */
	class ScanCallback extends android.bluetooth.le.ScanCallback {
		@Override
		public void onScanResult(int callbackType, ScanResult result){
			BluetoothDevice device = result.getDevice();
				final ScanRecord scanRecord = result.getScanRecord();

			try{
				// The advertised service UUIDs are only logged here; matching happens in
				// onScanDevice on the raw bytes.
				List<ParcelUuid> serviceUUids = scanRecord.getServiceUuids();

				if (serviceUUids != null){
					info("[ScanCallback] serviceUUids: "+serviceUUids.size()+" | "+serviceUUids.toString());
				} else {
					info("[ScanCallback] serviceUUids is null: ");
				}
			} catch (Exception e){
				info("[ScanCallback] Exception: "+e.getMessage());
			}

			onScanDevice(device, scanRecord.getBytes());
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results){
		}
	}
	
	/**
	 * Parses the raw advertisement and handles each address once per scan. With no filter set, the
	 * first advertised primary service is recorded and scanning continues. With a filter, the
	 * first filter UUID that the device advertises is recorded and the scan stops.
	 */
	private void onScanDevice(BluetoothDevice device, byte[] scanRecord){

		try{
			if (device != null){
				String address = device.getAddress();
				String name = device.getName();

				if (address != null){
					info("[onScanDevice] adress: "+address);
				}
				if (name != null){
					info("[onScanDevice] name: "+name);
				}
			} else {
				info("[onScanDevice] device is null");
			}
		} catch (Exception e){
			info("[onScanDevice] Exception: "+e.getMessage());
		}

		// deviceId must not be already discovered
		if (discoveredDevices.findDevice(device.getAddress()) != null){
			info("device address not discovered...");
			return;
		}

		// The name and primary service UUIDs come from the advertisement bytes, not from the
		// BluetoothDevice object.
		AdvPackageParser advParser = new AdvPackageParser(scanRecord);
		String deviceName = advParser.getLocalName();
		List<String> primaryServiceUUIDs = advParser.getPrimaryServiceUUIDs();

		/* Scan Record mit parsen */
		ScanRecordParser scanParser = ScanRecordParser.parseFromBytes(scanRecord);

		String scanRecordInJSON = scanParser.toJson();

		try{
			info("[onScanDevice] primaryServiceUUIDs: "+primaryServiceUUIDs.toString());
			// With no filter set, serviceUUIDs is null; that exception is caught and sent as an
			// info message.
			info("[onScanDevice] serviceUUIDs: "+serviceUUIDs.toString());
		} catch (Exception e){
			info("[onScanDevice] Exception: "+e.getMessage());
		}

		String uuid = "";

		// A device that advertises no primary service UUID is never recorded or reported.
		if (primaryServiceUUIDs != null && primaryServiceUUIDs.size() > 0){
			// The no-filter branch: the first advertised UUID becomes the device's primary
			// service, and the scan keeps running.
			if (serviceUUIDs == null || serviceUUIDs.size() == 0){
				String deviceId = device.getAddress();
				String primaryServiceUuid = primaryServiceUUIDs.get(0);
				NativeBleDevice currentDevice = new NativeBleDevice(device, primaryServiceUuid, mBluetoothManager);
				
				if (!discoveredDevices.contains(currentDevice)){
					// If knownDevices already reports this device, its existing entry stays, and
					// the new object goes only into discoveredDevices.
					if (!knownDevices.contains(currentDevice)){
						knownDevices.add(currentDevice);
					}
					
					discoveredDevices.add(currentDevice);

					ParcelUuid[] deviceUuids = device.getUuids();
					if (deviceUuids != null && deviceUuids.length > 0) {
						uuid = deviceUuids[0].toString();
					}

					deviceDiscovered(deviceId, primaryServiceUuid, deviceName, uuid, scanRecordInJSON);
				}
				return;
			}
			
			String deviceId = device.getAddress();

			// Filter and advertised UUIDs are compared as strings, case-insensitively, with no
			// conversion between short and full forms.
			for (String serviceUUID : serviceUUIDs){

				for (String foundServiceUuid : primaryServiceUUIDs){ 
					info("[onScanDevice] found: "+foundServiceUuid+"    (looking for: "+serviceUUID+")");

					if (areUUIDsEquals(serviceUUID, foundServiceUuid)){
						info("match: true");
						
						NativeBleDevice currentDevice = new NativeBleDevice(device, serviceUUID, mBluetoothManager);

						ParcelUuid[] deviceUuids = device.getUuids();
						if (deviceUuids != null && deviceUuids.length > 0) {
							uuid = deviceUuids[0].toString();
						}

						if (!discoveredDevices.contains(currentDevice)){
							if (!knownDevices.contains(currentDevice)){
								knownDevices.add(currentDevice);
							}

							discoveredDevices.add(currentDevice);

							info("[onScanDevice] deviceDiscovered: "+serviceUUID);

							deviceDiscovered(deviceId, serviceUUID, deviceName, uuid, scanRecordInJSON);

							// The scan stops after the first match; stopScan also clears
							// serviceUUIDs.
							stopScan();
						}
						// Returns after the first matching pair, even when that device had already
						// been recorded.
						return;
						} else {
							// Mismatches are only logged, and the loops move on to the next pair.
							info("match: false");
							info("#### foundServiceUuid != serviceUUID: "+foundServiceUuid+", "+serviceUUID);
						}
					}
				}
			}
		}
}
