package de.veldaren.bleane.utils;

import java.util.UUID;

/**
 * This class includes a small subset of GATT attribute UUIDs.
 */

public class GattAttributes {

    /**
     * UUIDs for descriptors
     **/
    public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Standard 16-bit attribute numbers are placed in the Bluetooth base UUID, e.g. 0x2901 becomes
     * 00002901-0000-1000-8000-00805f9b34fb.
     */
    public static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * UUIDs for Current Time Service
     **/
    public static UUID CTS_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public static UUID CTS_CURRENT_TIME = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    public static UUID CTS_LOCAL_TIME_INFO = UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");

    /**
     * UUIDs for Location and Navigation Service
     **/
    public static UUID LNS_SERVICE = UUID.fromString("00001819-0000-1000-8000-00805f9b34fb");
    public static UUID LNS_LOCATION = UUID.fromString("00002a67-0000-1000-8000-00805f9b34fb");
    public static UUID LNS_FEATURES = UUID.fromString("00002a6a-0000-1000-8000-00805f9b34fb");

    /**
     * UUID's for Serial Port Service (SPS) - GATT Server
     **/
    public static UUID SPS_SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");

    /**
     * TX and RX share the SPS service base and differ only in the last byte: b8 and ba, against b7
     * for the service.
     */
    public static UUID SPS_TX = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static UUID SPS_RX = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");

}
