// Stand-in for the megvii face SDK's tracker handles: libmegface-android can't be had, so no tracker is made (handle 0) and tracking finds no face.
package megvii.megfaceandroid;

public class MegfaceTracker {
    public static long initTracker(long modelAddr, int version) {
        return 0;
    }

    public static void releaseTracker(long tracker) {
    }
}
