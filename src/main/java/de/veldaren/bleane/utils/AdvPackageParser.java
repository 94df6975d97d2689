package de.veldaren.bleane.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads the local name and the advertised service UUIDs from a BLE advertisement (scan record).
 */
public class AdvPackageParser {

    private static final int TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int TYPE_LOCAL_NAME_COMPLETE = 0x09;

    private final List<byte[]> structures;

    public AdvPackageParser(byte[] scanRecord) {
        structures = splitAdStructures(scanRecord);
    }

    /**
     * Splits a scan record into its AD structures, each given as its type byte followed by its
     * data. A length of 0 ends the record; a structure running past the end is dropped.
     */
    public static List<byte[]> splitAdStructures(byte[] scanRecord) {
        List<byte[]> result = new ArrayList<byte[]>();
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xff;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            result.add(Arrays.copyOfRange(scanRecord, index + 1, index + 1 + length));
            index += 1 + length;
        }
        return result;
    }

    /**
     * The complete local name, else the shortened one, else null.
     */
    public String getLocalName() {
        String shortName = null;
        for (byte[] structure : structures) {
            String name = new String(structure, 1, structure.length - 1, StandardCharsets.UTF_8);
            if (structure[0] == TYPE_LOCAL_NAME_COMPLETE) {
                return name;
            } else if (structure[0] == TYPE_LOCAL_NAME_SHORT && shortName == null) {
                shortName = name;
            }
        }
        return shortName;
    }

    /**
     * 16-bit UUIDs as four lower-case hex digits ("180d"), 128-bit ones in full lower case.
     */
    public List<String> getPrimaryServiceUUIDs() {
        List<String> uuids = new ArrayList<String>();
        for (byte[] structure : structures) {
            ByteBuffer data = ByteBuffer.wrap(structure, 1, structure.length - 1).order(ByteOrder.LITTLE_ENDIAN);
            switch (structure[0]) {
                case TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    while (data.remaining() >= 2) {
                        uuids.add(String.format(Locale.US, "%04x", data.getShort() & 0xffff));
                    }
                    break;
                case TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    while (data.remaining() >= 16) {
                        long least = data.getLong();
                        long most = data.getLong();
                        uuids.add(new UUID(most, least).toString());
                    }
                    break;
            }
        }
        return uuids;
    }
}
