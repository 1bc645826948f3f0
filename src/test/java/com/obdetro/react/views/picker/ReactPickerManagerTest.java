/*
 * Tests the wheel picker manager and its shadow node at RN63. Plain props reach the view through
 * `updateProperties`. Items and font size are set on the shadow node, which passes them on as
 * extra data; a stub operation queue collects that data and the test hands it to
 * `updateExtraData`. A drag then shows the picker settling on an item and reporting it once. The
 * second test counts `dirty()` calls to show that items and font size each trigger a new measure.
 */
package com.obdetro.react.views.picker;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.events.Event;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.react.views.picker.optionspicker.ReactPickerManager;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactPickerManagerTest {

    @Test
    public void pickerShowsItsItemsAndReportsTheItemItSettlesOn() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        ReactPickerManager manager = host.fromPackage(ReactPickerManager.class);
        WheelView view = manager.createView(host.themedContext, null, null, new JSResponderHandler());
        view.setId(7);
        // `selected` is set before any items exist, and item 1 is still current once the items
        // arrive.
        manager.updateProperties(view, ViewsTestHost.props("selected", 1, "cyclic", false, "color", 0xFF0000FF));

        // The shadow node's props reach the view as extra data, as the UI manager hands them on.
        PickerShadowNode node = manager.createShadowNodeInstance();
        node.setThemedContext(host.themedContext);
        node.setReactTag(7);
        node.updateProperties(ViewsTestHost.props("items", JavaOnlyArray.of(
                JavaOnlyMap.of("label", "a"), JavaOnlyMap.of("label", "b"), JavaOnlyMap.of("label", "c"),
                JavaOnlyMap.of("label", "d")), "fontSize", 20));
        Object[] extra = new Object[1];
        // The stub keeps the extra data instead of queueing it, so the test can pass it on itself.
        node.onCollectExtraUpdates(new UIViewOperationQueue(host.reactContext, null, 0) {
            @Override
            public void enqueueUpdateExtraData(int reactTag, Object extraData) {
                extra[0] = extraData;
            }
        });
        manager.updateExtraData(view, extra[0]);
        assertEquals("c", view.getAdapter().getItem(2));
        assertEquals(1, view.getCurrentItem());

        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 200, view.getMeasuredHeight());
        // This takes seven visible rows, so dragging up by two rows moves the picker from item 1
        // to item 3.
        float rowHeight = view.getMeasuredHeight() / 7f;
        ViewsTestHost.drag(view, 100, 100, -2 * rowHeight);
        // The selection is reported only after the scroll settles, so the test idles until an
        // event comes.
        ViewsTestHost.idleUntil(() -> !host.events.isEmpty());

        assertEquals(3, view.getCurrentItem());
        // Exactly one `topSelect` event comes for the drag, carrying tag 7 and position 3 as a
        // double.
        assertEquals(1, host.events.size());
        Object[] sent = ViewsTestHost.sent((Event<?>) host.events.get(0));
        assertEquals(7, sent[0]);
        assertEquals("topSelect", sent[1]);
        assertEquals(3.0, ViewsTestHost.values(sent[2]).get("position"));
    }

    /** New items or a new font size have the layout engine measure the picker again. */
    @Test
    public void newItemsOrFontSizeMeasureThePickerAgain() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        final int[] dirtied = new int[1];
        PickerShadowNode node = new PickerShadowNode() {
            @Override
            public void dirty() {
                // Counts each request for a new measure instead of marking the node.
                dirtied[0]++;
            }
        };
        node.setThemedContext(host.themedContext);
        node.updateProperties(ViewsTestHost.props("items", JavaOnlyArray.of(JavaOnlyMap.of("label", "a"))));
        node.updateProperties(ViewsTestHost.props("fontSize", 20));

        // One call for the items and one for the font size give 2.
        assertEquals(2, dirtied[0]);
    }
}
