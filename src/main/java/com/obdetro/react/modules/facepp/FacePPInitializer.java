package com.obdetro.react.modules.facepp;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Readies the face SDK for the face views: the models it loads must be among the app's assets.
 */
public final class FacePPInitializer {

    /**
     * The tracker model the face views load.
     */
    public static final String TRACKER_MODEL = "megface_tracker.bin";

    private static final String[] MODELS = {TRACKER_MODEL, "pose.bin"};

    private FacePPInitializer() {
    }

    public static void init(Context context) {
        for (String model : MODELS) {
            try {
                // Only checks that each model can be opened; nothing is loaded. A missing model is
                // logged, not thrown, so init never fails.
                context.getAssets().open(model).close();
            } catch (IOException e) {
                Log.e("FacePPInitializer", "face model missing from the assets: " + model);
            }
        }
    }
}
