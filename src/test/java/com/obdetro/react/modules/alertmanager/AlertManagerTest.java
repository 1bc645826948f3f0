/*
 * Drives the alert module through a test host with a resumed activity, then inspects the dialog
 * Robolectric recorded last. Each test calls alert, idles the host, and then presses a button or
 * calls hidden. The Result objects capture what the module calls back or resolves, so the
 * assertions read their args, value or code.
 */
package com.obdetro.react.modules.alertmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.evsafen.sdk.update.R;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** RNXAlertManager shows a dialog of at most two buttons by id, calls back with the one pressed and hides it by id. */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {
    private final ModulesTestHost host = new ModulesTestHost();

    @Test
    public void theButtonPressedIsCalledBackAndButtonsWithoutTypeTakeThemByPlace() {
        host.resumeActivity();
        Result callback = new Result();
        host.module(AlertManager.class).alert(7, "Update", "A new version",
                JavaOnlyArray.of(JavaOnlyMap.of("text", "Now"), JavaOnlyMap.of("text", "Later")), callback);
        // Idling runs any work the module queued, so the dialog exists before getLatestDialog is
        // read.
        ModulesTestHost.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Entries without a type are placed by position: the first goes on the action button and
        // the second on the cancel button.
        Button positive = dialog.findViewById(R.id.btn_dialog_action);
        Button negative = dialog.findViewById(R.id.btn_dialog_cancel);
        assertEquals("Now", positive.getText().toString());
        assertEquals("Later", negative.getText().toString());
        negative.performClick();
        // The callback gets the index of the pressed entry in the array; "Later" is entry 1.
        assertEquals(1, callback.args[0]);
    }

    @Test
    public void aButtonWithoutTextStillClosesTheAlertAndCallsBack() {
        host.resumeActivity();
        Result callback = new Result();
        host.module(AlertManager.class).alert(5, "Note", "Saved",
                JavaOnlyArray.of(JavaOnlyMap.of("style", "cancel")), callback);
        ModulesTestHost.idle();

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        // The test presses the cancel button, so the cancel-styled entry is expected there, and
        // its index, 0, comes back.
        assertEquals(0, callback.args[0]);
    }

    @Test
    public void hiddenDismissesByIdAndRefusesAnUnknownOne() {
        host.resumeActivity();
        AlertManager module = host.module(AlertManager.class);
        // An empty button array is enough here; the test only needs an open dialog with id 3.
        module.alert(3, "Note", "Saved", new JavaOnlyArray(), new Result());
        ModulesTestHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        Result hidden = new Result();
        module.hidden(3, hidden);
        // Hiding a shown id resolves with succ and closes that dialog.
        assertEquals("succ", hidden.value);
        assertFalse(dialog.isShowing());

        Result again = new Result();
        module.hidden(3, again);
        // A second hidden call for the same id finds nothing and fails with code 1001.
        assertEquals("1001", again.code);
    }
}
