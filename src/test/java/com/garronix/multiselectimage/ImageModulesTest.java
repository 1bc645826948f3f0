/*
 * Tests MediaPackage's MultiImageSelect and SaveImage modules through PackagesTestHost. The select
 * test makes a plain activity current with onHostResume, lets the module start the gallery picker
 * for a result, then answers that request through the host context's onActivityResult. The save
 * test writes a PNG into the cache and has Robolectric's content resolver capture the stream of
 * the next image it adds. It then checks the returned URI, the bytes written and the inserted row.
 * A text file is refused with 500.
 */
package com.garronix.multiselectimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.evsafen.sdk.videolib.MediaPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageModulesTest {

    /** MultiImageSelect asks the gallery for several images and hands back up to maxCount of them. */
    @Test
    public void selectsUpToMaxCountImagesFromTheGallery() {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new MediaPackage());
        MultiImageSelectModule select = host.module("MultiImageSelect");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The picker is started for a result from the current activity, so one is resumed first.
        host.context.onHostResume(activity);

        Result complete = new Result();
        Result cancel = new Result();
        // maxCount is 2 while three images are picked below, to show the list is cut.
        select.openSelectView(JavaOnlyMap.of("maxCount", 2), complete, cancel);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // newRawUri makes the first item and addItem appends items 2 and 3, giving three URIs in
        // order.
        ClipData picked = ClipData.newRawUri("images", Uri.parse("content://media/external/images/media/1"));
        picked.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/2")));
        picked.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/3")));
        Intent result = new Intent();
        result.setClipData(picked);
        host.context.onActivityResult(activity, asked.requestCode, Activity.RESULT_OK, result);

        // Only two URIs come back, and index 1 is the second picked item, so the cut keeps the
        // order and drops the last one.
        ReadableArray uris = (ReadableArray) complete.args[0];
        assertEquals(2, uris.size());
        assertEquals("content://media/external/images/media/2", uris.getString(1));

        Result cancelled = new Result();
        select.openSelectView(null, complete, cancelled);
        // A RESULT_CANCELED with null data, sent with the next request's code, gives cancel with
        // code 100.
        host.context.onActivityResult(activity, shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(100, ((ReadableMap) cancelled.args[0]).getInt("code"));
    }

    /** SaveImage puts an image into the gallery's Pictures; what isn't an image is refused. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: a text file is no image
    public void savesAnImageIntoTheGalleryAndRefusesOtherFiles() throws Exception {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new MediaPackage());
        SaveImageModule save = host.module("SaveImage");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File image = new File(host.context.getCacheDir(), "card.png");
        Files.write(image.toPath(), png.toByteArray());
        // The gallery here is Robolectric's resolver: the stream of the next image it adds is the test's.
        ContentResolver resolver = host.context.getContentResolver();
        // Inserting an empty row reveals the id the resolver hands out; the next image gets that
        // id plus one, so a probe id of 5 means the saved image is at id 6.
        Uri probe = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Uri next = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(probe) + 1);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Registering a stream for that URI captures the bytes the module writes there.
        shadowOf(resolver).registerOutputStream(next, gallery);

        Result complete = new Result();
        Result cancel = new Result();
        save.saveImage("file://" + image.getPath(), complete, cancel);
        // await waits for the callback before its args are read.
        assertEquals(next.toString(), complete.await().args[0]);
        assertArrayEquals(png.toByteArray(), gallery.toByteArray());
        // Insert 0 is the probe, so index 1 is the module's own insert, whose RELATIVE_PATH must
        // be Pictures.
        ContentValues values = shadowOf(resolver).getInsertStatements().get(1).getContentValues();
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        File text = new File(host.context.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        Result refused = new Result();
        // A bare path to a text file fails to decode as an image and is refused with code 500.
        save.saveImage(text.getPath(), complete, refused);
        assertEquals(500, ((ReadableMap) refused.await().args[0]).getInt("code"));
    }
}
