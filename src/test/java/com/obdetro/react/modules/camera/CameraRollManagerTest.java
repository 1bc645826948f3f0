/*
 * Registers MediaProvider, a content provider holding one image, under MediaStore's authority. It
 * then asks CameraRollManager to delete three references to photos and one unknown path. The test
 * checks the URIs the provider was asked to delete and how the promise settled. The provider's
 * static sDeleted list is the state the test reads, in call order, so the assertions depend on the
 * deletes arriving in the array's order.
 */
package com.obdetro.react.modules.camera;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.JavaOnlyArray;
import com.evsafen.sdk.SdkSvcStart;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The project's CameraRollManager deletes photos from the gallery by content URI, path or file URI. */
@RunWith(RobolectricTestRunner.class)
public class CameraRollManagerTest {
    /** The gallery: one image with id 12 at /sdcard/DCIM/a.jpg; it records what is deleted. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself from the class, and the
         * test reads this list after the module has run.
         */
        static final List<Uri> sDeleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // addRow needs as many values as there are columns, so this works only when the module
            // projects a single column, which then holds 12.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (args != null && "/sdcard/DCIM/a.jpg".equals(args[0])) {
                cursor.addRow(new Object[]{12});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            sDeleted.add(uri);
            // Reports one row deleted for any URI, so deleting a content URI directly succeeds
            // even though the provider holds no item 5.
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photosAreDeletedByUriPathOrFileUri() throws Exception {
        SdkSvcStart.run();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        CameraRollManager cameraRoll = new ModulesTestHost().module(CameraRollManager.class);

        Result deleted = new Result();
        // A content URI is deleted as given, while a path and a file URI are each resolved through
        // query to id 12, giving three delete calls in this order.
        cameraRoll.deletePhotos(JavaOnlyArray.of("content://media/external/images/media/5", "/sdcard/DCIM/a.jpg",
                "file:///sdcard/DCIM/a.jpg"), deleted);
        assertEquals("succ", deleted.await().value);
        assertEquals("content://media/external/images/media/5", MediaProvider.sDeleted.get(0).toString());
        assertEquals("content://media/external/images/media/12", MediaProvider.sDeleted.get(1).toString());
        assertEquals("content://media/external/images/media/12", MediaProvider.sDeleted.get(2).toString());

        Result unknown = new Result();
        cameraRoll.deletePhotos(JavaOnlyArray.of("/sdcard/DCIM/none.jpg"), unknown);
        // A path the query can't find leaves the promise unresolved by success; resolved stays
        // false.
        assertEquals(false, unknown.await().resolved);
    }
}
