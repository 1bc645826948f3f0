/*
 * Checks the watermark package end to end through its JS module, and separately checks that its
 * drawable finishes drawing on a very low view. The first test turns auto display on, stores a
 * mark and runs the start hook, then builds an activity and finds the overlay. The mark's text is
 * read by drawing the background of the overlay's parent onto a canvas that only records drawText.
 * setMark and setHidden then change that text and remove the overlay, and their results are
 * awaited before anything is checked.
 */
package com.obdetro.watermark.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {

    /**
     * With auto display on (disableAutoDisplay(false)) and a mark stored, the start hook shows the
     * mark over each screen; RNXWaterMarkManager changes the mark and hides it.
     */
    @Test
    public void theStoredMarkShowsOverEachScreenAndJsChangesAndHidesIt() throws Exception {
        // Starts the test application before the package host is built from WaterMarkPackage.
        Application app = PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new WaterMarkPackage());
        WaterMarkModule module = host.module("RNXWaterMarkManager");
        ModulesTestHost.Result auto = new ModulesTestHost.Result();
        module.disableAutoDisplay(false, auto);
        assertEquals("succ", auto.value);
        // Stored before the start hook runs and before any activity is built.
        SharedPreferenceUtil.putPreferences("mark", "alice 1234"); // as the login stores it

        // Runs after auto display is on and the mark is stored, so the activity built next is
        // expected to get the overlay.
        WaterMarkHelper.initWater(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View mark = activity.findViewById(watermark_module.R.id.watermark_iv);
        assertNotNull("the overlay is on the screen", mark);
        // The text is drawn by the background of the overlay's parent, not by the image view
        // itself.
        assertEquals(Set.of("alice 1234"), drawnTexts((View) mark.getParent()));

        ModulesTestHost.Result set = new ModulesTestHost.Result();
        module.setMark("bob 5678", set);
        // await waits for the module's answer before the redraw is checked.
        assertEquals("succ", set.await().value);
        assertEquals(Set.of("bob 5678"), drawnTexts((View) mark.getParent()));

        ModulesTestHost.Result hidden = new ModulesTestHost.Result();
        module.setHidden(true, hidden);
        hidden.await();
        // Hiding removes the overlay view from the activity, not just its text.
        assertNull(activity.findViewById(watermark_module.R.id.watermark_iv));
    }

    /**
     * The timeout turns a drawing that never returns into a failure instead of a stalled run.
     */
    @Test(timeout = 30000)
    public void aLowOverlayIsDrawnWithoutHanging() {
        WaterMarkDrawable drawable = new WaterMarkDrawable(Color.GRAY);
        drawable.setGetValueLisenter(() -> "alice 1234");
        View overlay = new View(RuntimeEnvironment.getApplication());
        overlay.setBackground(drawable);
        // The view is 360 by 5 px, lower than a line of text, and drawing it must still return.
        overlay.layout(0, 0, 360, 5);
        overlay.draw(new Canvas(Bitmap.createBitmap(360, 5, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Collects every string the drawable draws by overriding Canvas.drawText. The bounds are set
     * to 360 by 640 first so the drawing covers a phone-sized area, and the Set counts a mark that
     * repeats across the area only once.
     */
    private static Set<String> drawnTexts(View view) {
        final Set<String> texts = new HashSet<>();
        view.getBackground().setBounds(0, 0, 360, 640);
        view.getBackground().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}
