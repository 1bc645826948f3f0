/*
 * Draws a stroke over a LockPatternView made by ReactLockPatternManager. The test expects a single
 * topChange event, sent on lift, that lists the cells passed. It then expects the resetPattern
 * command to leave nothing for a later lift to report.
 */
package com.obdetro.react.views.lockpattern;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.touch.JSResponderHandler;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReactLockPatternManagerTest {

    @Test
    public void patternDrawnIsReportedCellByCellAndResetClearsIt() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        ReactLockPatternManager manager = host.fromPackage(ReactLockPatternManager.class);
        LockPatternView view = manager.createView(host.themedContext, null, null, new JSResponderHandler());
        // The id becomes the target tag that the event carries to JS.
        view.setId(5);
        manager.updateProperties(view, ViewsTestHost.props("lineColor", 0xFF00FF00, "buttonScale", 0.8, "circleScale", 0.4));
        // An exact 300 by 300 size gives a three by three grid, with cell centres at 50, 150 and
        // 250.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);

        // Cells are 100 px; the stroke runs along the top row, passing over its middle button, then
        // down to the centre right one.
        long time = SystemClock.uptimeMillis();
        touch(view, time, MotionEvent.ACTION_DOWN, 50, 50);
        // Moving from cell 0 to cell 2 passes over cell 1, which is added on the way.
        touch(view, time, MotionEvent.ACTION_MOVE, 250, 50);
        // (250, 150) is the middle row, right column: cell 1 * 3 + 2 = 5.
        touch(view, time, MotionEvent.ACTION_MOVE, 250, 150);
        touch(view, time, MotionEvent.ACTION_UP, 250, 150);

        // Only the lift sends an event; moves do not.
        assertEquals(1, host.events.size());
        Object[] sent = ViewsTestHost.sent(host.events.get(0));
        assertEquals(5, sent[0]);
        assertEquals("topChange", sent[1]);
        // Cells come back as doubles, since values turns numbers into doubles.
        assertEquals(Arrays.asList(0.0, 1.0, 2.0, 5.0), ViewsTestHost.values(sent[2]).get("cells"));

        // The command id is looked up by name in the manager's own commands map; it takes no
        // arguments.
        manager.receiveCommand(view, manager.getCommandsMap().get("resetPattern"), null);
        touch(view, time, MotionEvent.ACTION_UP, 250, 150);
        // After the reset, a lift with no new stroke sends no second event.
        assertEquals(1, host.events.size());
    }

    private static void touch(View view, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }
}
