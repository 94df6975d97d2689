/*
 * Checks MainActivity's buttons under Robolectric. Pressing all four buttons, btn3 twice, must
 * leave exactly one new frame in the content view. That frame holds a WebView at a fixed size and
 * offset.
 */
package com.ixranex.richwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsFrameAWebViewBelowTheButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The children already present are counted, so the check sees only what the clicks added.
        int before = content.getChildCount();

        ((Button) activity.findViewById(R.id.btn1)).performClick();
        ((Button) activity.findViewById(R.id.btn2)).performClick();
        ((Button) activity.findViewById(R.id.btn3)).performClick();
        // pressed again: the frame that is shown stays the only one
        ((Button) activity.findViewById(R.id.btn3)).performClick();
        ((Button) activity.findViewById(R.id.btn4)).performClick();

        assertEquals(before + 1, content.getChildCount());
        // The new frame is appended after those children, at index before.
        FrameLayout frame = (FrameLayout) content.getChildAt(before);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // The expected layout is 1000 by 1000, left 0, 700 from the top, anchored top-left.
        assertEquals(1000, lp.width);
        assertEquals(1000, lp.height);
        assertEquals(0, lp.leftMargin);
        assertEquals(700, lp.topMargin);
        assertEquals(Gravity.TOP | Gravity.LEFT, lp.gravity);
        assertTrue(frame.getChildAt(0) instanceof WebView);
        assertEquals("addView(0);", ((Button) activity.findViewById(R.id.btn3)).getText().toString());
    }
}
