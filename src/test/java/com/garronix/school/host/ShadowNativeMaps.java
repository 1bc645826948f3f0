package com.garronix.school.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for React Native's native maps and arrays, whose storage lives in the bridge's
 * .so: here it is a Java map or list kept beside each object, read back through the same imports
 * the native side serves. A pure-Java map put into a native one is copied, as the bridge does.
 */
public class ShadowNativeMaps {

    /**
     * An Integer becomes a Double, as the native map stores numbers: 3 becomes 3.0. Every other
     * value, including Long and Float, passes through unchanged.
     */
    static Object plain(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        }
        return value;
    }

    /**
     * The order of the checks matters. Any value that matches none of them, including a List, is
     * reported as Array.
     */
    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    @Implements(ReadableNativeMap.class)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        /**
         * Insertion order is kept, so the keys, values and types from the three imports line up
         * index by index.
         */
        final Map<String, Object> mEntries = new LinkedHashMap<>();

        @Implementation
        protected String[] importKeys() {
            return mEntries.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return mEntries.values().toArray();
        }

        /**
         * One type per value, in the same order as importValues.
         */
        @Implementation
        protected Object[] importTypes() {
            List<Object> types = new ArrayList<>();
            for (Object value : mEntries.values()) {
                types.add(typeOf(value));
            }
            return types.toArray();
        }
    }

    /**
     * Extends the readable shadow so that puts land in the same entries the imports read.
     */
    @Implements(WritableNativeMap.class)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @RealObject
        private WritableNativeMap mReal;

        @Implementation
        protected void putBoolean(String key, boolean value) {
            mEntries.put(key, value);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            mEntries.put(key, value);
        }

        @Implementation
        protected void putInt(String key, int value) {
            // Stored as a double, as the native map stores numbers, so putInt 7 reads back as type
            // Number and value 7.0.
            mEntries.put(key, (double) value);
        }

        @Implementation
        protected void putNull(String key) {
            mEntries.put(key, null);
        }

        @Implementation
        protected void putString(String key, String value) {
            mEntries.put(key, value);
        }

        @Implementation
        protected void putMap(String key, ReadableMap value) {
            // A native map is kept by reference; any other ReadableMap is copied into a new native
            // map, so later changes to the source don't show. A null value is stored as a Null
            // entry.
            mEntries.put(key, value == null || value instanceof ReadableNativeMap
                    ? value : Arguments.makeNativeMap(value.toHashMap()));
        }

        @Implementation
        protected void putArray(String key, ReadableArray value) {
            // Same rule as putMap: native arrays are kept by reference, other arrays are copied,
            // and null stays null.
            mEntries.put(key, value == null || value instanceof ReadableNativeArray
                    ? value : Arguments.makeNativeArray(value.toArrayList()));
        }

        @Implementation
        protected void merge(ReadableMap source) {
            // Keys in the source overwrite the same keys here; keys only present here are kept.
            // Nested maps and lists become native ones, and Integers become doubles.
            for (Map.Entry<String, Object> entry : source.toHashMap().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Map) {
                    value = Arguments.makeNativeMap((Map<String, Object>) value);
                } else if (value instanceof List) {
                    value = Arguments.makeNativeArray((List) value);
                }
                mEntries.put(entry.getKey(), plain(value));
            }
        }
    }

    @Implements(ReadableNativeArray.class)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        /**
         * Insertion order is index order, for both importArray and importTypeArray.
         */
        final List<Object> mItems = new ArrayList<>();

        @Implementation
        protected Object[] importArray() {
            return mItems.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            List<Object> types = new ArrayList<>();
            for (Object value : mItems) {
                types.add(typeOf(value));
            }
            return types.toArray();
        }
    }

    /**
     * Extends the readable shadow so that pushes land in the items the imports read.
     */
    @Implements(WritableNativeArray.class)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        @Implementation
        protected void pushNull() {
            mItems.add(null);
        }

        @Implementation
        protected void pushBoolean(boolean value) {
            mItems.add(value);
        }

        @Implementation
        protected void pushDouble(double value) {
            mItems.add(value);
        }

        @Implementation
        protected void pushInt(int value) {
            // pushInt 3 is stored as 3.0, matching putInt.
            mItems.add((double) value);
        }

        @Implementation
        protected void pushString(String value) {
            mItems.add(value);
        }

        @Implementation
        protected void pushArray(ReadableArray value) {
            // Same copy rule as putArray: native arrays are kept, others are copied, and null
            // stays null.
            mItems.add(value == null || value instanceof ReadableNativeArray
                    ? value : Arguments.makeNativeArray(value.toArrayList()));
        }

        @Implementation
        protected void pushMap(ReadableMap value) {
            mItems.add(value == null || value instanceof ReadableNativeMap
                    ? value : Arguments.makeNativeMap(value.toHashMap()));
        }
    }

    /** What the native side prints: the JSON of the contents. */
    @Implements(NativeMap.class)
    public static class ShadowNativeMap {
        @RealObject
        private NativeMap mReal;

        /**
         * Prints the contents as JSON, with nested collections wrapped too; a NativeMap that isn't
         * readable prints "{}".
         */
        @Implementation
        public String toString() {
            return mReal instanceof ReadableNativeMap
                    ? String.valueOf(org.json.JSONObject.wrap(((ReadableNativeMap) mReal).toHashMap())) : "{}";
        }
    }

    @Implements(NativeArray.class)
    public static class ShadowNativeArray {
        @RealObject
        private NativeArray mReal;

        @Implementation
        public String toString() {
            // Same as for maps: the contents as JSON, or "[]" for a NativeArray that isn't
            // readable.
            return mReal instanceof ReadableNativeArray
                    ? String.valueOf(org.json.JSONObject.wrap(((ReadableNativeArray) mReal).toArrayList())) : "[]";
        }
    }
}
