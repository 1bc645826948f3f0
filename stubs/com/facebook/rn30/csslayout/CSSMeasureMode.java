// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the measure modes, named as Yoga's.
package com.facebook.rn30.csslayout;

public enum CSSMeasureMode {
    UNDEFINED,
    EXACTLY,
    AT_MOST
}
