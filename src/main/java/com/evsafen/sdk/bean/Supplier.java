/*
 * Single-method callback returning a value of type T, usable as a lambda.
 */
package com.evsafen.sdk.bean;

public interface Supplier<T> {
    T get();
}
