package com.garronix.school.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NativeModuleRegistryAccess;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.adapter.RNXPackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the React Native host for native modules and view managers: a ReactApplicationContext of
 * the running app with a CatalystInstance stand-in that records what native code sends to
 * JavaScript, the modules built from the packages as React Native builds them, and calls made as
 * JavaScript makes them (JSON arguments; the trailing Promise or Callback supplied here).
 */
public class JsHost {

    private final ReactApplicationContext mContext;
    private final NativeModuleRegistry mRegistry;
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private final Consumer<String> mOut;
    private int mNextTag = 1;

    public JsHost(ReactApplicationContext context, ReactInstanceManager instanceManager,
                  List<ReactPackage> packages, Consumer<String> out) {
        mContext = context;
        mOut = out;
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof RNXPackage) {
                // A new host of the project: the package builds its modules anew for it.
                ((RNXPackage) reactPackage).resetForProjectId(context.getProjectId());
            }
        }
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, instanceManager);
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            builder.processPackage(reactPackage);
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        for (ViewManager viewManager : viewManagers) {
            mViewManagers.put(viewManager.getName(), viewManager);
        }
        final UIManagerModule uiManager = new UIManagerModule(context, viewManagers, -1);
        mRegistry = builder.build();
        context.initializeWithInstance(catalystInstance(uiManager));
        NativeModuleRegistryAccess.notifyJSInstanceInitialized(mRegistry);
        uiManager.initialize();
    }

    public ReactApplicationContext getContext() {
        return mContext;
    }

    public boolean hasViewManager(String name) {
        return mViewManagers.containsKey(name);
    }

    /** Calls a module's @ReactMethod by name, with the JSON arguments, as JavaScript calls it. */
    public void call(String moduleName, String methodName, String jsonArgs) throws Exception {
        NativeModule module = mRegistry.getModule(moduleName);
        JSONArray args = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Object result = method.invoke(module, toParameters(method, args, moduleName + "." + methodName));
                if (method.getReturnType() != void.class) {
                    mOut.accept(moduleName + "." + methodName + " returned " + show(result));
                }
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + methodName + " in " + moduleName);
    }

    /**
     * Creates a view as the UI manager does, applies the props through the manager's own prop
     * setters, runs a command if given, lays it out at the size and saves a PNG of it.
     */
    public View view(Activity activity, String managerName, String jsonProps, String command, String jsonArgs,
                     int width, int height, File png) throws Exception {
        ViewManager manager = mViewManagers.get(managerName);
        if (manager == null) {
            throw new IllegalArgumentException("no view manager " + managerName);
        }
        ThemedReactContext themed = new ThemedReactContext(mContext, activity);
        View view = manager.createView(themed, null, null, null);
        view.setId(mNextTag++);
        manager.updateProperties(view, new ReactStylesDiffMap(toMap(new JSONObject(jsonProps))));
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(root, new ViewGroup.LayoutParams(width, height));
        if (command != null) {
            ReadableArray args = toArray(new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs));
            Map<String, Integer> commands = manager.getCommandsMap();
            if (commands != null && commands.containsKey(command)) {
                manager.receiveCommand(view, commands.get(command), args);
            } else {
                manager.receiveCommand(view, command, args);
            }
        }
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        idle();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mOut.accept(managerName + " view " + view.getClass().getSimpleName() + " saved " + png);
        return view;
    }

    /** Lets the main thread and the UI manager's frame callbacks run. */
    public void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private Object[] toParameters(Method method, JSONArray args, String name) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        int j = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == Promise.class) {
                params[i] = promise(name);
            } else if (type == Callback.class) {
                params[i] = callback(name + " callback " + i);
            } else {
                Object arg = j < args.length() ? args.get(j) : JSONObject.NULL;
                j++;
                params[i] = convert(arg, type);
            }
        }
        return params;
    }

    private static Object convert(Object arg, Class<?> type) throws Exception {
        if (arg == JSONObject.NULL) {
            return type.isPrimitive() ? convert(0, type) : null;
        }
        if (type == String.class) {
            return String.valueOf(arg);
        } else if (type == int.class || type == Integer.class) {
            return ((Number) arg).intValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) arg).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) arg).floatValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) arg).longValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return arg;
        } else if (ReadableMap.class.isAssignableFrom(type)) {
            return toMap((JSONObject) arg);
        } else if (ReadableArray.class.isAssignableFrom(type)) {
            return toArray((JSONArray) arg);
        }
        throw new IllegalArgumentException("can't pass " + arg + " as " + type.getName());
    }

    static JavaOnlyMap toMap(JSONObject json) throws Exception {
        JavaOnlyMap map = new JavaOnlyMap();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                map.putNull(key);
            } else if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                map.putString(key, String.valueOf(value));
            }
        }
        return map;
    }

    static JavaOnlyArray toArray(JSONArray json) throws Exception {
        JavaOnlyArray array = new JavaOnlyArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value == JSONObject.NULL) {
                array.pushNull();
            } else if (value instanceof JSONObject) {
                array.pushMap(toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else {
                array.pushString(String.valueOf(value));
            }
        }
        return array;
    }

    /** A value as JavaScript would see it, in JSON. */
    static String show(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        try {
            return String.valueOf(JSONObject.wrap(plain(value)));
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        } else if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }

    private Callback callback(final String name) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                mOut.accept(name + " " + show(args));
            }
        };
    }

    private Promise promise(final String name) {
        return (Promise) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Promise.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    if (method.getName().equals("resolve")) {
                        mOut.accept(name + " resolved " + show(args[0]));
                    } else {
                        List<Object> reasons = new ArrayList<>();
                        for (Object arg : args == null ? new Object[0] : args) {
                            reasons.add(arg instanceof Throwable ? arg.toString() : plain(arg));
                        }
                        mOut.accept(name + " rejected " + show(reasons));
                    }
                    return null;
                });
    }

    private CatalystInstance catalystInstance(final UIManagerModule uiManager) {
        final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> mOut.accept("native exception " + e));
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return queues;
                        case "getJSModule":
                            return jsModule((Class<?>) args[0]);
                        case "hasNativeModule":
                            return args[0] instanceof Class
                                    ? ((Class<?>) args[0]).isInstance(uiManager) || mRegistry.hasModule((Class) args[0])
                                    : mRegistry.hasModule((String) args[0]);
                        case "getNativeModule":
                            if (args[0] instanceof Class) {
                                return ((Class<?>) args[0]).isInstance(uiManager) ? uiManager : mRegistry.getModule((Class) args[0]);
                            }
                            return "UIManager".equals(args[0]) ? uiManager : mRegistry.getModule((String) args[0]);
                        case "getNativeModules":
                            return mRegistry.getAllModules();
                        case "isDestroyed":
                        case "hasRunJSBundle":
                            return method.getName().equals("hasRunJSBundle");
                        case "toString":
                            return "JsHost CatalystInstance";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
    }

    private Object jsModule(final Class<?> jsInterface) {
        return Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("toString") ? jsInterface.getSimpleName() : method.invoke(this, args);
                    }
                    String module = jsInterface.getSimpleName();
                    if (module.equals("RCTDeviceEventEmitter") && method.getName().equals("emit")) {
                        mOut.accept("event " + args[0] + " " + show(args[1]));
                    } else if (module.equals("RCTEventEmitter") && method.getName().equals("receiveEvent")) {
                        mOut.accept("view event " + args[1] + " from view " + args[0] + " " + show(args[2]));
                    } else {
                        mOut.accept("js " + module + "." + method.getName() + show(args == null ? new Object[0] : args));
                    }
                    return null;
                });
    }
}
