/*
 * Single-method callback interface whose method receives one int argument.
 */
package com.obdetro.react.views.picker.wheel;

public interface OnItemSelectedListener {
    void onItemSelected(int i);
}
