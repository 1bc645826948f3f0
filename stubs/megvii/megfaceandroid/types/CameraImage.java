// Stand-in for the megvii face SDK's camera image: an NV21 frame with its size, rotation and mirroring.
package megvii.megfaceandroid.types;

public class CameraImage {
    public byte[] data;
    public int width;
    public int height;
    /**
     * Degrees the frame must turn clockwise to stand upright.
     */
    public int rotation;
    public boolean mirror;
    public byte[] bgr;

    public CameraImage() {
    }

    public CameraImage(byte[] data, int width, int height, int rotation, boolean mirror) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirror = mirror;
    }
}
