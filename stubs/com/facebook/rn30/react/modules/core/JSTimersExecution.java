// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the JS timers module of the RN 0.30 bundle.
package com.facebook.rn30.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableArray;

public interface JSTimersExecution extends JavaScriptModule {
    void callTimers(WritableArray timerIDs);
}
