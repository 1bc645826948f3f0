// Stand-in for the megvii face SDK's head pose, in degrees.
package megvii.megfaceandroid.types;

public class FacePose {
    public float roll;
    public float pitch;
    public float yaw;

    public FacePose(float roll, float pitch, float yaw) {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }
}
