package com.evsafen.standardwormpex.annotation;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Reaches the generated registries by name, as AcceptPropHelper does, so this module compiles
 * without them; without a registry nothing is registered.
 */
public class ProvideHelper {
    public static final String PROVIDE_METHOD_PATH = "com.evsafen.standardwormpex.generated.ProvideMethod";
    public static final String PROVIDE_CLASS_PATH = "com.evsafen.standardwormpex.generated.ProvideClass";
    public static final String METHOD_NAME = "getProvideList";

    /**
     * The {@link ProvideMethodWrapper}s registered for the annotation, in their order, or null.
     */
    public static List getProvideMethod(Class anno) {
        return getProvideList(PROVIDE_METHOD_PATH, anno);
    }

    /**
     * The classes registered for the type, in their order, or null.
     */
    public static List<Class> getProvideClass(Class cls) {
        return getProvideList(PROVIDE_CLASS_PATH, cls);
    }

    /**
     * A missing registry class means nothing was generated, so the result is null. A missing or
     * inaccessible method is rethrown, and an exception raised inside the registry is rethrown
     * with its own cause.
     */
    private static List getProvideList(String registry, Class key) {
        try {
            // The target is null, so getProvideList must be a public static method taking a Class.
            return (List) Class.forName(registry).getMethod(METHOD_NAME, Class.class).invoke(null, key);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException("代码逻辑错误", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("代码逻辑错误", e.getCause());
        }
    }
}
