/*
 * Produces a native mono value for a face. The face is cropped with extra background around it,
 * the NV21 crop is converted to BGR, and that buffer is scored together with the face rectangle's
 * position inside it. No model or handle is used, so init always returns true and release does
 * nothing.
 */
package megvii.megfaceandroid;

import android.content.Context;

import megvii.megfaceandroid.types.CameraImage;
import megvii.megfaceandroid.types.FaceRect;
import megvii.megfaceandroid.util.MegfaceCV;
import megvii.megfaceandroid.util.MegfaceUtil;

/**
 * 人脸黑白照属性
 */
public class MegfaceAttributeMono extends MegfaceAttribute {
	public float mono;

	@Override
	public boolean init(Context context) {
		return true;
	}

	@Override
	public void retrieveAttribute(MegfaceFace face) {
		retrieveAttribute(face, face.image);
	}

	@Override
	public void retrieveAttribute(MegfaceFace face, CameraImage image){
		// expand the region of face to contain part of background 
		FaceRect rect = new FaceRect(0, 0, 0, 0);
		CameraImage large = MegfaceUtil.cropFaceWithMargin(
			face, image, 0.5f, rect);
		byte[] bgr = MegfaceCV.convertNv21ToBGR(large.data, large.width, large.height);
		// get mono
		mono = getMono(bgr, large.width, large.height, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}

	@Override
	public MegfaceAttribute copyAttribute() {
		MegfaceAttributeMono copy = new MegfaceAttributeMono();
		copy.mono = this.mono;
		return copy;
	}

	@Override
	public void release(){
	}

	/**
	 * Static and takes no handle, so each call needs only the BGR pixels, the image size and the
	 * rectangle.
	 */
	static native float getMono(byte[] bgr, int imageWidth, int imageHeight, int rectX, int rectY, int rectWidth, int rectHeight);
}
