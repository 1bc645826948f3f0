/*
 * Drives the time picker manager as React Native would: it sets datetime-mode props, lays the view
 * out 700 pixels wide, turns the hour and minute wheels by dragging, and reads the timestamps the
 * view sends to JavaScript. choose waits for a new receiveEvent call after each drag, so the
 * assertions that follow see the event that drag caused.
 */
package com.obdetro.react.views.picker.timepicker;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.touch.JSResponderHandler;
import com.garronix.rnx_adr.R;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ReactTimePickerManagerTest {

    private final ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);

    @Test
    public void timePickerShowsTheDateAndReportsEachTimeChosen() {
        ReactTimePickerManager manager = host.fromPackage(ReactTimePickerManager.class);
        ViewGroup view = manager.createView(host.themedContext, null, null, new JSResponderHandler());
        view.setId(9);
        // Each date array is year, month, day, hour, minute, in the order time() below passes them
        // to GregorianCalendar.
        manager.updateProperties(view, ViewsTestHost.props("mode", "datetime", "minuteInterval", 15,
                "minimumDate", JavaOnlyArray.of(2020, 1, 28, 10, 7),
                "maximumDate", JavaOnlyArray.of(2020, 1, 29, 18, 0),
                "date", JavaOnlyArray.of(2020, 1, 28, 10, 30)));
        // Width is fixed and height unspecified, so the view picks its own height before layout
        // places it.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 700, view.getMeasuredHeight());
        WheelView hours = view.findViewById(R.id.time_hour);
        WheelView minutes = view.findViewById(R.id.time_min);
        // The first hour is the minimum's; its minutes are the quarters after 10:07.
        assertEquals(10, hours.getAdapter().getItem(0));
        assertEquals(15, minutes.getAdapter().getItem(0));
        // The selected minute is the 30 of the date prop, a multiple of the 15-minute interval.
        assertEquals(30, minutes.getAdapter().getItem(minutes.getCurrentItem()));

        // One row toward earlier items moves the minute wheel from 30 to 15.
        choose(minutes, 1);
        assertEquals(time(2020, 1, 28, 10, 15), lastTimestamp());
        // The minute chosen stays when the hour changes.
        choose(hours, -1);
        // One row the other way moves the hour from 10 to 11, giving 11:15.
        assertEquals(time(2020, 1, 28, 11, 15), lastTimestamp());
    }

    /** Turns the wheel by rows (a positive number brings earlier items) and lets it settle. */
    private void choose(WheelView wheel, int rows) {
        Object[] before = host.lastJsCall("receiveEvent");
        // The drag starts at the wheel's centre and covers rows times a seventh of its height; a
        // negative rows value drags the other way.
        ViewsTestHost.drag(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, rows * wheel.getHeight() / 7f);
        // Compares by reference, waiting until the last receiveEvent call is no longer the one
        // seen before the drag.
        ViewsTestHost.idleUntil(() -> host.lastJsCall("receiveEvent") != before);
    }

    private Object lastTimestamp() {
        Object[] call = host.lastJsCall("receiveEvent");
        // Index 1 is the view's tag, set to 9 above, and index 2 the event name.
        assertEquals(9, call[1]);
        assertEquals("topChange", call[2]);
        return ViewsTestHost.values(call[3]).get("timestamp");
    }

    private static Object time(int year, int month, int day, int hour, int minute) {
        // Returned as a double because assertEquals compares boxed objects, so the expected value
        // must match the event's timestamp in type too.
        return (double) new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }
}
