/*
 * Renders an object's fields as text through reflection, producing "name=value" pairs joined by ",
 * ". Array fields are printed element by element in brackets, and null or unreadable values print
 * as empty.
 */
package com.evsafen.sdk.errors.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ObjectInspectUtil {

    /**
     * 通过反射获取类中各个属性的名称和值
     */
    public static String getAllFieldFromClass(Class cls, Object obj) {
        StringBuilder builder = new StringBuilder();
        // Only fields declared by cls itself are read, static ones included and inherited ones
        // not; setAccessible lets private fields be read.
        Field fieldList[] = cls.getDeclaredFields();
        for (int i = 0; i < fieldList.length; i++) {
            Field field = fieldList[i];
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            builder.append(getNameAndValue(field, obj));
            // 如果不为最后一个元素，显示", "
            if (i != fieldList.length - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    // 获取类属性名和值
    public static String getNameAndValue(Field field, Object obj) {
        StringBuilder builder = new StringBuilder();
        builder.append(field.getName());
        builder.append("=");
        builder.append(getFieldValue(field, obj));
        return builder.toString();
    }

    // 获取类属性值
    private static String getFieldValue(Field field, Object obj) {
        Object o = null;
        try {
            // A field that cannot be read leaves o null, so it prints as "" or, for an array type,
            // "[]".
            o = field.get(obj);
        } catch (Exception exception) {
        }
        if (field.getType().isArray()) {
            StringBuilder builder = new StringBuilder("[");
            if (o != null) {
                Object[] objects = toObjectArray(o);
                for (int i = 0; i < objects.length; i++) {
                    builder.append(objects[i]);
                    if (i != objects.length - 1) {
                        builder.append(", ");
                    }
                }
            }
            builder.append(']');
            return builder.toString();
        }
        try {
            return o.toString();
        } catch (NullPointerException exception) {
            return "";
        }
    }

    public static Object[] toObjectArray(Object source) {
        // Object arrays are returned as they are; primitive arrays are copied into an array of the
        // first element's wrapper class, so int[]{1,2} becomes Integer[]{1,2}, and an empty
        // primitive array gives an empty Object[].
        if (source instanceof Object[]) {
            return (Object[]) source;
        }
        if (source == null) {
            return new Object[0];
        }
        if (!source.getClass().isArray()) {
            throw new IllegalArgumentException("Source is not an array: " + source);
        }
        int length = Array.getLength(source);
        if (length == 0) {
            return new Object[0];
        }
        Class wrapperType = Array.get(source, 0).getClass();
        Object[] newArray = (Object[]) Array.newInstance(wrapperType, length);
        for (int i = 0; i < length; i++) {
            newArray[i] = Array.get(source, i);
        }
        return newArray;
    }
}
