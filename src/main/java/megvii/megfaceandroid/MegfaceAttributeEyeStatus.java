/*
 * Reports an open/closed value for each eye through a native attributor handle built from the
 * bundled eye model. init must succeed before retrieveAttribute or release, since both pass the
 * handle held in attributor. The native call reads the face's landmark tags and points together
 * with the raw image bytes and size. It returns the left eye's value first, then the right eye's.
 */
package megvii.megfaceandroid;

import android.content.Context;
import android.util.Log;

import megvii.megfaceandroid.types.CameraImage;

/**
 * 人脸双眼的睁闭属性
 *
 * <p>
 * 分别给出左右两眼的睁闭属性。
 */
public class MegfaceAttributeEyeStatus extends MegfaceAttribute {
    public int leftEye;
    public int rightEye;

    /**
     * Native handle; it is 0 until init succeeds, is used by every retrieveAttribute call and is
     * freed by release.
     */
    private long attributor;

    @Override
    public boolean init(Context context) {
        MegfaceModel model = MegfaceModel.initModel(context.getAssets(), "eye_status.bin");
        if (model == null) {
            Log.wtf(MegfaceAttribute.DEBUG_TAG, "init eye model failed!");
            return false;
        }
        // The handle is created from the model's address first, and only then is the model object
        // released.
        attributor = this.initAttribute(model.modelAddr, 0);
        model.release();

        return true;
    }

    @Override
    public void retrieveAttribute(MegfaceFace face) {
        retrieveAttribute(face, face.image);
    }

    @Override
    public void retrieveAttribute(MegfaceFace face, CameraImage image){
        // get eye status
        int[] status = getEyeStatus(face.landmark.tags, face.landmark.points, image.data, image.width, image.height, attributor);
        leftEye = status[0];
        rightEye = status[1];
    }

    @Override
    public MegfaceAttribute copyAttribute() {
        // Only the two eye values are copied, and the copy's attributor stays 0, so a copy holds
        // results only.
        MegfaceAttributeEyeStatus copy = new MegfaceAttributeEyeStatus();
        copy.leftEye = this.leftEye;
        copy.rightEye = this.rightEye;
        return copy;
    }

    @Override
    public void release(){
        release(attributor);
    }

    static {
        System.loadLibrary("megface-android");
    }

    private native long initAttribute(long modelAddr, int version);

    private native void release(long attributor);

    private native int[] getEyeStatus(int[] tags, float[] points, byte[] image, int imageWidth, int imageHeight, long attributor);
}
