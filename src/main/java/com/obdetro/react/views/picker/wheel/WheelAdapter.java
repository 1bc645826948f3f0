/*
 * Item source contract for a wheel: lookup, count and reverse index.
 */
package com.obdetro.react.views.picker.wheel;

public interface WheelAdapter<T> {
    T getItem(int i);

    int getItemsCount();

    int indexOf(T t, int i);
}
