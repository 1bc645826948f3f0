package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.evsafen.sdk.utils.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the code of a "RNXBarCodeView": a QR code for type "QRCode", a Code 128 bar code for any
 * other type (see BarCodeEncoder).
 */
public class GenerateBarCode {

    private static final String TAG = "GenerateBarCode";

    /**
     * The code of the content in a width x height bitmap, black on white; null when it cannot be
     * drawn. With scale, the code fills the whole bitmap; without it, the code keeps square modules
     * and stands in the middle.
     */
    public static Bitmap generateQRCode(String type, String content, int width, int height, boolean scale) {
        // A non-positive size gives null for both the QR code and the bar code path.
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (!"QRCode".equals(type)) {
            return BarCodeEncoder.syncEncodeBarCode(content, width, height, Color.BLACK, Color.WHITE);
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // There is no quiet zone, so the code reaches the bitmap's edges. Callers must leave white
        // space themselves.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix;
        try {
            // With scale, size 0 asks ZXing for the bare matrix, one cell per module, which the
            // loop then stretches. Without scale, ZXing scales by whole modules and centres the
            // code in width x height.
            matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE,
                    scale ? 0 : width, scale ? 0 : height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "generateQRCode " + e.getMessage());
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // This is a nearest-neighbour mapping. With a 21-module matrix in a 210 px bitmap,
                // x = 105 gives 105 * 21 / 210, which is module 10.
                int mx = scale ? x * matrix.getWidth() / width : x;
                int my = scale ? y * matrix.getHeight() / height : y;
                pixels[y * width + x] = matrix.get(mx, my) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
