/*
 * Runs the BLE extension end to end under Robolectric, the way AIR uses it. The context's
 * startService and sendCommand functions start MyNotificationService and command it, with the BLE
 * stack below faked by BleTestBed. Each command becomes a broadcast, so command() idles the main
 * looper before any assertion. Results come back as status events on the context, and responses(),
 * last() and events() read them by code and by the JSON field action. The tests check the response
 * JSON for each command, the system broadcasts, calls and notifications that reach ActionScript,
 * and the byte frames written to a device once the context is gone.
 */
package de.veldaren.bleane;

import static de.veldaren.bleane.BleTestBed.HEART_RATE;
import static de.veldaren.bleane.BleTestBed.MEASUREMENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import de.veldaren.bleane.services.MyNotificationService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The BLE extension as AIR loads it, through MyNotificationService and BLEHandler. */
@RunWith(RobolectricTestRunner.class)
public class BleExtensionTest {

    /**
     * The address is upper case, as the adapter hands it out; responses give ids in lower case, as
     * the assertions on "aa:bb:cc:dd:ee:01" show.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    final BleTestBed bed = new BleTestBed();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ExtensionContext context;
    Map<String, FREFunction> functions;
    ServiceController<MyNotificationService> service;

    /**
     * Order matters: the activity is set before getFunctions and startService. Robolectric only
     * records the started service, so the test builds and starts it from that recorded intent.
     */
    @Before
    public void startExtension() {
        context = (ExtensionContext) new Extension().createContext("ble");
        context.setActivity(activity);
        functions = context.getFunctions();
        // startService reports true because the service class is found.
        assertTrue(functions.get("startService").call(context, new FREObject[0]).getAsBool());
        Intent started = shadowOf(bed.app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(MyNotificationService.class, started).create().startCommand(0, 1);
    }

    @After
    public void stopExtension() {
        // The context is disposed before the service is destroyed.
        context.dispose();
        service.destroy();
    }

    /**
     * Builds args as ActionScript would, the number first and then each string, so command(11, id,
     * "180d", "2a37", "1") makes five arguments. Idling the main looper lets the broadcast and any
     * reply run before the caller checks results.
     */
    void command(int number, String... values) {
        FREObject[] args = new FREObject[values.length + 1];
        args[0] = FREObject.newObject(number);
        for (int i = 0; i < values.length; i++) {
            args[i + 1] = FREObject.newObject(values[i]);
        }
        functions.get("sendCommand").call(context, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<JSONObject> responses(int action) {
        List<JSONObject> found = new ArrayList<>();
        // The lock is held because some tests let events arrive from other threads while they
        // wait.
        synchronized (context.events) {
            for (String[] event : context.events) {
                // Only response events count. A payload that is not JSON gives null and is
                // skipped, and optInt makes a response without an action count as action 0.
                JSONObject json = event[0].equals(ExtensionContext.EVENT_RESPONSE) ? parse(event[1]) : null;
                if (json != null && json.optInt("action") == action) {
                    found.add(json);
                }
            }
        }
        return found;
    }

    JSONObject last(int action) {
        List<JSONObject> found = responses(action);
        // Fails with the action in the message when nothing matched, instead of returning null.
        assertTrue("no response with action " + action, !found.isEmpty());
        return found.get(found.size() - 1);
    }

    List<String> events(String code) {
        // Collects the payloads of every event with this code, oldest first.
        List<String> found = new ArrayList<>();
        for (String[] event : context.events) {
            if (event[0].equals(code)) {
                found.add(event[1]);
            }
        }
        return found;
    }

    /**
     * Returns null instead of throwing on text that is not JSON; BLEServiceTest uses it too.
     */
    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void startRegisterUnregisterAndPairedDevices() throws Exception {
        // Starting the service already produced one response with action 1; commands 1 and 2 then
        // add one response each, of action 1 and action 2.
        assertEquals(1, responses(1).size());
        command(1);
        command(2);
        assertEquals(2, responses(1).size());
        assertEquals(1, responses(2).size());

        BluetoothDevice bonded = bed.device(ADDRESS);
        shadowOf(bonded).setName("Band");
        shadowOf(bonded).setUuids(new ParcelUuid[]{new ParcelUuid(HEART_RATE)});
        // One bonded device with a name and the heart rate service UUID, which command 3 lists
        // under pdids with its id in lower case.
        shadowOf(bed.adapter).setBondedDevices(Collections.singleton(bonded));
        command(3);
        JSONObject device = last(BLEHandler.ACTION_GET_PAIRED_DEVICES_READY).getJSONArray("pdids").getJSONObject(0);
        assertEquals("aa:bb:cc:dd:ee:01", device.getString("adress"));
        assertEquals("Band", device.getString("name"));
        assertEquals(HEART_RATE.toString(), device.getString("uuid"));
    }

    @Test
    public void scanReportsTheMatchingDeviceOnceThenStopsAndPairs() throws Exception {
        // Command 4 scans for the 16-bit service 180d.
        command(4, "180d");
        BluetoothDevice matching = bed.device(ADDRESS);
        BluetoothDevice other = bed.device("AA:BB:CC:DD:EE:02");
        // The other device advertises 180f and is ignored; the matching one advertises twice but
        // is reported only once.
        bed.advertise(other, BleTestBed.advertisement("Other", 0x180f));
        bed.advertise(matching, BleTestBed.advertisement("Band", 0x180d));
        bed.advertise(matching, BleTestBed.advertisement("Band", 0x180d));

        List<JSONObject> discovered = responses(BLEHandler.ACTION_DEVICE_DISCOVERED);
        assertEquals(1, discovered.size());
        assertEquals("aa:bb:cc:dd:ee:01", discovered.get(0).getString("did"));
        assertEquals("Band", discovered.get(0).getString("name"));
        assertEquals("180d", discovered.get(0).getString("psuuid"));
        // srdata is ScanRecordParser's JSON, and its first structure has type 9, the complete
        // local name.
        assertEquals(9, new org.json.JSONArray(discovered.get(0).getString("srdata")).getJSONObject(0).getInt("type"));
        // The scan stopped by itself after the match, and no scan callback is left registered.
        assertEquals(false, last(BLEHandler.ACTION_SCANNING_STATE_CHANGED).getBoolean("scanningState"));
        assertTrue(shadowOf(bed.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // setCreatedBond(true) makes the bond request succeed, so command 7 answers true.
        shadowOf(matching).setCreatedBond(true);
        command(7, ADDRESS);
        assertEquals(true, last(7).getBoolean("result"));

        // Command 5 stops a running scan and reports the scanning state as false.
        command(4, "180d");
        command(5);
        assertEquals(false, last(BLEHandler.ACTION_SCANNING_STATE_CHANGED).getBoolean("scanningState"));
    }

    @Test
    public void checkIdsKeepsOnlyValidAddresses() throws Exception {
        // Command 6 checks a list of ids, and the malformed one is dropped.
        command(6, "aa:bb:cc:dd:ee:01", "no address");
        assertEquals("[\"aa:bb:cc:dd:ee:01\"]", last(BLEHandler.ACTION_IDS_CHECKED).getJSONArray("ids").toString());
    }

    @Test
    public void connectNotifyWriteReadPairDisconnect() throws Exception {
        String id = "aa:bb:cc:dd:ee:01";
        BluetoothDevice device = bed.device(ADDRESS);
        // Command 8 answers 0 right away; the connected event follows only once the fake GATT
        // accepts the connection and offers the service.
        command(8, id);
        assertEquals(0, last(8).getInt("result"));
        BluetoothGatt gatt = bed.acceptConnection(device, BleTestBed.service(HEART_RATE, MEASUREMENT));
        assertEquals(id, last(BLEHandler.ACTION_DEVICE_CONNECTED).getString("did"));

        // Command 11 with "1" enables notifications, seen as ENABLE_NOTIFICATION_VALUE written to
        // the descriptor; "0" later writes DISABLE_NOTIFICATION_VALUE.
        command(11, id, "180d", "2a37", "1");
        assertEquals(0, last(11).getInt("result"));
        BluetoothGattCharacteristic measurement = gatt.getService(HEART_RATE).getCharacteristic(MEASUREMENT);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // A value change arrives as data received with the short UUID 2a37; the byte (byte) 200,
        // -56 signed, comes back as 200.
        measurement.setValue(new byte[]{72, (byte) 200});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        JSONObject received = last(BLEHandler.ACTION_DATA_RECEIVED);
        assertEquals("[72,200]", received.getJSONArray("data").toString());
        assertEquals("2a37", received.getString("cuuid"));
        command(11, id, "180d", "2a37", "0");
        assertEquals(0, last(11).getInt("result"));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // Command 13 takes the bytes as a JSON array, and 255 becomes the signed byte -1 on the
        // wire.
        command(13, id, "180d", "2a37", "[1, 2, 255]");
        assertEquals(0, last(13).getInt("result"));
        assertArrayEquals(new byte[]{1, 2, -1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(id, last(BLEHandler.ACTION_DATA_SEND).getString("did"));

        // Command 12 reads the characteristic, and the value read shows up as one more data
        // received response.
        int receivedBefore = responses(BLEHandler.ACTION_DATA_RECEIVED).size();
        command(12, id, "180d", "2a37");
        assertEquals(0, last(12).getInt("result"));
        assertEquals(receivedBefore + 1, responses(BLEHandler.ACTION_DATA_RECEIVED).size());

        // Command 33 writes 13 bytes to the characteristic.
        command(33, id, "180d", "2a37");
        assertEquals(0, last(33).getInt("result"));
        assertEquals(13, shadowOf(gatt).getLatestWrittenBytes().length);
        // a characteristic the device does not let us write
        gatt.getService(HEART_RATE).addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        // On a characteristic with only read properties, command 33 fails with
        // ERROR_BLE_OPERATION_FAILED.
        command(33, id, "180d", "2a38");
        assertEquals(BLEHandler.ERROR_BLE_OPERATION_FAILED, last(33).getInt("result"));

        // Command 10 answers 0; command 9 disconnects the id and sends the disconnected event.
        command(10);
        assertEquals(0, last(10).getInt("result"));
        command(9, id);
        assertEquals(0, last(9).getInt("result"));
        assertEquals(id, last(BLEHandler.ACTION_DEVICE_DISCONNECTED).getString("did"));
    }

    @Test
    public void errorsForBluetoothOffMalformedAndUnknownDevices() throws Exception {
        // Each error is checked in the response's result field, while desc carries the constant's
        // name.
        command(8, "not an address");
        assertEquals(BLEHandler.ERROR_BLE_INVALID_DEVICE_ID, last(8).getInt("result"));
        command(9, "aa:bb:cc:dd:ee:09");
        assertEquals(BLEHandler.ERROR_BLE_DEVICE_NOT_CONNECTED, last(9).getInt("result"));
        assertEquals("ERROR_BLE_DEVICE_NOT_CONNECTED", last(9).getString("desc"));
        command(7, "aa:bb:cc:dd:ee:09");
        assertEquals(false, last(7).getBoolean("result"));
        // With the adapter off, connect answers ERROR_BLE_NOT_ENABLED even for a well-formed id.
        bed.adapter.disable();
        command(8, "aa:bb:cc:dd:ee:01");
        assertEquals(BLEHandler.ERROR_BLE_NOT_ENABLED, last(8).getInt("result"));
    }

    @Test
    public void systemBroadcastsComeBackOnce() throws Exception {
        BluetoothDevice device = bed.device(ADDRESS);
        // Three system broadcasts are sent: Bluetooth off, a finished bond, and a PIN pairing
        // request.
        bed.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        bed.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        bed.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        // Broadcasts are delivered only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        // Each broadcast yields exactly one response, and the PIN variant is reported as "pin".
        assertEquals(1, responses(BLEHandler.ACTION_ENABLED_STATE_CHANGED).size());
        assertEquals(false, last(BLEHandler.ACTION_ENABLED_STATE_CHANGED).getBoolean("enabledState"));
        assertEquals(1, responses(BLEHandler.ACTION_DEVICE_PAIRED).size());
        assertEquals("pin", last(BLEHandler.ACTION_PAIRING_REQUEST).getString("variant"));
    }

    @Test
    public void callsActivitiesAndNotificationAccessReachActionScript() {
        // A ringing call's number reaches ActionScript as the bare payload of a call event.
        shadowOf((TelephonyManager) bed.app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals(Collections.singletonList("5551234"), events(ExtensionContext.EVENT_CALL));

        // Creating any activity sends an appState event with state "create" and the activity's
        // class name.
        Robolectric.buildActivity(Activity.class).create();
        assertTrue(events(ExtensionContext.EVENT_APPLICATION_STATE).contains("{\"state\":\"create\",\"activity\":\"android.app.Activity\"}"));

        // Listing the service in enabled_notification_listeners makes the access check on connect
        // report "true".
        android.provider.Settings.Secure.putString(bed.app.getContentResolver(), "enabled_notification_listeners",
                bed.app.getPackageName() + "/" + MyNotificationService.class.getName());
        service.get().onListenerConnected();
        List<String> access = events(ExtensionContext.EVENT_NOTIFICATION_ACCESS);
        assertEquals("true", access.get(access.size() - 1));
    }

    /**
     * Builds a notification from package com.example.chat on the given channel, with id 7.
     */
    static StatusBarNotification posted(String channel, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), channel)
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification("com.example.chat", "com.example.chat", 7, null, 1000, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void notificationsReachActionScriptButNotTheServicesOwn() throws Exception {
        // The first notification, on BLEServiceChannel, is not forwarded; only the chat one
        // becomes an event.
        service.get().onNotificationPosted(posted("BLEServiceChannel", "Service", "running"));
        service.get().onNotificationPosted(posted("chat", "Anna", "Hello"));
        List<String> notifications = events(ExtensionContext.EVENT_NOTIFICATION);
        assertEquals(1, notifications.size());
        JSONObject json = new JSONObject(notifications.get(0));
        assertEquals("com.example.chat", json.getString("package"));
        assertEquals("Anna", json.getString("title"));
        assertEquals("Hello", json.getString("text"));
    }

    @Test
    public void withoutTheAppNotificationsAreFramedAndWrittenInChunks() throws Exception {
        String id = "aa:bb:cc:dd:ee:01";
        BluetoothDevice device = bed.device(ADDRESS);
        // Connects and enables notifications on the notification characteristic, so the service
        // has a target to write to.
        command(8, id);
        BluetoothGatt gatt = bed.acceptConnection(device,
                BleTestBed.service(HEART_RATE, BleTestBed.NOTIFICATION_CHARACTERISTIC));
        command(11, id, "180d", BleTestBed.NOTIFICATION_CHARACTERISTIC.toString(), "1");
        assertEquals(0, last(11).getInt("result"));

        final List<byte[]> chunks = Collections.synchronizedList(new ArrayList<byte[]>());
        // Wraps the GATT callback to copy each written chunk, then passes the call on to the
        // original handler. The value is cloned because the same characteristic object may hold a
        // new value by the time the test reads it.
        final BluetoothGattCallback handler = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                chunks.add(c.getValue().clone());
                handler.onCharacteristicWrite(g, c, status);
            }
        });
        // The context is disposed first, leaving the service to handle notifications without it.
        context.dispose();
        // without a saved device the first one cannot go out, and must not hold up the next
        service.get().setDeviceId("");
        service.get().onNotificationPosted(posted("chat", "Lost", "x"));
        // The real device id is set again before the long notification is posted.
        service.get().setDeviceId(id);

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append('x');
        }
        // A 300-character text makes the frame longer than one chunk.
        service.get().onNotificationPosted(posted("chat", "Hi", text.toString()));

        // "2 sizeHigh sizeLow 221 data checksum"; data is "Hi" 0, 300 x 0, so size is 304 + 1
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The checksum XORs the two size bytes and 221, then every data byte, and leaves out the
        // leading 2. The size 305 is 0x0131, so the high byte is 1 and the low byte is 49.
        int checksum = 1 ^ 49 ^ 221;
        frame.write(2);
        frame.write(1);
        frame.write(49);
        frame.write(221);
        byte[] data = ("Hi\0" + text + "\0").getBytes(StandardCharsets.UTF_8);
        for (byte b : data) {
            checksum ^= b & 0xff;
        }
        frame.write(data, 0, data.length);
        frame.write(checksum);

        // The writes happen off the test thread, so this polls for up to 10 seconds until all 16
        // chunks are in.
        long deadline = System.currentTimeMillis() + 10000;
        while (chunks.size() < 16 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (int i = 0; i < chunks.size(); i++) {
            // The frame is 4 header bytes, 304 data bytes and a checksum, 309 in all, which makes
            // 15 chunks of 20 and one of 9.
            assertEquals(i < 15 ? 20 : 9, chunks.get(i).length);
            written.write(chunks.get(i), 0, chunks.get(i).length);
        }
        assertArrayEquals(frame.toByteArray(), written.toByteArray());
    }

    @Test
    public void aNotificationWaitsForTheDeviceToDiscoverItsServices() throws Exception {
        BluetoothDevice device = bed.device(ADDRESS);
        command(8, "aa:bb:cc:dd:ee:01");
        // The manager reports the device connected although its services are not discovered yet.
        shadowOf(bed.manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // Sets the service UUID 180d, then disposes the context before posting.
        service.get().setUUID("180d");
        context.dispose();
        service.get().onNotificationPosted(posted("chat", "Hi", "there"));

        // Gives the service time to try the write before the GATT connection is accepted.
        Thread.sleep(300);
        BluetoothGatt gatt = bed.acceptConnection(device, BleTestBed.service(HEART_RATE, BleTestBed.NOTIFICATION_CHARACTERISTIC));
        // Polls up to 10 seconds for the write. The expected 14 bytes are 4 of header, 9 for "Hi"
        // 0 "there" 0, and the checksum.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(gatt).getLatestWrittenBytes() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // "2 0 12 221", "Hi" 0 "there" 0, checksum
        assertEquals(14, shadowOf(gatt).getLatestWrittenBytes().length);
    }
}
