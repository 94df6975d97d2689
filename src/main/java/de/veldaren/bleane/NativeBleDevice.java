package de.veldaren.bleane;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.util.Locale;
import java.util.UUID;

/**
 * A device BLEHandler knows, with its GATT handle and connection state. Two devices are equal when
 * their addresses are.
 */
public class NativeBleDevice {

	private BluetoothDevice bluetoothDevice;
	private BluetoothGatt bluetoothGatt;
	private final String primaryServiceUuid;
	private final BluetoothManager bluetoothManager;
	private boolean connecting = false;
	private boolean servicesDiscovered = false;

	/**
	 * Set when the disconnect event has been sent, so the STATE_DISCONNECTED callback sends no
	 * second one.
	 */
	public boolean disconnectionAlreadyNotified = false;

	public NativeBleDevice(BluetoothDevice bluetoothDevice, BluetoothManager bluetoothManager) {
		this(bluetoothDevice, null, bluetoothManager);
	}

	public NativeBleDevice(BluetoothDevice bluetoothDevice, String primaryServiceUuid, BluetoothManager bluetoothManager) {
		this.bluetoothDevice = bluetoothDevice;
		this.primaryServiceUuid = primaryServiceUuid;
		this.bluetoothManager = bluetoothManager;
	}

	public String getId() {
		return bluetoothDevice.getAddress();
	}

	public String getPrimaryServiceUuid() {
		return primaryServiceUuid;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}

	/**
	 * A new handle, or none, has not discovered its services yet.
	 */
	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.bluetoothGatt = bluetoothGatt;
		servicesDiscovered = false;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	public void setServicesDiscovered(boolean servicesDiscovered) {
		this.servicesDiscovered = servicesDiscovered;
	}

	public boolean isConnected() {
		return bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
	}

	/**
	 * SUCCESS once the device is connected, its services are discovered and the service holds the
	 * characteristic.
	 */
	public int isReadyForGattOperation(UUID serviceUuid, UUID characteristicUuid) {
		if (bluetoothGatt == null || !servicesDiscovered || !isConnected()) {
			return BLEHandler.ERROR_BLE_DEVICE_NOT_CONNECTED;
		}
		BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
		if (service == null || service.getCharacteristic(characteristicUuid) == null) {
			return BLEHandler.ERROR_BLE_DEVICE_NOT_CONTAINING_SPECIFIED_CHARACTERISTIC_OR_SERVICE;
		}
		return BLEHandler.SUCCESS;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NativeBleDevice && getId().equalsIgnoreCase(((NativeBleDevice) other).getId());
	}

	@Override
	public int hashCode() {
		return getId().toUpperCase(Locale.US).hashCode();
	}

	@Override
	public String toString() {
		return getId();
	}
}
