/*
 * Calls the static assign method of the generated AssignAcceptProp class by reflection, turning
 * each reflective failure into a RuntimeException.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AcceptPropHelper {
    public static final String ASSIGN_ACCEPT_PROP_PATH = "com.evsafen.standardwormpex.generated.AssignAcceptProp";
    public static final String METHOD_NAME = "assign";

    public static void assign() {
        try {
            // A missing class is reported as the build plugin not being applied, and that
            // exception drops the original cause.
            Class<?> clz = Class.forName(ASSIGN_ACCEPT_PROP_PATH);
            Method assignMethod = clz.getMethod(METHOD_NAME);
            // The target is null because assign is static; an exception thrown inside assign
            // arrives wrapped in InvocationTargetException.
            assignMethod.invoke(null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("请确定应用了standardWormpex插件！");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("代码逻辑错误", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("代码逻辑错误", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("代码逻辑错误", e);
        }
    }
}
