/*
 * Wraps a native barcode decoder. The static initializer loads the native libraries, an init
 * method sets frame size and pixel format, distinguish decodes a frame into rows of strings, and
 * parseDecodedData turns those rows into DecodeCodeInfo objects. Camera frames go through
 * getDecodeCodeInfoList on the shared instance or a separately created one.
 * getDecodeCodeInfoListByImage decodes an image file with its own short-lived instance. Both
 * decode paths lock on the class object, so they exclude each other across all instances.
 */
package com.syletix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.soupdate.SoUpdateUtils;
import com.zxing.DecodeDowngradeStrategy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CodeDetector {

    //native
    public static final int PIXEL_TYPE_NV21 = 0x3132564E;
    /**
     * The image path passes this constant, together with the bitmap's pixel bytes, to
     * initByPixelType or initByPixelTypeDowngrade.
     */
    public static final int PIXEL_TYPE_RGBA8 = 0x41424752;

    static {
        System.loadLibrary("opencv");
        // tryLoadSoFromFile reports whether a downloaded library was loaded. Only when it returns
        // false is the bundled beecode_adr loaded, and that fallback is logged to both logcat and
        // UELogHelper.
        if (!SoUpdateUtils.tryLoadSoFromFile(ApplicationUtil.getContext())) {
            // 动态加载失败，则加载apk中的so
            System.loadLibrary("beecode_adr");
            Log.i("so_update_info", "load so in apk:beecode_adr");
            UELogHelper.getInstance(ApplicationUtil.getContext()).saveLog("so_update_info", "load so in apk:beecode_adr");
        }
    }

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built object; releaseAll sets it back to null.
     */
    private static volatile CodeDetector mCodeDetector;
    private int mNativeCodeDetectorID = 0;

    private CodeDetector() {
    }

    public static CodeDetector getInstance() {
        if (mCodeDetector == null) {
            synchronized (CodeDetector.class) {
                if (mCodeDetector == null) {
                    mCodeDetector = new CodeDetector();
                }
            }
        }
        return mCodeDetector;
    }

    /**
     * Returns an instance separate from the shared one; calling releaseAll on it still clears the
     * shared reference.
     */
    public static CodeDetector newInstance() {
        return new CodeDetector();
    }

    public List<DecodeCodeInfo> getDecodeCodeInfoList(final byte[] mFrData, final int videoMode, final boolean animationEffect) {
        return getDecodeCodeInfoList(mFrData, videoMode, null, animationEffect);
    }

    public List<DecodeCodeInfo> getDecodeCodeInfoList(final byte[] mFrData, final int videoMode, final String saveImagePath, final boolean animationEffect) {
        // Locks on the class rather than the instance, so decodes on the shared instance, on other
        // instances and on the static image path never overlap.
        synchronized (CodeDetector.class) {
            String[][] result = null;
            List<DecodeCodeInfo> decodeCodeInfoList = null;
            // 解析
            if (mFrData != null) {
                // Null data skips every native call and returns null. The save path is set before
                // each decode, so the three-argument overload passes null to setSavePath on every
                // call.
                setSavePath(saveImagePath);
                result = distinguish(mFrData, videoMode, animationEffect);
                // A null result from distinguish gives null, and an empty one gives an empty list.
                decodeCodeInfoList = parseDecodedData(result);
            }
            return decodeCodeInfoList;
        }
    }

    /**
     * 识别相册图片
     *
     * @param filePath 图片路径
     * @return 识别结果
     */
    public static List<DecodeCodeInfo> getDecodeCodeInfoListByImage(final String filePath) {
        synchronized (CodeDetector.class) {
            // An empty path, a missing file, an unreadable header or a failed decode each return
            // null.
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            // 首先读取图片的宽高信息。
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so the returned bitmap is null and only outWidth and
            // outHeight are filled.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int w = options.outWidth;
            int h = options.outHeight;
            int long_side = Math.max(h, w);
            int short_side = Math.min(h, w);

            // The sample factor grows by one for each full 1280 pixels on the long side and each
            // full 720 on the short side, and the larger of the two is used. For 4000x3000 the
            // long side gives 1 + 4000/1280 = 4 and the short side gives 1 + 3000/720 = 5, so
            // inSampleSize 5 is requested; a 1280x720 image stays at 1.
            int samples_long_side = 1;
            int samples_short_side = 1;
            if (long_side > 1280) {
                samples_long_side += long_side / 1280;
            }
            if (short_side > 720) {
                samples_short_side += short_side / 720;
            }
            int final_samples = Math.max(samples_long_side, samples_short_side);

            //接下来先压缩Bitmap.
            BitmapFactory.Options contentOptions = new BitmapFactory.Options();
            contentOptions.inSampleSize = final_samples;
            bitmap = BitmapFactory.decodeFile(filePath, contentOptions);
            if (bitmap == null) {
                return null;
            }
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            List<DecodeCodeInfo> decodeCodeInfoList = null;
            try {
                long bstart = System.currentTimeMillis();
                // The buffer is sized by getByteCount, so it receives every pixel byte; these
                // bytes go to native with the pixel type PIXEL_TYPE_RGBA8.
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buffer);
                byte[] mPixelBytes = buffer.array();
                // Outside production builds, the raw pixel bytes are written to the external cache
                // directory; this step is skipped when that directory is null.
                if (!GlobalEnv.isProduct()) {
                    File file2 = ApplicationUtil.getContext().getExternalCacheDir();
                    if (file2 != null) {
                        saveImage(mPixelBytes, file2.getPath(), "scanImageARGB");
                    }
                }
                Log.i("CodeDetector", "width,height:" + w + "," + h);
                Log.i("CodeDetector", "compressBitmapTime:" + (System.currentTimeMillis() - bstart));
                String[][] result = null;
                if (mPixelBytes != null) {
                    // A fresh detector is initialised for this image's size and format, used once
                    // and then released; DecodeDowngradeStrategy decides whether the downgraded
                    // init is used.
                    CodeDetector codeDetector = new CodeDetector();
                    if (DecodeDowngradeStrategy.shouldDowngradeDecode()) {
                        //宽高优化
                        codeDetector.initByPixelTypeDowngrade(w, h, CodeDetector.PIXEL_TYPE_RGBA8);//设置图片的宽，高，像素格式
                    } else {
                        codeDetector.initByPixelType(w, h, CodeDetector.PIXEL_TYPE_RGBA8);//设置图片的宽，高，像素格式
                    }
                    // 解析
                    result = codeDetector.distinguish(mPixelBytes, mPixelBytes.length, false);
                    decodeCodeInfoList = codeDetector.parseDecodedData(result);
                    codeDetector.release();
                }
                Log.i("CodeDetector", "decodeTime:" + (System.currentTimeMillis() - bstart));

            } catch (Exception e) {
                // Exceptions are printed, not thrown; one raised before parsing finishes leaves
                // the result null.
                e.printStackTrace();
            }
            return decodeCodeInfoList;
        }
    }

    /**
     * 将像素数据保存到文件
     *
     * @param pixels 像素数据
     * @param path   目录
     * @param name   文件名
     */
    public static void saveImage(byte[] pixels, String path, String name) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Creates the directory if needed, then writes the bytes as they are, with no image
            // header; failures are printed, not thrown.
            File file2 = new File(path);
            if (!file2.exists()) {
                file2.mkdirs();
            }
            File file = new File(path, name);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(pixels);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream flushes it, and fos is closed separately for the case
            // where only it was opened.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解析码识别的结果，得到码的类型、码的位置、码的内容。
     */
    private List<DecodeCodeInfo> parseDecodedData(String[][] info) {
        List<DecodeCodeInfo> decodeCodeInfoList;
        if (info != null) {
            decodeCodeInfoList = new ArrayList<DecodeCodeInfo>();
            // Each non-null row has the form [type, text, "x,y", ...], and null rows are skipped.
            // For {"5","abc","10,20","30,40"} the result has type 5, text "abc" and two points.
            for (int i = 0; i < info.length; i++) {
                String[] imageStr = info[i];
                if (imageStr != null) {
                    DecodeCodeInfo decodeCodeInfo = new DecodeCodeInfo();

                    for (int j = 0; j < imageStr.length; j++) {
                        if (j == 0) {
                            // A non-numeric type or coordinate throws NumberFormatException, which
                            // this method does not catch.
                            int codeType = Integer.parseInt(imageStr[0]);
                            decodeCodeInfo.setCodeType(codeType);

                        } else if (j == 1) {
                            decodeCodeInfo.setDecodeResult(imageStr[1]);
                        } else {
                            // Only the first two comma-separated parts are used; an entry with
                            // fewer than two parts throws ArrayIndexOutOfBoundsException.
                            String[] point = imageStr[j].split(",");
                            decodeCodeInfo.addPoint(Integer.parseInt(point[0]), Integer.parseInt(point[1]));
                        }
                    }
                    decodeCodeInfoList.add(decodeCodeInfo);
                }
            }
        } else {
            decodeCodeInfoList = null;
        }
        return decodeCodeInfoList;
    }

    /**
     * 释放资源并清除单例
     */
    public void releaseAll() {
        release();
        // Clearing the field after release makes the next getInstance build a new object instead
        // of returning the released one.
        mCodeDetector = null;
    }

    public void setSymbology(int[] symbology) {
        setEnabledSymbology(symbology);
    }

    private native void setEnabledSymbology(int[] symbology);

    /***
     * 识别码的接口
     * @param picData 从摄像机获得的图像的byte[]
     * @param videoMode 摄像机图像模式
     * @param animationEffect 预留接口
     * @return retString 返回人字符串方便转换
     */
    public native String[][] distinguish(byte[] picData, int videoMode, boolean animationEffect);

    /**
     * 初始化Before,一定要在开启相机前执行
     * 初始化后只有调用release() 才置为空
     */
    public native void init(int width, int height);

    /**
     * 初始化数据中的像素格式
     *
     * @param width       图片宽
     * @param height      图片高
     * @param pixel_types 像素格式
     */
    public native void initByPixelType(int width, int height, int pixel_types);

    /**
     * 解码算法 整体宽高降frameRatio倍 获得降级后的nativeSession
     *
     * @param width  图片宽
     * @param height 图片高
     */
    public native void initDowngrade(int width, int height);

    /**
     * 解码算法 整体宽高降frameRatio倍 获得降级后的nativeSession
     * 初始化数据中的像素格式
     *
     * @param width       图片宽
     * @param height      图片高
     * @param pixel_types 像素格式
     */
    public native void initByPixelTypeDowngrade(int width, int height, int pixel_types);

    /**
     * 初始化配置
     *
     * @param config 配置
     */
    public native boolean initConfig(String config);

    /**
     * 释放资源
     */
    public native void release();

    /**
     * 设置绿框区域的位置 因为canvas.clipRect与其不匹配,绿框的区域需要计算。
     * 最后在此处传入native里面。理论上应该在view里面就能处理好。最终的left,top,right,bottom都为宽高的比例数
     */
    public native void setROI(final int left, final int right, final int top, final int bottom);


    // 保存默认设置参数配置文件
    public native void setSavePath(String savePath);
}
