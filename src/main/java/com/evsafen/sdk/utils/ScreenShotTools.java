/*
 * Takes screenshots of a View, the full content of a ScrollView or WebView, or the whole screen
 * through MediaProjection, and saves them to the system photo library, a directory, or both. Each
 * capture first draws or reads pixels into a Bitmap on the main thread. It then hands that Bitmap
 * to CreateBitmapRunnable, which crops it and submits SaveBitmapToFileRunnable to the single
 * thread pool. That runnable writes the image and reports through the callback held in
 * ScreenShotParam. Whole-screen capture is split in two: takePhoneScreenShot starts the system
 * permission activity, and the host must forward the result to onActivityResult or parseData to
 * finish the capture.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

@SuppressWarnings("WeakerAccess,ResultOfMethodCallIgnored")
public class ScreenShotTools {

    /**
     * Runs on the single thread pool after a raw capture and makes the Bitmap that will be saved.
     * Without a crop rect it copies the source as is. With one, it cuts that rect out, shifting it
     * down by the status bar height for view captures. It then fills in the default directory and
     * queues the save.
     */
    private static class CreateBitmapRunnable implements Runnable {
        private Bitmap src;
        private ScreenShotParam param;

        public CreateBitmapRunnable(Bitmap src, ScreenShotParam param) {
            this.src = src;
            this.param = param;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                if (param.mCropRect == null) {
                    bitmap = Bitmap.createBitmap(src);
                } else {
                    int x = (int) param.mCropRect.left;
                    // Only view captures (isView true) add the status bar offset; whole-screen
                    // captures set isView false, so their rect is used unchanged. For example,
                    // with a rect top of 100 and a 72 px status bar, a view capture starts at y =
                    // 172.
                    int y = (int) param.mCropRect.top + (param.isView ? getStatusBarHeight() : 0);
                    int rectW = (int) param.mCropRect.width();
                    int rectH = (int) param.mCropRect.height();
                    // A rect that reaches past the source bounds makes createBitmap throw, which
                    // the catch below reports as ScreenShotFailed without saving anything.
                    bitmap = Bitmap.createBitmap(src, x, y, rectW, rectH);
                }
            } catch (Exception e) {
                if (param.callBack != null) {
                    param.callBack.onError(ErrorCode.ScreenShotFailed, String.format("create bitmap error:%s", e.getMessage()), e);
                }
                return;
            }
            if (bitmap == null) {
                if (param.callBack != null) {
                    param.callBack.onError(ErrorCode.ScreenShotFailed, "created bitmap is null", null);
                }
                return;
            }
            //default file path
            if (TextUtils.isEmpty(param.filePath)) {
                // An empty or null filePath becomes the app cache's "screenshots" directory. This
                // value is read only by saveBitmapToCache.
                param.filePath = getDefaultDir().getAbsolutePath();
            }
            // The save runs as a separate task on the same pool accessor, so it starts after this
            // crop task has finished.
            ThreadPoolUtil.getSingleThreadPool().submit(new SaveBitmapToFileRunnable(bitmap, param));
        }

    }

    /**
     * Writes the cropped Bitmap to the places chosen by param.position and calls onSuccess with
     * the resulting Uri string. It always recycles the Bitmap at the end, so the Bitmap must not
     * be used after this task is submitted.
     */
    private static class SaveBitmapToFileRunnable implements Runnable {
        private Bitmap bitmap;
        private ScreenShotParam param;

        public SaveBitmapToFileRunnable(Bitmap bitmap, ScreenShotParam param) {
            this.bitmap = bitmap;
            this.param = param;
        }

        @Override
        public void run() {
            SaveResult result;
            if (param.position == SavePosition.OnlySystemPhotoDirectory) {
                result = saveBitmapToPhotoDir(bitmap, param);
            } else if (param.position == SavePosition.OnlyCache) {
                result = saveBitmapToCache(bitmap, param);
            } else {
                result = saveBitmapToPhotoDir(bitmap, param);
                SaveResult result1 = saveBitmapToCache(bitmap, param);
                // The combined save counts as a success if either target succeeded. Because each
                // failing save reports its own onError, the callback can receive onError followed
                // by onSuccess for one capture.
                result.success = result.success || result1.success;
                // The photo library Uri wins when both saves succeed; the file Uri is used only
                // when the photo save returned no path.
                result.path = result.path != null ? result.path : result1.path;
            }
            ScreenShotUtils.ScreenShotCallBack callBack = param.callBack;
            // On failure nothing more is reported here, since the failing save method has already
            // called onError.
            if (result.success) {
                if (callBack != null) {
                    callBack.onSuccess(result.path.toString());
                }
            }
            // Recycling frees the pixel memory right away instead of waiting for the Bitmap to be
            // collected.
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
                System.gc();
            }
        }

        /**
         * Inserts the Bitmap through MediaStore under a random title. It returns success with the
         * content Uri, or calls onError with SaveImageToSystemPhotoFailed when the insert gives no
         * path.
         */
        private SaveResult saveBitmapToPhotoDir(Bitmap bitmap, ScreenShotParam param) {
            SaveResult result = new SaveResult();
            //保存系统相册位置
            String title = "garronix_screenthos_" + UUID.randomUUID();
            // insertImage returns the new content Uri as a string, or null when the insert failed,
            // which the empty check below treats as failure.
            String path = MediaStore.Images.Media.insertImage(ApplicationUtil.getApplication().getContentResolver(), bitmap, title, title);
            if (!TextUtils.isEmpty(path)) {
                Uri uri = Uri.parse(path);
                // Broadcasts a media scan request for the new Uri so that gallery apps can pick up
                // the image.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(uri);
                ApplicationUtil.getApplication().sendBroadcast(intent);
                result.path = uri;
                result.success = true;
                return result;
            } else {
                if (param.callBack != null) {
                    param.callBack.onError(ErrorCode.SaveImageToSystemPhotoFailed, "保存系统相册失败", null);
                }
                result.success = false;
                return result;
            }
        }

        /**
         * Compresses the Bitmap into a new file with a random UUID name inside param.filePath. It
         * creates the directory first if needed and reports SaveImageToCacheFailed when the
         * directory or the write fails.
         */
        private SaveResult saveBitmapToCache(Bitmap bitmap, ScreenShotParam param) {
            SaveResult result = new SaveResult();
            String path = param.filePath;
            ScreenShotUtils.ScreenShotCallBack callBack = this.param.callBack;
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // mkdirs can fail silently, so existence is checked again rather than relying on its
            // return value.
            if (!directory.exists()) {
                if (callBack != null) {
                    callBack.onError(ErrorCode.SaveImageToCacheFailed, String.format("创建目录失败:%s", path), null);
                }
                result.success = false;
                return result;
            }
            String suffix = "";
            // The file extension follows the compress format: PNG gives .png, JPEG gives .jpg, and
            // WEBP gives .webp.
            switch (param.format) {
                case PNG:
                    suffix = ".png";
                    break;
                case JPEG:
                    suffix = ".jpg";
                    break;
                case WEBP:
                    suffix = ".webp";
                    break;
                // Any other CompressFormat value is saved as PNG, and param.format is overwritten
                // so that the compress call matches the extension.
                default:
                    suffix = ".png";
                    param.format = Bitmap.CompressFormat.PNG;
                    break;
            }
            // A random UUID name means repeated captures into the same directory never overwrite
            // an earlier file.
            File imgFile = new File(directory, UUID.randomUUID() + suffix);
            OutputStream os = null;
            try {
                os = new BufferedOutputStream(new FileOutputStream(imgFile));
                // quality is passed straight through to compress, so it must be in the 0–100 range
                // that Bitmap.compress accepts.
                bitmap.compress(param.format, param.quality, os);
                os.flush();
            } catch (Exception e) {
                if (callBack != null) {
                    callBack.onError(ErrorCode.SaveImageToCacheFailed, String.format("bitmap保存文件失败:%s", e.getMessage()), e);
                }
                result.success = false;
                return result;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            result.success = true;
            result.path = Uri.fromFile(imgFile);
            return result;
        }

        /**
         * Holds the outcome of one save target: whether it succeeded, and the content or file Uri
         * that was written.
         */
        private class SaveResult {
            boolean success;
            Uri path;
        }
    }

    /**
     * Passed as the first argument of ScreenShotCallBack.onError to tell which stage failed.
     */
    public enum ErrorCode {
        //截图失败
        ScreenShotFailed,
        //保存到系统相册失败
        SaveImageToSystemPhotoFailed,
        //保存到缓存目录失败
        SaveImageToCacheFailed,
    }

    /**
     * Carries one capture request from the public entry points through every runnable. The
     * runnables also write to it: filePath gets a default, mCropRect is set for whole-screen
     * captures, requestWaitTime is reused, and format may be replaced.
     */
    public static class ScreenShotParam {
        public boolean fullContent;
        public SavePosition position;
        public String filePath;
        public ScreenShotUtils.ScreenShotCallBack callBack;
        /**
         * Crop area in pixels of the captured Bitmap. Null means the whole capture is kept.
         */
        public RectF mCropRect;
        /**
         * Must match the request code that parseData accepts, which is 20001, or the screen
         * capture result is ignored.
         */
        public int requestCode;

        //是否是view截图
        public boolean isView = true;
        //保存图片格式
        public int quality = 100;
        /**
         * For whole-screen captures, requestWaitTime first holds the time the permission request
         * started. parseData then turns it into the elapsed milliseconds.
         */
        public Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

        //time spent waiting for the capture permission
        private long requestWaitTime = 0;
    }

    /**
     * Posts to the main handler because drawing a View must happen on the UI thread. It renders
     * the view at its measured size into an ARGB_8888 Bitmap and passes that to
     * CreateBitmapRunnable. A view that has not been measured yet has a width or height of 0, and
     * createBitmap throws for that.
     */
    public static void takeViewScreenShot(final View view, final ScreenShotParam param) {
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);

                if (bitmap == null) {
                    if (param.callBack != null) {
                        param.callBack.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                    }
                    return;
                }
                //submit runnable
                Runnable mr = new CreateBitmapRunnable(bitmap, param);
                ThreadPoolUtil.getSingleThreadPool().submit(mr);
            }
        });
    }

    /**
     * fullContent chooses between drawing the whole scrolled content and drawing only the visible
     * view area.
     */
    public static void takeScroolViewScreenShot(ScrollView view, ScreenShotParam param) {

        if (param.fullContent) {
            takeScrollViewFullScreenShot(view, param);
        } else {
            takeViewScreenShot(view, param);
        }

    }

    /**
     * Draws the ScrollView's complete content, not just the visible window, onto a white
     * background and hands the result to the crop-and-save pipeline.
     */
    private static void takeScrollViewFullScreenShot(final ScrollView scrollView, final ScreenShotParam param) {
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                int h = 0;
                // Sums the measured heights of all children. For example, two children of 800 and
                // 1200 px give a 2000 px tall Bitmap.
                for (int i = 0; i < scrollView.getChildCount(); i++) {
                    h += scrollView.getChildAt(i).getMeasuredHeight();
                }
                Bitmap bitmap = Bitmap.createBitmap(scrollView.getMeasuredWidth(), h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Fills the canvas with white first, so that areas the children do not paint are
                // white rather than transparent.
                canvas.drawColor(Color.parseColor("#ffffff"));
                scrollView.draw(canvas);

                if (bitmap == null) {
                    if (param.callBack != null) {
                        param.callBack.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                    }
                    return;
                }
                //submit runnable
                Runnable mr = new CreateBitmapRunnable(bitmap, param);
                ThreadPoolUtil.getSingleThreadPool().submit(mr);
            }
        });
    }

    /**
     * Full-content WebView capture uses capturePicture before API 19 and drawing at the scaled
     * content size from API 19 on. Otherwise only the visible view is drawn.
     */
    public static void takeWebViewScreenShot(final WebView view, final ScreenShotParam param) {

        if (param.fullContent) {
            if (Build.VERSION.SDK_INT < 19) {
                captureWebViewFullScreenBeforeKITKAT(view, param);
            } else {
                captureWebViewFullScreenAfterKITKAT(view, param);
            }
        } else {
            takeViewScreenShot(view, param);
        }
    }

    /**
     * Records the whole page as a Picture and replays it into an RGB_565 Bitmap. It reports
     * ScreenShotFailed when the picture has no width or height.
     */
    private static void captureWebViewFullScreenBeforeKITKAT(final WebView webView, final ScreenShotParam param) {
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Picture snapShot = webView.capturePicture();
                int width = snapShot.getWidth();
                int height = snapShot.getHeight();

                if (width > 0 && height > 0) {
                    // RGB_565 uses 2 bytes per pixel and has no alpha, which halves memory for
                    // tall pages compared with ARGB_8888.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    snapShot.draw(canvas);

                    if (bitmap == null) {
                        if (param.callBack != null) {
                            param.callBack.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                        }
                        return;
                    }
                    //submit runnable
                    Runnable mr = new CreateBitmapRunnable(bitmap, param);
                    ThreadPoolUtil.getSingleThreadPool().submit(mr);
                } else {
                    if (param.callBack != null) {
                        param.callBack.onError(ErrorCode.ScreenShotFailed, "webvie content is empty", null);
                    }
                }
            }
        });
    }

    /**
     * Sizes the Bitmap to the whole page in screen pixels and draws the WebView into it. It
     * reports ScreenShotFailed when either size is not positive.
     */
    private static void captureWebViewFullScreenAfterKITKAT(final WebView webView, final ScreenShotParam param) {
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                float scale = webView.getScale();
                // Content sizes are in page units, so they are multiplied by the zoom scale. For
                // example, a content height of 3000 at scale 2.0 gives a 6000 px Bitmap.
                int width = (int) (getWebViewContentWidth(webView) * scale);
                int height = (int) (webView.getContentHeight() * scale);

                if (height > 0 && width > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    webView.draw(canvas);
                    if (bitmap == null) {
                        if (param.callBack != null) {
                            param.callBack.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                        }
                        return;
                    }
                    //submit runnable
                    Runnable mr = new CreateBitmapRunnable(bitmap, param);
                    ThreadPoolUtil.getSingleThreadPool().submit(mr);
                } else {
                    if (param.callBack != null) {
                        param.callBack.onError(ErrorCode.ScreenShotFailed, "webvie content is empty", null);
                    }
                }
            }
        });
    }

    /**
     * Looks up the platform dimension resource "status_bar_height" and returns its pixel size, or
     * 0 when the resource is not found.
     */
    private static int getStatusBarHeight() {
        Resources resources = ApplicationUtil.getApplication().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = ApplicationUtil.getApplication().getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * Forward the host Activity's onActivityResult here. Results without data, or on devices below
     * API 21 where MediaProjection does not exist, are dropped.
     */
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (data != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            parseData(activity, data, requestCode, resultCode);
        }
    }

    /**
     * Finishes a whole-screen capture once the user has granted permission. It mirrors the default
     * display into an ImageReader through a VirtualDisplay, and on the first available frame
     * copies it into a Bitmap. It then releases the projection and sends the Bitmap through the
     * crop-and-save pipeline.
     */
    public static void parseData(final Activity activity, Intent data, int requestCode, int resultCode) {
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only the fixed request code set by ScreenShotUtils is handled; the param is then looked
        // up from the pair stored there.
        if (requestCode != 20001) {
            return;
        }

        final ScreenShotParam param = ScreenShotUtils.getScreenShotParamByRequestCode(requestCode);
        if (param == null) {
            return;
        }
        // Turns the start timestamp into the time spent on the permission screen. This duration
        // later decides whether the first frame is read after a delay.
        param.requestWaitTime = System.currentTimeMillis() - param.requestWaitTime;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(
                Activity.RESULT_OK, data);
        // maxImages of 1 means only one frame is held, and acquireLatestImage always returns the
        // most recent one.
        final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        // The virtual display uses the default display's size and the system density, so the
        // frames match the real screen.
        final VirtualDisplay mVirtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                width, height, Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(),
                null, null);
        final Handler handler = HandlerProvider.getMainHandler();
        // The listener and the runnables it posts both run on the main handler.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(final ImageReader reader) {
                Runnable postRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final String filePath = param.filePath;
                        final ScreenShotUtils.ScreenShotCallBack callBack = param.callBack;
                        int width;
                        int height;
                        int pixelStride;
                        int rowStride;
                        int rowPadding;
                        Image image = null;
                        try {
                            // An IllegalStateException from the reader ends the runnable quietly,
                            // without any callback.
                            image = reader.acquireLatestImage();
                        } catch (IllegalStateException ie) {
                            return;
                        }
                        if (image == null) {
                            if (callBack != null) {
                                callBack.onError(ErrorCode.ScreenShotFailed, String.format("读取Image失败:%s", "image is null"), null);
                            }
                            return;
                        }
                        width = image.getWidth();
                        height = image.getHeight();
                        final Image.Plane[] planes = image.getPlanes();
                        final ByteBuffer buffer = planes[0].getBuffer();
                        pixelStride = planes[0].getPixelStride();
                        rowStride = planes[0].getRowStride();
                        // Rows in the buffer can be longer than width × pixelStride. For example,
                        // width 1080, pixelStride 4 and rowStride 4352 give a rowPadding of 32
                        // bytes.
                        rowPadding = rowStride - pixelStride * width;
                        Bitmap bitmap;
                        try {
                            // The Bitmap is widened by the padding in pixels so that
                            // copyPixelsFromBuffer reads the rows in step. In the example above,
                            // 32 / 4 adds 8 columns, making the Bitmap 1088 wide.
                            bitmap = Bitmap.createBitmap(width + (pixelStride == 0 ? 0 : rowPadding / pixelStride), height, Bitmap.Config.ARGB_8888);

                        } catch (IllegalArgumentException e) {
                            if (callBack != null) {
                                callBack.onError(ErrorCode.ScreenShotFailed, String.format("创建bitmap失败:%s", e.getMessage()), e);
                            }
                            return;
                        }
                        if (bitmap == null && callBack != null) {
                            callBack.onError(ErrorCode.ScreenShotFailed, "bit map is null", null);
                            return;
                        }
                        try {
                            bitmap.copyPixelsFromBuffer(buffer);
                        } catch (IllegalStateException e) {
                            if (callBack != null) {
                                callBack.onError(ErrorCode.ScreenShotFailed, String.format("创建bitmap失败:%s", e.getMessage()), e);
                            }
                            return;
                        }
                        // default path
                        if (TextUtils.isEmpty(param.filePath)) {
                            param.filePath = getDefaultDir().getAbsolutePath();
                        }
                        //android 7.0 and later: crop the row padding
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // With no crop rect set, the rect is the real screen size, so
                            // CreateBitmapRunnable drops the extra padding columns on the right.
                            // Below API 24 a null rect stays null and the padded width is saved.
                            if (param.mCropRect == null) {
                                //if null, keep the screen's width: the padding columns lie right of it
                                param.mCropRect = new RectF(0, 0, width, height);
                            }
                        }
                        //submit work
                        Runnable pr = new CreateBitmapRunnable(bitmap, param);
                        ThreadPoolUtil.getSingleThreadPool().submit(pr);
                        // Releasing the display, reader and projection after the first frame makes
                        // each permission grant produce a single screenshot.
                        mVirtualDisplay.release();
                        reader.close();
                        mediaProjection.stop();
                    }
                };
                // When the user spent more than 200 ms on the permission screen, reading is
                // delayed by 200 ms. Otherwise it runs at the next main-loop turn.
                if (param.requestWaitTime > 200) {
                    handler.postDelayed(postRunnable, 200);
                } else {
                    handler.post(postRunnable);
                }
            }
        }, handler);
    }

    /**
     * On API 21 and up this only starts the system capture permission activity; the capture itself
     * happens later in parseData. Below API 21 it draws the window's decor view instead, so the
     * status bar is not included.
     */
    public static void takePhoneScreenShot(Activity activity, ScreenShotParam param) {
        // check version if less 5.0, use view's capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stores the start time, which parseData converts into the wait duration.
            param.requestWaitTime = System.currentTimeMillis();
            MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Uses param.requestCode so that the result can be matched again in parseData.
            activity.startActivityForResult(manager.createScreenCaptureIntent(), param.requestCode);
        } else {
            takeViewScreenShot(activity.getWindow().getDecorView(), param);
        }
    }

    /**
     * Used whenever filePath is empty: a "screenshots" directory inside the app cache directory.
     */
    private static File getDefaultDir() {
        return new File(ApplicationUtil.getApplication().getCacheDir(), "screenshots");
    }

    /**
     * Gets the WebView's content width through reflection on its getContentWidth method. It keeps
     * the measured view width when that method cannot be found or called.
     */
    private static int getWebViewContentWidth(WebView webView) {
        int contentWidth = webView.getMeasuredWidth();
        try {
            Method getContentWidth = WebView.class.getDeclaredMethod("getContentWidth");
            try {
                contentWidth = (Integer) getContentWidth.invoke(webView);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return contentWidth;
    }

    /**
     * Any value other than OnlySystemPhotoDirectory and OnlyCache, including null, takes the
     * combined path that saves to both places.
     */
    public enum SavePosition {
        //only save system photo directory
        OnlySystemPhotoDirectory,
        //save system photo directory and custom path(default is cache directory)
        SystemPhotoDirectoryAndCache,
        //only save cache directory
        OnlyCache
    }

}
