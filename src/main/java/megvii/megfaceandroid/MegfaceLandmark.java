/*
 * Holds a face's landmark points as parallel arrays and indexes them by tag. Point i's coordinates
 * sit at points[2*i] and points[2*i+1] and belong to tags[i]. The constructor copies these pairs
 * into a sparse map, and getLandmark reads it by the tag's integer value. The raw arrays are
 * package-visible because the attribute classes pass them straight to native calls.
 */
package megvii.megfaceandroid;

import android.util.SparseArray;

import megvii.megfaceandroid.types.FacePoint;

/**
 * 人脸特征信息类
 */
public class MegfaceLandmark {

    protected static final String DEBUG_TAG = "MegfaceLandmark";

    /**
     * Tag id for each point, in the same order as the pairs in points.
     */
    int[] tags;
    /**
     * Flat x, y pairs. It must hold at least 2 * tags.length values, or the constructor throws
     * ArrayIndexOutOfBoundsException.
     */
    float[] points;
    /** Integer id of each landmark tag */
    public enum LandmarkTag {
        /**
         * Not a real point; -1 lies outside every region's range.
         */
        INVALID(-1),
        /**
         * The high hex digit names the region: 0x0 left eyebrow, 0x1 right eyebrow, 0x2 left eye,
         * 0x3 right eye, 0x4 nose, 0x5 and 0x6 mouth, 0x7 chin and left contour, 0x9 right
         * contour.
         */
        LEFTEYEBROW_LEFTCORNER(0x00),
        LEFTEYEBROW_RIGHTCORNER(0x01),
        LEFTEYEBROW_UPPERLEFTQUARTER(0x02),
        LEFTEYEBROW_UPPERMIDDLE(0x03),
        LEFTEYEBROW_UPPERRIGHTQUARTER(0x04),
        LEFTEYEBROW_LOWERLEFTQUARTER(0x05),
        LEFTEYEBROW_LOWERMIDDLE(0x06),
        LEFTEYEBROW_LOWERRIGHTQUARTER(0x07),

        RIGHTEYEBROW_LEFTCORNER(0x10),
        RIGHTEYEBROW_RIGHTCORNER(0x11),
        RIGHTEYEBROW_UPPERLEFTQUARTER(0x12),
        RIGHTEYEBROW_UPPERMIDDLE(0x13),
        RIGHTEYEBROW_UPPERRIGHTQUARTER(0x14),
        RIGHTEYEBROW_LOWERLEFTQUARTER(0x15),
        RIGHTEYEBROW_LOWERMIDDLE(0x16),
        RIGHTEYEBROW_LOWERRIGHTQUARTER(0x17),

        LEFTEYE_LEFTCORNER(0x20),
        LEFTEYE_RIGHTCORNER(0x21),
        LEFTEYE_TOP(0x22),
        LEFTEYE_BOTTOM(0x23),
        LEFTEYE_CENTER(0x24),
        LEFTEYE_PUPIL(0x25),
        LEFTEYE_UPPERLEFTQUARTER(0x26),
        LEFTEYE_UPPERRIGHTQUARTER(0x27),
        LEFTEYE_LOWERLEFTQUARTER(0x28),
        LEFTEYE_LOWERRIGHTQUARTER(0x29),

        RIGHTEYE_LEFTCORNER(0x30),
        RIGHTEYE_RIGHTCORNER(0x31),
        RIGHTEYE_TOP(0x32),
        RIGHTEYE_BOTTOM(0x33),
        RIGHTEYE_CENTER(0x34),
        RIGHTEYE_PUPIL(0x35),
        RIGHTEYE_UPPERLEFTQUARTER(0x36),
        RIGHTEYE_UPPERRIGHTQUARTER(0x37),
        RIGHTEYE_LOWERLEFTQUARTER(0x38),
        RIGHTEYE_LOWERRIGHTQUARTER(0x39),

        NOSE_LEFT(0x40),
        NOSE_RIGHT(0x41),
        NOSE_TIP(0x42),
        NOSE_CONTOURLOWERMIDDLE(0x43),
        NOSE_CONTOURLEFT1(0x44),
        NOSE_CONTOURLEFT2(0x45),
        NOSE_CONTOURLEFT3(0x46),
        NOSE_CONTOURRIGHT1(0x47),
        NOSE_CONTOURRIGHT2(0x48),
        NOSE_CONTOURRIGHT3(0x49),

        MOUTH_LEFTCORNER(0x50),
        MOUTH_RIGHTCORNER(0x51),
        MOUTH_UPPERLIPTOP(0x52),
        MOUTH_UPPERLIPBOTTOM(0x53),
        MOUTH_LOWERLIPTOP(0x54),
        MOUTH_LOWERLIPBOTTOM(0x55),
        MOUTH_UPPERLIPLEFTCONTOUR1(0x56),
        MOUTH_UPPERLIPLEFTCONTOUR2(0x57),
        MOUTH_UPPERLIPLEFTCONTOUR3(0x58),
        MOUTH_UPPERLIPRIGHTCONTOUR1(0x59),
        MOUTH_UPPERLIPRIGHTCONTOUR2(0x5a),
        MOUTH_UPPERLIPRIGHTCONTOUR3(0x5b),
        MOUTH_LOWERLIPLEFTCONTOUR1(0x5c),
        MOUTH_LOWERLIPLEFTCONTOUR2(0x5d),
        MOUTH_LOWERLIPLEFTCONTOUR3(0x5e),
        MOUTH_LOWERLIPRIGHTCONTOUR1(0x5f),
        MOUTH_LOWERLIPRIGHTCONTOUR2(0x60),
        MOUTH_LOWERLIPRIGHTCONTOUR3(0x61),
        MOUTH_MIDDLE(0x62),

        CONTOUR_CHIN(0x70),
        CONTOUR_LEFT1(0x71),
        CONTOUR_LEFT2(0x72),
        CONTOUR_LEFT3(0x73),
        CONTOUR_LEFT4(0x74),
        CONTOUR_LEFT5(0x75),
        CONTOUR_LEFT6(0x76),
        CONTOUR_LEFT7(0x77),
        CONTOUR_LEFT8(0x78),
        CONTOUR_LEFT9(0x79),

        /**
         * The right contour starts at 0x91, so 0x80 through 0x90 carry no tag.
         */
        CONTOUR_RIGHT1(0x91),
        CONTOUR_RIGHT2(0x92),
        CONTOUR_RIGHT3(0x93),
        CONTOUR_RIGHT4(0x94),
        CONTOUR_RIGHT5(0x95),
        CONTOUR_RIGHT6(0x96),
        CONTOUR_RIGHT7(0x97),
        CONTOUR_RIGHT8(0x98),
        CONTOUR_RIGHT9(0x99),

        /**
         * One past the largest tag 0x99, so 154, not the number of named tags. It is used as the
         * map's initial capacity.
         */
        MGF_LANDMARK_TAG_COUNT(0x9a);

        private int value;

        LandmarkTag(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Keyed by the tag's int value; SparseArray stores int keys without boxing them.
     */
    private SparseArray<FacePoint> landmarkMap;

    public MegfaceLandmark(int[] in_tags, float[] in_points){
        this.tags = in_tags;
        this.points = in_points;
        landmarkMap = new SparseArray<FacePoint>(LandmarkTag.MGF_LANDMARK_TAG_COUNT.value());

        // append is fastest when tags arrive in increasing order, and a repeated tag keeps its
        // last point. For example, tags {0x42, 0x24} with points {10, 20, 30, 40} map NOSE_TIP to
        // (10, 20) and LEFTEYE_CENTER to (30, 40).
        for(int i = 0; i<in_tags.length; i++){
            landmarkMap.append(in_tags[i], new FacePoint(in_points[2 * i], in_points[2 * i + 1]));
        }
    }

    /**
     * Returns null for any tag this face's input did not contain.
     */
    public FacePoint getLandmark(LandmarkTag tag){
        return landmarkMap.get(tag.value());
    }

}
