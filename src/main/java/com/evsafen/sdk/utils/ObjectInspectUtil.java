/*
 * Renders an object's field values as "name=value" text by reflection, reading only the fields a
 * given class declares; array fields are expanded element by element through toObjectArray.
 */
package com.evsafen.sdk.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ObjectInspectUtil {

    /**
     * 获取class中声明的所有变量及其在obj中的值
     *
     * class内声明的变量通常描述class本身：声明了什么变量
     *
     * @param clazz 输入参数
     * @return 以", "分隔的"变量名=值"字符串
     */
    public static String getAllFieldFromClass(Class clazz, Object obj) {
        // Fields declared by superclasses are not included, and static fields are read too because
        // Field.get ignores obj for them. Entries are joined with ", ", e.g. "id=3, tags=[a, b]".
        StringBuilder sb = new StringBuilder();
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            sb.append(getNameAndValue(field, obj));
            if (i != fields.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public static String getNameAndValue(Field field, Object obj) {
        return field.getName() + "=" + getFieldValue(field, obj);
    }

    private static String getFieldValue(Field field, Object obj) {
        Object fieldValue = null;
        try {
            // A failed read leaves fieldValue null: a null array field prints "[]", and any other
            // null value hits the NullPointerException below and prints as "".
            try {
                fieldValue = field.get(obj);
            } catch (Exception ignored) {
            }
            if (field.getType().isArray()) {
                StringBuilder buffer = new StringBuilder("[");
                if (fieldValue != null) {
                    Object[] array = toObjectArray(fieldValue);
                    for (int i = 0; i < array.length; i++) {
                        buffer.append(array[i]);
                        if (i != array.length - 1) {
                            buffer.append(", ");
                        }
                    }
                }
                buffer.append(']');
                return buffer.toString();
            }
            return fieldValue.toString();
        } catch (NullPointerException e) {
            return "";
        }
    }

    public static Object[] toObjectArray(Object array) {
        // Object arrays come back as the same instance; primitive arrays are copied into a new
        // array typed by element 0's boxed class, e.g. int[]{1, 2} becomes Integer[]{1, 2}. A
        // non-array argument throws IllegalArgumentException.
        if (array instanceof Object[]) {
            return (Object[]) array;
        }
        if (array == null) {
            return new Object[0];
        }
        if (array.getClass().isArray()) {
            int arrayLength = Array.getLength(array);
            if (arrayLength == 0) {
                return new Object[0];
            }
            Object newArray = Array.newInstance(Array.get(array, 0).getClass(), arrayLength);
            Object[] objectArray = (Object[]) newArray;
            for (int i = 0; i < arrayLength; i++) {
                objectArray[i] = Array.get(array, i);
            }
            return objectArray;
        }
        throw new IllegalArgumentException("Source is not an array: " + array);
    }
}
