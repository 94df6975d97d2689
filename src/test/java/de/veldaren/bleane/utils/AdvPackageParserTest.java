/*
 * Feeds hand-built advertisement records to AdvPackageParser and ScanRecordParser. Names and
 * service UUIDs are read from their AD structures. A record with no name or services, or one cut
 * short, gives null or an empty list, and the JSON form prints data bytes as unsigned numbers.
 */
package de.veldaren.bleane.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.veldaren.bleane.ScanRecordParser;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvPackageParserTest {

    // flags, shortened name "Ab", 16-bit UUIDs 0x180d and 0x180f, 128-bit UUID, complete name "Abc"
    private static final byte[] RECORD = {
            2, 0x01, 0x06,
            3, 0x08, 'A', 'b',
            5, 0x03, 0x0d, 0x18, 0x0f, 0x18,
            17, 0x07, (byte) 0xb7, 0x5c, 0x49, (byte) 0xd2, 0x04, (byte) 0xa3, 0x40, 0x71,
            (byte) 0xa0, (byte) 0xb5, 0x35, (byte) 0x85, 0x3e, (byte) 0xb0, (byte) 0x83, 0x07,
            4, 0x09, 'A', 'b', 'c',
            0, 0, 0};

    @Test
    public void readsNamesAndServiceUuids() {
        AdvPackageParser parser = new AdvPackageParser(RECORD);
        // Both a shortened and a complete name are present, and the complete one wins.
        assertEquals("Abc", parser.getLocalName());
        // The 16-bit UUIDs are stored low byte first, so 0x0d, 0x18 reads as "180d", in record
        // order.
        assertEquals(Arrays.asList("180d", "180f", "0783b03e-8535-b5a0-7140-a304d2495cb7"), parser.getPrimaryServiceUUIDs());

        // With only a shortened name present, that name is returned.
        assertEquals("Ab", new AdvPackageParser(new byte[]{3, 0x08, 'A', 'b'}).getLocalName());
    }

    @Test
    public void recordWithoutNameOrServicesOrCutShort() {
        AdvPackageParser empty = new AdvPackageParser(new byte[]{2, 0x01, 0x06, 0, 0});
        assertNull(empty.getLocalName());
        assertEquals(Collections.emptyList(), empty.getPrimaryServiceUUIDs());
        // the second structure claims 5 bytes but only 2 follow
        assertEquals(Collections.emptyList(), new AdvPackageParser(new byte[]{2, 0x01, 0x06, 5, 0x03, 0x0d}).getPrimaryServiceUUIDs());
    }

    @Test
    public void scanRecordAsJsonWithUnsignedBytes() {
        // As signed Java bytes, 0xff and 0x80 are -1 and -128, but the JSON shows 255 and 128. The
        // trailing 0 length ends the walk.
        assertEquals("[{\"type\":1,\"data\":[6]},{\"type\":255,\"data\":[255,128]}]",
                ScanRecordParser.parseFromBytes(new byte[]{2, 0x01, 0x06, 3, (byte) 0xff, (byte) 0xff, (byte) 0x80, 0}).toJson());
    }
}
