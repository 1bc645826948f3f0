/*
 * Tests what BarcodeReactPackage makes: a view manager whose BarCodeImageView renders codeContent
 * into a bitmap drawable, and a native module that guards member-code storage. started() sets up
 * the app utilities, event logging, the RN version and display metrics before either is created.
 * The images are drawn off the main thread, so awaitImage polls until the drawable changes before
 * read() decodes it back with ZXing.
 */
package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BarcodeReactPackage: the "RNXBarCodeView" codes and the "RNXBarcodeManager" member-code store. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReactPackageTest {
    private final ModulesTestHost host = new ModulesTestHost();
    private final BarcodeReactPackage barcodePackage = new BarcodeReactPackage();

    /**
     * What the app's start (SdkInitHelper) and the React Native host have set up before the
     * packages' modules and views are made.
     */
    @Before
    public void started() {
        ApplicationUtil.init(RuntimeEnvironment.getApplication());
        SharedPreferenceUtil.init(host.context);
        UELogHelper.init(host.context, false, 10_000L, "http://ms.stat-host.example/stat/app/log/v2", true, false);
        RNVersion.getRNVersionHolder().set(ModulesTestHost.PROJECT_ID, RNVersion.Version.RN63);
        // Sizes such as width 120.0 in the props are converted with the display metrics, so these
        // must be set before the first createView.
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(host.context);
    }

    private BarCodeImageView codeView(ViewManager manager, String content) {
        // Creating the view through the manager applies props as the app does: codeContent and a
        // 120 by 120 size, with null state and event dispatcher.
        return (BarCodeImageView) manager.createView(new ThemedReactContext(host.context, host.context),
                new ReactStylesDiffMap(JavaOnlyMap.of("codeContent", content, "width", 120.0, "height", 120.0)), null, null);
    }

    private static String read(BarCodeImageView view) throws Exception {
        // Assumes the view shows a BitmapDrawable; the cast fails if anything else is shown.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The ARGB pixels feed a ZXing luminance source, which is binarized and decoded with every
        // format allowed, so the returned text is whatever code the view drew.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** Waits for the view's code, drawn off the main thread, to replace what it showed. */
    private static void awaitImage(BarCodeImageView view, Drawable shown) throws InterruptedException {
        // Polls at most 500 times every 10 ms, about five seconds, running ModulesTestHost.idle
        // between sleeps, and on timeout returns quietly so that the later decode fails instead.
        // Passing null waits for a first image; passing the old drawable waits for a redraw.
        for (int i = 0; i < 500 && view.getDrawable() == shown; i++) {
            Thread.sleep(10);
            ModulesTestHost.idle();
        }
    }

    @Test
    public void eachBarcodeViewShowsTheContentItWasGiven() throws Exception {
        ViewManager manager = (ViewManager) barcodePackage.createViewManagers(host.context).get(0);
        assertEquals("RNXBarCodeView", manager.getName());
        // The decodes at the end show that each of the two views from one manager keeps its own
        // content.
        BarCodeImageView first = codeView(manager, "member 1001");
        awaitImage(first, null);
        BarCodeImageView second = codeView(manager, "member 2002");
        awaitImage(second, null);
        Drawable shown = first.getDrawable();
        // Changing only the width must redraw the first view without losing its codeContent; the
        // old drawable is kept so the redraw can be told apart from it.
        manager.updateProperties(first, new ReactStylesDiffMap(JavaOnlyMap.of("width", 160.0)));
        awaitImage(first, shown);

        assertEquals("member 1001", read(first));
        assertEquals("member 2002", read(second));
    }

    @Test
    public void theMemberCodeStoreRefusesWhatItCannotKeepOrFind() {
        BarcodeModule module = (BarcodeModule) barcodePackage.createNativeModules(host.context).get(0);
        assertEquals("RNXBarcodeManager", module.getName());

        Result empty = new Result();
        // The uid is validated before anything native is used: an empty uid and one with a
        // non-digit each reject with their own message.
        module.getContent("", "salt", empty);
        assertEquals("uid is empty", empty.message);
        Result letters = new Result();
        module.getContent("12a", "salt", letters);
        assertEquals("uid not all digit..", letters.message);
        // libbcmodule can't be had: the host's native layer keeps, finds and computes nothing.
        Result saved = new Result();
        module.saveContent("bWVtYmVy", saved);
        assertEquals("save fail", saved.message);
        Result found = new Result();
        // Only a digit-only uid such as "1001" gets past validation to the lookup, which then
        // fails.
        module.getContent("1001", "salt", found);
        assertEquals("get fail", found.message);
        Result code = new Result();
        // genBarcode reports its failure as a code rather than as a message.
        module.genBarcode("salt", code);
        assertEquals("-50002", code.code);
    }
}
