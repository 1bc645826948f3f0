/*
 * Checks that the scroll view from IgnoreScrollTouchEventViewManager, built for RN63 through
 * ViewsTestHost, leaves a drag to its child instead of taking it over. A 200x200 scroll view holds
 * a 200x1000 child that records each touch action it gets. After the drag the child must have seen
 * no ACTION_CANCEL, its last action must be ACTION_UP, and the scroll offset must stay 0.
 */
package com.facebook.react.views.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.touch.JSResponderHandler;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * instrumentedPackages makes Robolectric instrument com.facebook.react.bridge, and application
 * sets a plain Application for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.facebook.react.bridge"})
public class IgnoreScrollTouchEventViewManagerTest {

    @Test
    public void scrollViewLeavesTheDragToItsChild() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        IgnoreScrollTouchEventViewManager manager = host.fromPackage(IgnoreScrollTouchEventViewManager.class);
        ReactScrollView view = manager.createView(host.themedContext, null, null, new JSResponderHandler());
        manager.updateProperties(view, ViewsTestHost.props("scrollEnabled", true));
        List<Integer> childActions = new ArrayList<>();
        View child = new View(host.themedContext) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                childActions.add(event.getActionMasked());
                return true;
            }
        };
        // The child is five times taller than the view, so there is content to scroll and a drag
        // could move it.
        view.addView(child, 200, 1000);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        // React Native lays out the content itself.
        child.layout(0, 0, 200, 1000);

        ViewsTestHost.drag(view, 100, 180, -160);

        // No ACTION_CANCEL means the scroll view never took the gesture from the child, and a
        // scrollY of 0 shows it did not scroll either.
        assertFalse(childActions.contains(MotionEvent.ACTION_CANCEL));
        assertEquals(MotionEvent.ACTION_UP, (int) childActions.get(childActions.size() - 1));
        assertEquals(0, view.getScrollY());
    }
}
