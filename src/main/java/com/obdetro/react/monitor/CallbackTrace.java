/*
 * Maps integer callback ids to trace names in a sparse array; getTraceName returns null for an id
 * never stored or already removed, and storing an id again replaces its name.
 */
package com.obdetro.react.monitor;

import androidx.collection.SparseArrayCompat;

public class CallbackTrace {
    private SparseArrayCompat<String> callbackTraceMap;

    public CallbackTrace() {
        callbackTraceMap = new SparseArrayCompat<>();
    }

    public void putCallbackIdTraceName(int id, String traceName) {
        callbackTraceMap.put(id, traceName);
    }

    public String getTraceName(int id) {
        return callbackTraceMap.get(id);
    }

    public void removeCallback(int id) {
        callbackTraceMap.remove(id);
    }
}
