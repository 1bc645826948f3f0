/*
 * Scores face quality through a native attributor built from the bundled quality model. Unlike the
 * other model-based attributes, it works on a BGR image. It converts the NV21 data once and stores
 * the result on the CameraImage, so later calls with the same image reuse it. init must succeed
 * before retrieveAttribute or release, as both use the handle.
 */
package megvii.megfaceandroid;

import android.content.Context;
import android.util.Log;

import megvii.megfaceandroid.types.CameraImage;
import megvii.megfaceandroid.util.MegfaceCV;

/**
 * 人脸质量属性
 */
public class MegfaceAttributeQuality extends MegfaceAttribute {

    public float quality;

    private long attributor;

    @Override
    public boolean init(Context context) {
        MegfaceModel model = MegfaceModel.initModel(context.getAssets(), "quality.bin");
        if (model == null) {
            Log.wtf(MegfaceAttribute.DEBUG_TAG, "init quality model failed!");
            return false;
        }
        // The handle is built from the model address, after which the model object is released.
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
        byte[] bgr;
        // get BGR image
        if(image.bgr == null){
            bgr = MegfaceCV.convertNv21ToBGR(image.data, image.width, image.height);
            image.bgr = bgr;
        }
        else {
            bgr = image.bgr;
        }
        // compute the quality
        float q = getQuality(face.landmark.tags, face.landmark.points, bgr, image.width, image.height, attributor);
        // A result of -1 from the native call keeps the last stored quality instead of overwriting
        // it.
        if(q != -1) {
            this.quality = q;
        }
    }

    @Override
    public MegfaceAttribute copyAttribute() {
        MegfaceAttributeQuality copy = new MegfaceAttributeQuality();
        copy.quality = this.quality;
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

    private native float getQuality(int[] tags, float[] points,
                                    byte[] bgr_image, int imageWidth, int imageHeight,
                                    long attributor);
}
