/*
 * Single-method callback that consumes one value of type T.
 */
package com.obdetro.reswizard.core;

public interface OptionalRunnable<T> {

    void run(T t);
}
