package com.obdetro.react.bdmap;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.bdmap.BDMapSDKIniter;
import com.obdetro.tool.RNVersion;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Plays React Native's part for the map package, as the bridge of an RN 0.63 project does, after
 * the app's start: its modules and view managers come from BDMapPackage made as the generated
 * registry makes it; what they send to JavaScript (device events, view events) is recorded.
 */
public class MapsTestHost {

    public static final String PROJECT = "maps-test";

    public final ReactApplicationContext context;
    public final List<NativeModule> modules;
    public final List<ViewManager> viewManagers;
    /** {name, payload} of each device event. */
    public final List<Object[]> deviceEvents = new CopyOnWriteArrayList<>();
    /** {name, payload} of each view event, as JavaScript receives it. */
    public final List<Object[]> viewEvents = new CopyOnWriteArrayList<>();
    private final ReactQueueConfigurationImpl mQueues;
    private final UIManagerModule mUIManager;
    private int mNextTag = 1;

    public MapsTestHost() throws Exception {
        // The app's start as far as the map package needs it (ProvideMethod ids 2, 14 and 19).
        Application app = SdkSvcStart.run();
        BDMapSDKIniter.init(app);
        BDMapInitHelper.init(app);
        context = new ReactApplicationContext(app);
        context.setProjectId(PROJECT);
        // The version is recorded under the context's project id before the package makes any
        // module or view manager.
        RNVersion.getRNVersionHolder().set(PROJECT, RNVersion.Version.RN63);
        // The UI manager and its event dispatcher use the choreographer, so it is initialized
        // before they are made.
        ReactChoreographer.initialize();
        // The generated ProvideClass names the package's class; the start makes it with newInstance.
        BDMapPackage mapPackage = BDMapPackage.class.getDeclaredConstructor().newInstance();
        viewManagers = mapPackage.createViewManagers(context);
        final UIManagerModule uiManager = new UIManagerModule(context, viewManagers, -1);
        mUIManager = uiManager;
        final RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, com.facebook.react.bridge.WritableMap event) {
                viewEvents.add(new Object[]{eventName, event});
            }

            @Override
            public void receiveTouches(String eventName, com.facebook.react.bridge.WritableArray touches,
                                       com.facebook.react.bridge.WritableArray changedIndices) {
            }
        };
        uiManager.getEventDispatcher().addListener((Event event) -> event.dispatch(emitter));
        // The events are taken as they are dispatched; the dispatcher's own frame loop, which would
        // hand them to the JS thread frame after frame, stays off as while the host is paused.
        uiManager.getEventDispatcher().onHostPause();
        mQueues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), e -> {
            throw new RuntimeException(e);
        });
        // The list is assigned before the instance is installed. The instance's lookups read this
        // field when they are called, and while the list is still empty they answer null.
        modules = new ArrayList<>();
        context.initializeWithInstance(catalystInstance(uiManager));
        modules.addAll(mapPackage.createNativeModules(context));
        // Modules are initialized only once all of them are in the list, so one module's
        // initialize can find another through the instance.
        for (NativeModule module : modules) {
            module.initialize();
        }
    }

    /**
     * The activity comes to the front, as it does for a React screen; the UI manager's own frame
     * loops stay off (views are made and laid out here, not through it).
     */
    public void resume(Activity activity) {
        // The context's resume also resumes the UI manager and its event dispatcher, which are its
        // lifecycle listeners. The pauses right after it turn their frame loops off again.
        context.onHostResume(activity);
        mUIManager.onHostPause();
        mUIManager.getEventDispatcher().onHostPause();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewManager> T viewManager(String name) {
        for (ViewManager manager : viewManagers) {
            if (manager.getName().equals(name)) {
                return (T) manager;
            }
        }
        throw new AssertionError("no view manager " + name);
    }

    /** Creates a view as the UI manager does and applies the props through the manager's setters. */
    @SuppressWarnings("unchecked")
    public <V extends View> V createView(String managerName, Activity activity, JavaOnlyMap props) {
        ViewManager manager = viewManager(managerName);
        V view = (V) manager.createView(new ThemedReactContext(context, activity), null, null, null);
        // The id is set before the props, so a setter that reads the view's id already sees its
        // tag.
        view.setId(mNextTag++);
        manager.updateProperties(view, new ReactStylesDiffMap(props));
        return view;
    }

    /** The payloads of the view events of that name, in order. */
    public List<JavaOnlyMap> viewEvents(String name) {
        List<JavaOnlyMap> found = new ArrayList<>();
        for (Object[] event : viewEvents) {
            if (event[0].equals(name)) {
                found.add((JavaOnlyMap) event[1]);
            }
        }
        return found;
    }

    /** The payloads of the device events of that name, in order. */
    public List<Object> deviceEvents(String name) {
        List<Object> found = new ArrayList<>();
        for (Object[] event : deviceEvents) {
            if (event[0].equals(name)) {
                found.add(event[1]);
            }
        }
        return found;
    }

    /** Runs the main looper for the time, while the bridge's threads do their part. */
    public static void idle(long ms) {
        // Looper time moves in steps of 50 ms, rounded up: idle(120) runs 3 steps, 150 ms of
        // looper time, and an ms of 0 or less runs none. Each step sleeps 5 ms of real time, so
        // idle(1000) takes about 100 ms of it.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Idles the main looper until done holds, for at most realMs of real time (the bridge's threads and timers run on it). */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long realMs) {
        // done is checked before the deadline, so a condition that already holds returns true even
        // when realMs is 0. A realMs of 2000 gives 2_000_000_000 ns.
        long end = System.nanoTime() + realMs * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public void close() {
        mQueues.destroy();
    }

    /** What a promise was settled with: the value, or the code and message it was rejected with. */
    public static final class Answer {
        public volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class[]{Promise.class}, (proxy, method, args) -> {
                    // Object's methods are answered here, so printing or hashing the promise does
                    // not count as settling it.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : method.getName().equals("equals") ? proxy == args[0] : "Promise";
                    }
                    // A second resolve or reject throws an AssertionError into the code that
                    // settled it.
                    if (settled) {
                        throw new AssertionError("promise settled twice");
                    }
                    // Every method other than resolve counts as a rejection, whichever overload it
                    // is.
                    if (method.getName().equals("resolve")) {
                        value = args[0];
                    } else {
                        // The code is kept only when the first argument is a String.
                        // reject("E_MAP", error) gives code "E_MAP" and message "E_MAP";
                        // reject(error) gives no code and the error's toString as its message.
                        code = args[0] instanceof String ? (String) args[0] : null;
                        message = args.length > 1 && args[1] instanceof String ? (String) args[1] : String.valueOf(args[0]);
                    }
                    // settled is written after value, code and message, and all of them are
                    // volatile. A thread that reads settled as true therefore also sees what the
                    // promise was settled with.
                    settled = true;
                    return null;
                });
    }

    private CatalystInstance catalystInstance(final UIManagerModule uiManager) {
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return mQueues;
                        case "getJSModule":
                            return jsModule((Class<?>) args[0]);
                        case "hasNativeModule":
                            // The UI manager is not in modules; it is matched by type before them.
                            return ((Class<?>) args[0]).isInstance(uiManager) || findModule((Class<?>) args[0]) != null;
                        case "getNativeModule":
                            return ((Class<?>) args[0]).isInstance(uiManager) ? uiManager : findModule((Class<?>) args[0]);
                        case "hasRunJSBundle":
                            return true;
                        case "isDestroyed":
                            return false;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "MapsTestHost CatalystInstance";
                        default:
                            return null;
                    }
                });
    }

    private NativeModule findModule(Class<?> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) {
                return module;
            }
        }
        return null;
    }

    private Object jsModule(final Class<?> jsInterface) {
        return Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : method.getName().equals("equals") ? proxy == args[0] : jsInterface.getSimpleName();
                    }
                    // Only emit is recorded, as {event name, payload}; every other call on a
                    // JavaScript module is dropped.
                    if (method.getName().equals("emit")) {
                        deviceEvents.add(new Object[]{args[0], args[1]});
                    }
                    return null;
                });
    }
}
