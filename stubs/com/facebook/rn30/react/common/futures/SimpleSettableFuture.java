// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): a settable future, handed on to the RN 0.63 one.
package com.facebook.rn30.react.common.futures;

public class SimpleSettableFuture<T> extends com.facebook.react.common.futures.SimpleSettableFuture<T> {
}
