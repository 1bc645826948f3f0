// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): map building, handed on to the RN 0.63 MapBuilder.
package com.facebook.rn30.react.common;

public class MapBuilder extends com.facebook.react.common.MapBuilder {
}
