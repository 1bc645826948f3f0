package com.garronix.school.host;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host's maps hand out plain Java values as the bridge's native maps do: nested maps and arrays
 * become HashMaps and ArrayLists, numbers doubles.
 */
@Implements(JavaOnlyMap.class)
public class ShadowJavaOnlyMap {

    @RealObject
    private JavaOnlyMap mReal;

    /**
     * Overrides the library's own conversion so that nested values come out as HashMaps and
     * ArrayLists.
     */
    @Implementation
    protected HashMap<String, Object> toHashMap() {
        return toHashMap(mReal);
    }

    /**
     * Copies recursively, so the result shares no map or list with the source. Numbers are read
     * through getDouble, so a stored int 5 comes back as 5.0.
     */
    static HashMap<String, Object> toHashMap(ReadableMap map) {
        HashMap<String, Object> result = new HashMap<>();
        ReadableMapKeySetIterator keys = map.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (map.getType(key)) {
                case Null:
                    // The key is kept with a null value, so containsKey still reports it.
                    result.put(key, null);
                    break;
                case Boolean:
                    result.put(key, map.getBoolean(key));
                    break;
                case Number:
                    result.put(key, map.getDouble(key));
                    break;
                case String:
                    result.put(key, map.getString(key));
                    break;
                case Map:
                    result.put(key, toHashMap(map.getMap(key)));
                    break;
                case Array:
                    result.put(key, toArrayList(map.getArray(key)));
                    break;
            }
        }
        return result;
    }

    /**
     * Keeps the array's length and order; a null element stays as null at its index.
     */
    static ArrayList<Object> toArrayList(ReadableArray array) {
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null:
                    result.add(null);
                    break;
                case Boolean:
                    result.add(array.getBoolean(i));
                    break;
                case Number:
                    result.add(array.getDouble(i));
                    break;
                case String:
                    result.add(array.getString(i));
                    break;
                case Map:
                    result.add(toHashMap(array.getMap(i)));
                    break;
                case Array:
                    result.add(toArrayList(array.getArray(i)));
                    break;
            }
        }
        return result;
    }

    /** The same for arrays. */
    @Implements(JavaOnlyArray.class)
    public static class ShadowJavaOnlyArray {
        @RealObject
        private JavaOnlyArray mReal;

        @Implementation
        protected ArrayList<Object> toArrayList() {
            return ShadowJavaOnlyMap.toArrayList(mReal);
        }
    }
}
