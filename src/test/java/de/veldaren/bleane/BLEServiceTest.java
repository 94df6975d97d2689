/*
 * Drives BLEService through its Messenger as a bound client would. Each command is a Message whose
 * what is the command number and whose obj carries the arguments. Replies arrive as MSG_STATUS
 * messages with JSON text, and the client handler parses them into statuses. The second test seeds
 * saved preferences and restarts the service with a null intent, to check that it reconnects and
 * enables notifications on its own.
 */
package de.veldaren.bleane;

import static de.veldaren.bleane.BleTestBed.HEART_RATE;
import static de.veldaren.bleane.BleTestBed.MEASUREMENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The bound Messenger service: its clients' commands and the background reconnect. */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    final BleTestBed bed = new BleTestBed();
    final List<JSONObject> statuses = new ArrayList<>();
    /**
     * The handler runs on the main looper, so statuses fill up only when send idles that looper.
     */
    final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BLEService.MSG_STATUS) {
                statuses.add(BleExtensionTest.parse((String) msg.obj));
            }
        }
    });
    ServiceController<BLEService> service;

    @After
    public void stopService() {
        // IS_BACKGROUND_MODE is static and outlives the service, so it is reset here to keep the
        // tests apart.
        service.destroy();
        BLEService.IS_BACKGROUND_MODE = false;
    }

    void send(Messenger messenger, int what, Object obj) throws Exception {
        Message message = Message.obtain(null, what, obj);
        // replyTo is where the service sends its statuses back.
        message.replyTo = client;
        messenger.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest status with the given action, or null; optInt gives 0 when a status has
     * no action, so last(0) would also match those.
     */
    JSONObject last(int action) {
        JSONObject found = null;
        for (JSONObject status : statuses) {
            if (status.optInt("action") == action) {
                found = status;
            }
        }
        return found;
    }

    @Test
    public void boundClientGetsStatusesAndEvents() throws Exception {
        service = Robolectric.buildService(BLEService.class, new Intent()).create().startCommand(0, 1);
        Messenger messenger = new Messenger(service.get().onBind(new Intent()));

        send(messenger, 1, null);
        // After command 1 the status reports one client, this messenger.
        assertEquals(1, last(1).getInt("clients"));
        send(messenger, 6, Arrays.asList("aa:bb:cc:dd:ee:01", "x"));
        // Of the two ids, only the valid address survives the check.
        assertEquals("[\"aa:bb:cc:dd:ee:01\"]", last(BLEHandler.ACTION_IDS_CHECKED).getJSONArray("ids").toString());
        send(messenger, 8, "AA:BB:CC:DD:EE:01");
        assertEquals(0, last(8).getInt("result"));
        // After command 2 no more statuses reach this client, which the unchanged count below
        // shows.
        send(messenger, 2, null);
        int received = statuses.size();
        send(messenger, 6, Arrays.asList("aa:bb:cc:dd:ee:01"));
        assertEquals(received, statuses.size());
    }

    @Test
    public void backgroundModeReconnectsTheSavedServiceAndNotifiesAgain() throws Exception {
        // These preferences hold the saved filter UUID, service and characteristic, which the
        // background start uses to find and subscribe to the device.
        PreferenceManager.getDefaultSharedPreferences(bed.app).edit().putString("UUID", "180d")
                .putString("suuid", HEART_RATE.toString()).putString("cuuid", MEASUREMENT.toString()).commit();
        service = Robolectric.buildService(BLEService.class).create();
        // the system restarts the service without an intent
        service.get().onStartCommand(null, 0, 1);

        BluetoothDevice device = bed.device("AA:BB:CC:DD:EE:01");
        bed.advertise(device, BleTestBed.advertisement("Band", 0x180d));
        BluetoothGatt gatt = bed.acceptConnection(device, BleTestBed.service(HEART_RATE, MEASUREMENT));

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }
}
