/*
 * Builds a simulated phone with BLE on Robolectric's Bluetooth shadows, plus the nearby devices a
 * test needs. The constructor turns BLE on once per instance, and the app, adapter and manager it
 * creates are shared by every helper. Other helpers build advertisement bytes, push scan results
 * into whatever scan callbacks are registered, and build GATT services. acceptConnection then
 * completes a connection. It depends on BLEHandler's singleton already holding a device entry with
 * an open GATT for that address, so a connect must go through the extension before it is called.
 */
package de.veldaren.bleane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/** Robolectric's Bluetooth stand-in, set up as a phone with BLE and the devices around it. */
public class BleTestBed {

    public static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /** The characteristic that MyNotificationService writes notifications to. */
    public static final UUID NOTIFICATION_CHARACTERISTIC = UUID.fromString("17a249c8-41de-1b01-e235-dbe57c8fa692");
    /**
     * service() attaches a descriptor with this UUID to every characteristic it builds.
     */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);

    public BleTestBed() {
        // Declares BLE support on the shadow package manager, so
        // hasSystemFeature(FEATURE_BLUETOOTH_LE) reports true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter.enable();
    }

    public BluetoothDevice device(String address) {
        return adapter.getRemoteDevice(address);
    }

    /** An advertisement with a complete local name and one 16-bit service UUID. */
    public static byte[] advertisement(String name, int uuid16) {
        // Writes two AD structures, each led by a length byte that counts the type byte plus the
        // data. For example, ("Band", 0x180d) gives 5, 0x09, 'B','a','n','d', then 3, 0x03, 0x0d,
        // 0x18.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(3);
        out.write(0x03);
        out.write(uuid16 & 0xff);
        // The UUID goes low byte first. write(int) keeps only the low 8 bits, so for 0x180d this
        // writes 0x18.
        out.write(uuid16 >> 8);
        return out.toByteArray();
    }

    /** Delivers an advertisement to every running scan. */
    public void advertise(BluetoothDevice device, byte[] raw) {
        // Iterates over a copy, so a callback that starts or stops a scan inside onScanResult does
        // not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            // Every result carries a fixed RSSI of -60 and the current elapsed-realtime timestamp.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(raw), -60, SystemClock.elapsedRealtimeNanos()));
        }
    }

    /** A service whose characteristics notify, read and write, each with its CCC descriptor. */
    public static BluetoothGattService service(UUID serviceUuid, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristicUuids) {
            // Each characteristic gets the notify, read and write properties with read and write
            // permissions, whatever its UUID.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets its own descriptor instance, so writing one
            // characteristic's descriptor leaves the others unchanged.
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The device accepts the connection that BLEHandler opened and offers the service. */
    public BluetoothGatt acceptConnection(BluetoothDevice device, BluetoothGattService service) {
        // Reads the GATT that BLEHandler opened. If the address was never connected through it,
        // findDevice returns null and this line throws NullPointerException.
        BluetoothGatt gatt = BLEHandler.getInstance().knownDevices.findDevice(device.getAddress()).getBluetoothGatt();
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            // The shadow refuses notification requests for characteristics not allowed here.
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        // Records the connected state in the manager, which NativeBleDevice's readiness check
        // depends on.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // Delivers the connected state change to the callback that was given to connectGatt.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }
}
