/*
 * Deletes media-store entries for a list of path strings from JavaScript, on whatever thread runs
 * this Runnable, and optionally reports through a Promise. run maps each string through getUri,
 * which passes content URIs through unchanged. Absolute paths and file URIs are turned into image
 * content URIs by getImageContentUri, which looks up the row whose DATA column matches. run then
 * calls ContentResolver.delete on each URI. The first exception stops the loop and rejects the
 * promise, and entries already deleted stay deleted. With the one-argument constructor, results
 * appear only in the log.
 */
package com.obdetro.react.modules.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class DeletePhotosTask implements Runnable {
    private static final String TAG = "DeletePhotosTask";

    private ReadableArray mArray;
    private Promise mPromise;

    private static final String FILE_RESOURCE = "file:///";
    private static final String CONTENT_RESOURCE = "^content://.*";

    private static final String FILE_RESOURCE_MATCH = "^file://.*";

    public DeletePhotosTask(ReadableArray array)
    {
        mArray = array;
    }

    public DeletePhotosTask(ReadableArray array, Promise promise)
    {
        mArray = array;
        mPromise = promise;
    }

    @Override
    public void run() {
        ContentResolver resolver = ApplicationUtil.getApplication().getContentResolver();

        try{
            for (int i = 0; i < mArray.size(); i++) {
                String path = mArray.getString(i);

                Uri uri = getUri(path);
                // A path that getUri cannot map, or an image the query does not find, gives null
                // here; uri.getPath() then throws, and the catch below rejects the promise.
                Log.d(TAG, String.format("delete %s uri:%s", path, uri.getPath()));
                // Returns the number of rows removed; zero means nothing matched, and it is not
                // treated as an error.
                int iDeleteRows = resolver.delete(uri, null, null);
                Log.d(TAG, String.format("delete rows:%s", Integer.toString(iDeleteRows)));

            }

            if (mPromise != null) {
                // Resolves only after every path has been processed without an exception.
                mPromise.resolve("succ");
            }
        }catch(Exception ex){
            if (mPromise != null) {
                mPromise.reject(ex);
            }
        }
    }

    // Maps a content URI, an absolute path or a file URI to a content URI in the media store.
    private Uri getUri(String path) throws URISyntaxException {
        if (path.matches(CONTENT_RESOURCE)) {
            return Uri.parse(path);
        } else if (path.startsWith(File.separator)) {
            return getImageContentUri(ApplicationUtil.getContext(), path);
        } else if(path.matches(FILE_RESOURCE_MATCH)){
            File file = new File(new URI(path));
            return getImageContentUri(ApplicationUtil.getContext(), file.getAbsolutePath());
        }
        return null;
    }

    public static  Uri getImageContentUri(Context context, String imageFile) {
        String filePath = imageFile;
        // Matches the exact stored path, and only on the external images collection, so a file
        // outside it is not found.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        try{
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                return null;
            }
        }finally {
            // Runs in finally, so the cursor is closed on both return paths.
            if (cursor != null) {
                cursor.close();
            }
        }

    }
}
