// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the UI manager module, handing each call on to the RN 0.63 UIManagerModule.
package com.facebook.rn30.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.rn30.ReactRootView;

@ReactModule(name = UIManagerModule.NAME)
public class UIManagerModule extends ReactContextBaseJavaModule {

    public static final String NAME = "RN30UIManager";

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    private com.facebook.react.uimanager.UIManagerModule getUIManager() {
        return getReactApplicationContext().getNativeModule(com.facebook.react.uimanager.UIManagerModule.class);
    }

    public int addMeasuredRootView(ReactRootView rootView) {
        return getUIManager().addRootView(rootView);
    }

    public EventDispatcher getEventDispatcher() {
        return getUIManager().getEventDispatcher();
    }

    public View resolveView(int tag) {
        return getUIManager().resolveView(tag);
    }

    public UIImplementation getUIImplementation() {
        return new UIImplementation(getUIManager().getUIImplementation());
    }

    public void addUIBlock(final UIBlock block) {
        getUIManager().addUIBlock(new com.facebook.react.uimanager.UIBlock() {
            @Override
            public void execute(com.facebook.react.uimanager.NativeViewHierarchyManager nativeViewHierarchyManager) {
                block.execute(new NativeViewHierarchyManager(nativeViewHierarchyManager));
            }
        });
    }
}
