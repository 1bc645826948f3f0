/*
 * Builds a map from handler name to plugin class name by reading the PluginAnnotation on each
 * method the class declares. Example: an annotation named "a | b" yields the keys a and b, both
 * mapped to that class name.
 */
package com.obdetro.react.views.hywebview.plugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginInfoUtil {
    public static Map<String, String> parseMethodAnnotation(String className) throws Exception {
        Map<String, String> handlerMap = new HashMap<>();
        Class<?> cls = Class.forName(className);
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(PluginAnnotation.class)) {
                PluginAnnotation annotation = method.getAnnotation(PluginAnnotation.class);
                String name = annotation.name();
                // The pipe is escaped because split takes a regex; an empty name still yields one
                // empty-string key.
                String[] nameArray = name.split("\\|");
                for (int i = 0; i < nameArray.length; i++) {
                    handlerMap.put(nameArray[i].trim(), className);
                }
            }
        }
        return handlerMap;
    }

    public static Map<String, String> parseMethodAnnotation(List<String> classNames) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String className : classNames) {
            // For a handler name shared by two classes, the later class wins, since putAll
            // replaces existing keys.
            map.putAll(parseMethodAnnotation(className));
        }
        return map;
    }
}
