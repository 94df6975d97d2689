/*
 * Drives the host app and three extensions end to end under Robolectric, printing each step
 * instead of asserting. It presses four buttons on MainActivity and prints the size and margins of
 * the frame last added to the content view. It then creates extension contexts on a plain Activity
 * the way the host does and calls their functions by name. The BLE part issues numbered
 * sendCommand calls against BleTestBed and idles the main looper after each one, so posted work
 * finishes before the next step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ixranex.richwebview.MainActivity;
import com.ixranex.richwebview.R;

import de.veldaren.bleane.BleTestBed;
import de.veldaren.bleane.services.MyNotificationService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The hosts' part, run with `mvn -B test -Dtest=Example`: opens the RichWebView activity and
 * presses its buttons, then loads the extensions as AIR does and calls their functions.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the buttons are looked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            Button button = main.findViewById(id);
            System.out.println("press \"" + button.getText() + "\"");
            button.performClick();
        }
        ViewGroup content = main.findViewById(android.R.id.content);
        // The last child of the content view is taken as the frame. The cast throws
        // ClassCastException if that child is not a FrameLayout.
        FrameLayout frame = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        System.out.println("web view " + frame.getChildAt(0).getClass().getSimpleName() + " framed " + lp.width + "x"
                + lp.height + " at left " + lp.leftMargin + ", top " + lp.topMargin);

        // This one activity is handed to every extension context below.
        Activity air = Robolectric.buildActivity(Activity.class).setup().get();

        FREContext nls = load(new de.veldaren.ane.notificationlistenerservice.Extension(), air);
        FREObject granted = nls.getFunctions().get("requestPermission")
                .call(nls, new FREObject[]{FREObject.newObject(Manifest.permission.READ_PHONE_STATE)});
        // getNextStartedActivity removes the intent from the shadow's queue. It returns null when
        // nothing was started, which would make getComponent() throw.
        System.out.println("requestPermission(READ_PHONE_STATE) returned " + granted.getAsBool()
                + ", started " + shadowOf(air).getNextStartedActivity().getComponent().getShortClassName());
        System.out.println("requestPermission() returned " + nls.getFunctions().get("requestPermission").call(nls, new FREObject[0]));
        nls.dispose();

        FREContext nfc = load(new de.veldaren.ane.nfc.Extension(), air);
        FREObject asked = nfc.getFunctions().get("askForNfc").call(nfc, new FREObject[0]);
        // Because the queue is consumed, this sees only activities started since the previous pop.
        Intent settings = shadowOf(air).getNextStartedActivity();
        System.out.println("askForNfc() returned " + asked + ", started " + settings.getAction());
        nfc.dispose();

        bluetooth(air);
    }

    /** The BLE extension on Robolectric's Bluetooth stand-in, with two devices around. */
    private static void bluetooth(Activity air) {
        BleTestBed bed = new BleTestBed();
        FREContext ble = load(new de.veldaren.bleane.Extension(), air);
        Map<String, FREFunction> functions = ble.getFunctions();
        System.out.println("startService() returned " + functions.get("startService").call(ble, new FREObject[0]).getAsBool());
        // the system runs the service that the extension started
        ServiceController<MyNotificationService> service = Robolectric
                .buildService(MyNotificationService.class, shadowOf(bed.app).getNextStartedService()).create().startCommand(0, 1);

        BluetoothDevice band = bed.device("AA:BB:CC:DD:EE:01");
        BluetoothDevice other = bed.device("AA:BB:CC:DD:EE:02");
        // advertise() reaches only scan callbacks registered at that moment. So anything that
        // should see these two results must register before the next lines.
        command(ble, functions, 4, "180d");
        bed.advertise(other, BleTestBed.advertisement("Scale", 0x181d));
        bed.advertise(band, BleTestBed.advertisement("Band", 0x180d));

        // acceptConnection on the next line reads the GATT that this command leaves in
        // BLEHandler's known devices, so this command must come first.
        command(ble, functions, 8, "aa:bb:cc:dd:ee:01");
        // The device's own address is upper case, while the commands pass lower case; findDevice
        // ignores case.
        BluetoothGatt gatt = bed.acceptConnection(band, BleTestBed.service(BleTestBed.HEART_RATE, BleTestBed.MEASUREMENT));
        command(ble, functions, 11, "aa:bb:cc:dd:ee:01", "180d", "2a37", "1");
        command(ble, functions, 13, "aa:bb:cc:dd:ee:01", "180d", "2a37", "[1, 2, 255]");
        // Puts the single byte 72 into the characteristic the device offers before command 12
        // runs.
        gatt.getService(BleTestBed.HEART_RATE).getCharacteristic(BleTestBed.MEASUREMENT).setValue(new byte[]{72});
        command(ble, functions, 12, "aa:bb:cc:dd:ee:01", "180d", "2a37");

        ble.dispose();
        service.destroy();
    }

    private static void command(FREContext ble, Map<String, FREFunction> functions, int number, String... values) {
        // args[0] holds the command number and the strings follow in order, so the array has one
        // more slot than values.
        FREObject[] args = new FREObject[values.length + 1];
        args[0] = FREObject.newObject(number);
        for (int i = 0; i < values.length; i++) {
            args[i + 1] = FREObject.newObject(values[i]);
        }
        System.out.println("sendCommand(" + number + ", " + String.join(", ", values) + ")");
        functions.get("sendCommand").call(ble, args);
        // Runs everything posted to the main looper, so callbacks triggered by this command finish
        // before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What AIR does when ActionScript creates an extension context. */
    private static FREContext load(FREExtension extension, Activity activity) {
        // initialize() runs before createContext(), and the activity is set before the caller asks
        // for functions.
        extension.initialize();
        FREContext context = extension.createContext("example");
        context.setActivity(activity);
        return context;
    }
}
