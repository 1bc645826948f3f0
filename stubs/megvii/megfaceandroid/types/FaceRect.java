// Stand-in for the megvii face SDK's face box, by its edges.
package megvii.megfaceandroid.types;

public class FaceRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public FaceRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
