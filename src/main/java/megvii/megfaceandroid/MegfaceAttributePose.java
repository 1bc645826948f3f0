/*
 * Estimates roll, pitch and yaw of a face through a native attributor built from the bundled pose
 * model. init must return true before retrieveAttribute or release, because both use the handle.
 * The native call takes the landmark tags and points plus the raw image and its size. It returns
 * the three angles in roll, pitch, yaw order.
 */
package megvii.megfaceandroid;

import android.content.Context;
import android.util.Log;

import megvii.megfaceandroid.types.CameraImage;

/**
 * 人脸3D姿态属性
 *
 * <p>
 * 分别给出图片里人脸的roll, pitch, yaw角度。
 */
public class MegfaceAttributePose extends MegfaceAttribute {

    public float roll;
    public float pitch;
    public float yaw;

    /**
     * Native handle; it is 0 until init succeeds and is freed by release.
     */
    private long attributor;

    @Override
    public boolean init(Context context) {
        MegfaceModel model = MegfaceModel.initModel(context.getAssets(), "pose.bin");
        if (model == null) {
            Log.wtf(MegfaceAttribute.DEBUG_TAG, "init pose model failed!");
            return false;
        }
        // The handle is created from the model address before the model is released.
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
        // get 3D pose
        float[] pose = get3DPose(face.landmark.tags, face.landmark.points, image.data, image.width, image.height, attributor);
        // A null result leaves roll, pitch and yaw at the previous call's values (0 before any
        // success). Readers of the fields after a failed estimate therefore see the earlier
        // angles.
        if(pose != null) {
        	roll = pose[0];
        	pitch = pose[1];
        	yaw = pose[2];
        }
    }

    @Override
    public MegfaceAttribute copyAttribute() {
        // Only the three angles are copied; the copy's handle stays 0.
        MegfaceAttributePose copy = new MegfaceAttributePose();
        copy.roll = this.roll;
        copy.pitch = this.pitch;
        copy.yaw = this.yaw;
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

    private native float[] get3DPose(int[] tags, float[] points, byte[] image, int imageWidth, int imageHeight, long attributor);
}
