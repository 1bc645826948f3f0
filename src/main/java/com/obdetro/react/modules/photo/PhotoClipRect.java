/*
 * Holds a rectangle as integer origin and size, with package-private fields.
 */
package com.obdetro.react.modules.photo;

public class PhotoClipRect {
    int x;
    int y;
    int width;
    int height;
}
