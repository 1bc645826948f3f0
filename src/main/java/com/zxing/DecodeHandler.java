/*
 * Each decode message on the decode thread carries an NV21 frame and its size. handleMessage turns
 * and crops the frame by the CameraManager's orientation and crop ratio, then decodes it with the
 * reader from createReader. It answers the capture handler with decode_failed or decode_succeeded,
 * and on success it may first write the raw frame to the picker's save directory.
 */
package com.zxing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.obdetro.react.modules.qrcode.CodeUtil;
import com.evsafen.sdk.lib.R;
import com.evsafen.sdk.utils.Log;
import com.syletix.DecodeCodeInfo;
import com.zxing.camera.CameraManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Decodes preview frames on the decode thread. zxing does here what the native wscan decoder
 * (CodeDetector) does on a device that has it: the code in the frame's scan area, with its type
 * in wscan's numbering (the ids of CodeUtil).
 */
public final class DecodeHandler extends Handler {

    private static final String TAG = "DecodeHandler";

    /**
     * createReader matches symbology names against these values, and toCodeInfo names a result's
     * format from them. A format absent here can't be picked by symbology.
     */
    private static final Map<BarcodeFormat, String> NAMES = new EnumMap<>(BarcodeFormat.class);
    /**
     * The five two-dimensional formats: AllCode2D selects these, and AllCode1D the other eleven
     * entries of NAMES.
     */
    private static final EnumSet<BarcodeFormat> TWO_D = EnumSet.of(BarcodeFormat.AZTEC,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE);

    static {
        NAMES.put(BarcodeFormat.AZTEC, "Aztec");
        NAMES.put(BarcodeFormat.CODABAR, "Codabar");
        NAMES.put(BarcodeFormat.CODE_39, "Code39");
        NAMES.put(BarcodeFormat.CODE_93, "Code93");
        NAMES.put(BarcodeFormat.CODE_128, "Code128");
        NAMES.put(BarcodeFormat.DATA_MATRIX, "DataMatrix");
        NAMES.put(BarcodeFormat.EAN_8, "EAN8");
        NAMES.put(BarcodeFormat.EAN_13, "EAN13");
        NAMES.put(BarcodeFormat.ITF, "ITF");
        NAMES.put(BarcodeFormat.MAXICODE, "MaxiCode");
        NAMES.put(BarcodeFormat.PDF_417, "PDF417");
        NAMES.put(BarcodeFormat.QR_CODE, "QR");
        NAMES.put(BarcodeFormat.UPC_A, "UPCA");
        NAMES.put(BarcodeFormat.UPC_E, "UPCE");
        NAMES.put(BarcodeFormat.RSS_14, "GS1Databar");
        NAMES.put(BarcodeFormat.RSS_EXPANDED, "GS1DatabarExpanded");
    }

    private final Handler captureHandler;
    private final ZXingBarcodePicker picker;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader;

    DecodeHandler(Looper looper, Handler captureHandler, ZXingBarcodePicker picker,
                  CameraManager cameraManager, MultiFormatReader reader) {
        super(looper);
        this.captureHandler = captureHandler;
        this.picker = picker;
        this.cameraManager = cameraManager;
        this.reader = reader;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != R.id.decode) {
            return;
        }
        byte[] frame = (byte[]) message.obj;
        DecodeCodeInfo info = decode(reader, frame, message.arg1, message.arg2,
                cameraManager.getDisplayOrientation(), cameraManager.getCropRatio());
        if (info == null) {
            captureHandler.obtainMessage(R.id.decode_failed).sendToTarget();
            return;
        }
        String dir = picker.getSaveSuccessFrameDir();
        // The frame is kept as it came (NV21), named by its time in milliseconds.
        if (dir != null) {
            File file = new File(dir, String.valueOf(System.currentTimeMillis()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(frame);
                info.setFrameSavePath(file.getAbsolutePath());
            } catch (IOException e) {
                // A write failure is only logged: the result still goes out, without a frame path.
                Log.e(TAG, "frame not saved", e);
            }
        }
        captureHandler.obtainMessage(R.id.decode_succeeded, info).sendToTarget();
    }

    /**
     * A reader for the given formats, or for the formats of the symbologies (CodeUtil ids) when
     * these are given.
     */
    public static MultiFormatReader createReader(Collection<BarcodeFormat> decodeFormats,
                                                 Map<DecodeHintType, ?> baseHints, String characterSet,
                                                 int[] symbologies) {
        // A new map, so the caller's base hints are copied and never changed by the entries added
        // below.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        Collection<BarcodeFormat> formats = decodeFormats;
        // Given symbologies replace decodeFormats entirely; an empty array leaves an empty format
        // set.
        if (symbologies != null) {
            formats = EnumSet.noneOf(BarcodeFormat.class);
            for (int symbology : symbologies) {
                String name = CodeUtil.toName(symbology);
                for (Map.Entry<BarcodeFormat, String> entry : NAMES.entrySet()) {
                    boolean twoD = TWO_D.contains(entry.getKey());
                    // Each name picks the NAMES entry with the same text. AllCode picks all
                    // sixteen, AllCode1D the eleven outside TWO_D and AllCode2D the five inside,
                    // and a name matching none adds nothing. For example, ids named QR and
                    // AllCode1D give twelve formats.
                    if (entry.getValue().equals(name) || "AllCode".equals(name)
                            || ("AllCode1D".equals(name) && !twoD) || ("AllCode2D".equals(name) && twoD)) {
                        formats.add(entry.getKey());
                    }
                }
            }
        }
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return reader;
    }

    /**
     * The code in an NV21 frame, turned by rotation degrees to stand as the user sees it and cut
     * to the crop fractions (left, top, width, height; null is the whole frame); null when there
     * is none.
     */
    public static DecodeCodeInfo decode(MultiFormatReader reader, byte[] nv21, int width, int height,
                                        int rotation, double[] crop) {
        byte[] luminance = nv21;
        int w = width;
        int h = height;
        if (rotation == 90 || rotation == 180 || rotation == 270) {
            luminance = rotate(nv21, width, height, rotation);
            // A quarter turn swaps the sides: a 1280x720 frame turned by 90 is 720 wide and 1280
            // high. A half turn keeps them.
            if (rotation != 180) {
                w = height;
                h = width;
            }
        }
        int left = 0;
        int top = 0;
        int cropWidth = w;
        int cropHeight = h;
        if (crop != null) {
            // Fractions become pixels of the turned picture, clamped into it. With w 720, h 1280
            // and crop {0.1, 0.2, 0.8, 0.3}, left is 72, top 256, width 576 and height 384.
            left = Math.max(0, Math.min(w - 1, (int) (crop[0] * w)));
            top = Math.max(0, Math.min(h - 1, (int) (crop[1] * h)));
            // Width and height are at least one pixel and stop at the edge: a width fraction of
            // 1.0 with left 72 gives 648, not 720.
            cropWidth = Math.max(1, Math.min(w - left, (int) (crop[2] * w)));
            cropHeight = Math.max(1, Math.min(h - top, (int) (crop[3] * h)));
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, w, h, left, top,
                cropWidth, cropHeight, false);
        try {
            // decodeWithState uses the hints already set on the reader. left and top then move the
            // result points from the crop into the turned frame.
            return toCodeInfo(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))), left, top);
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset after every attempt, found or not, so no state from one frame carries into the
            // next.
            reader.reset();
        }
    }

    static DecodeCodeInfo toCodeInfo(Result result, int left, int top) {
        DecodeCodeInfo info = new DecodeCodeInfo();
        // The format goes to its NAMES text, which CodeUtil turns into the wscan id. A format
        // missing from NAMES is passed as the text "null".
        info.setCodeType(CodeUtil.toCode(String.valueOf(NAMES.get(result.getBarcodeFormat()))));
        info.setDecodeResult(result.getText());
        info.setSource(DecodeCodeInfo.SOURCE_WSCAN);
        if (result.getResultPoints() != null) {
            for (ResultPoint point : result.getResultPoints()) {
                info.addPoint(left + (int) point.getX(), top + (int) point.getY());
            }
        }
        return info;
    }

    /**
     * The luminance plane of the frame turned clockwise by 90, 180 or 270 degrees.
     */
    private static byte[] rotate(byte[] nv21, int width, int height, int rotation) {
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int target;
                if (rotation == 90) {
                    // Clockwise 90: the pixel at (row, col) lands at new row col, new column
                    // height-1-row. In a 4x2 frame the top-left pixel goes to index 1, the
                    // top-right of the turned picture.
                    target = col * height + (height - 1 - row);
                } else if (rotation == 270) {
                    // Clockwise 270: new row width-1-col, new column row. In the 4x2 frame the
                    // top-left pixel goes to index 6, the bottom-left.
                    target = (width - 1 - col) * height + row;
                } else {
                    target = (height - 1 - row) * width + (width - 1 - col);
                }
                out[target] = nv21[row * width + col];
            }
        }
        return out;
    }
}
