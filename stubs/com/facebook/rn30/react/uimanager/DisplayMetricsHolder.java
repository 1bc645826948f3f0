// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the display metrics, handed on to the RN 0.63 DisplayMetricsHolder.
package com.facebook.rn30.react.uimanager;

public class DisplayMetricsHolder extends com.facebook.react.uimanager.DisplayMetricsHolder {
}
