package com.obdetro.react.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Image helpers for uploads: file paths of uris, scaling, rotation by the EXIF orientation and the
 * size and quality of an automatic compression.
 */
public class BitmapUtils {

    /** JPEG quality of an automatic compression. */
    private static final int COMPRESS_QUALITY = 80;

    /**
     * The file path of a uri given as text: a file uri, a content uri or a plain path.
     */
    public static String getRealFilePath(Context context, String uri) {
        if (uri == null) {
            return null;
        }
        // Text starting with "/" is taken as a plain path; anything else is parsed as a uri.
        return uri.startsWith("/") ? uri : getRealFilePathFromUri(context, Uri.parse(uri));
    }

    /**
     * The file path of a file or content uri, or null when the content provider names none.
     */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A uri with no scheme is read as a path as well.
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if (!"content".equals(scheme)) {
            return null;
        }
        // Only the DATA column is asked for; a provider that returns no cursor gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row counts; the cursor is closed even when reading it throws.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The image scaled, keeping its proportions, to fit maxWidth by maxHeight; a limit below 1 is
     * no limit.
     */
    public static Bitmap scaleImage(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = readBounds(path);
        float scale = 1f;
        // The width limit goes first. At 4000 x 3000 with a 1000 x 1000 limit, scale 0.25 gives
        // 1000 x 750, and the height check does not fire.
        if (maxWidth > 0 && bounds.outWidth > maxWidth) {
            scale = (float) maxWidth / bounds.outWidth;
        }
        // This check uses the scale already chosen, so it only ever tightens it. At 3000 x 4000,
        // 1/3 would give a height of 1333, so the scale becomes 0.25 and the size 750 x 1000.
        if (maxHeight > 0 && bounds.outHeight * scale > maxHeight) {
            scale = (float) maxHeight / bounds.outHeight;
        }
        // A floor of 1 px keeps very thin images from rounding to zero. An unreadable file then
        // fails to decode below and gives null.
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        Bitmap decoded = newScaleImage(path, width, height);
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = resizeBitmap(decoded, width, height);
        // Recycle only an intermediate bitmap; when resize returns the same instance, it is the
        // result.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * The clockwise rotation the image's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path) {
        try {
            // A missing tag reads as normal. Any orientation other than the three rotations, flips
            // included, gives 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file whose EXIF can't be read counts as upright.
            return 0;
        }
    }

    /**
     * The bitmap turned by degree clockwise; the same bitmap when there is nothing to turn.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // Any multiple of 360, negative or not, returns the input; negative degrees turn it
        // counterclockwise.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering smooths the turned pixels. The result is a new bitmap, and the input is not
        // recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * {width, height, quality} to compress the image with: its own size, made smaller where its
     * ARGB bitmap would take more than maxBitmapBytes. Null when the file is no readable image.
     */
    public static double[] getCompressParam(File file, double maxBitmapBytes) {
        BitmapFactory.Options bounds = readBounds(file.getAbsolutePath());
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // 4 bytes per ARGB pixel. For example, 4000 x 3000 needs 48,000,000 bytes.
        double bytes = 4.0 * bounds.outWidth * bounds.outHeight;
        // The byte count grows with the square of the scale, so the root is taken. With a
        // 12,000,000 limit, sqrt(0.25) = 0.5 gives 2000 x 1500.
        double scale = bytes > maxBitmapBytes ? Math.sqrt(maxBitmapBytes / bytes) : 1;
        // Floor keeps the result from going over the byte limit.
        return new double[]{Math.floor(bounds.outWidth * scale), Math.floor(bounds.outHeight * scale), COMPRESS_QUALITY};
    }

    /**
     * The image decoded with the largest power-of-two sampling that keeps it at least width by
     * height; null when it can't be decoded.
     */
    public static Bitmap newScaleImage(String path, int width, int height) {
        BitmapFactory.Options options = readBounds(path);
        int sample = 1;
        // Doubling stops before either side would drop below the target. 4000 x 3000 to 1000 x 750
        // gives sample 4 and a 1000 x 750 decode.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // The options from the bounds read are reused, so the flag must be turned off for pixels
        // to be decoded.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The bitmap at exactly width by height; the same bitmap when it already is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
