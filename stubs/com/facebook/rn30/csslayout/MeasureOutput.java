// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the size a measure function gives back.
package com.facebook.rn30.csslayout;

public class MeasureOutput {
    public float width;
    public float height;
}
