// Stand-in for the megvii face SDK's point of a face.
package megvii.megfaceandroid.types;

public class FacePoint {
    public float x;
    public float y;

    public FacePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
