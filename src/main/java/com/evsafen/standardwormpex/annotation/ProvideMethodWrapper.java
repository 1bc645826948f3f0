/*
 * Callable handle for a provided method that takes any number of arguments and returns a result of
 * type R.
 */
package com.evsafen.standardwormpex.annotation;

public interface ProvideMethodWrapper<R> {
    R invoke(Object... params);
}
