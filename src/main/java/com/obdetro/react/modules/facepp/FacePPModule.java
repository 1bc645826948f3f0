/*
 * Exposes a face-detecting camera view to React Native as the native component
 * RNXFaceDistinguishView, passing two props and three commands on to the FaceCameraView it
 * creates. Each created view gets its own single-thread executor, starts detecting at once and is
 * registered for host lifecycle events; dropping the view undoes all three. Commands find their
 * view through UIManagerModule by React tag, using the context stored when the latest view was
 * created, so before any view exists start and stop do nothing and pickImage rejects.
 */
package com.obdetro.react.modules.facepp;

import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.modules.facepp.camera.FaceCameraView;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nullable;

public class FacePPModule extends ViewGroupManager<FaceCameraView> {
    private static final String REACT_CLASS = "RNXFaceDistinguishView";
    /**
     * Context and executor of the most recently created view; each createViewInstance call
     * replaces both.
     */
    private ReactContext mReactContext;
    private ExecutorService mExecutorService;

    static {
        // Runs once, when the class is first loaded, so FacePPInitializer.init has run before any
        // view instance is created.
        FacePPInitializer.init(ApplicationUtil.getContext());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name topFaceDistinguished to the JS prop onFaceDistinguished, so a
        // view that dispatches that event reaches the handler passed under that prop.
        return MapBuilder.<String, Object>builder()
                .put("topFaceDistinguished"
                        , MapBuilder.of("registrationName", "onFaceDistinguished")
                )
                .build();
    }

    @Override
    protected FaceCameraView createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        // A single worker thread, so tasks handed to the view run one after another in submission
        // order; the thread name shows up in thread dumps and logs.
        mExecutorService = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY);
                t.setName("FacePPModule-SaveFile-Thread");
                return t;
            }
        });
        FaceCameraView faceCameraView = new FaceCameraView(reactContext, mExecutorService);
        // Detection begins as soon as the view exists, without waiting for start to be called from
        // JS.
        faceCameraView.startDetect();
        // Lets the view react to host resume, pause and destroy; the listener is removed again in
        // onDropViewInstance.
        reactContext.addLifecycleEventListener(faceCameraView);
        return faceCameraView;
    }

    @ReactProp(name = "faceRectangle")
    public void setFaceRectangle(FaceCameraView view, boolean show) {
        view.setShowFaceDetectRect(show);
    }

    @ReactProp(name = "distinguishTimeInterval")
    public void setDistinguishTimeInterval(FaceCameraView view, int value) {
        view.setDistinguishTimeInterval(value);
    }

    @ReactMethod
    public void start(int reactTag) {
        Log.d("FacePPModule", "start " + "开始人脸识别" + '　');
        if (mReactContext != null) {
            FaceCameraView view = null;
            try {
                // If resolveView throws IllegalViewOperationException for this tag, the error is
                // only logged and view stays null, so the call has no effect.
                view = (FaceCameraView) mReactContext.getNativeModule(UIManagerModule.class).resolveView(reactTag);
            } catch (IllegalViewOperationException e) {
                Log.e("FacePPModule", "start " + e.getMessage());
            }

            if (view != null) {
                view.startDetect();
            }
        }
    }

    @ReactMethod
    public void stop(int reactTag) {
        Log.d("FacePPModule", "stop " + "停止人脸识别" + '　');
        if (mReactContext != null) {
            FaceCameraView view = null;
            try {
                // Same lookup as in start; a failed lookup is logged and otherwise ignored.
                view = (FaceCameraView) mReactContext.getNativeModule(UIManagerModule.class).resolveView(reactTag);
            } catch (IllegalViewOperationException e) {
                Log.e("FacePPModule", "stop " + e.getMessage());
            }
            if (view != null) {
                view.stopDetect();
            }
        }
    }


    @ReactMethod
    public void pickImage(int reactTag, int index, boolean saveFile, Promise promise) {
        Log.d("FacePPModule", "pickImage" + "　");
        if (mReactContext != null) {
            FaceCameraView view = null;
            try {
                view = (FaceCameraView) mReactContext.getNativeModule(UIManagerModule.class).resolveView(reactTag);
            } catch (IllegalViewOperationException e) {
                Log.e("FacePPModule", "pickImage " + e.getMessage());
            }
            if (view != null) {
                // If the view cannot be resolved, the promise is rejected instead.
                view.pickImage(index, saveFile, promise);
            } else {
                promise.reject("E_VIEW_NOT_FOUND", "pickImage: no view for tag " + reactTag);
            }
        } else {
            // mReactContext is set only in createViewInstance, so this branch means no view has
            // been created yet.
            promise.reject("E_VIEW_NOT_FOUND", "pickImage: no view has been created");
        }
    }

    @Override
    public void onDropViewInstance(FaceCameraView view) {
        super.onDropViewInstance(view);
        // Detection stops before the executor is shut down; shutdown lets tasks already queued
        // finish but accepts no new ones.
        view.stopDetect();
        view.getExecutorService().shutdown();
        // Removes the listener added in createViewInstance so the dropped view gets no more
        // lifecycle callbacks.
        mReactContext.removeLifecycleEventListener(view);
    }
}
