/*
 * Checks that the gestures black hole view consumes a touch and asks its parent not to intercept,
 * even when pointerEvents would otherwise let the touch pass. The view is placed in a FrameLayout
 * that records the last requestDisallowInterceptTouchEvent value.
 */
package com.obdetro.react.views.gesturesblackhole;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.views.view.ReactViewGroup;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GesturesBlackHoleViewManagerTest {

    @Test
    public void blackHoleKeepsTheGestureFromItsParents() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        GesturesBlackHoleViewManager manager = host.fromPackage(GesturesBlackHoleViewManager.class);
        ReactViewGroup view = manager.createView(host.themedContext, null, null, new JSResponderHandler());
        // box-none means neither the view nor, here, any child would take the touch by itself.
        manager.updateProperties(view, ViewsTestHost.props("pointerEvents", "box-none"));
        boolean[] disallowed = {false};
        FrameLayout parent = new FrameLayout(host.themedContext) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // The last request is recorded and then passed on, so the parent's usual handling
                // still runs.
                disallowed[0] = disallowIntercept;
                super.requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        };
        // A 100 by 100 layout puts the down event at (50, 50) inside the view.
        parent.addView(view, 100, 100);
        parent.layout(0, 0, 100, 100);

        long time = SystemClock.uptimeMillis();
        // Kept even though neither the view (box-none) nor a child takes it.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        assertTrue(disallowed[0]);
    }
}
