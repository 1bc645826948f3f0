// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the type of every rn30 view manager; each is an RN 0.63 ViewManager, and so a native module.
package com.facebook.rn30.react.uimanager;

import com.facebook.react.bridge.NativeModule;

public interface ViewManager extends NativeModule {
}
