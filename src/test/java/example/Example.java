package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.ixranex.richwebview.MainActivity;
import com.ixranex.richwebview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hosts' part, run with `mvn -B test -Dtest=Example`: opens the RichWebView activity and
 * presses its buttons, then loads the extensions as AIR does and calls their functions.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            Button button = main.findViewById(id);
            System.out.println("press \"" + button.getText() + "\"");
            button.performClick();
        }
        ViewGroup content = main.findViewById(android.R.id.content);
        FrameLayout frame = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        System.out.println("web view " + frame.getChildAt(0).getClass().getSimpleName() + " framed " + lp.width + "x"
                + lp.height + " at left " + lp.leftMargin + ", top " + lp.topMargin);

        Activity air = Robolectric.buildActivity(Activity.class).setup().get();

        FREContext nls = load(new de.veldaren.ane.notificationlistenerservice.Extension(), air);
        FREObject granted = nls.getFunctions().get("requestPermission")
                .call(nls, new FREObject[]{FREObject.newObject(Manifest.permission.READ_PHONE_STATE)});
        System.out.println("requestPermission(READ_PHONE_STATE) returned " + granted.getAsBool()
                + ", started " + shadowOf(air).getNextStartedActivity().getComponent().getShortClassName());
        System.out.println("requestPermission() returned " + nls.getFunctions().get("requestPermission").call(nls, new FREObject[0]));
        nls.dispose();

        FREContext nfc = load(new de.veldaren.ane.nfc.Extension(), air);
        FREObject asked = nfc.getFunctions().get("askForNfc").call(nfc, new FREObject[0]);
        Intent settings = shadowOf(air).getNextStartedActivity();
        System.out.println("askForNfc() returned " + asked + ", started " + settings.getAction());
        nfc.dispose();
    }

    /** What AIR does when ActionScript creates an extension context. */
    private static FREContext load(FREExtension extension, Activity activity) {
        extension.initialize();
        FREContext context = extension.createContext("example");
        context.setActivity(activity);
        return context;
    }
}
