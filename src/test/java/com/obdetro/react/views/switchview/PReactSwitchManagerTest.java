/*
 * Sets a switch's value through the manager's props, then checks that a click flips it and sends
 * one topChange event. The event carries the new value and is tagged with the view's id.
 */
package com.obdetro.react.views.switchview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.touch.JSResponderHandler;
import androidx.appcompat.widget.SwitchCompat;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PReactSwitchManagerTest {

    @Test
    public void switchTakesItsValueAndReportsTheUsersToggle() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        PReactSwitchManager manager = host.fromPackage(PReactSwitchManager.class);
        SwitchCompat view = (SwitchCompat) manager.createView(host.themedContext, null, null, new JSResponderHandler());
        view.setId(3);
        ((com.facebook.react.uimanager.ViewManager) manager).updateProperties(view, ViewsTestHost.props("value", true, "trackColorForTrue", 0xFF00AA00));
        assertTrue(view.isChecked());

        // A click toggles the switch from true to false, as a user's tap would.
        view.performClick();

        // Setting the value from props sent no event; only the click did.
        assertEquals(1, host.events.size());
        Object[] sent = ViewsTestHost.sent(host.events.get(0));
        assertEquals(3, sent[0]);
        assertEquals("topChange", sent[1]);
        assertEquals(false, ViewsTestHost.values(sent[2]).get("value"));
    }
}
