/*
 * Builds a 64 by 64 NV21 frame that is dark except for a bright 16-pixel square, then checks that
 * the brightness attribute averages only the face box over that square.
 */
package megvii.megfaceandroid;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import megvii.megfaceandroid.types.CameraImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A face the tracker reports (left, top, width, height) is measured on its own box. */
@RunWith(RobolectricTestRunner.class)
public class MegfaceFaceTest {
    @Test
    public void brightnessIsTakenInsideTheFaceBox() {
        int size = 64;
        // NV21 holds a full luma plane of size × size bytes plus chroma at half that, hence the
        // 3/2.
        byte[] nv21 = new byte[size * size * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        for (int i = 0; i < size * size; i++) {
            int x = i % size;
            int y = i / size;
            // Only the luma bytes outside x and y 32 to 47 drop to 20.
            if (x < 32 || x >= 48 || y < 32 || y >= 48) {
                nv21[i] = 20;
            }
        }
        // The box is at left 32 and top 32, 16 wide and 16 high, matching the bright square.
        MegfaceFace face = new MegfaceFace(32, 32, 16, 16, null, 1);
        MegfaceAttributeBrightness brightness = new MegfaceAttributeBrightness();

        brightness.retrieveAttribute(face, new CameraImage(nv21, size, size, 0, false));

        // A result of 200, not a mix with 20, shows that the pixels outside the box were left out.
        assertEquals(200f, brightness.brightness, 0.01f);
    }
}
