package com.obdetro.react.views;

import com.evsafen.GlobalEnvInitHelper;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.soloader.SoLoader;
import com.obdetro.react.RNXReactPackage;
import com.obdetro.tool.RNVersion;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the view tests: a React context on a JS-less catalyst instance with a real
 * UI manager, whose dispatched events and JS module calls are recorded.
 */
public class ViewsTestHost {

    public final ReactApplicationContext reactContext;
    public final ThemedReactContext themedContext;
    public final UIManagerModule uiManager;
    public final List<Event> events = new ArrayList<>();
    /** Each JS module call as {method name, arguments...}. */
    public final List<Object[]> jsCalls = new ArrayList<>();
    private final Map<Class<?>, Object> mModules = new HashMap<>();

    public ViewsTestHost(RNVersion.Version version) {
        // Test mode keeps SoLoader from loading native libraries.
        SoLoader.setInTestMode();
        // The choreographer must exist before the UI manager and the event dispatcher use it.
        ReactChoreographer.initialize();
        String projectId = "views-test-" + version;
        // The version is held per project id, so each version gets its own id.
        RNVersion.getRNVersionHolder().set(projectId, version);
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.setProjectId(projectId);
        // Every queue is the main looper, which the tests run.
        ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.builder()
                        .setJSQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
                        .setNativeModulesQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec()).build(),
                e -> { throw new RuntimeException(e); });
        // Only four methods are answered. A method returning boolean gets false, because a null
        // return cannot be unboxed to a primitive.
        reactContext.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{CatalystInstance.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return queues;
                        case "getNativeModule":
                            // Only modules put in mModules are found.
                            return mModules.get(args[0]);
                        case "hasNativeModule":
                            return mModules.containsKey(args[0]);
                        case "getJSModule":
                            return jsModule((Class<?>) args[0]);
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                }));
        uiManager = new UIManagerModule(reactContext, new ArrayList<>(), 0);
        // Registered here, the UI manager is found by getNativeModule(UIManagerModule.class).
        mModules.put(UIManagerModule.class, uiManager);
        // Every dispatched event is recorded, in dispatch order.
        uiManager.getEventDispatcher().addListener(events::add);
        // As with the host paused, each batch of events goes to JS in one frame, with no frame
        // after it (a frame loop would keep the test's looper busy for ever).
        uiManager.getEventDispatcher().onHostPause();
        // Views get the theme of the app's React root views.
        themedContext = new ThemedReactContext(reactContext,
                new ContextThemeWrapper(reactContext, com.facebook.react.R.style.Theme_ReactNative_AppCompat_Light));
    }

    private Object jsModule(Class<?> type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // A proxy gets null args for a method with no parameters. So the call array is just
            // the name, or the name followed by each argument.
            Object[] call = new Object[1 + (args == null ? 0 : args.length)];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            jsCalls.add(call);
            // JS module methods return nothing.
            return null;
        });
    }

    /** The view manager (or module) of that class, as the app's RNXReactPackage creates it for this context. */
    public <T> T fromPackage(Class<T> type) {
        // A new package is made on every call, so each call returns a new instance.
        RNXReactPackage reactPackage = new RNXReactPackage();
        List<Object> made = new ArrayList<>(reactPackage.createViewManagers(reactContext));
        made.addAll(reactPackage.createNativeModules(reactContext));
        for (Object each : made) {
            // The class must match exactly. A subclass does not count.
            if (each.getClass() == type) {
                return type.cast(each);
            }
        }
        throw new AssertionError("RNXReactPackage creates no " + type.getName());
    }

    /** Props as the host hands them to ViewManager.updateProperties. */
    public static ReactStylesDiffMap props(Object... keysAndValues) {
        // The values alternate key, value, key, value.
        return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
    }

    /** The environment of a debug build, as the app's start sets it. */
    public static void startDebugBuild() {
        // These are set before init, which reads them.
        GlobalEnvInitHelper.sPid = "test-pid";
        GlobalEnvInitHelper.sVid = "test-vid";
        GlobalEnvInitHelper.variantName = "debug";
        GlobalEnvInitHelper.init(RuntimeEnvironment.getApplication());
    }

    /** The last JS module call of that method, or null. */
    public Object[] lastJsCall(String method) {
        // The search runs from the end, so the most recent call wins.
        for (int i = jsCalls.size() - 1; i >= 0; i--) {
            if (jsCalls.get(i)[0].equals(method)) {
                return jsCalls.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper a frame at a time until done (at most about three seconds). */
    public static void idleUntil(BooleanSupplier done) {
        // 200 frames of 16 ms is 3200 ms.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** One finger put down at (x, y), moved by dy in steps, and lifted. */
    public static void drag(View view, float x, float y, float dy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of dy / 4, 100 ms apart. With dy 100 that is y + 25, + 50, + 75, + 100, and
        // the lift comes at 1000 ms.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** What an event hands to JS: {view tag, event name, payload}. */
    public static Object[] sent(Event<?> event) {
        Object[] sent = new Object[3];
        event.dispatch(new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                sent[0] = targetTag;
                sent[1] = eventName;
                sent[2] = event;
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        });
        return sent;
    }

    /** A map handed to JS as plain Java values (nested maps and arrays as HashMaps and ArrayLists, numbers as doubles). */
    public static Map<String, Object> values(Object map) {
        return ((ReadableMap) map).toHashMap();
    }
}
