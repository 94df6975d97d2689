/*
 * Checks NativeBleDevice and NativeBleDeviceList against Robolectric's Bluetooth shadows. One test
 * shows that address lookup ignores letter case and that contains() matches a second wrapper of
 * the same BluetoothDevice. The other walks isReadyForGattOperation through its states by adding
 * the manager's connected record and then the discovered flag. It shows success comes only when
 * both hold and the service and characteristic exist.
 */
package de.veldaren.bleane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBleDeviceTest {

    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    /**
     * Both tests wrap this one device. JUnit builds a new test instance for each test, so no state
     * carries over.
     */
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");

    @Test
    public void listFindsDevicesIgnoringCase() {
        NativeBleDeviceList list = new NativeBleDeviceList();
        NativeBleDevice bleDevice = new NativeBleDevice(device, manager);
        list.add(bleDevice);
        assertSame(bleDevice, list.findDevice("aa:bb:cc:dd:ee:01"));
        assertNull(list.findDevice("AA:BB:CC:DD:EE:02"));
        // The second wrapper also carries the service string "180d", yet it still counts as
        // contained.
        assertEquals(true, list.contains(new NativeBleDevice(device, "180d", manager)));
    }

    @Test
    public void readyOnlyWhenConnectedDiscoveredAndHoldingTheCharacteristic() {
        NativeBleDevice bleDevice = new NativeBleDevice(device, manager);
        BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {});
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC, 0, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // The shadow exposes the added service after discovery, yet the wrapper's own discovered
        // flag stays false until it is set.
        gatt.discoverServices();
        bleDevice.setBluetoothGatt(gatt);

        // A GATT with services exists, but the manager holds no connected record yet.
        assertEquals(BLEHandler.ERROR_BLE_DEVICE_NOT_CONNECTED, bleDevice.isReadyForGattOperation(SERVICE, CHARACTERISTIC));

        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // The device is now connected, but the discovered flag is still false, and it is still
        // reported as not connected.
        assertEquals(BLEHandler.ERROR_BLE_DEVICE_NOT_CONNECTED, bleDevice.isReadyForGattOperation(SERVICE, CHARACTERISTIC));

        bleDevice.setServicesDiscovered(true);
        assertEquals(BLEHandler.SUCCESS, bleDevice.isReadyForGattOperation(SERVICE, CHARACTERISTIC));
        // Passing the service UUID as the characteristic finds no such characteristic.
        assertEquals(BLEHandler.ERROR_BLE_DEVICE_NOT_CONTAINING_SPECIFIED_CHARACTERISTIC_OR_SERVICE,
                bleDevice.isReadyForGattOperation(SERVICE, SERVICE));
        // A missing service gives the same code as a missing characteristic.
        assertEquals(BLEHandler.ERROR_BLE_DEVICE_NOT_CONTAINING_SPECIFIED_CHARACTERISTIC_OR_SERVICE,
                bleDevice.isReadyForGattOperation(CHARACTERISTIC, CHARACTERISTIC));
    }
}
