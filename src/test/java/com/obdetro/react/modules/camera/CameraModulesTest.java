/*
 * Builds a native module registry with MainReactPackage processed before RNXReactPackage and
 * checks that each contested name resolves to the project's class. It then drives
 * ImageStoreManager and ImageEditingManager through the shared ModulesTestHost on a PNG written to
 * the cache folder. Result objects act as the callbacks, and the test reads their settled
 * arguments through await.
 */
package com.obdetro.react.modules.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.util.Base64;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.shell.MainReactPackage;
import com.obdetro.react.RNXReactPackage;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.storage.AsyncStorageModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The project's camera modules and AsyncSQLiteDBStorage take the names of React Native's own
 * modules, which MainReactPackage registers first, and do their jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModulesTest {
    /**
     * Shared by both tests; its context feeds the registry builder, and module() hands out modules
     * bound to it.
     */
    private final ModulesTestHost host = new ModulesTestHost();

    @Test
    public void theProjectsCopiesAreTheOnesRegistered() {
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(host.context, null);
        builder.processPackage(new MainReactPackage());
        // Processed second, as in the app, so the checks below show the project's modules hold the
        // names MainReactPackage registered first.
        builder.processPackage(new RNXReactPackage());
        NativeModuleRegistry registry = builder.build();
        assertTrue(registry.getModule("ImageEditingManager") instanceof ImageEditingManager);
        assertTrue(registry.getModule("ImageStoreManager") instanceof ImageStoreManager);
        assertTrue(registry.getModule("AsyncSQLiteDBStorage") instanceof AsyncStorageModule);
        assertTrue(registry.getModule("CameraRollManager") instanceof CameraRollManager);
    }

    @Test
    public void anImageIsReadAsBase64AndACropNeedsItsOffset() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 40x30 ARGB bitmap compressed to PNG at quality 100 gives a real image file,
            // whose exact bytes the base64 answer is compared with.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Result base64 = new Result();
        // The same Result is passed as both success and error callback, so await returns whichever
        // fires and args[0] is read from it.
        host.module(ImageStoreManager.class).getBase64ForTag("file://" + image.getPath(), base64, base64);
        // Line breaks in the module's answer are stripped so it can match the file's bytes encoded
        // with NO_WRAP.
        assertEquals(Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.NO_WRAP),
                ((String) base64.await().args[0]).replace("\n", ""));

        // The host can't decode images, so the crop is checked as far as React Native's cropping
        // checks its arguments: without an offset it refuses the call.
        try {
            // A size of 20 by 10 with no offset key; the call must throw before either Result is
            // used.
            host.module(ImageEditingManager.class).cropImage("file://" + image.getPath(),
                    JavaOnlyMap.of("size", JavaOnlyMap.of("width", 20, "height", 10)), new Result(), new Result());
            // Reached only if cropImage returns without throwing.
            fail();
        } catch (JSApplicationIllegalArgumentException e) {
            assertEquals("Please specify offset and size", e.getMessage());
        }
    }
}
