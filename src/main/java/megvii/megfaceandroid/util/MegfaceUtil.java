/*
 * Crops, halves and rotates NV21 camera frames, and matches face rectangles between detections.
 * The crop methods clamp a rectangle to the frame and copy rows out of the flat byte array. The
 * face crop methods first widen the face rectangle by a margin that is larger above than below,
 * then pass it to cropNv21Aligned, which also copies the chroma plane. findMostOverlappingFace
 * widens the source face the same way, filters candidates with overlapRatio and ranks the rest
 * with intersectionOverUnion. Rotation and halving are done by a native routine.
 */
package megvii.megfaceandroid.util;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

import megvii.megfaceandroid.MegfaceFace;
import megvii.megfaceandroid.types.CameraImage;
import megvii.megfaceandroid.types.FacePoint;
import megvii.megfaceandroid.types.FaceRect;

public class MegfaceUtil
{
    protected static final String TAG = "MegfaceUtil";

    /**
     * @return resize half and rotated upright
     */
    public static CameraImage resizeHalfRotated(CameraImage image) {
        // Stays null for any rotation other than 0, 90, 180 or 270, so the caller gets null back
        // in that case.
        CameraImage ret = null;
        switch (image.rotation) {
            case 0:
            case 180:
                ret = new CameraImage(resizeAndRotateNv21(image.data, image.width, image.height, image.rotation, image.mirror, 2),
                        image.width / 2, image.height / 2, 0, image.mirror);
                break;
            // A quarter turn swaps the axes, so a 640x480 frame at rotation 90 yields a 240x320
            // image. The result is labelled rotation 0 because the native call has already rotated
            // the pixels.
            case 90:
            case 270:
                ret = new CameraImage(resizeAndRotateNv21(image.data, image.width, image.height, image.rotation, image.mirror, 2),
                        image.height / 2, image.width / 2, 0, image.mirror);
                break;
            default:
        }
        return ret;
    }

    /**
     * Rotates a point around a center.
     *
     * @param angle   Method internal function, please do not call it
     */
    private static FacePoint rotatePoint(FacePoint p, FacePoint center, double angle) {
        //translation
        double x = p.x - center.x;
        double y = p.y - center.y;

        //rotate
        double ox = Math.cos(angle) * x - Math.sin(angle) * y;
        double oy = x * Math.sin(angle) + y * Math.cos(angle);

        //reverse translation
        return new FacePoint((float) (ox + center.x), (float) (oy + center.y));
    }

    /**
     * decide how to square the face image by the largest face outline
     */
    public static Rect boundingSquare(Point center, Point p1, Point p2) {
        // The half side is the largest single-axis distance from center to either point. For
        // example, center (50,50), p1 (30,60) and p2 (80,45) give distances 20, 30, 10 and 5, so
        // rd is 30 and the square is (20,20,80,80).
        int rd = Math.max(Math.max(Math.abs(center.x - p1.x), Math.abs(center.x - p2.x)), Math.max(Math.abs(center.y - p1.y), Math.abs(center.y - p2.y)));
        return new Rect(center.x - rd, center.y - rd, center.x + rd, center.y + rd);
    }

    /**
     * @param rect   Outer rect Face cropping area
     */
    public static CameraImage cropNv21(byte[] data, Rect rect, int srcWidth, int srcHeight) {
        // Clamps the caller's Rect in place, so the caller sees the trimmed bounds afterwards.
        // Only luma bytes are copied: the output holds dstWidth*dstHeight bytes and no chroma
        // plane.
        rect.left = rect.left > 0 ? rect.left : 0;
        rect.top = rect.top > 0 ? rect.top : 0;
        rect.right = rect.right < srcWidth ? rect.right : srcWidth;
        rect.bottom = rect.bottom < srcHeight ? rect.bottom : srcHeight;

        int dstWidth = rect.right - rect.left;
        int dstHeight = rect.bottom - rect.top;
        int cropSize = dstWidth * dstHeight;
        byte[] cropped = new byte[cropSize];
        // Offset of the crop's first pixel. Each loop pass copies one row, then steps by the full
        // source stride.
        int index = rect.top * srcWidth + rect.left;
        int j = 0;
        for (int i = rect.top; i < rect.bottom; i++) {
            System.arraycopy(data, index, cropped, j, dstWidth);
            index += srcWidth;
            j += dstWidth;
        }
        CameraImage ret = new CameraImage();
        ret.data = cropped;
        ret.width = dstWidth;
        ret.height = dstHeight;
        return ret;
    }

    /**
     * @param faceRect      face rectangle in cropped image
     * @return cropped image
     */
    public static CameraImage cropFaceWithMargin(MegfaceFace face, CameraImage image, float margin_factor, FaceRect faceRect) {
        int faceWidth = face.rect.right - face.rect.left;
        int faceHeight = face.rect.bottom - face.rect.top;
        int left_delta = (int) (faceWidth * margin_factor);
        int right_delta = (int) (faceWidth * margin_factor);
        // The top margin is 1.2 times and the bottom margin 0.8 times the side margin, so the crop
        // reaches further above the face than below it.
        int top_delta = (int) (faceHeight * margin_factor * 1.2f);
        int bottom_delta = (int) (faceHeight * margin_factor * 0.8f);
        int rect_left = face.rect.left - left_delta;
        int rect_top = face.rect.top - top_delta;
        int rect_right = face.rect.right + right_delta;
        int rect_bottom = face.rect.bottom + bottom_delta;
        Rect rect = new Rect(rect_left, rect_top, rect_right, rect_bottom);
        CameraImage ret = cropNv21Aligned(image.data, rect, image.width, image.height);
        // Carried over by hand because cropNv21Aligned builds a fresh image without a mirror flag.
        ret.mirror = image.mirror;
        // The face offset inside the crop is the margin, or the face's own coordinate when the
        // crop was cut at the frame edge. For example, a 100x100 face at (200,200) with factor 0.2
        // gives deltas 20/24 on the left and top and a 140x140 crop. faceRect is then
        // (20,24,120,124).
        faceRect.top = Math.max(rect.top <= 0 ? face.rect.top : top_delta, 0);
        faceRect.left = Math.max(rect.left <= 0 ? face.rect.left : left_delta, 0);
        faceRect.bottom = Math.min(faceRect.top + faceHeight, ret.height);
        faceRect.right = Math.min(faceRect.left + faceWidth, ret.width);
        return ret;
    }

    /**
     * Same crop as cropFaceWithMargin(), without reporting the face rectangle in the cropped image
     *
     * @param image        source image
     * @param margin_factor proportion of image area increased
     */
    public static CameraImage cropFaceScaled(MegfaceFace face, CameraImage image, float margin_factor) {
        int faceWidth = face.rect.right - face.rect.left;
        int faceHeight = face.rect.bottom - face.rect.top;
        int left_delta = (int) (faceWidth * margin_factor);
        int right_delta = (int) (faceWidth * margin_factor);
        int top_delta = (int) (faceHeight * margin_factor * 1.2f);
        int bottom_delta = (int) (faceHeight * margin_factor * 0.8f);
        int rect_left = face.rect.left - left_delta;
        int rect_top = face.rect.top - top_delta;
        int rect_right = face.rect.right + right_delta;
        int rect_bottom = face.rect.bottom + bottom_delta;
        Rect rect = new Rect(rect_left, rect_top, rect_right, rect_bottom);
        // Uses the same margin arithmetic as cropFaceWithMargin, so both return identical pixels
        // for the same input.
        CameraImage ret = cropNv21Aligned(image.data, rect, image.width, image.height);
        ret.mirror = image.mirror;
        return ret;
    }

    /**
     * @return cropped image
     */
    public static CameraImage cropToFace(MegfaceFace face, CameraImage image) {
        // Crops the bare face rectangle, though cropNv21Aligned may widen it by a pixel on each
        // side to reach even bounds.
        Rect rect = new Rect(face.rect.left, face.rect.top, face.rect.right, face.rect.bottom);
        CameraImage ret = cropNv21Aligned(image.data, rect, image.width, image.height);
        ret.mirror = image.mirror;
        return ret;
    }

    /**
     * @return intercept yuv image in rect region
     */
    public static CameraImage cropNv21Aligned(byte[] data, Rect rect, int srcWidth, int srcHeight) {
        Rect rect2 = new Rect();
        rect2.left = rect.left > 0 ? rect.left : 0;
        // Left and top round down, and right and bottom round up, to even values, because each 2x2
        // block of luma pixels shares one VU pair in NV21. For example, left 5 and right 11 become
        // 4 and 12.
        rect2.left = rect2.left / 2 * 2;
        rect2.right = rect.right < srcWidth ? rect.right : srcWidth;
        rect2.right = (rect2.right + 1) / 2 * 2;
        rect2.top = rect.top > 0 ? rect.top : 0;
        rect2.top = rect2.top / 2 * 2;
        rect2.bottom = rect.bottom < srcHeight ? rect.bottom : srcHeight;
        rect2.bottom = (rect2.bottom + 1) / 2 * 2;

        int dstWidth = rect2.right - rect2.left;
        int dstHeight = rect2.bottom - rect2.top;
        // Luma takes w*h bytes and the interleaved chroma half of that, so a 140x140 crop needs
        // 29400 bytes.
        int cropSize = dstWidth * dstHeight / 2 * 3;
        byte[] cropped = new byte[cropSize];
        int index1 = rect2.top * srcWidth + rect2.left;
        int j = 0;
        for (int i = rect2.top; i < rect2.bottom; i++) {
            System.arraycopy(data, index1, cropped, j, dstWidth);
            index1 += srcWidth;
            j += dstWidth;
        }
        // The chroma plane starts after width*height luma bytes. Each chroma row serves two luma
        // rows and holds srcWidth bytes of interleaved V and U, so an even left edge keeps the
        // copied span aligned on a VU pair.
        int index2 = srcWidth * srcHeight + rect2.top / 2 * srcWidth + rect2.left;
        // Copies one chroma row per two luma rows, and j keeps writing directly after the luma
        // block.
        for (int i = rect2.top; i < rect2.bottom; i = i + 2) {
            System.arraycopy(data, index2, cropped, j, dstWidth);
            index2 += srcWidth;
            j += dstWidth;
        }
        CameraImage ret = new CameraImage();
        ret.data = cropped;
        ret.width = dstWidth;
        ret.height = dstHeight;
        return ret;
    }

    /**
     * @param source       The face to search for
     * @param targets      Face candidate list
     * @param intersectionOverUnion  minimum overlap score a candidate must exceed
     * @param intersectionOverRect   margin factor of the search area around the source face
     */
    public static MegfaceFace findMostOverlappingFace(MegfaceFace source, List<MegfaceFace> targets, double intersectionOverUnion, double intersectionOverRect) {
        MegfaceFace result = null;
        int faceWidth = source.rect.right - source.rect.left;
        int ceight = source.rect.bottom - source.rect.top;
        // Widens the source rectangle with the same side/top/bottom proportions as the face crops,
        // using intersectionOverRect as the margin factor.
        int left_delta = (int) (faceWidth * intersectionOverRect);
        int right_delta = (int) (faceWidth * intersectionOverRect);
        int top_delta = (int) (ceight * intersectionOverRect * 1.2);
        int bottom_delta = (int) (ceight * intersectionOverRect * 0.8);
        // The search area is clamped to the source face's image bounds.
        FaceRect rect = new FaceRect(
                Math.max(source.rect.left - left_delta, 0),
                Math.max(source.rect.top - top_delta, 0),
                Math.min(source.rect.right + right_delta, source.image.width),
                Math.min(source.rect.bottom + bottom_delta, source.image.height)
        );
        for (MegfaceFace target : targets) {
            // Skips candidates with less than half of their own area inside the widened search
            // area.
            if (overlapRatio(rect, target) < 0.5) {
                continue;
            }
            double area = intersectionOverUnion(source, target);
            // The parameter doubles as the running best score. A candidate must beat the caller's
            // threshold and every earlier winner, so the highest score wins and a tie keeps the
            // earlier one. The result is null when no candidate passes.
            if (area > intersectionOverUnion) {
                intersectionOverUnion = area;
                result = target;
            }
        }
        return result;
    }

    /**
     * Intersection Area/Rect Area
     */
    public static double overlapRatio(FaceRect rect, MegfaceFace target) {
        // Returns the fraction of the target's own area that lies inside rect.
        int targetArea = (target.rect.right - target.rect.left) * (target.rect.bottom - target.rect.top);
        FaceRect intersly = new FaceRect(0, 0, 0, 0);
        intersly.left = Math.max(target.rect.left, rect.left);
        intersly.right = Math.min(target.rect.right, rect.right);
        intersly.top = Math.max(target.rect.top, rect.top);
        intersly.bottom = Math.min(target.rect.bottom, rect.bottom);
        // Negative spans clamp to 0, so disjoint rectangles give a ratio of 0.
        long overlapArea = Math.max(intersly.right - intersly.left, 0) * Math.max(intersly.bottom - intersly.top, 0);
        return (double) overlapArea / targetArea;
    }

    /**
     * Intersection Area squared / (source Area * target Area)
     */
    public static double intersectionOverUnion(MegfaceFace source, MegfaceFace target) {
        // Returns the squared intersection divided by the product of both areas. For example, two
        // 100x100 boxes offset by 50 in x overlap by 5000, giving 5000*5000/10000/10000 = 0.25.
        // Identical boxes give 1.
        int sarea = (source.rect.right - source.rect.left) * (source.rect.bottom - source.rect.top);
        int tarea = (target.rect.right - target.rect.left) * (target.rect.bottom - target.rect.top);
        int left = Math.max(source.rect.left, target.rect.left);
        int right = Math.min(source.rect.right, target.rect.right);
        int top = Math.max(source.rect.top, target.rect.top);
        int bottom = Math.min(source.rect.bottom, target.rect.bottom);
        // Widened to long so that squaring the overlap on the next line does not overflow int.
        long overlapArea = (long) Math.max(right - left, 0) * Math.max(bottom - top, 0);
        return (double) (overlapArea * overlapArea) / sarea / tarea;
    }

    /**
     * Implemented in native code. resizeHalfRotated passes resizeRatio 2 and sizes its result at
     * half the width and height.
     */
    private static native byte[] resizeAndRotateNv21(byte[] nv21, int width, int height, int rotation, boolean flip, int resizeRatio);
}
