/*
 * Bridges a custom annotation that can hold child views to React Native as RNXMapCustomAnnotation,
 * forwarding its props to a MapCustomAnnotation. After each update batch, the manager schedules
 * view.update on the main thread 500 ms later and tags that post with the view as its token. One
 * Handler serves all views of this manager. Dropping a view clears its pending updates, so none of
 * them runs after the view is gone.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCustomAnnotation;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;
import com.evsafen.sdk.utils.Log;

public class MapCustomAnnotationManager extends ViewGroupManager<MapCustomAnnotation> {

    public static final String REACT_CLASS = "RNXMapCustomAnnotation";

    private static final String TAG = MapCustomAnnotationManager.class.getSimpleName();

    /**
     * Because it is bound to the main looper, queued updates run on the UI thread, whichever
     * thread posts them.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    protected MapCustomAnnotation createViewInstance(ThemedReactContext reactContext) {
        return new MapCustomAnnotation(reactContext);
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(MapCustomAnnotation view, ReadableMap coordinate) {
        view.setCoordinate(TypeUtils.latLngFrom(coordinate));
    }

    @ReactProp(name = "id")
    public void setId(MapCustomAnnotation view, String id) {
        view.setOverlayId(id);
    }

    @ReactProp(name = "type")
    public void setType(MapCustomAnnotation view, String type) {
        view.setType(type);
    }

    /**
     * The same truncating cast as in the plain annotation manager applies here, so 3.9 becomes 3.
     */
    @Override
    public void setZIndex(MapCustomAnnotation view, float zIndex) {
        view.setZIndex((int)zIndex);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(MapCustomAnnotation view,String animType) {
        view.setAnimationType(animType);
    }

    @ReactProp(name = "anchor")
    public void setAnchor(MapCustomAnnotation view, ReadableMap anchor) {
        // An anchor map missing x or y leaves the previous anchor unchanged.
        if (anchor != null && anchor.hasKey("x") && anchor.hasKey("y")) {
            double x = anchor.getDouble("x");
            double y = anchor.getDouble("y");
            view.setAnchorX((float) x);
            view.setAnchorY((float) y);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(final MapCustomAnnotation view) {
        super.onAfterUpdateTransaction(view);
        // This logs the measured size at transaction time, which is before the delayed update
        // runs.
        Log.d(TAG, "onAfterUpdateTransaction width:"+view.getMeasuredWidth()+" height:"+view.getMeasuredHeight());
        // Each transaction queues another update without cancelling earlier ones. Three quick
        // batches therefore lead to three update calls, each one 500 ms after its own batch.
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
