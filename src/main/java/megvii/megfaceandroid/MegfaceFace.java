package megvii.megfaceandroid;

import java.util.HashMap;

import megvii.megfaceandroid.MegfaceAttribute.MegfaceAttributeType;
import megvii.megfaceandroid.types.CameraImage;
import megvii.megfaceandroid.types.FacePose;
import megvii.megfaceandroid.types.FaceRect;

/**
 * 人脸信息类
 */
public class MegfaceFace {

    /**
     * This field represents the rectangle location for the face.
     */
    public FaceRect rect;

    /**
     * This field represents the pose of the face.
     */
    public FacePose pose;

    /**
     * This field represents the trackID of the face.
     */
    public long trackID;

    /**
     * This field represents the landmark of the face.
     */
    public MegfaceLandmark landmark;

    /**
     * This field represents the locate image containing the face.
     */
    public CameraImage image;

    /**
     * hashmap of face attributes
     */
    public HashMap<MegfaceAttributeType, MegfaceAttribute> attributes;

    /**
     * Constructor for MegfaceFace using parameters.
     */
    public MegfaceFace(int left, int top, int width, int height, MegfaceLandmark landmark, long id) {
        // Coordinates are relative to the image the face was tracked on.
        this.rect = new FaceRect(left, top, left + width, top + height);
        this.landmark = landmark;
        this.trackID = id;
        // Filled by the tracker with copies of each attribute, keyed by type.
        this.attributes = new HashMap<MegfaceAttributeType, MegfaceAttribute>();
    }
}
