/*
 * Starts the presentation service directly with Robolectric and sends it init commands for a
 * display added to the shadow display manager. It then checks the latest dialog. The first test
 * shows that a second init for a display already in use keeps the same presentation, and that once
 * that presentation is dismissed and the looper idles, a new init shows a new one. The second test
 * shows that a fresh service instance leaves a presentation alone when asked to bind a display it
 * never initialised.
 */
package com.obdetro.react.multidisplay;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;

import com.garronix.school.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/** The service shows a presentation with the launch image on an extra display, one per display at a time. */
@RunWith(RobolectricTestRunner.class)
public class MultiDisplayTest {

    @Test
    public void aDismissedPresentationFreesItsDisplay() {
        // The qualifier string gives the added display a size of 320 by 480 dp, and the returned
        // id is what the intents carry.
        int displayId = ShadowDisplayManager.addDisplay("w320dp-h480dp");
        MultiDisplayService service = Robolectric.buildService(MultiDisplayService.class).create().get();
        Intent init = new Intent()
                .putExtra(MultiDisplayService.INTENT_DISPLAY_COMMAND, MultiDisplayService.COMMAND_INIT_PRESENTATION)
                .putExtra(MultiDisplayService.INTENT_DISPLAY_ID, displayId)
                .putExtra(MultiDisplayService.INTENT_LAUNCH_IMAGE, R.drawable.launchimage);

        service.onStartCommand(init, 0, 1);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof ExtraPresentation && first.isShowing());
        // The presentation is expected to use an application overlay window type.
        assertTrue(first.getWindow().getAttributes().type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        service.onStartCommand(init, 0, 2);
        // A repeat init for a display that still shows a presentation keeps the first one instead
        // of creating another.
        assertSame(first, ShadowDialog.getLatestDialog());

        first.dismiss();
        // Idling lets the dismiss handling run, so the display is free again before the next init.
        ShadowLooper.idleMainLooper();
        service.onStartCommand(init, 0, 3);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecreatedServiceIgnoresABindForADisplayItDidNotInit() {
        int displayId = ShadowDisplayManager.addDisplay("w320dp-h480dp");
        Intent init = new Intent()
                .putExtra(MultiDisplayService.INTENT_DISPLAY_COMMAND, MultiDisplayService.COMMAND_INIT_PRESENTATION)
                .putExtra(MultiDisplayService.INTENT_DISPLAY_ID, displayId)
                .putExtra(MultiDisplayService.INTENT_LAUNCH_IMAGE, R.drawable.launchimage);
        Robolectric.buildService(MultiDisplayService.class).create().get().onStartCommand(init, 0, 1);
        Dialog shown = ShadowDialog.getLatestDialog();

        MultiDisplayService again = Robolectric.buildService(MultiDisplayService.class).create().get();
        // Copies the init intent and overwrites only the command, so the bind names the same
        // display and image.
        again.onStartCommand(new Intent(init).putExtra(MultiDisplayService.INTENT_DISPLAY_COMMAND, MultiDisplayService.COMMAND_BIND_RNX), 0, 1);
        // The new service never initialised this display, so the bind must leave the shown
        // presentation in place.
        assertTrue(shown.isShowing());
        // Dismissed here so the presentation does not outlive the test.
        shown.dismiss();
        ShadowLooper.idleMainLooper();
    }
}
