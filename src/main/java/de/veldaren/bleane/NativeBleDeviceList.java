package de.veldaren.bleane;

import java.util.ArrayList;

/**
 * Devices by address. Addresses match ignoring case, since callers pass upper case while
 * ActionScript and the saved device id use lower case.
 */
public class NativeBleDeviceList extends ArrayList<NativeBleDevice> {

	public NativeBleDevice findDevice(String address) {
		for (NativeBleDevice device : this) {
			if (device.getId().equalsIgnoreCase(address)) {
				return device;
			}
		}
		return null;
	}
}
