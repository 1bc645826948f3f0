// Stand-in for the megvii face SDK's model loading: the model must be in the assets; without libmegface-android there is no native model, so its address is 0.
package megvii.megfaceandroid;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class MegfaceModel {
    public long modelAddr;

    /**
     * null when the asset can't be read.
     */
    public static MegfaceModel initModel(AssetManager assets, String fileName) {
        try (InputStream in = assets.open(fileName)) {
            return new MegfaceModel();
        } catch (IOException e) {
            Log.w("MegfaceModel", "model " + fileName + " not read", e);
            return null;
        }
    }

    public void release() {
        modelAddr = 0;
    }
}
