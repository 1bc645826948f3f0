/*
 * Converts data between React Native bridge maps and arrays, org.json objects and arrays, Java
 * collections of Serializable values, and Android Bundles. Each conversion has a one-argument form
 * that passes rethrow as true and a two-argument form that catches failures, logs them through
 * Log.u under TAG, and then either rethrows or returns a fallback. The JSON-to-bridge methods call
 * each other recursively for nested objects and arrays and pass the same rethrow flag down, so one
 * flag governs a whole tree. The class keeps no state, so its static methods can be called in any
 * order.
 */
package com.obdetro.adapter;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArgumentsExt {

    public static final String TAG = "ArgumentsExt";

    public static WritableMap fromMap(Map map){
        return fromMap(map, true);
    }

    /**
     * Delegates to Arguments.fromMap. On any Throwable it logs and rethrows the same object when
     * rethrow is true; otherwise it returns a new empty map, so callers that pass false never get
     * null.
     */
    public static WritableMap fromMap(Map map, boolean rethrow) {
        try {
            return Arguments.fromMap(map);
        }catch (Throwable e){
            Log.u(TAG, "fromMap", e);
            if (rethrow) {
                throw e;
            }
            return Arguments.createMap();
        }
    }

    public static WritableMap fromReadableMap(ReadableMap map) {
        return fromReadableMap(map, true);
    }

    /**
     * Goes through toHashMap and then the one-argument fromMap. An inner failure is therefore
     * logged in fromMap, rethrown there, and logged again here before the rethrow flag decides. A
     * null map fails at toHashMap with NullPointerException and is handled the same way.
     */
    public static WritableMap fromReadableMap(ReadableMap map, boolean rethrow) {
        try {
            return fromMap(map.toHashMap());
        }catch (Throwable e){
            Log.u(TAG, "fromReadableMap", e);
            if (rethrow) {
                throw e;
            }
            return Arguments.createMap();
        }
    }

    public static WritableArray fromReadableArray(ReadableArray array) {
        return fromReadableArray(array, true);
    }

    /**
     * The list is handed straight to Arguments.fromList rather than through another rethrowing
     * helper, so a failure is logged once.
     */
    public static WritableArray fromReadableArray(ReadableArray array, boolean rethrow) {
        try {
            ArrayList list = array.toArrayList();
            return Arguments.fromList(list);
        }catch (Throwable e){
            Log.u(TAG, "fromReadableArray", e);
            if (rethrow) {
                throw e;
            }
            return Arguments.createArray();
        }
    }

    public static WritableMap fromJsonObject(JSONObject jo) {
        return fromJsonObject(jo, true);
    }

    /**
     * Returns an empty map, never null, for a null or empty object. Each value is dispatched on
     * its exact runtime class: JSONObject.NULL becomes putNull, Boolean, Integer, Double and
     * String map directly, and nested objects and arrays recurse. A value of any other class, such
     * as a Float, adds no entry. A JSONException is logged and returns null whatever rethrow says.
     */
    public static WritableMap fromJsonObject(JSONObject jo, boolean rethrow) {
        WritableMap writableMap = Arguments.createMap();
        if (jo == null || jo.keys() == null || jo.length()<=0) {
            return writableMap;
        }
        try {
            Iterator keys = jo.keys();
            while (keys.hasNext()) {
                // loop to get the dynamic key
                String currentKey = (String) keys.next();
                // get the value of the dynamic key
                Object currentValue = jo.get(currentKey);
                if (currentValue == JSONObject.NULL) {
                    writableMap.putNull(currentKey);
                    continue;
                }
                // Classes are compared by identity rather than instanceof, so a subclass of
                // JSONObject or JSONArray matches no branch and is skipped.
                Class c = currentValue.getClass();
                if (c == Boolean.class || c == Boolean.TYPE) {
                    writableMap.putBoolean(currentKey, (boolean) currentValue);
                }
                else if (c == Integer.class || c == Integer.TYPE) {
                    writableMap.putInt(currentKey, (int) currentValue);
                }
                else if (c == Double.class || c == Double.TYPE) {
                    writableMap.putDouble(currentKey, (double) currentValue);
                }
                else if (c == String.class) {
                    writableMap.putString(currentKey, (String) currentValue);
                }
                else if (c == Long.class || c == Long.TYPE) {
                    // A Long is not narrowed to int or double. For example, 3000000000L is stored
                    // as the string "3000000000", so all its digits reach JavaScript unchanged.
                    writableMap.putString(currentKey, String.valueOf(currentValue));
                }
                else {
                    if (currentValue.getClass() == JSONObject.class) {
                        writableMap.putMap(currentKey, fromJsonObject((JSONObject) currentValue, rethrow));
                    }
                    else if (currentValue.getClass() == JSONArray.class) {
                        writableMap.putArray(currentKey, fromJsonArray((JSONArray) currentValue, rethrow));
                    }
                }
            }
            return writableMap;
        }catch (JSONException e){
            Log.u(TAG, "Error wile from json object: " + jo, e);
            return null;
        }
        catch (Exception e){
            Log.u(TAG, "fromJsonObject: " + jo, e);

            if (rethrow) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when a non-JSON exception was caught with rethrow false.
        return null;
    }

    public static WritableArray fromJsonArray(JSONArray array) throws JSONException {
        return fromJsonArray(array, true);
    }

    /**
     * Returns an empty array for null or empty input and uses the same class dispatch as
     * fromJsonObject. A JSONException from array.get or from a nested fromJsonArray always
     * propagates. Any other exception for an element is wrapped when rethrow is true; otherwise
     * that element is skipped and the loop goes on, so the result can be shorter than the input.
     */
    public static WritableArray fromJsonArray(JSONArray array, boolean rethrow) throws JSONException{
        WritableArray writableArray = Arguments.createArray();
        if (array == null || array.length()<=0) {
            return writableArray;
        }
        int size = array.length();
        for(int i=0; i<size; i++){
            Object value = array.get(i);
            if (value == JSONObject.NULL) {
                writableArray.pushNull();
                continue;
            }
            try {
                Class c = value.getClass();
                if (c == Boolean.class || c == Boolean.TYPE) {
                    writableArray.pushBoolean((Boolean) value);
                } else if (c == Integer.class || c == Integer.TYPE) {
                    writableArray.pushInt((Integer) value);
                } else if (c == Double.class || c == Double.TYPE) {
                    writableArray.pushDouble((Double) value);
                } else if (c == String.class) {
                    writableArray.pushString((String) value);
                } else if (c == Long.class || c == Long.TYPE) {
                    writableArray.pushString(String.valueOf(value));
                } else {
                    if (value.getClass() == JSONObject.class) {
                        writableArray.pushMap(fromJsonObject((JSONObject) value, rethrow));
                    }
                    else if (value.getClass() == JSONArray.class) {
                        writableArray.pushArray(fromJsonArray((JSONArray) value, rethrow));
                    }
                }
            }catch (JSONException e){
                // Rethrown unchanged so the declared checked exception is not wrapped by the
                // catch-all below.
                throw e;
            }catch (Exception e){
                Log.u(TAG, "fromJsonArray: " + array, e);

                if (rethrow) {
                    throw new RuntimeException(e);
                }
            }
        }
        return writableArray;
    }

    public static JSONObject toJsonObject(ReadableMap reactMap) {
        return toJsonObject(reactMap, true);
    }

    /**
     * Returns null for a null map without logging. Otherwise the flattened HashMap feeds the
     * JSONObject map constructor, and a suppressed failure also yields null.
     */
    public static JSONObject toJsonObject(ReadableMap reactMap, boolean rethrow) {
        if (reactMap == null) {
            return null;
        }
        try {
            HashMap<String, Object> hashMap = reactMap.toHashMap();
            JSONObject jsonObject = new JSONObject(hashMap);
            return jsonObject;
        }catch (Throwable e){
            Log.u(TAG, "Cannot convert readable map to JSONObject", e);
            if (rethrow) {
                throw e;
            }
        }
        return null;
    }

    public static JSONArray toJsonObject(ReadableArray readableArray) {
        return toJsonObject(readableArray, true);
    }

    /**
     * Despite its name, this overload builds a JSONArray from toArrayList. Null input and a
     * suppressed failure both give null.
     */
    public static JSONArray toJsonObject(ReadableArray readableArray, boolean rethrow) {
        if (readableArray == null) {
            return null;
        }

        try {
            ArrayList<Object> hashMap = readableArray.toArrayList();
            JSONArray jsonObject = new JSONArray(hashMap);
            return jsonObject;
        }catch (Throwable e){
            Log.u(TAG, "Cannot convert readable map to JSONArray", e);
            if (rethrow) {
                throw e;
            }
        }
        return null;
    }

    public static HashMap<String, Serializable> toHashMap(@Nullable ReadableMap readableMap) {
        return toHashMap(readableMap, true);
    }
    /**
     * Each value is cast to Serializable. A value that is not Serializable throws
     * ClassCastException, which is logged; with rethrow false the result holds only the entries
     * copied before it, in HashMap iteration order.
     */
    public static HashMap<String, Serializable> toHashMap(@Nullable ReadableMap readableMap, boolean rethrow) {
        if (readableMap == null) {
            return null;
        }
        HashMap<String, Serializable> map = new HashMap<String, Serializable>();
        try {
            HashMap<String, Object> reactMap = readableMap.toHashMap();

            Set<Map.Entry<String, Object>> entries = reactMap.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                map.put(entry.getKey(), (Serializable) entry.getValue());
            }
        }catch (Throwable e){
            Log.u(TAG, "toHashMap", e);
            if (rethrow) {
                throw e;
            }
        }
        return map;
    }

    public static ArrayList<Serializable> toArrayList(@Nullable ReadableArray readableArray) {
        return toArrayList(readableArray, true);
    }

    /**
     * The list is created inside the try. If toArrayList itself fails with rethrow false, the
     * result is null; a later cast failure returns the elements copied so far.
     */
    public static ArrayList<Serializable> toArrayList(@Nullable ReadableArray readableArray, boolean rethrow) {
        if (readableArray == null) {
            return null;
        }
        ArrayList<Serializable> list = null;
        try {
            ArrayList<Object> reactList = readableArray.toArrayList();
            list = new ArrayList<Serializable>(reactList.size());
            for (Object obj : reactList) {
                list.add((Serializable) obj);
            }
        }catch (Throwable e){
            Log.u(TAG, "toArrayList", e);
            if (rethrow) {
                throw e;
            }
        }
        return list;
    }

    /**
     * Never returns null: a null map gives an empty Bundle. A Map value becomes a child Bundle
     * built by recursion, which keeps the nesting. Every other value, including null, is stored
     * with putSerializable under the same key.
     */
    public static Bundle toBundle(HashMap<String, Serializable> map) {
        Bundle bundle = new Bundle();

        if (map == null) {
            return bundle;
        }
        // 遍历map集合

        for (Map.Entry<String, Serializable> entry: map.entrySet()){
            // 如果是map 则生成子bundle
            if (entry.getValue() instanceof Map) {
                bundle.putBundle(entry.getKey(), toBundle((HashMap<String, Serializable>)entry.getValue()));
            }
            // 如果不是map 则按基础类型处理
            else {
                bundle.putSerializable(entry.getKey(), entry.getValue());
            }
        }

        return bundle;
    }
}
