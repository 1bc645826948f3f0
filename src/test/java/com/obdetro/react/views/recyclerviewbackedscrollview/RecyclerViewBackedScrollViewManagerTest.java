/*
 * Checks a scroll view that shows React children as rows of a recycler. The manager reports all 20
 * children, while only the rows that fit the 300-pixel-high viewport are attached. Each child sits
 * inside a row view. A scrollTo command moves the content offset, and scrolling sends a topScroll
 * event with the offset and the content size.
 */
package com.obdetro.react.views.recyclerviewbackedscrollview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.events.Event;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewBackedScrollViewManagerTest {

    @Test
    public void childrenBecomeRowsAndScrollingIsReported() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        RecyclerViewBackedScrollViewManager manager = host.fromPackage(RecyclerViewBackedScrollViewManager.class);
        RecyclerViewBackedScrollView view = manager.createView(host.themedContext, null, null, new JSResponderHandler());
        view.setId(11);
        View[] children = new View[20];
        for (int i = 0; i < children.length; i++) {
            // React Native lays each child out where it sits in the content.
            children[i] = new View(host.themedContext);
            // Children are 100 pixels high and stacked, so the content is 20 × 100 = 2000 pixels,
            // the height the scroll event reports.
            children[i].layout(0, 100 * i, 200, 100 * i + 100);
            manager.addView(view, children[i], i);
        }
        layout(view);
        assertEquals(20, manager.getChildCount(view));
        assertSame(children[5], manager.getChildAt(view, 5));
        // A 300-pixel viewport over 100-pixel rows gives 3 attached row views.
        assertEquals(3, view.getChildCount());
        // A child is placed at the top of its own row, not at its offset in the content.
        assertEquals(0, children[1].getTop());

        // The arguments are x, y and whether to animate.
        manager.receiveCommand(view, "scrollTo", JavaOnlyArray.of(0, 550, false));
        layout(view);
        assertEquals(550, view.getContentOffset());
        assertSame(children[5].getParent(), view.getChildAt(0));
        // Offset 550 falls in child 5 (500 to 600), so its row comes first and starts 50 pixels
        // above the viewport.
        assertEquals(-50, view.getChildAt(0).getTop());

        // From 550, scrolling by 100 gives the offset 650 checked below.
        view.scrollBy(0, 100);
        // The newest event is the one this scroll sent.
        Object[] sent = ViewsTestHost.sent((Event<?>) host.events.get(host.events.size() - 1));
        assertEquals(11, sent[0]);
        assertEquals("topScroll", sent[1]);
        assertEquals(650.0, ((Map<?, ?>) ViewsTestHost.values(sent[2]).get("contentOffset")).get("y"));
        assertEquals(2000.0, ((Map<?, ?>) ViewsTestHost.values(sent[2]).get("contentSize")).get("height"));

        // The count drops by one through the manager, which counts all children and not only the
        // attached rows.
        manager.removeViewAt(view, 0);
        assertEquals(19, manager.getChildCount(view));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 300);
    }
}
