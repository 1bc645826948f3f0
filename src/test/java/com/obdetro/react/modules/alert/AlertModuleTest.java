/*
 * Drives AlertModule and ActionSheetModule through a ModulesTestHost, finds the dialog they show
 * with Robolectric's ShadowDialog, presses a row of its button list or its cancel view, and checks
 * the arguments given to the Result callback. The helpers build the JS button array, wait for the
 * dialog and click a row. Every test but the no-activity one resumes the host's activity first, so
 * the module has somewhere to show the dialog.
 */
package com.obdetro.react.modules.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.rn30.react.R;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** RCTAlertManager and ActionSheetManager show an AlertView and call back with the button JS gave. */
@RunWith(RobolectricTestRunner.class)
public class AlertModuleTest {
    private final ModulesTestHost host = new ModulesTestHost();

    /**
     * Each label becomes a one-entry map keyed by its index as a string, so buttons("Cancel",
     * "OK") gives [{"0": "Cancel"}, {"1": "OK"}], and the tests expect that index back as the
     * callback's first argument.
     */
    private static JavaOnlyArray buttons(String... labels) {
        JavaOnlyArray buttons = new JavaOnlyArray();
        for (int i = 0; i < labels.length; i++) {
            buttons.pushMap(JavaOnlyMap.of(String.valueOf(i), labels[i]));
        }
        return buttons;
    }

    /**
     * Idles first so a dialog the module posted to the main thread is shown; it fails if no dialog
     * was shown or the latest one is already closed.
     */
    private static Dialog shown() {
        ModulesTestHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(Dialog dialog, int row) {
        ListView list = dialog.findViewById(R.id.alertButtonListView);
        // The list is measured and laid out by hand to a 1000 by 2000 box before a row view is
        // built and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The row's view comes from the adapter, and the row number serves as both position and id
        // of the click.
        View view = list.getAdapter().getView(row, null, list);
        list.performItemClick(view, row, row);
        // Idling lets the click's callback and the dialog's dismissal run before the test checks
        // them.
        ModulesTestHost.idle();
    }

    @Test
    public void alertCallsBackWithThePressedButton() {
        host.resumeActivity();
        Result callback = new Result();
        // Cancel is key "0", so pressing row 1 ("OK") must call back with 1 and an empty second
        // argument.
        host.module(AlertModule.class).alertWithArgs(JavaOnlyMap.of("title", "Delete?", "message", "For good",
                "buttons", buttons("Cancel", "OK"), "cancelButtonKey", "0"), callback);

        Dialog dialog = shown();
        assertEquals("Delete?", ((TextView) dialog.findViewById(R.id.tvAlertTitle)).getText().toString());
        press(dialog, 1);

        assertEquals(1, callback.args[0]);
        assertEquals("", callback.args[1]);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void textTypesReturnWhatWasTyped() {
        host.resumeActivity();
        AlertModule module = host.module(AlertModule.class);

        Result secure = new Result();
        module.alertWithArgs(JavaOnlyMap.of("type", "secure-text", "buttons", buttons("OK")), secure);
        Dialog dialog = shown();
        EditText text = dialog.findViewById(R.id.edit_text);
        // The secure-text type makes the field a password text field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text.getInputType());
        text.setText("s3cret");
        press(dialog, 0);
        // The second callback argument is the typed text.
        assertEquals("s3cret", secure.args[1]);

        Result login = new Result();
        module.alertWithArgs(JavaOnlyMap.of("type", "login-password", "buttons", buttons("Sign in")), login);
        dialog = shown();
        ((EditText) dialog.findViewById(R.id.login)).setText("ann");
        ((EditText) dialog.findViewById(R.id.password)).setText("pw");
        press(dialog, 0);
        // For login-password the second argument is a map of both fields.
        ReadableMap result = (ReadableMap) login.args[1];
        assertEquals("ann", result.getString("login"));
        assertEquals("pw", result.getString("password"));
    }

    @Test
    public void withoutAnActivityTheAlertAnswersAtOnce() {
        // No activity was resumed here, so the callback has already run without idling, with index
        // 0 and an empty string.
        Result callback = new Result();
        host.module(AlertModule.class).alertWithArgs(JavaOnlyMap.of("buttons", buttons("OK")), callback);
        assertEquals(0, callback.args[0]);
        assertEquals("", callback.args[1]);
    }

    @Test
    public void actionSheetKeepsCancelApartAndReportsTheOptionIndex() {
        host.resumeActivity();
        ActionSheetModule module = host.module(ActionSheetModule.class);
        Result callback = new Result();
        module.showActionSheetWithOptions(JavaOnlyMap.of("title", "Share",
                "options", JavaOnlyArray.of("Mail", "Delete", "Cancel"),
                "cancelButtonIndex", 2, "destructiveButtonIndex", 1), callback);

        Dialog dialog = shown();
        ListView list = dialog.findViewById(R.id.alertButtonListView);
        // Of the three options only two are rows: the cancel option, index 2, is shown apart in
        // tvAlertCancel.
        assertEquals(2, list.getAdapter().getCount());
        TextView cancel = dialog.findViewById(R.id.tvAlertCancel);
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        ModulesTestHost.idle();
        // Cancel reports its index in the options array, 2, not a row number.
        assertEquals(2, callback.args[0]);

        Result failure = new Result();
        // The share sheet rejects at once with this message.
        module.showShareActionSheetWithOptions(new JavaOnlyMap(), failure, new Result());
        assertEquals("not support in android", failure.args[0]);
    }
}
