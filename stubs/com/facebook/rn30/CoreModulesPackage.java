// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the core modules package, handed on to the RN 0.63 one.
package com.facebook.rn30;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.UIImplementationProvider;

public class CoreModulesPackage extends com.facebook.react.CoreModulesPackage {

    public CoreModulesPackage(
            ReactInstanceManager reactInstanceManager,
            DefaultHardwareBackBtnHandler hardwareBackBtnHandler,
            UIImplementationProvider uiImplementationProvider,
            boolean lazyViewManagersEnabled,
            int minTimeLeftInFrameForNonBatchedOperationMs) {
        super(reactInstanceManager, hardwareBackBtnHandler, uiImplementationProvider,
                lazyViewManagersEnabled, minTimeLeftInFrameForNonBatchedOperationMs);
    }
}
