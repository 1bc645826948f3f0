/*
 * A callback that takes one argument of type T and returns nothing.
 */
package com.obdetro.react.utils;

public interface OptionalRunnable<T> {
    void run(T id);
}
