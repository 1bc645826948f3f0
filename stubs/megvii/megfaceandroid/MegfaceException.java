// Stand-in for the megvii face SDK's error.
package megvii.megfaceandroid;

public class MegfaceException extends Exception {
    public MegfaceException(String message) {
        super(message);
    }
}
