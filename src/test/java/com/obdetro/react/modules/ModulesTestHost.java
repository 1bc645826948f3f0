/*
 * Gives module tests a ReactApplicationContext for one project, set up the way a host sets one up.
 * Its CatalystInstance is a proxy that hands out one set of default queues, and for any JavaScript
 * module interface it returns a proxy that records each call into jsCalls. module(type) builds the
 * app's packages in turn and returns the first module of exactly that class, already initialized.
 * events reads device events back out of the recorded calls. Result stands in for the Promise or
 * Callback JavaScript would pass, and its await idles the main looper while another thread settles
 * it.
 */
package com.obdetro.react.modules;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.evsafen.standardwormpex.annotation.ProvideHelper;
import com.facebook.react.ReactPackage;
import com.obdetro.react.RNXReactPackage;
import com.obdetro.react.init.ProvideReactPackage;
import com.obdetro.tool.RNVersion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the modules' tests: a ReactApplicationContext of the project with a
 * CatalystInstance that records what the modules send to JavaScript, and the Promise and Callback
 * JavaScript would pass.
 */
public final class ModulesTestHost {
    /**
     * Used as both the context's project id and the key of its React Native version.
     */
    public static final String PROJECT_ID = "garronix-school";

    public final ReactApplicationContext context;
    /** Each call to a JavaScript module: {module name, method name, arguments...}. */
    public final List<Object[]> jsCalls = new CopyOnWriteArrayList<>();

    /**
     * The order matters: the project id comes first, because the version is keyed by it. Both are
     * set before initializeWithInstance, since modules built on this context read them.
     */
    public ModulesTestHost() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setProjectId(PROJECT_ID);
        // The host knows the React Native version of the project's bundle before it builds modules.
        RNVersion.getRNVersionHolder().set(PROJECT_ID, RNVersion.Version.RN63);
        context.initializeWithInstance(catalystInstance());
    }

    /**
     * The module as the app's packages create it for the React instance (RNXReactPackage first,
     * then the other @ProvideReactPackage packages RnxAdrInitHelper hands to the engine),
     * initialized as the host does once the bridge is up.
     */
    public <T extends NativeModule> T module(Class<T> type) {
        // Copied into an ArrayList so it can be reordered; moving RNXReactPackage to the front
        // means its module wins when it and another package create the same class.
        List<Class> packages = new ArrayList<>(ProvideHelper.getProvideClass(ProvideReactPackage.class));
        packages.remove(RNXReactPackage.class);
        packages.add(0, RNXReactPackage.class);
        for (Class<?> packageClass : packages) {
            try {
                // A fresh package instance per class; newInstance needs an accessible no-argument
                // constructor, and its failures become an AssertionError.
                for (NativeModule module : ((ReactPackage) packageClass.newInstance()).createNativeModules(context)) {
                    // Only the exact class matches; a subclass of type is skipped.
                    if (module.getClass() == type) {
                        // Only the module handed back is initialized; the others this package
                        // created are dropped.
                        module.initialize();
                        return type.cast(module);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no package of the app creates " + type.getName());
    }

    public Activity resumeActivity() {
        // setup takes the activity through create, start and resume before the context is told the
        // host resumed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        return activity;
    }

    /** The data of each RCTDeviceEventEmitter event of that name, in order. */
    public List<Object> events(String name) {
        List<Object> result = new ArrayList<>();
        for (Object[] call : jsCalls) {
            // Calls are kept as {module, method, arguments...}, so for emit("x", data) the event
            // name sits at index 2 and its data at index 3.
            if ("RCTDeviceEventEmitter".equals(call[0]) && "emit".equals(call[1]) && name.equals(call[2])) {
                result.add(call[3]);
            }
        }
        return result;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private CatalystInstance catalystInstance() {
        // Any exception on the queue threads is rethrown as an AssertionError.
        final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> {
                    throw new AssertionError(e);
                });
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return queues;
                        case "getJSModule":
                            return jsModule((Class<?>) args[0]);
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            // Methods returning a primitive boolean get false, since a null would
                            // fail to unbox; every other unlisted method gets null.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    private Object jsModule(Class<?> jsInterface) {
        return recordingJsModule(jsInterface, jsCalls);
    }

    /** A JavaScript module whose calls are kept as {module name, method name, arguments...}. */
    static Object recordingJsModule(final Class<?> jsInterface, final List<Object[]> calls) {
        return Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
                (proxy, method, args) -> {
                    // hashCode gets the identity hash and equals compares identity with the
                    // argument.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
                    }
                    // Two slots for the names plus one per argument; emit("x", data) on
                    // RCTDeviceEventEmitter is kept as {"RCTDeviceEventEmitter", "emit", "x",
                    // data}.
                    Object[] call = new Object[2 + (args == null ? 0 : args.length)];
                    call[0] = jsInterface.getSimpleName();
                    call[1] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 2, args.length);
                    }
                    calls.add(call);
                    // JavaScript module methods return nothing to Java, so null is returned.
                    return null;
                });
    }

    /** A Promise or Callback that keeps what it was settled or called with. */
    public static final class Result implements Promise, Callback {
        /**
         * Counts down once on the first resolve, reject or invoke; isSettled and await read it.
         */
        private final CountDownLatch mLatch = new CountDownLatch(1);
        public volatile boolean resolved;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object[] args;

        public volatile int calls;

        @Override
        public void invoke(Object... args) {
            this.args = args;
            // Each call is counted, so a callback invoked twice shows calls == 2 with the last
            // arguments.
            calls++;
            mLatch.countDown();
        }

        /** Only the first settlement counts, as with React Native's own promise. */
        @Override
        public void resolve(Object value) {
            // A later resolve after any settlement is ignored.
            if (isSettled()) {
                return;
            }
            this.value = value;
            resolved = true;
            mLatch.countDown();
        }

        /**
         * Shared by every reject overload; resolved stays false, which tells a rejection from a
         * resolve with null.
         */
        private void rejected(String code, String message) {
            if (isSettled()) {
                return;
            }
            this.code = code;
            this.message = message;
            mLatch.countDown();
        }

        @Override
        public void reject(String code, String message) {
            rejected(code, message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            // The overloads with a Throwable and no message keep String.valueOf(throwable) as the
            // message.
            rejected(code, String.valueOf(throwable));
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            rejected(code, message);
        }

        @Override
        public void reject(Throwable throwable) {
            rejected(null, String.valueOf(throwable));
        }

        @Override
        public void reject(Throwable throwable, WritableMap userInfo) {
            rejected(null, String.valueOf(throwable));
        }

        @Override
        public void reject(String code, WritableMap userInfo) {
            // This overload gives no message, so message stays null.
            rejected(code, null);
        }

        @Override
        public void reject(String code, Throwable throwable, WritableMap userInfo) {
            rejected(code, String.valueOf(throwable));
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            rejected(code, message);
        }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            rejected(code, message);
        }

        @Override
        @Deprecated
        public void reject(String message) {
            rejected(null, message);
        }

        public boolean isSettled() {
            return mLatch.getCount() == 0;
        }

        /** Waits for a settlement made on another thread, letting the main thread run meanwhile. */
        public Result await() throws InterruptedException {
            // At most 500 waits of 10 ms, about five seconds, idling the main looper between waits
            // so work posted to it can settle the result.
            for (int i = 0; i < 500 && !mLatch.await(10, TimeUnit.MILLISECONDS); i++) {
                idle();
            }
            // Reached after the wait runs out with nothing settled.
            if (!isSettled()) {
                throw new AssertionError("never settled");
            }
            return this;
        }
    }
}
