/*
 * Copies the public String and String[] fields of android.os.Build into the caller's JSON object,
 * keyed by field name, and returns that same object; arrays become comma-joined strings.
 */
package com.evsafen.sdk.utils;

import android.os.Build;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {

    public static org.json.JSONObject addNativeInfoToJsonLog(org.json.JSONObject jsonObject) {

        // getFields returns the public fields, and get reads their static values. Fields of other
        // types, such as long or int, match neither branch and are skipped.
        Field[] fields = android.os.Build.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                if (fields[i].getType().equals(String[].class)) {
                    String[] strings = (String[]) fields[i].get(android.os.Build.class);
                    StringBuffer sb = new StringBuffer();
                    for (String s : strings) {
                        sb.append(s + ",");
                    }
                    // Removes the trailing comma, so {"a","b"} becomes "a,b" and an empty array
                    // becomes an empty string.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    try {
                        // A failed put skips only this field; the loop goes on with the rest.
                        jsonObject.put(fields[i].getName(), sb.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (fields[i].getType().equals(String.class)) {
                    try {
                        jsonObject.put(fields[i].getName(), fields[i].get(android.os.Build.class).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
