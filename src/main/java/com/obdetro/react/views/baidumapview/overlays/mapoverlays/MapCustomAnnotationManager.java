/*
 * Exposes custom map annotations to React Native as RNXMapCustomAnnotation, a view group, so child
 * views can make up the marker's look. The prop setters only store values on the
 * MapCustomAnnotation. After each batch of prop updates, onAfterUpdateTransaction schedules
 * view.update() on the main thread 500 ms later, using the view itself as the callback token.
 * onDropViewInstance uses that token to cancel whatever is still pending for a dropped view.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapCustomAnnotationManager extends ViewGroupManager<MapCustomAnnotation> {

    public static final String REACT_CLASS = "RNXMapCustomAnnotation";

    private static final String TAG = MapCustomAnnotationManager.class.getSimpleName();

    /**
     * The handler is bound to the main looper, so the delayed update runs on the UI thread
     * whichever thread posts it.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    protected MapCustomAnnotation createViewInstance(ThemedReactContext reactContext) {
        return new MapCustomAnnotation(reactContext);
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(MapCustomAnnotation annotation, ReadableMap coordinate) {
        annotation.setCoordinate(TypeUtils.latLngFrom(coordinate));
    }
    @ReactProp(name = "id")
    public void setId(MapCustomAnnotation annotation, String id) {
        annotation.setOverlayId(id);
    }
    @ReactProp(name = "type")
    public void setType(MapCustomAnnotation annotation, String type) {
        annotation.setType(type);
    }

    @Override
    public void setZIndex(MapCustomAnnotation annotation, float index) {
        // The cast truncates toward zero: 2.9 becomes z-index 2, and -0.5 becomes 0.
        annotation.setZIndex((int)index);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(MapCustomAnnotation annotation, String type) {
        annotation.setAnimationType(type);
    }

    @ReactProp(name = "anchor")
    public void setAnchor(MapCustomAnnotation annotation, ReadableMap point) {
        // Both keys are required, so a map holding only x is ignored. Each value is then
        // range-checked by the annotation itself.
        if (point != null && point.hasKey("x") && point.hasKey("y")) {
            float x = (float) point.getDouble("x");
            float y = (float) point.getDouble("y");
            annotation.setAnchorX(x);
            annotation.setAnchorY(y);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(final MapCustomAnnotation view) {
        super.onAfterUpdateTransaction(view);
        Log.d(TAG, "onAfterUpdateTransaction width:" + view.getMeasuredWidth() + " height:" + view.getMeasuredHeight());

        // Every transaction posts a new callback, so several updates can be queued for one view.
        // Using the view as the token lets onDropViewInstance remove exactly these callbacks.
        mUIHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                view.update();
            }
        }, view, SystemClock.uptimeMillis() + 500);
    }

    @Override
    public void onDropViewInstance(MapCustomAnnotation view) {
        super.onDropViewInstance(view);
        // The pending updates of this view carry it as their token; other views keep theirs.
        mUIHandler.removeCallbacksAndMessages(view);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
