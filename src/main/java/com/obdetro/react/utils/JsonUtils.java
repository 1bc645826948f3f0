/*
 * Converts between JSON and the React Native bridge types, and from JSON to Android Bundles. A
 * Jackson tree becomes a Bundle through parseObject and parseArray, or a WritableMap or
 * WritableArray through the JsonNode converters. org.json objects become WritableMap or
 * WritableArray, and convertMapToJson and convertArrayToJson turn a ReadableMap or ReadableArray
 * back into org.json. Each converter recurses into nested objects and arrays, so the output has
 * the same depth as the input. getValueAsString serializes any object with the shared mapper.
 */
package com.obdetro.react.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    
    private static final String TAG = "JsonUtils";

    /**
     * A null value fails the assertion. A serialization failure returns "" instead of throwing.
     */
    public static String getValueAsString(Object value) {
        Assertions.assertNotNull(value);
        try {
            return ObjectMapperProvider.getObjectMapper().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * Returns null for null or empty input and for malformed JSON, which is logged. A top-level
     * array or scalar has no field names, so it gives an empty Bundle.
     */
    public static Bundle parseObject(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            return parseObject(ObjectMapperProvider.getObjectMapper().readTree(jsonStr));
        } catch (Exception e) {
            Log.e(TAG, "parse object error", e);
            return null;
        }
    }

    /**
     * Each field is stored under its own key by its JSON type. isInt is tested before isLong, so 7
     * goes in as an int and 5000000000 as a long. Null, float, big-integer and binary nodes match
     * no branch and are left out of the Bundle.
     */
    private static Bundle parseObject(JsonNode node) {
        if (node == null) {
            return null;
        }
        Bundle obj = new Bundle();
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            String key = it.next();
            // Never null here, because the key came from this node's own fieldNames.
            JsonNode o = node.get(key);
            // An array maps to the list of its objects, as Bundles.
            if (o.isArray()) {
                obj.putParcelableArrayList(key, parseArray(o));
            } else if (o.isObject()) {
                obj.putBundle(key, parseObject(o));
            } else if (o.isInt()) {
                obj.putInt(key, o.asInt());
            } else if (o.isLong()) {
                obj.putLong(key, o.asLong());
            } else if (o.isBoolean()) {
                obj.putBoolean(key, o.asBoolean());
            } else if (o.isDouble()) {
                obj.putDouble(key, o.asDouble());
            } else if (o.isTextual()) {
                obj.putString(key, o.asText());
            }
        }
        return obj;
    }

    /**
     * For example, [{"a":1}, 2, "x"] gives a list holding one Bundle. Because non-object elements
     * are dropped, the original indexes are not kept.
     */
    private static ArrayList<Parcelable> parseArray(JsonNode array) {
        if (array == null) {
            return null;
        }
        ArrayList<Parcelable> arrayList = new ArrayList<>();
        // Only objects can go into a Parcelable list.
        for (JsonNode item : array) {
            if (item.isObject()) {
                arrayList.add(parseObject(item));
            }
        }
        return arrayList;
    }

    /**
     * Long values, such as numbers beyond int range, go as doubles, as JS numbers are. JSONObject.NULL
     * falls to the toString branch, so it arrives as the string "null".
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        // Keys follow the JSONObject's iteration order.
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Never null, because org.json stores null as JSONObject.NULL, and the key is known to
            // exist because it came from keys().
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                // Above 2^53 the conversion to double rounds, so 9007199254740993 arrives as
                // 9007199254740992.
                map.putDouble(key, (Long) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // Any other type also lands here, such as a Float or BigDecimal put in by code,
                // and is stored as its toString text.
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Works like convertJsonToMap, one element at a time, keeping order and index. JSONObject.NULL
     * and other unmatched types become strings here too.
     */
    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Long) {
                array.pushDouble((Long) value);
            } else if (value instanceof Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Like the JSONObject version, except that a null node gives the string "null".
     */
    public static WritableMap convertJsonToMap(JsonNode jsonObject) {
        // The branches run in the same order as in the JSONObject version, so int is tested before
        // long.
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.fieldNames();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JsonNode value = jsonObject.get(key);
            if (value.isObject()) {
                map.putMap(key, convertJsonToMap(value));
            } else if (value.isArray()) {
                map.putArray(key, convertJsonToArray(value));
            } else if (value.isBoolean()) {
                map.putBoolean(key, value.asBoolean());
            } else if (value.isInt()) {
                map.putInt(key, value.asInt());
            } else if (value.isLong()) {
                map.putDouble(key, value.asLong());
            } else if (value.isDouble()) {
                map.putDouble(key, value.asDouble());
            } else if (value.isTextual()) {
                map.putString(key, value.asText());
            } else {
                // Float, big-integer and decimal nodes also land here, so they become their JSON
                // text instead of a number.
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * A non-array node gives an empty array rather than an error, for example when an object node
     * is passed by mistake.
     */
    public static WritableArray convertJsonToArray(JsonNode jsonArray) {
        WritableArray array = new WritableNativeArray();

        if (!jsonArray.isArray()) {
            return array;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonNode value = jsonArray.get(i);
            if (value.isObject()) {
                array.pushMap(convertJsonToMap(value));
            } else if (value.isArray()) {
                array.pushArray(convertJsonToArray(value));
            } else if (value.isBoolean()) {
                array.pushBoolean(value.asBoolean());
            } else if (value.isInt()) {
                array.pushInt(value.asInt());
            } else if (value.isLong()) {
                array.pushDouble(value.asLong());
            } else if (value.isDouble()) {
                array.pushDouble(value.asDouble());
            } else if (value.isTextual()) {
                array.pushString(value.asText());
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Every number comes back as a Double, even one that was an int in JS. A Null entry becomes
     * JSONObject.NULL, so the key stays present in the result.
     */
    public static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Can be int or double.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Elements keep their order. Numbers are stored as doubles, as in convertMapToJson.
     */
    public static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    // Kept, so later elements keep their index.
                    array.put(JSONObject.NULL);
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    // Can be int or double.
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }
}
