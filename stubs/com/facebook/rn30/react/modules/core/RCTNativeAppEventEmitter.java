// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the app event emitter, handed on to the RN 0.63 one.
package com.facebook.rn30.react.modules.core;

public interface RCTNativeAppEventEmitter extends com.facebook.react.modules.core.RCTNativeAppEventEmitter {
}
