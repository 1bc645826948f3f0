package com.garronix.school.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NativeModuleRegistryAccess;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactSoftException;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Plays the React Native host for native modules and view managers: a ReactApplicationContext of
 * the running app with a CatalystInstance stand-in that records what native code sends to
 * JavaScript, the modules built from the packages as React Native builds them, and calls made as
 * JavaScript makes them: on the bridge's native modules thread, JSON arguments as the bridge's native
 * maps, the trailing Promise or Callback supplied here, each call a batch that ends with the UI
 * manager's onBatchComplete. Views are made through the UI manager under a root view of its own.
 */
public class JsHost {

    private final ReactApplicationContext mContext;
    private final NativeModuleRegistry mRegistry;
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private final Consumer<String> mOut;
    private final UIManagerModule mUIManager;
    private final ReactQueueConfiguration mQueues;
    /** The threads that run all the time (the JVM's, the test runner's): the rest work for the calls. */
    private final Set<Thread> mBaseline = new HashSet<>();
    private final Map<Integer, Integer> mChildCounts = new HashMap<>();
    private final Map<Integer, int[]> mSizes = new HashMap<>();
    private int mRootTag;
    private int mNextTag = 3;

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
        mUIManager = new UIManagerModule(context, viewManagers, -1);
        mRegistry = builder.build();
        mQueues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> mOut.accept("native exception " + e));
        context.initializeWithInstance(catalystInstance(mUIManager));
        NativeModuleRegistryAccess.notifyJSInstanceInitialized(mRegistry);
        mUIManager.initialize();
        // What React Native logs and goes on from (a debug build would stop there).
        ReactSoftException.addListener((category, cause) -> mOut.accept("soft exception " + category + " " + cause));
    }

    /**
     * Resumes the modules' context with the app's activity, as ReactInstanceManager does when the
     * app's RNXActivity resumes, and adds the host's root view to that activity.
     */
    public void resume(Activity activity) {
        mContext.onHostResume(activity);
        ReactRootView root = new ReactRootView(activity);
        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRootTag = mUIManager.addRootView(root);
        root.setRootViewTag(mRootTag);
        for (int i = 0; i < 10; i++) {
            idle();
        }
        // What a ReactRootView tells the UI manager once it is measured.
        mUIManager.updateRootLayoutSpecs(mRootTag,
                View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        mBaseline.addAll(busyThreads());
        settle();
    }

    /** Calls a module's @ReactMethod by name, with the JSON arguments, as JavaScript calls it. */
    public void call(String moduleName, String methodName, String jsonArgs) throws Exception {
        NativeModule module = mRegistry.getModule(moduleName);
        JSONArray args = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] params = toParameters(method, args, moduleName + "." + methodName);
                Object result = onModulesThread(() -> {
                    Object value = method.invoke(module, params);
                    mUIManager.onBatchComplete();
                    return value;
                });
                if (method.getReturnType() != void.class) {
                    mOut.accept(moduleName + "." + methodName + " returned " + show(result));
                }
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + methodName + " in " + moduleName);
    }

    /**
     * Creates a view as JavaScript's UIManager does: createView under the root view (with its props
     * through the shadow node and the manager), added as the last child of the parent tag (0: the
     * root view), onBatchComplete. The view is laid out at the size (a child at its parent's size
     * unless given), then the command if given goes to the view's tag, and a PNG is saved of the view,
     * or of its parent. Returns the view's tag.
     */
    public int view(String managerName, String jsonProps, String command, String jsonArgs,
                    int width, int height, int parentTag, File png) throws Exception {
        ViewManager manager = mViewManagers.get(managerName);
        if (manager == null) {
            throw new IllegalArgumentException("no view manager " + managerName);
        }
        final int tag = nextTag();
        final int parent = parentTag == 0 ? mRootTag : parentTag;
        final int index = mChildCounts.merge(parent, 1, Integer::sum) - 1;
        final ReadableMap props = toMap(new JSONObject(jsonProps));
        int[] size = width > 0 ? new int[]{width, height}
                : mSizes.getOrDefault(parent, new int[]{360, 640});
        mSizes.put(tag, size);
        onModulesThread(() -> {
            mUIManager.createView(tag, managerName, mRootTag, props);
            mUIManager.manageChildren(parent, null, null, JavaOnlyArray.of(tag), JavaOnlyArray.of(index), null);
            mUIManager.onBatchComplete();
            return null;
        });
        View view = resolve(tag);
        layout(view, size);
        if (command != null) {
            ReadableArray args = toArray(new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs));
            Map<String, Integer> commands = manager.getCommandsMap();
            // A command's number comes from JavaScript as a double, as every number does.
            Object id = commands != null && commands.containsKey(command) ? (Object) commands.get(command).doubleValue() : command;
            onModulesThread(() -> {
                mUIManager.dispatchViewManagerCommand(tag, new DynamicFromObject(id), args);
                mUIManager.onBatchComplete();
                return null;
            });
        }
        settle();
        View shown = parentTag == 0 ? view : resolve(parentTag);
        layout(shown, mSizes.get(parentTag == 0 ? tag : parentTag));
        layout(view, size);
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mOut.accept(managerName + " view tag " + tag + " " + view.getClass().getSimpleName() + " saved " + png);
        return tag;
    }

    /** The host lays nothing out (no Yoga here): the view takes its size as the layout would give it. */
    private static void layout(View view, int[] size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size[0], size[1]);
    }

    /** The view of a tag, once the UI manager's operations have run on the main thread. */
    private View resolve(int tag) throws TimeoutException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return mUIManager.resolveView(tag);
            } catch (RuntimeException e) {
                if (System.currentTimeMillis() > end) {
                    throw new TimeoutException("no view of tag " + tag + ": " + e);
                }
                idle();
            }
        }
    }

    /**
     * View tags as React Native's renderer hands them out: odd (even tags are Fabric's), from 3,
     * none ending in 1 (root views have the tags 1, 11, 21, ...).
     */
    private int nextTag() {
        if (mNextTag % 10 == 1) {
            mNextTag += 2;
        }
        int tag = mNextTag;
        mNextTag += 2;
        return tag;
    }

    /**
     * Runs a piece of work on the bridge's native modules thread, as the bridge runs JavaScript's
     * calls, while the main thread goes on; at most thirty seconds.
     */
    private Object onModulesThread(Callable<Object> work) throws Exception {
        Future<Object> done = mQueues.getNativeModulesQueueThread().callOnQueue(work);
        long end = System.currentTimeMillis() + 30000;
        while (!done.isDone()) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("the call did not return in 30 s");
            }
            idle();
        }
        try {
            return done.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Lets the main thread and the UI manager's frame callbacks run, with time, as a display's frames come. */
    private void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits, at most ten seconds, until the work the calls started on other threads has finished
     * (no thread but the ones that always run is running), letting the main thread take its results.
     */
    private void settle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            idle();
            quiet = mBaseline.containsAll(busyThreads()) ? quiet + 1 : 0;
        }
    }

    private static Set<Thread> busyThreads() {
        Set<Thread> busy = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (thread != Thread.currentThread() && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                busy.add(thread);
            }
        }
        return busy;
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

    /** JSON as the bridge hands it to native code: ReadableNativeMap and ReadableNativeArray. */
    static WritableNativeMap toMap(JSONObject json) throws Exception {
        WritableNativeMap map = new WritableNativeMap();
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

    static WritableNativeArray toArray(JSONArray json) throws Exception {
        WritableNativeArray array = new WritableNativeArray();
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
        final ReactQueueConfiguration queues = mQueues;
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
