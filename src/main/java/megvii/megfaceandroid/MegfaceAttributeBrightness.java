/*
 * Computes the mean gray level and standard deviation of the face area. The face is cropped out of
 * the image, and every byte of the crop's data buffer is averaged. No model is involved, so init
 * always returns true and release does nothing.
 */
package megvii.megfaceandroid;

import android.content.Context;

import megvii.megfaceandroid.types.CameraImage;
import megvii.megfaceandroid.util.MegfaceUtil;

/**
 * 人脸亮度属性
 */
public class MegfaceAttributeBrightness extends MegfaceAttribute {
    public float brightness;

    public float std;

    @Override
    public boolean  init(Context context) {
        return true;
    }

    @Override
    public void retrieveAttribute(MegfaceFace face) {
        retrieveAttribute(face, face.image);
    }

    @Override
    public void retrieveAttribute(MegfaceFace face, CameraImage image) {
        // crop face area
        CameraImage faceImage = MegfaceUtil.cropToFace(face, image);
        // compute brightness
        getBrightness(faceImage.data);
    }

    @Override
    public MegfaceAttribute copyAttribute() {
        MegfaceAttributeBrightness copy = new MegfaceAttributeBrightness();
        copy.brightness = this.brightness;
        copy.std = this.std;
        return copy;
    }

    @Override
    public void release(){

    }

    // compute brightness by average gray value
    private void getBrightness(byte[] onePlane){
        float mean=0;
        float variance=0;
        for (int i=0; i< onePlane.length; i++){
            // Java bytes are signed, so masking with 0xFF turns -1 into 255 and keeps every sample
            // in 0..255.
            int temp = 0x000000FF & onePlane[i];
            mean += temp;
            variance += temp*temp;
        }
        // Variance is taken as E[x²] minus mean². For two pixels 0 and 255: mean is 127.5, E[x²]
        // is 32512.5, variance is 16256.25 and std is 127.5. An empty buffer divides 0 by 0, so
        // both results become NaN.
        mean/=onePlane.length;
        variance /= onePlane.length;
        variance -= mean*mean;

        this.brightness = mean;
        this.std = (float)Math.sqrt(variance);
    }
}
