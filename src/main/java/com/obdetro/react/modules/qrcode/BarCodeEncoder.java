/*
 * Renders text as a CODE_128 barcode bitmap with ZXing. The overloads chain down to the
 * five-argument form: the defaults are opaque black bars on an opaque white background. The
 * encoded bit matrix is painted pixel by pixel into an ARGB_8888 bitmap of exactly the requested
 * size.
 */
package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class BarCodeEncoder {

    /**
     * Shared hint map, filled once in the static block: UTF-8 character set, error-correction
     * level H and a zero margin. It is public and mutable, so any caller can change it for every
     * other user.
     */
    public final static Map<EncodeHintType, Object> HINTS = new EnumMap<>(EncodeHintType.class);

    static {
        HINTS.put(EncodeHintType.CHARACTER_SET, "utf-8");
        HINTS.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        HINTS.put(EncodeHintType.MARGIN, 0);
    }

    private BarCodeEncoder() {

    }

    public static Bitmap syncEncodeBarCode(String content, int imgW, int imgH) {
        return syncEncodeBarCode(content, imgW, imgH, 0xff000000);
    }

    public static Bitmap syncEncodeBarCode(String content, int imgW, int imgH, int color) {
        return syncEncodeBarCode(content, imgW, imgH, color, 0xffffffff);
    }

    public static Bitmap syncEncodeBarCode(String content, int imgW, int imgH, int color, int background) {
        try {
            BarcodeFormat formatCode128 = BarcodeFormat.CODE_128;
            // A fresh hint map holding only a zero margin, so the bars fill the whole requested
            // width with no quiet zone.
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = new MultiFormatWriter().encode(content, formatCode128, imgW, imgH, hints);
            // The pixels are stored row by row: with imgW = 200, the module at x = 3, y = 2 lands
            // at index 2 * 200 + 3 = 403.
            int[] pixels = new int[imgW * imgH];
            int index;
            // unset pixels take the background color
            for (int y = 0; y < imgH; y++) {
                for (int x = 0; x < imgW; x++) {
                    index = y * imgW + x;
                    if (matrix.get(x, y)) {
                        pixels[index] = color;
                    } else {
                        pixels[index] = background;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
            // The stride equals imgW because the array has no padding between rows.
            bitmap.setPixels(pixels, 0, imgW, 0, 0, imgW, imgH);
            return bitmap;
        } catch (Exception e) {
            // 不做处理
        }

        // Reached only when some step threw, for example content that CODE_128 cannot encode. The
        // exception is swallowed and callers must handle a null bitmap.
        return null;
    }
}
