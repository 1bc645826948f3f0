// Stand-in for the megvii face SDK's colour conversion, in Java.
package megvii.megfaceandroid.util;

public class MegfaceCV {
    /**
     * An NV21 frame as 3 bytes a pixel, blue, green, red.
     */
    public static byte[] convertNv21ToBGR(byte[] nv21, int width, int height) {
        byte[] bgr = new byte[width * height * 3];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int i = (y * width + x) * 3;
                bgr[i] = clamp(luma + 1.772f * u);
                bgr[i + 1] = clamp(luma - 0.344f * u - 0.714f * v);
                bgr[i + 2] = clamp(luma + 1.402f * v);
            }
        }
        return bgr;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
