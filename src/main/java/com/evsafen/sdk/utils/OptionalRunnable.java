/*
 * A callback that receives one value of type T and returns nothing.
 */
package com.evsafen.sdk.utils;

public interface OptionalRunnable<T> {
  void run(T t);
}
