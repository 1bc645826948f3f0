// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the native views, handed on to the RN 0.63 NativeViewHierarchyManager.
package com.facebook.rn30.react.uimanager;

import android.view.View;

public class NativeViewHierarchyManager {

    private final com.facebook.react.uimanager.NativeViewHierarchyManager mNativeViewHierarchyManager;

    public NativeViewHierarchyManager(
            com.facebook.react.uimanager.NativeViewHierarchyManager nativeViewHierarchyManager) {
        mNativeViewHierarchyManager = nativeViewHierarchyManager;
    }

    public View resolveView(int tag) {
        return mNativeViewHierarchyManager.resolveView(tag);
    }
}
