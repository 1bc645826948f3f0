package com.garronix.school.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's maps: WritableNativeMap/Array live in React Native's .so, which the JVM lacks, so
 * Arguments hands out React Native's own pure-Java maps instead.
 */
@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        // A fresh, empty map on each call, which the caller fills and owns.
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        // A fresh, empty array on each call, as for maps.
        return new JavaOnlyArray();
    }
}
